/*
 * Robolectric tests that drive the scene screen end to end against the test gateway from
 * GatewayTestSupport. They cover the home page's alarm controls, shortcuts and background, and the
 * adding, renaming, deleting and playing of scene pages. They also cover adding devices to a scene
 * and setting each device's action. Each test seeds the gateway's JSON, logs in, acts on real
 * views, dialogs and popups, then polls the gateway's stored data with waitFor until the change
 * lands. Many tests finish by making the app read get.dat again, so the asserted values come from
 * the gateway and not from what the views still show. Because the app keeps its scene, alarm and
 * camera state in static fields, the @Before and @After methods reset that state around every
 * test.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CheckBoxInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Extends GatewayTestSupport, which supplies the gateway fake, loginToGateway, gatewaySet, settle,
 * pass and texts used throughout.
 */
public class ScenesTest extends GatewayTestSupport {
	/**
	 * Opens a scenes array whose first scene "Movie" has an unclosed comps array, so callers
	 * append comps and close it, e.g. MOVIE + comp(2, 0, 255) + "]}]}" gives one scene with one
	 * switch comp.
	 */
	private static final String MOVIE = "{\"scenes\":[{\"title\":\"Movie\",\"icon\":\"\",\"icon_name\":\"ic_room_3\",\"comps\":[";

	/** The app's static state starts as in a new process. */
	@Before
	public void freshProcess() {
		// Each static list and info object is replaced rather than cleared, so references a
		// previous test kept no longer point at the live state.
		SceneFragment.sceneInfos = new ArrayList<SceneInfo>();
		SceneFragment.alarmInfo = new AlarmInfo();
		SceneFragment.gDoSceneView = null;
		CheckBoxFragment.checkBoxInfo = new CheckBoxInfo();
		MainActivity.gSceneDoFlag = MainActivity.gSceneDoLastFlag = 0;
		MainActivity.gSceneAddSensorFlag = false;
		MainActivity.sCameraDevices.clear();
		NetworkManager.isWaitingEventResponse = false;
		// These two flags are written through reflection, which sets the static fields whatever
		// their access.
		ReflectionHelpers.setStaticField(MainActivity.class, "gIsVersion", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "gIsPlatform", false);
	}

