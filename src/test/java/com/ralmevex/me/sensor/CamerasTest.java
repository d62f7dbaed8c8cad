/*
 * Covers the camera flows end to end: adding, listing, viewing, stepping through and deleting
 * cameras, the RTSP screen, the door phone dialog and the multiple-camera screen. Each test seeds
 * the gateway's camera list through gatewaySet("jsonsetall") and logs in. It then drives the UI
 * through helpers (gear, choose, ok, touch), each of which clicks and then settles. Results are
 * checked in three places: MainActivity's static camera lists, the cameras the gateway stored, and
 * what the views show. Static state is reset around each test: @Before clears the static lists and
 * records every MediaPlayer the app creates, and @After stops the P2P devices and detaches the
 * activity's broadcast receivers.
 */
package com.ralmevex.me.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.test.TestMultipleCameraActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** P2P cameras (TUTK stand-in), RTSP cameras, door phone, multiple-camera screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamerasTest extends GatewayTestSupport {
	static final String CAM = "CAMERAUID00000000001", CAM2 = "CAMERAUID00000000002";
	/**
	 * This is the exact JSON the add test expects the gateway to store for the fields typed there,
	 * so key order and values must match what the app writes.
	 */
	static final String PORCH = "{\"display\":\"Porch\",\"uid\":\"" + CAM + "\",\"password\":\"pw\"}";
	/**
	 * openRtsp registers these URLs with ShadowMediaPlayer so players given them can prepare;
	 * rtsp() wraps them into camera JSON.
	 */
	static final String YARD = "rtsp://127.0.0.2/yard", GATE = "rtsp://127.0.0.2/gate", DOOR = "rtsp://127.0.0.2/door";

	/** The RTSP players the app made, in order. */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * The static lists in MainActivity outlive a test, so they are emptied before any test logs in
	 * and fills them from the gateway.
	 */
	@Before
	public void cameras() {
		System.setProperty("tutk.devices", CAM + "=127.0.0.2:8080," + CAM2 + "=127.0.0.2:8080");
		MainActivity.sCameraDevices.clear();
		MainActivity.gRTSPCameras.clear();
		// A call that a player's state does not allow fails here (the platform's stop() throws
		// while the stream is still preparing).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// Every player is kept in creation order, so a test can inspect players the app has
			// already released or replaced, as the buffering test does.
			players.add(player);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		});
	}

	/** This test's cameras stop and its MainActivity hears no broadcasts of the next test. */
	@After
	public void stopCameras() throws Exception {
		// This must run before the next test's @Before clears the static list; clearing alone
		// would drop the devices without stopping them.
		for (CameraDevice device : MainActivity.sCameraDevices)
			device.stopP2PCameraInThread();
		// main is set only by login(). JUnit makes a new instance per test, so a test that never
		// logs in, like the multiple-camera one, leaves it null.
		if (main != null) {
			// unregisterBroadcast is not reachable from the test, so it is looked up by name and
			// called through reflection. Renaming it makes getDeclaredMethod throw and fails every
			// test in teardown.
			java.lang.reflect.Method unregister = MainActivity.class.getDeclaredMethod("unregisterBroadcast");
			unregister.setAccessible(true);
			unregister.invoke(main);
		}
	}

	static String rtsp(String name, String url) {
		return "{\"display\":\"" + name + "\",\"uid\":\"" + url + "\",\"password\":\"rtsp\"}";
	}

	String gatewayCameras() {
		// String.valueOf turns a missing key into "null" instead of throwing, so contains() checks
		// simply stay false until cameras are stored. Assertions compare this text with compact
		// JSON.
		return String.valueOf(gateway.data().get("cameras"));
	}

	MainActivity main;

	MainActivity login() {
		return main = loginToGateway();
	}

	static AlertDialog dialog() {
		// Every helper acts on the most recently shown dialog, so a step that opens a new dialog
		// changes what the later helper calls reach.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the item with this label in the latest list dialog. */
	static void choose(String label) {
		ListView list = dialog().getListView();
		// The labels are collected as strings so a failed lookup lists everything that was
		// offered.
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		// indexOf picks the first item with this exact label.
		int i = items.indexOf(label);
		assertTrue(label + " in " + items, i >= 0);
		// Clicks a fresh view made by the adapter for that position, with the position doubling as
		// the id, which is enough for the app's item-click listener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Lets the work posted by the click run before the next step reads the screen or the
		// latest dialog.
		settle();
	}

	/** The sensor list's gear menu. */
	static void gear(MainActivity main, String item) {
		main.findViewById(R.id.setting_button).performClick();
		// The menu dialog is only shown once this settle has run, so choose() would otherwise read
		// an older dialog.
		settle();
		choose(item);
		settle();
	}

	static void ok() {
		ok(dialog());
	}

	static void ok(AlertDialog dialog) {
		// Clicks the positive button, then settles so the dialog's posted work is done before the
		// test goes on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	static void touch(View v) {
		// Sends a full press gesture, down then up 50 ms later at (5, 5), to views that react to
		// touch events rather than to performClick.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean breathing(View page) {
		// True while an animation is set on breath_view. A view that has cleared its animation
		// reads as not breathing.
		return page.findViewById(R.id.breath_view).getAnimation() != null;
	}

	/** The centre pixel of what the camera's monitor draws: black until frames come. */
	static int monitorPixel(View page) {
		View monitor = page.findViewById(R.id.monitor);
		// A zero width means the monitor has not been laid out yet, and createBitmap would throw
		// on it, so this counts as black, meaning no frames yet.
		if (monitor.getWidth() == 0)
			return Color.BLACK;
		Bitmap b = Bitmap.createBitmap(monitor.getWidth(), monitor.getHeight(), Bitmap.Config.ARGB_8888);
		monitor.draw(new Canvas(b));
		// Only the centre is sampled; a 320×240 monitor, for example, is read at (160, 120).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static boolean live(View page) {
		// A shown camera has its monitor visible; when it falls back to its snapshot, the monitor
		// is hidden.
		return page.findViewById(R.id.monitor).getVisibility() == View.VISIBLE;
	}

	static ViewGroup strip(MainActivity main) {
		return (ViewGroup) main.findViewById(R.id.viewPager);
	}

	// ---- job 1: add camera from the gear menu ----

	@Test
	public void addCameraFillsUidByQrAndLanSearchAndStoresIt() throws Exception {
		MainActivity main = login();
		// With no cameras stored, the camera strip's layout stays GONE until the first camera is
		// added.
		assertEquals(View.GONE, main.findViewById(R.id.pagerLayout).getVisibility());
		gear(main, "Add camera");
		AlertDialog add = dialog();
		EditText uid = (EditText) add.findViewById(R.id.editText1);
		// QR: a scanner app is installed; its result fills the UID
		ResolveInfo scanner = new ResolveInfo();
		// Registering a resolver for the SCAN intent makes the package manager find a scanner, so
		// the app starts the scan for a result instead of finding nothing.
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		add.findViewById(R.id.button1).performClick();
		// Takes the intent the app started for a result; receiveResult below delivers the reply to
		// that same request.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Returns RESULT_OK with the extras a scanner sends; the app copies SCAN_RESULT into the
		// UID field.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QRCODEUID")
				.putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		settle();
		assertEquals("QRCODEUID", uid.getText().toString());
		// LAN search lists the reachable cameras; picking one fills the UID
		add.findViewById(R.id.button2).performClick();
		settle();
		// The LAN search result lists the UIDs it reached. CAM is expected among them, and picking
		// it overwrites the UID the QR scan put in.
		choose(CAM);
		assertEquals(CAM, uid.getText().toString());
		((EditText) add.findViewById(R.id.editText2)).setText("pw");
		((EditText) add.findViewById(R.id.editText3)).setText("Porch");
		ok(add);
		// The camera is stored asynchronously, so the test polls instead of checking right after
		// OK.
		waitFor("the camera stored", () -> gatewayCameras().contains(CAM));
		// An exact match checks both the fields and their order as the app writes them, and that
		// the QR UID did not stay.
		assertEquals("[" + PORCH + "]", gatewayCameras());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pagerLayout).getVisibility());
		assertEquals(1, strip(main).getChildCount());
		// The first strip page must show frames arriving, which means the P2P connection to CAM is
		// up.
		waitFor("frames in the strip", () -> breathing(strip(main).getChildAt(0)));
	}

	@Test
	public void addCameraRefusesADuplicateUidAndAFifthCamera() throws Exception {
		// Three more cameras, making four with PORCH. The string carries the list's closing
		// bracket, so "[" + PORCH + others is the whole list.
		String others = ",{\"display\":\"Gate\",\"uid\":\"" + CAM2 + "\",\"password\":\"pw\"},"
				+ "{\"display\":\"C3\",\"uid\":\"UID3\",\"password\":\"pw\"},{\"display\":\"C4\",\"uid\":\"UID4\",\"password\":\"pw\"}]";
		gatewaySet("jsonsetall", "{\"cameras\":[" + PORCH + others + "}");
		MainActivity main = login();
		// The first round retries CAM, which is already stored. The second tries UID5, which would
		// be a fifth camera.
		for (String uid : new String[] {CAM, "UID5"}) {
			gear(main, "Add camera");
			AlertDialog add = dialog();
			((EditText) add.findViewById(R.id.editText1)).setText(uid);
			((EditText) add.findViewById(R.id.editText2)).setText("pw");
			((EditText) add.findViewById(R.id.editText3)).setText("New");
			ok(add);
			// The == reference comparison works only because the array holds the CAM constant
			// itself.
			if (uid == CAM)
				assertEquals(main.getString(R.string.toast_error_duplicate_uid), ShadowToast.getTextOfLatestToast());
		}
		// Neither attempt may add a device, a strip page or a gateway entry, so all three still
		// hold the four seeded cameras.
		assertEquals(4, MainActivity.sCameraDevices.size());
		assertEquals(4, strip(main).getChildCount());
		assertEquals("[" + PORCH + others, gatewayCameras());
	}

	// ---- job 2: cameras from get.dat ----

	@Test
	public void camerasFromGatewayFillStripAndRtspList() throws Exception {
		// The list mixes kinds: the P2P entry becomes a strip page, while the rtsp entry goes only
		// into gRTSPCameras, so the strip holds one page.
		gatewaySet("jsonsetall", "{\"cameras\":[" + PORCH + "," + rtsp("Yard", YARD) + "]}");
		MainActivity main = login();
		waitFor("the strip page", () -> strip(main).getChildCount() == 1);
		CameraSensorView page = (CameraSensorView) strip(main).getChildAt(0);
		assertEquals("Porch", page.getCameraDevice().name);
		assertEquals(1, MainActivity.gRTSPCameras.size());
		assertEquals(YARD, MainActivity.gRTSPCameras.get(0).uid);
		assertEquals("Yard", MainActivity.gRTSPCameras.get(0).name);
		// the breathing light of the strip page shows that frames arrive
		waitFor("frames in the strip", () -> breathing(page));
	}

	// ---- job 3: camera view ----

	@Test
	public void cameraPageShowsLiveFramesWhileItsTabIsShownAndCanBeRemoved() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[" + PORCH + "]}");
		MainActivity main = login();
		// On the first tab, clicking the strip page opens the camera view in the child container
		// of sensorFragment.
		MainActivity.viewPager.setCurrentItem(0);
		settle();
		waitFor("the strip page", () -> strip(main).getChildCount() == 1);
		strip(main).getChildAt(0).performClick();
		settle();
		View view = MainActivity.sensorFragment.getChildFragmentManager()
				.findFragmentById(R.id.fragment_container_sensor).getView();
		assertEquals("Porch", text(view, R.id.camera_name));
		// The camera's own page sits as the first child of camera_container in the opened view.
		View camera = ((ViewGroup) view.findViewById(R.id.camera_container)).getChildAt(0);
		assertTrue(live(camera));
		// Both signs of live video are required: a non-black centre pixel and the breathing
		// animation.
		waitFor("frames on the monitor", () -> monitorPixel(camera) != Color.BLACK && breathing(camera));
		screenshot(main.getWindow().getDecorView(), "camera-view");
		// another tab: the view shows the camera's snapshot
		MainActivity.viewPager.setCurrentItem(1);
		settle();
		assertTrue(!live(camera));
		assertNotNull(((ImageView) camera.findViewById(R.id.snapshotImg)).getDrawable());
		MainActivity.viewPager.setCurrentItem(0);
		settle();
		// delete: the camera leaves the strip and the gateway
		MainActivity.sensorFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container_sensor).getView()
				.findViewById(R.id.delete).performClick();
		settle();
		// Confirms the delete question that the delete button opened.
		ok();
		// With its last camera deleted, the gateway keeps an empty array instead of dropping the
		// key.
		waitFor("the camera deleted", () -> gatewayCameras().equals("[]"));
		assertEquals(0, MainActivity.sCameraDevices.size());
		// With no cameras left, the strip's layout is hidden again.
		assertEquals(View.GONE, main.findViewById(R.id.pagerLayout).getVisibility());
	}

	// ---- job 4: scene home page strip ----

	@Test
	public void sceneHomeStripStepsThroughCamerasKeepingTheShownOneLive() throws Exception {
		// Two P2P cameras, so next and back have somewhere to go.
		gatewaySet("jsonsetall", "{\"cameras\":[" + PORCH + ",{\"display\":\"Gate\",\"uid\":\"" + CAM2 + "\",\"password\":\"pw\"}]}");
		MainActivity main = login();
		// The scene pager's first child holds the pages, and the page shown is always at index 0
		// of that group.
		ViewGroup pages = (ViewGroup) SceneFragment.mCameraViewPager.getChildAt(0);
		CameraSensorView porch = (CameraSensorView) pages.getChildAt(0);
		assertEquals("Porch", porch.getCameraDevice().name);
		assertTrue(live(porch));
		waitFor("frames on the home page", () -> monitorPixel(porch) != Color.BLACK);
		// Next puts Gate at index 0 and hides Porch's monitor, so only the shown camera stays
		// live.
		pages.findViewById(R.id.camNextButton).performClick();
		settle();
		CameraSensorView gate = (CameraSensorView) pages.getChildAt(0);
		assertEquals("Gate", gate.getCameraDevice().name);
		assertTrue(live(gate) && !live(porch));
		// Next on the last camera keeps Gate shown; it does not wrap around to Porch.
		pages.findViewById(R.id.camNextButton).performClick();
		settle();
		assertEquals(gate, pages.getChildAt(0));
		// Back returns Porch, which is live again while Gate's monitor is hidden.
		pages.findViewById(R.id.camBackButton).performClick();
		settle();
		assertEquals(porch, pages.getChildAt(0));
		assertTrue(live(porch) && !live(gate));
	}

	// ---- job 5: RTSP cameras ----

	/** Opens the RTSP screen from the gear menu; the platform then hands each slot its surface. */
	View openRtsp(MainActivity main, String... urls) {
		// Each URL gets a 60000 ms duration and a preparation delay of 0, so its player is
		// prepared as soon as it asks.
		for (String url : urls)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(url)),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		gear(main, "RTSP camera");
		return surfaces(main);
	}

	/** The RTSP screen shown, once the platform has handed each slot its surface. */
	static View surfaces(MainActivity main) {
		// The RTSP screen is placed with the platform fragment manager, not a support one.
		View rtsp = main.getFragmentManager().findFragmentById(R.id.fragment_container_sensor).getView();
		for (int id : new int[] {R.id.textureview1, R.id.textureview2, R.id.textureview3, R.id.textureview4}) {
			TextureView slot = (TextureView) rtsp.findViewById(id);
			// Each slot's listener is called as the platform would call it once the surface
			// exists, with a new SurfaceTexture of 320×240. If a slot has no listener set, this
			// throws.
			slot.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
		}
		// Lets the players that the slots started finish their posted work before the screen is
		// returned.
		settle();
		return rtsp;
	}

	/** The video of the first slot titled so. */
	static View slot(View rtsp, String title) {
		int[] slots = {R.id.textureview1, R.id.textureview2, R.id.textureview3, R.id.textureview4};
		// Maps a title's position to the slot below it. For example, titles [Yard, No RTSP Camera,
		// …] with "No RTSP Camera" give textureview2. A title that is not shown gives index -1 and
		// throws.
		return rtsp.findViewById(slots[titles(rtsp).indexOf(title)]);
	}

	static List<String> titles(View rtsp) {
		List<String> out = new ArrayList<String>();
		for (int id : new int[] {R.id.title1, R.id.title2, R.id.title3, R.id.title4})
			out.add(text(rtsp, id));
		return out;
	}

	static void addRtsp(View rtsp, String url, String name) {
		// Touching an empty slot offers Add camera; the new camera lands in the first empty slot.
		touch(slot(rtsp, "No RTSP Camera"));
		choose("Add camera");
		((EditText) dialog().findViewById(R.id.url)).setText(url);
		((EditText) dialog().findViewById(R.id.name)).setText(name);
		ok();
	}

	@Test
	public void rtspCamerasAddDeleteReloadAndSnapshot() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[" + rtsp("Yard", YARD) + "]}");
		MainActivity main = login();
		// GATE is registered now, so the camera added later can prepare.
		View rtsp = openRtsp(main, YARD, GATE);
		// Only Yard comes from the gateway; the other three slots show the empty title.
		assertEquals(List.of("Yard", "No RTSP Camera", "No RTSP Camera", "No RTSP Camera"), titles(rtsp));
		addRtsp(rtsp, GATE, "Gate");
		assertEquals(List.of("Yard", "Gate", "No RTSP Camera", "No RTSP Camera"), titles(rtsp));
		waitFor("the camera stored", () -> gatewayCameras().contains(GATE));
		// The gateway keeps the cameras in the order added, in the rtsp() form.
		assertEquals("[" + rtsp("Yard", YARD) + "," + rtsp("Gate", GATE) + "]", gatewayCameras());
		// a playing slot offers reload and delete
		touch(rtsp.findViewById(R.id.textureview2));
		// Reload on a playing slot must keep its camera and title.
		choose("Reload");
		assertEquals("Gate", text(rtsp, R.id.title2));
		touch(rtsp.findViewById(R.id.textureview2));
		choose("Delete");
		// Delete empties the slot at once; the gateway follows asynchronously.
		assertEquals("No RTSP Camera", text(rtsp, R.id.title2));
		waitFor("the camera deleted", () -> !gatewayCameras().contains(GATE));
		// the photo button saves the slot's picture to Pictures
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The photo button is touched on the first slot, which still shows Yard.
		touch(rtsp.findViewById(R.id.photo1));
		File[] saved = pictures.listFiles();
		// Exactly one file assumes nothing else wrote to Pictures during this test.
		assertEquals(1, saved.length);
		// The name is 8 digits, an underscore, 6 digits and .png.
		assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.png"));
	}

	@Test
	public void rtspSlotsFollowTheCameraListAfterADelete() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[" + rtsp("Yard", YARD) + "," + rtsp("Gate", GATE) + "]}");
		MainActivity main = login();
		// DOOR is registered up front because it is only added after the screen is open.
		View rtsp = openRtsp(main, YARD, GATE, DOOR);
		touch(slot(rtsp, "Yard"));
		choose("Delete");
		waitFor("Yard deleted", () -> !gatewayCameras().contains(YARD));
		// an added camera shows in a slot, and deleting the slot that shows Gate deletes Gate
		addRtsp(rtsp, DOOR, "Door");
		// Only membership is checked; the slots may shift after a delete, so Gate is then found by
		// its title.
		assertTrue(titles(rtsp).toString(), titles(rtsp).containsAll(List.of("Gate", "Door")));
		touch(slot(rtsp, "Gate"));
		choose("Delete");
		waitFor("Gate deleted", () -> !gatewayCameras().contains(GATE));
		// Both deletes must reach the gateway, leaving Door alone in the list.
		assertEquals("[" + rtsp("Door", DOOR) + "]", gatewayCameras());
	}

	@Test
	public void rtspStreamStillBufferingIsReloadedAndACameraAddedBesideIt() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[" + rtsp("Gate", GATE) + "]}");
		MainActivity main = login();
		// Gate's stream keeps buffering
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(GATE)), new ShadowMediaPlayer.MediaInfo(60000, -1));
		// Only Yard is registered here; Gate already has its buffering info from the line above.
		View rtsp = openRtsp(main, YARD);
		addRtsp(rtsp, YARD, "Yard");
		assertEquals(List.of("Gate", "Yard", "No RTSP Camera", "No RTSP Camera"), titles(rtsp));
		// Reloading Gate while it buffers, and then deleting Yard, are the two paths that take a
		// player off its stream.
		touch(slot(rtsp, "Gate"));
		choose("Reload");
		touch(slot(rtsp, "Yard"));
		choose("Delete");
		// a player taken off its stream is released, not left stopped
		for (MediaPlayer player : players)
			assertNotEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void rtspScreenShownAgainAfterBackPlaysItsCamerasAfresh() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[" + rtsp("Yard", YARD) + "]}");
		MainActivity main = login();
		// The screen is opened twice, and back then returns to the first copy, which must start
		// its camera again.
		openRtsp(main, YARD);
		openRtsp(main, YARD);
		main.onBackPressed();
		settle();
		// surfaces() hands the shown screen new surfaces, as the platform does when a view comes
		// back.
		assertEquals("Yard", text(surfaces(main), R.id.title1));
		// Exactly one player may be playing; players from the earlier screen must not keep running
		// alongside the new one.
		assertEquals(1, players.stream().filter(p -> shadowOf(p).isReallyPlaying()).count());
	}

	// ---- job 6: door phone ----

	@Test
	public void doorPhoneSavesTheMacsAndLaunchesTheDoorPhoneApp() throws Exception {
		MainActivity main = login();
		gear(main, "Door phone");
		((EditText) dialog().findViewById(R.id.text_door_phone_1)).setText("00 11 22 33 44 55");
		((EditText) dialog().findViewById(R.id.text_door_phone_4)).setText("66:77:88");
		ok();
		// Both texts are stored as typed, spaces and colons included.
		assertEquals("00 11 22 33 44 55", LocalStorageManager.getDoorPhone1(main));
		assertEquals("66:77:88", LocalStorageManager.getDoorPhone4(main));
		gear(main, "Door phone");
		// text() searches the edit field itself; findViewById on a view returns that view when the
		// id matches.
		assertEquals("66:77:88", text(dialog().findViewById(R.id.text_door_phone_4), R.id.text_door_phone_4));
		// not installed: its store page
		dialog().findViewById(R.id.btn_door_phone_4).performClick();
		// With the door phone app not installed, the button opens an ACTION_VIEW intent for its
		// store page.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.avadesign.vbell", store.getDataString());
		// installed: the app with the MAC, spaces removed
		PackageInfo vbell = new PackageInfo();
		vbell.packageName = "com.avadesign.vbell";
		// Once the package is installed, the next button press launches that app instead of its
		// store page.
		shadowOf(main.getPackageManager()).installPackage(vbell);
		dialog().findViewById(R.id.btn_door_phone_1).performClick();
		Intent launch = shadowOf(main).getNextStartedActivity();
		assertEquals("org.linphone.LinphoneLauncherActivity", launch.getComponent().getClassName());
		assertEquals("com.avadesign.vbell", launch.getComponent().getPackageName());
		// Phone 1 was stored as "00 11 22 33 44 55" and is passed on as "001122334455".
		assertEquals("001122334455", launch.getStringExtra("mac"));
	}

	// ---- job 7: TestMultipleCameraActivity ----

	@Test
	public void multipleCameraScreenShowsItsThreeCameras() throws Exception {
		// Built directly, without a login, so main stays null and @After skips unregistering.
		TestMultipleCameraActivity activity = Robolectric.buildActivity(TestMultipleCameraActivity.class).setup().get();
		settle();
		List<String> shown = texts(activity.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("IP camera3", "IP camera2", "IP camera4")));
		screenshot(activity.getWindow().getDecorView(), "multiple-camera");
		View camera = activity.findViewById(R.id.camera_container);
		// A non-zero height shows that the camera container was laid out inside the screen.
		assertNotEquals(0, camera.getHeight());
	}
}