	/** This test's cameras stop and its MainActivity hears no broadcasts of the next test. */
	@After
	public void forgetActivity() {
		// Cameras added by a test would otherwise keep their P2P threads running into the next
		// test.
		for (CameraDevice device : MainActivity.sCameraDevices)
			device.stopP2PCameraInThread();
		// With the singleton field nulled, the next LocalBroadcastManager.getInstance call builds
		// a fresh manager with no registered receivers.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	// ---- jobs ----

	@Test
	public void homePageAlarmGoesToTheGatewayAndFollowsIt() throws Exception {
		// The alarm is armed through the toggle, and its siren and times are set through a dialog
		// and two edit fields. Each is checked on the gateway and then again after a fresh read.
		MainActivity main = loginToGateway();
		View home = page(null);
		ToggleButton toggle = (ToggleButton) home.findViewById(R.id.alarm_toggle);
		tap(toggle);
		// alarm() gives -1 until the gateway holds an alarm object with the key, so the wait keeps
		// polling until then instead of failing.
		waitFor("alarm armed", () -> alarm("enabled") == 1);
		assertEquals(R.drawable.ic_scenehomepage_alarm_lock, resId(home.findViewById(R.id.ic_lock).getBackground()));

		home.findViewById(R.id.siren_tone).performClick();
		// Item index 2 of the siren dialog is stored as siren_type 3, and the button then shows
		// the siren 3 icon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor("siren 3", () -> alarm("siren_type") == 3);
		assertEquals(R.drawable.ic_siren_3_white, resId(home.findViewById(R.id.siren_tone).getBackground()));

		EditText duration = (EditText) home.findViewById(R.id.time_duration);
		EditText trigger = (EditText) home.findViewById(R.id.time_trigger);
		duration.setText("30");
		// IME_ACTION_DONE on each field is what makes the page send the new time. Setting the text
		// alone sends nothing.
		duration.onEditorAction(EditorInfo.IME_ACTION_DONE);
		trigger.setText("5");
		trigger.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("durations", () -> alarm("duration") == 30 && alarm("trigger_duration") == 5);
		duration.setText("");
		duration.onEditorAction(EditorInfo.IME_ACTION_DONE);
		trigger.setText("");
		trigger.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// emptied fields send nothing and show the times kept
		assertEquals("30 5", duration.getText() + " " + trigger.getText());

		// another client disarms; the keyfob's button 3 makes the app read the alarm again
		gatewaySet("jsonsetall", "{\"alarm\":{\"enabled\":0}}");
		// The gateway data is changed directly and then an event is queued. The toggle only
		// unchecks after the app reacts to the event and reads the alarm again.
		gateway.addEvent(21, 0, 4403);
		waitFor("the page follows the gateway", () -> !toggle.isChecked());
		assertEquals(R.drawable.ic_scenehomepage_alarm_unlock, resId(home.findViewById(R.id.ic_lock).getBackground()));

		// The pages are rebuilt, so the home view has to be looked up again before its fields are
		// read.
		readAgainAndReopen(main);
		home = page(null);
		assertEquals("30", ((TextView) home.findViewById(R.id.time_duration)).getText().toString());
		assertEquals("5", ((TextView) home.findViewById(R.id.time_trigger)).getText().toString());
		assertEquals(R.drawable.ic_siren_3_white, resId(home.findViewById(R.id.siren_tone).getBackground()));
	}

	/**
	 * Tapping a shortcut for a scene with no comps only shows a toast. A scene with comps is sent
	 * as "doscene" and its progress is shown in toasts.
	 */
	@Test
	public void homeShortcutPlaysTheSceneAndFollowsItsProgress() throws Exception {
		gatewaySet("jsonsetall", MOVIE + comp(2, 0, 255) + "]},"
				+ "{\"title\":\"Empty\",\"icon\":\"\",\"icon_name\":\"ic_room_5\",\"comps\":[]}]}");
		MainActivity main = loginToGateway();
		waitFor("shortcuts", () -> shortcut("Empty") != null);
		shortcut("Empty").performClick();
		assertEquals(main.getString(R.string.text_no_device_in_secne), ShadowToast.getTextOfLatestToast());
		// No doscene setting means the empty scene never reached the gateway.
		assertNull(gateway.setting("doscene"));

		shortcut("Movie").performClick();
		// "0/1" is the progress toast while the one comp of Movie is still pending.
		waitFor("scene running", () -> "0/1".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Movie", gateway.setting("doscene"));
		// A second tap while Movie still runs is refused with its own toast, and the completion
		// toast still arrives afterwards.
		shortcut("Movie").performClick();
		waitFor("refusal", () -> ShadowToast.showedToast("Scene Movie is Doing Now"));
		waitFor("scene done", () -> "Successfully Send Command 1/1".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The three items of the background dialog are a gallery pick, a camera capture and a reset.
	 * Each result is checked through the image path stored under "IMG_URI" plus the user id.
	 */
	@Test
	public void homeBackgroundComesFromTheImageChooser() throws Exception {
		MainActivity main = loginToGateway();
		String key = "IMG_URI" + MainActivity.mUid;
		View frame = page(null).findViewById(R.id.framelayout);

		// Item 0 starts an ACTION_GET_CONTENT chooser. The result returns the file Uri of a real
		// PNG so the app can copy it and decode a BitmapDrawable.
		chooseBackground(0);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("picked.png"))));
		settle();
		assertTrue(new File(LocalStorageManager.getImageUri(main, key)).exists());
		assertTrue(frame.getBackground() instanceof BitmapDrawable);

		// Item 1 starts a capture intent. The PNG must exist at its EXTRA_OUTPUT path before the
		// result comes back with null data, because the app reads the image from that path.
		chooseBackground(1);
		Intent capture = shadowOf(main).getNextStartedActivity();
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(out.getPath()));
		String before = LocalStorageManager.getImageUri(main, key);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
		// A capture stores a new path, so the path must differ from the one the gallery pick
		// stored.
		assertFalse(before.equals(LocalStorageManager.getImageUri(main, key)));
		assertTrue(new File(LocalStorageManager.getImageUri(main, key)).exists());

		// Item 2 stores a single space as the path and puts back the default preview drawable.
		chooseBackground(2);
		assertEquals(" ", LocalStorageManager.getImageUri(main, key));
		assertEquals(R.drawable.room_ipcam_preview, resId(frame.getBackground()));
	}

	/**
	 * Scene pages are created from the add page, renamed from the title and given an icon from a
	 * popup. They are deleted from the page header. Duplicate titles are refused both when adding
	 * and when renaming.
	 */
	@Test
	public void scenePagesAddRenameIconAndDelete() throws Exception {
		MainActivity main = loginToGateway();
		addScene("Movie");
		waitFor("Movie on the gateway", () -> scene("Movie") != null);
		addScene("Movie");
		assertEquals(main.getString(R.string.toast_error_duplicate_title), ShadowToast.getTextOfLatestToast());
		addScene("Night");
		waitFor("Night on the gateway", () -> scene("Night") != null);

		// Page 0 is the home page, so after the two adds Movie is at 1 and Night at 2.
		pager().setCurrentItem(1, false);
		settle();
		rename("Movie", "Night");
		assertEquals(main.getString(R.string.toast_error_duplicate_title), ShadowToast.getTextOfLatestToast());
		rename("Movie", "Cinema");
		waitFor("renamed", () -> scene("Cinema") != null && scene("Movie") == null);

		touch(page("Cinema").findViewById(R.id.imageView3));
		// The icon picker is the latest popup window. Child 3 of its first row must store
		// SCENE_ICONS[3] as the scene's icon_name.
		ViewGroup icons = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.icon_container);
		((ViewGroup) icons.getChildAt(0)).getChildAt(3).performClick();
		waitFor("icon", () -> SceneFragment.SCENE_ICONS[3].equals(scene("Cinema").get("icon_name").getAsString()));

		pager().setCurrentItem(2, false);
		settle();
		touch(page("Night").findViewById(R.id.imageView1));
		waitFor("Night deleted", () -> scene("Night") == null);

		// After a fresh read only Cinema remains, with the icon chosen.
		readAgain(main);
		assertEquals(1, SceneFragment.sceneInfos.size());
		assertEquals("Cinema", SceneFragment.sceneInfos.get(0).title);
		assertEquals(SceneFragment.SCENE_ICONS[3], SceneFragment.sceneInfos.get(0).iconName);
	}

	/**
	 * Only sirens, meters and switches may join a scene. A camera dropped on the grid is refused,
	 * and a motion sensor tapped in the list is ignored. The gateway's built-in siren is stored as
	 * a "buildinSiren" object beside the comps array, not inside it.
	 */
	@Test
	public void devicesOfASceneAreAddedFromTheListAndRemovedInTheBin() throws Exception {
		gatewaySet("jsonsetuserdata", "{\"checkbox\":{\"siren\":1}}");
		gatewaySet("jsonsetall", MOVIE + "]}],\"cameras\":[{\"display\":\"Hall cam\",\"uid\":\"CAMERAUID00000000001\",\"password\":\"1234\"}]}");
		MainActivity main = loginToGateway();
		openScene(1);
		GridView grid = (GridView) page("Movie").findViewById(R.id.gridview);
		// a camera dragged from the list is refused with a toast
		View camera = find(MainActivity.sensorListView, CameraDevice.CameraSensorView.class);
		// The long click starts the drag. The drag events are then fed by hand to the source, the
		// target and the source again, in the order Android delivers them.
		assertTrue(camera.performLongClick());
		drag(camera, DragEvent.ACTION_DRAG_STARTED);
		drag(grid, DragEvent.ACTION_DROP);
		drag(camera, DragEvent.ACTION_DRAG_ENDED);
		assertEquals(main.getString(R.string.toast_only_add_siren_meter_switch_to_scene), ShadowToast.getTextOfLatestToast());

		// The last child of the scene grid is the add cell, which opens the left list for picking
		// devices.
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		tapListSensor(23); // switch
		tapListSensor(1); // the gateway's built-in siren
		tapListSensor(14); // a motion sensor is not a kind a scene takes
		waitFor("devices on the gateway", () -> comp("Movie", 2) != null && scene("Movie").has("buildinSiren"));
		assertEquals(2, movie().sensorComps.size());
		// Two sensorComps but only one JSON comp: the built-in siren lives outside the comps
		// array.
		assertEquals(2, scene("Movie").getAsJsonArray("comps").size() + 1);

		// Index 1 is the built-in siren. Dropping it on content_discard removes the buildinSiren
		// key from the gateway.
		View cell = movie().sensorComps.get(1).sensor.getSensorView();
		assertTrue(cell.performLongClick());
		drag(cell, DragEvent.ACTION_DRAG_STARTED);
		drag(page("Movie").findViewById(R.id.content_discard), DragEvent.ACTION_DROP);
		drag(cell, DragEvent.ACTION_DRAG_ENDED);
		waitFor("siren removed", () -> !scene("Movie").has("buildinSiren"));
		assertEquals(1, movie().sensorComps.size());

		readAgain(main);
		assertEquals(1, movie().sensorComps.size());
		assertEquals(23, movie().sensorComps.get(0).sensor.getChannel().functype);
	}

	/**
	 * Tapping a scene cell opens a popup or dialog whose choice becomes the comp's value on the
	 * gateway and the cell's status text. A fresh read then confirms each value.
	 */
	@Test
	public void deviceActionsAreSetByTappingThem() throws Exception {
		gatewaySet("jsonsetall", MOVIE + comp(8, 0, 0) + "," + comp(2, 0, 0) + "," + comp(6, 0, 0)
				+ "],\"buildinSiren\":{\"siren_type\":0}}]}");
		MainActivity main = loginToGateway();
		openScene(1);
		// comps: 0 built-in siren, 1 siren, 2 switch, 3 dimmer
		View siren = tapComp(1);
		popupView(R.id.icon3).performClick();
		waitFor("siren tone", () -> value(comp("Movie", 8)) == 3);
		assertEquals("Siren 3", status(siren));

		View buildin = tapComp(0);
		popupView(R.id.icon2).performClick();
		waitFor("built-in siren", () -> scene("Movie").getAsJsonObject("buildinSiren").get("siren_type").getAsInt() == 2);
		assertEquals("Siren 2", status(buildin));
		tapComp(0);
		// Reopening the built-in siren's popup shows the stored tone highlighted with its red
		// icon.
		assertEquals(R.drawable.ic_siren_2_red, resId(((ImageView) popupView(R.id.icon2)).getDrawable()));

		View sw = tapComp(2);
		popupView(R.id.switch1).performClick();
		waitFor("switch on", () -> value(comp("Movie", 2)) == 255);
		assertEquals(main.getString(R.string.sensor_status_on), status(sw));

		View dimmer = tapComp(3);
		SeekBar seek = (SeekBar) popupView(R.id.seek);
		// The seek bar gets a real drag to 40% of its width, so the stored level is whatever
		// progress the bar settled on. The test only requires it to be above zero and equal on
		// both sides.
		slide(seek, 0.4f);
		popupView(R.id.ok).performClick();
		int shown = seek.getProgress();
		assertTrue(shown > 0);
		waitFor("dimmer level", () -> value(comp("Movie", 6)) == shown);
		assertEquals(shown + "%", status(dimmer));

		readAgain(main);
		assertEquals(2, movie().siren.siren_type);
		assertEquals(3, movie().sensorComps.get(1).value);
		assertEquals(255, movie().sensorComps.get(2).value);
		assertEquals(shown, movie().sensorComps.get(3).value);
	}

	/**
	 * The play button on a scene page sends the same doscene command as the home shortcut.
	 */
	@Test
	public void playFromTheScenePage() throws Exception {
		gatewaySet("jsonsetall", MOVIE + comp(2, 0, 255) + "]}]}");
		loginToGateway();
		openScene(1);
		page("Movie").findViewById(R.id.content_play).performClick();
		waitFor("scene done", () -> "Successfully Send Command 1/1".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Movie", gateway.setting("doscene"));
	}

	/**
	 * With pro_scene set in the user data, the pager keeps only the home page, the alarm toggle is
	 * disabled and the duration field cannot take focus.
	 */
	@Test
	public void programmingLockLeavesOnlyTheHomePage() throws Exception {
		gatewaySet("jsonsetuserdata", "{\"checkbox\":{\"pro_scene\":1}}");
		gatewaySet("jsonsetall", MOVIE + comp(2, 0, 255) + "]}]}");
		loginToGateway();
		waitFor("shortcuts", () -> shortcut("Movie") != null);
		assertEquals(1, pager().getAdapter().getCount());
		assertFalse(page(null).findViewById(R.id.alarm_toggle).isEnabled());
		assertFalse(page(null).findViewById(R.id.time_duration).isFocusable());
	}

	// ---- faults ----

	@Test
	public void thermostatPickersSendTheValueShown() throws Exception {
		// Three thermostat comps on channels 32, 33 and 34. The cells are opened by index 2 (set
		// point), 0 (fan) and 1 (mode), and each comp is found by channel with compCh.
		gatewaySet("jsonsetall", MOVIE + comp(23, 32, 0) + "," + comp(23, 33, 0) + "," + comp(23, 34, 0) + "]}]}");
		loginToGateway();
		openScene(1);
		View setPoint = tapComp(2);
		popupView(R.id.ok).performClick(); // the picker shows 15 °C
		// 150 on the gateway pairs with the "15.0 ℃" the cell then shows.
		waitFor("set point", () -> value(compCh("Movie", 34)) == 150);
		assertEquals("15.0 ℃ / 59.0 °F", status(setPoint));

		View fan = tapComp(0);
		// pick() sets the picker as a finished scroll would, so the OK that follows sends value 2,
		// which the cell shows as "Low".
		pick((NumberPicker) popupView(R.id.numberPicker1), 2);
		popupView(R.id.ok).performClick();
		waitFor("fan low", () -> value(compCh("Movie", 32)) == 2);
		assertEquals("Low", status(fan));
		tapComp(0);
		popupView(R.id.ok).performClick(); // the picker shows OFF
		waitFor("fan off", () -> value(compCh("Movie", 32)) == 0);
		assertEquals("OFF", status(fan));

		View mode = tapComp(1);
		pick((NumberPicker) popupView(R.id.numberPicker2), 2);
		popupView(R.id.ok).performClick();
		waitFor("mode cool", () -> value(compCh("Movie", 33)) == 2);
		assertEquals("Cool", status(mode));
	}

	@Test
	public void remoteKeysAndHotkeysAreStoredAsChosen() throws Exception {
		// One remote comp on dev 24 with "if" 256 and value 0. Confirming a key must store it,
		// while the negative button and Back must discard the key pressed before them.
		gatewaySet("jsonsetall", MOVIE + "{\"target\":{\"dev\":24,\"if\":256,\"ch\":1},\"value\":0}]}]}");
		MainActivity main = loginToGateway();
		openScene(1);
		tapComp(0);
		AlertDialog remote = ShadowAlertDialog.getLatestAlertDialog();
		remote.findViewById(R.id.HDMI2).performClick();
		remote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// remoteKeys() lists a key only where value and "if" agree, so a single 408 proves both
		// fields were written.
		waitFor("HDMI2", () -> remoteKeys().equals(List.of(408)));
		assertEquals("HDMI2", status(movie().sensorComps.get(0).sensor.getSensorView()));

		tapComp(0);
		remote = ShadowAlertDialog.getLatestAlertDialog();
		remote.findViewById(R.id.one).performClick();
		remote.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		tapComp(0);
		remote = ShadowAlertDialog.getLatestAlertDialog();
		remote.findViewById(R.id.two).performClick();
		remote.onBackPressed(); // Back cancels as well
		settle();
		tapComp(0);
		remote = ShadowAlertDialog.getLatestAlertDialog();
		remote.findViewById(R.id.hotkey).performClick();
		// The hotkey button opens its own list dialog. Item 5 is picked there, and the remote
		// dialog's positive button then confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // CHAP_UP
		remote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("CHAP_UP", () -> remoteKeys().equals(List.of(283)));
		assertEquals("chap up", status(movie().sensorComps.get(0).sensor.getSensorView()));
		readAgain(main);
		assertEquals(283, movie().sensorComps.get(0).value);
	}

	// ---- helpers ----

	/** as the base class's, with a longer bound for a loaded machine */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The condition is polled against a 60 s wall-clock bound. Each round calls pass(50) and
		// then sleeps 25 ms so background threads can run. The final settle() runs whatever became
		// due once the condition held.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pass(50);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		settle();
	}

	/**
	 * Builds one comp JSON with "if" fixed at 256, e.g. comp(2, 0, 255) gives
	 * {"target":{"dev":2,"if":256,"ch":0},"value":255}.
	 */
	private static String comp(int dev, int ch, int value) {
		return "{\"target\":{\"dev\":" + dev + ",\"if\":256,\"ch\":" + ch + "},\"value\":" + value + "}";
	}

	/**
	 * Returns -1 when the gateway has no alarm object or lacks the key, which waits treat as not
	 * yet true.
	 */
	private int alarm(String key) {
		JsonObject a = gateway.data().getAsJsonObject("alarm");
		return a != null && a.has(key) ? a.get(key).getAsInt() : -1;
	}

	/**
	 * Returns the first scene with the title in the gateway's data, or null when there is none or
	 * no scenes array.
	 */
	private JsonObject scene(String title) {
		JsonElement scenes = gateway.data().get("scenes");
		if (scenes != null)
			for (JsonElement s : scenes.getAsJsonArray())
				if (title.equals(s.getAsJsonObject().get("title").getAsString()))
					return s.getAsJsonObject();
		return null;
	}

	/**
	 * Returns the first comp whose target dev matches. With several comps on one dev, such as the
	 * thermostat, compCh must be used instead.
	 */
	private JsonObject comp(String title, int dev) {
		for (JsonElement c : scene(title).getAsJsonArray("comps"))
			if (c.getAsJsonObject().getAsJsonObject("target").get("dev").getAsInt() == dev)
				return c.getAsJsonObject();
		return null;
	}

	/**
	 * Matches on channel, for comps that share a dev and differ only by channel.
	 */
	private JsonObject compCh(String title, int ch) {
		for (JsonElement c : scene(title).getAsJsonArray("comps"))
			if (c.getAsJsonObject().getAsJsonObject("target").get("ch").getAsInt() == ch)
				return c.getAsJsonObject();
		return null;
	}

	/**
	 * -1 stands for a missing comp or value, so a comparison with a real value stays false until
	 * the comp exists.
	 */
	private static int value(JsonObject comp) {
		return comp != null && comp.has("value") ? comp.get("value").getAsInt() : -1;
	}

	/** the "if" of each IR remote comp, which carries its key */
	private List<Integer> remoteKeys() {
		// A comp whose value differs from its "if" adds -1, e.g. the seeded comp with "if" 256 and
		// value 0 gives [-1].
		List<Integer> keys = new ArrayList<Integer>();
		for (JsonElement c : scene("Movie").getAsJsonArray("comps"))
			if (c.getAsJsonObject().get("value").getAsInt() == c.getAsJsonObject().getAsJsonObject("target").get("if").getAsInt())
				keys.add(c.getAsJsonObject().get("value").getAsInt());
			else
				keys.add(-1);
		return keys;
	}

	/**
	 * Reads the app's loaded scene list, not the gateway's data, and returns null if Movie is not
	 * loaded.
	 */
	private static SceneInfo movie() {
		for (SceneInfo s : SceneFragment.sceneInfos)
			if (s.title.equals("Movie"))
				return s;
		return null;
	}

	/**
	 * Gives the drawable resource id the shadow recorded, so backgrounds can be compared with
	 * R.drawable ids.
	 */
	private static int resId(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static ViewPager pager() {
		return (ViewPager) MainActivity.sceneFragment.getView().findViewById(R.id.pager);
	}

	/** the built page of a scene title, or the home page for null */
	private static View page(String title) {
		// Only pages the ViewPager has built are searched. The home page is told apart by its
		// alarm toggle and a scene page by the text in its title block. A page not yet built fails
		// the test instead of returning null.
		ViewPager pager = pager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			View t = p.findViewById(R.id.scene_info_title);
			if (title == null ? p.findViewById(R.id.alarm_toggle) != null
					: t != null && title.equals(((TextView) t.findViewById(R.id.textView1)).getText().toString()))
				return p;
		}
		throw new AssertionError("no page " + title);
	}

	/**
	 * Waits until the adapter has a page at index, then jumps there without animation.
	 */
	private static void openScene(int index) {
		waitFor("scene pages", () -> pager().getAdapter().getCount() > index);
		pager().setCurrentItem(index, false);
		settle();
	}

	/**
	 * Looks only at grid children already laid out. Null means no shortcut shows the title.
	 */
	private static View shortcut(String title) {
		GridView grid = (GridView) page(null).findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(title))
				return grid.getChildAt(i);
		return null;
	}

	/** a finger down and up on the view, then time for a single tap to be confirmed */
	private static void touch(View v) {
		// Both events are placed at the view's centre, with the up 50 ms after the down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		pass(400);
		settle();
	}

	/**
	 * Kept apart from touch for readability at call sites; it does exactly the same.
	 */
	private static void tap(View v) {
		touch(v);
	}

	/**
	 * Down at x = 1, moves to half and then all of the target, then up. E.g. fraction 0.4 on a 200
	 * px bar moves to 40 and 80.
	 */
	private static void slide(View v, float fraction) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** what the picker does when the wheel comes to rest on a value */
	private static void pick(NumberPicker picker, int value) {
		// The boolean passed is the notify flag, so the picker's change listener hears the new
		// value as it would after a scroll.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
	}

	/**
	 * The cell is taken from the loaded Movie scene by position, so indexes follow the comps'
	 * order in sensorComps.
	 */
	private static View tapComp(int index) {
		View cell = movie().sensorComps.get(index).sensor.getSensorView();
		cell.performClick();
		settle();
		return cell;
	}

	/**
	 * Depth-first search for the first visible view of the type. An invisible match is not
	 * returned, but its children are still searched.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Reads from the latest popup window, so it must be called after the tap that opened the popup
	 * and before another popup opens.
	 */
	private static View popupView(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/**
	 * textView2 of a device cell is the status line the tests compare.
	 */
	private static String status(View cell) {
		return ((TextView) cell.findViewById(R.id.textView2)).getText().toString();
	}

	/** taps the sensor of a functype in the left list after scrolling it into view */
	private static void tapListSensor(int functype) {
		// setSelection scrolls the grid so the sensor's view is bound and laid out before its
		// click. Only the first sensor with the functype is tapped.
		List<Sensor> sensors = MainActivity.sensorListView.getSensors();
		for (int i = 0; i < sensors.size(); i++) {
			Sensor s = sensors.get(i);
			if (s.getChannel().functype == functype) {
				((GridView) MainActivity.sensorListView.findViewById(R.id.listView)).setSelection(i);
				settle();
				s.getSensorView().performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no sensor of functype " + functype);
	}

	/**
	 * The add page sits right after the last scene. It is the built child with neither a scene
	 * title nor the alarm toggle.
	 */
	private void addScene(String title) {
		openScene(SceneFragment.sceneInfos.size() + 1);
		View add = null;
		for (int i = 0; i < pager().getChildCount(); i++)
			if (pager().getChildAt(i).findViewById(R.id.scene_info_title) == null
					&& pager().getChildAt(i).findViewById(R.id.alarm_toggle) == null)
				add = pager().getChildAt(i);
		touch(add.findViewById(R.id.imageView1));
		answer(title);
	}

	/**
	 * A touch on a scene's title text opens the rename dialog that answer() fills in.
	 */
	private void rename(String title, String newTitle) {
		touch(page(title).findViewById(R.id.textView1));
		answer(newTitle);
	}

	/**
	 * Fills editText1 of the latest dialog and presses its positive button, so the dialog must
	 * already be showing.
	 */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * A click on the home page's camera pager opens the background dialog. Item selects the
	 * gallery, camera or reset entry.
	 */
	private void chooseBackground(int item) {
		SceneFragment.mCameraViewPager.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	/**
	 * Writes the PNG into the JVM's temp directory.
	 */
	private static File png(String name) throws Exception {
		return png(new File(System.getProperty("java.io.tmpdir"), name));
	}

	/**
	 * Creates the parent directories first, since a capture output path may point into a directory
	 * that does not exist yet.
	 */
	private static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** the app reads get.dat again (as it does when the gateway's data stamp changes) */
	private static void readAgain(MainActivity main) {
		// Done is detected by identity: a read replaces the scene list or the alarm object, so
		// either reference changing ends the wait.
		Object scenes = SceneFragment.sceneInfos, alarm = SceneFragment.alarmInfo;
		NetworkManager.getServerData(main, "normal");
		waitFor("get.dat read again", () -> SceneFragment.sceneInfos != scenes || SceneFragment.alarmInfo != alarm);
	}

	/** reads get.dat again, then a tap on the scene tab rebuilds the scene pages */
	private static void readAgainAndReopen(MainActivity main) {
		// The scene tab click makes the fragment rebuild its pages from the newly read data.
		readAgain(main);
		main.findViewById(R.id.scene).performClick();
		settle();
	}
}
