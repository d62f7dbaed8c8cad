/*
 * Robolectric tests that drive the room screen of the main activity against the gateway fake from
 * GatewayTestSupport. Each test seeds the gateway's stored data with gatewaySet, logs in and opens
 * the room tab through openRooms, then acts through taps, dialogs, drag events and activity
 * results. Assertions check both the views (pager pages, grid cells, sensor-list marks) and the
 * gateway's stored "rooms" array. Many tests then call reload so the app fetches its data again,
 * which shows that the change was stored and not only drawn. Static room state is reset before
 * each test, and the opened activity's broadcasts are unregistered after it.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomsTest extends GatewayTestSupport {
	private MainActivity opened;
	/**
	 * One room target as the gateway stores it; the assertions show this device as the cell named
	 * "Switch".
	 */
	private static final String SWITCH = "{\"dev\":2,\"ch\":0,\"if\":256}";

	/**
	 * Builds one room's JSON by plain concatenation with no escaping, so title and camera must not
	 * contain quotes or backslashes. targets is a comma-joined list of target objects, and ""
	 * gives an empty array.
	 */
	private static String room(String title, String camera, String targets) {
		return "{\"title\":\"" + title + "\",\"icon\":\"\",\"icon_name\":\"ic_room_3\",\"camera\":\""
				+ camera + "\",\"camera_password\":\"\",\"targets\":[" + targets + "]}";
	}

	/** Each test is a fresh start of the app: no rooms kept from an earlier one in this JVM. */
	@Before
	public void freshProcess() {
		// The room lists and flags are static and so outlive a test in the same JVM. Both lists
		// are replaced, because RoomFragment and MainActivity each hold their own.
		RoomFragment.roomInfos = new ArrayList<RoomInfo>();
		MainActivity.roomInfos = new LinkedList<RoomInfo>();
		MainActivity.gRoomAddSensorFlag = false;
		MainActivity.sCameraDevices = new LinkedList<CameraDevice>();
	}

	/** The process ends with the test: this activity hears no more of the next test's gateway. */
	@After
	public void endProcess() {
		// opened stays null when a test fails before login, so there is nothing to unregister.
		if (opened != null)
			ReflectionHelpers.callInstanceMethod(opened, "unregisterBroadcast");
	}

	/**
	 * Waits until the splash view is hidden and the device "Switch" appears anywhere in the window
	 * before opening the room tab. This way listCell and roomMark find a filled sensor list.
	 */
	private MainActivity openRooms() {
		saveGateway("Home", address, PASSWORD);
		// Kept in opened so endProcess can unregister this activity.
		MainActivity main = opened = loginTo(0);
		waitFor("devices", () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE
				&& texts(main.getWindow().getDecorView()).contains("Switch"));
		main.findViewById(R.id.room).performClick();
		settle();
		return main;
	}

	/** The app reads get.dat again. */
	private void reload(MainActivity main) {
		// Completion is detected by identity, not by contents: the wait ends only once
		// MainActivity.roomInfos refers to a different list object than before the request.
		Object before = MainActivity.roomInfos;
		NetworkManager.getServerData(main, "normal");
		waitFor("get.dat", () -> MainActivity.roomInfos != before);
	}

	private JsonArray rooms() {
		// Gson's getAsJsonArray gives null when the gateway data has no "rooms" member yet, as in
		// a test that seeds no rooms.
		return gateway.data().getAsJsonArray("rooms");
	}

	private static ViewPager pager(MainActivity main) {
		return (ViewPager) main.roomFragment.getView().findViewById(R.id.coverFlow);
	}

	/** The shown page of the room pager. */
	private static View page(MainActivity main) {
		// ViewPager also keeps offscreen neighbour pages as children, so the child index does not
		// match the page index. The shown page is the child whose left edge equals the scroll
		// offset: on an 800-wide pager at item 1, scrollX is 800 and the child laid out at 800 is
		// returned.
		ViewPager pager = pager(main);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() - pager.getScrollX() == 0)
				return child;
		}
		throw new AssertionError("no page shown");
	}

	/** A tap as the GestureDetector of BaseFragment.MyOnTouchListener takes it. */
	private static void tap(View v) {
		// Down and up at (5,5), 50 ms apart, form a short tap. pass(400) then moves the clock past
		// Android's 300 ms double-tap timeout, so a single-tap confirmation can fire.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		pass(400);
		settle();
	}

	/** Types into the dialog's field and presses OK. */
	private static void answer(String text) {
		// Fails if no AlertDialog was shown; the dialog must hold an EditText with id editText1.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		EditText edit = (EditText) dialog.findViewById(R.id.editText1);
		edit.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The sensor list's cell of the named device. */
	private static Sensor.SensorView listCell(String name) {
		// Gives null when no visible cell carries the name, so roomMark on a missing device
		// throws.
		return find(MainActivity.sensorListView, Sensor.SensorView.class, name);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type, String text) {
		// Depth-first, parent before children, returning the first match. Any subtree that is not
		// VISIBLE is skipped whole, and a null text matches any view of the type.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v) && (text == null || texts(v).contains(text)))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The tests read a visible imageView2 on a sensor-list cell as the mark that the device
	 * belongs to a room.
	 */
	private static boolean roomMark(String name) {
		return listCell(name).findViewById(R.id.imageView2).getVisibility() == View.VISIBLE;
	}

	@Test
	public void onePagePerRoomThenTheAddPage() throws Exception {
		// Two rooms give three pages: one per room in stored order, then the add page last.
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "," + room("Bed", "", "") + "]}");
		MainActivity main = openRooms();
		ViewPager pager = pager(main);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(texts(page(main)).contains("Living"));
		// The title indicator must follow the pager; its mCurrentPage field is read after moving
		// to page 1.
		Object indicator = main.roomFragment.getView().findViewById(R.id.titles);
		pager.setCurrentItem(1, false);
		settle();
		assertTrue(texts(page(main)).contains("Bed"));
		assertEquals(1, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
		pager.setCurrentItem(2, false);
		settle();
		// The add page has no room title but does have imageView1, the button that adds a room.
		assertNull(page(main).findViewById(R.id.room_info_title));
		assertNotNull(page(main).findViewById(R.id.imageView1));
	}

	@Test
	public void lockedRoomsHaveNoAddPageAndTakeNoEdits() throws Exception {
		// The pro_room lock is stored before the rooms, so the app sees it at login.
		gatewaySet("jsonsetuserdata", "{\"checkbox\":{\"pro_room\":1}}");
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "]}");
		MainActivity main = openRooms();
		assertEquals(1, pager(main).getAdapter().getCount());
		// On a locked room, taps on the title and on imageView1 open no dialog and delete nothing,
		// and a long press on a grid cell is not consumed, so no drag starts.
		tap(page(main).findViewById(R.id.textView1));
		tap(page(main).findViewById(R.id.imageView1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, rooms().size());
		assertFalse(((GridView) page(main).findViewById(R.id.gridview)).getChildAt(0).performLongClick());
	}

	@Test
	public void aLockSetByAnotherClientTakesTheAddPageAwayWhileTheAppRuns() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "]}");
		MainActivity main = openRooms();
		assertEquals(2, pager(main).getAdapter().getCount());
		// The lock is set on the gateway after the screen is up. Switching to the scene tab and
		// back makes the room tab read the checkbox data again, and the second pass gives the
		// pager time to drop its add page.
		gatewaySet("jsonsetuserdata", "{\"checkbox\":{\"pro_room\":1}}");
		main.findViewById(R.id.scene).performClick();
		pass(1000);
		main.findViewById(R.id.room).performClick();
		waitFor("the lock", () -> CheckBoxFragment.checkBoxInfo.pro_room == 1);
		pass(1000);
		assertEquals(1, pager(main).getAdapter().getCount());
		assertTrue(texts(page(main)).contains("Living"));
	}

	@Test
	public void addedRoomKeepsItsPage() throws Exception {
		MainActivity main = openRooms();
		// With no rooms seeded, the add page is the only page.
		assertEquals(1, pager(main).getAdapter().getCount());
		tap(page(main).findViewById(R.id.imageView1));
		answer("Kitchen");
		// The gateway had no "rooms" member before the first save, so a non-null array marks that
		// the save arrived.
		waitFor("jsonsetall", () -> rooms() != null);
		assertEquals("Kitchen", rooms().get(0).getAsJsonObject().get("title").getAsString());
		assertEquals(2, pager(main).getAdapter().getCount());
		reload(main);
		assertEquals(2, pager(main).getAdapter().getCount());
		// After the reload the new room must still be page 0, ahead of the add page.
		pager(main).setCurrentItem(0, false);
		settle();
		assertTrue(texts(page(main)).contains("Kitchen"));
	}

	@Test
	public void renameAndIconReachTheGateway() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "]}");
		MainActivity main = openRooms();
		tap(page(main).findViewById(R.id.textView1));
		answer("Lounge");
		waitFor("jsonrename", () -> rooms().get(0).getAsJsonObject().get("title").getAsString().equals("Lounge"));

		// imageView3 opens the icon popup. The test expects the fifth icon of the first row to
		// store icon_name "ic_room_5".
		tap(page(main).findViewById(R.id.imageView3));
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup icons = (ViewGroup) popup.getContentView().findViewById(R.id.icon_container);
		((ViewGroup) icons.getChildAt(0)).getChildAt(4).performClick();
		settle();
		waitFor("jsonsetall", () -> rooms().get(0).getAsJsonObject().get("icon_name").getAsString().equals("ic_room_5"));

		reload(main);
		View page = page(main);
		assertTrue(texts(page).contains("Lounge"));
		ImageView icon = (ImageView) page.findViewById(R.id.imageView3);
		// After the reload the icon must be drawn from the stored icon name, checked through the
		// resource id of its drawable.
		assertEquals(R.drawable.ic_room_5, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deletedRoomLeavesItsDevicesUnmarked() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "]}");
		MainActivity main = openRooms();
		assertTrue(roomMark("Switch"));
		// On a room page imageView1 deletes the room with no confirming dialog. The device's room
		// mark must clear at once and stay clear after the reload.
		tap(page(main).findViewById(R.id.imageView1));
		waitFor("jsondel", () -> rooms().size() == 0);
		assertFalse(roomMark("Switch"));
		assertEquals(1, pager(main).getAdapter().getCount());
		reload(main);
		assertEquals(1, pager(main).getAdapter().getCount());
		assertFalse(roomMark("Switch"));
	}

	@Test
	public void devicesTappedInTheListJoinTheRoom() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", "") + "]}");
		MainActivity main = openRooms();
		GridView grid = (GridView) page(main).findViewById(R.id.gridview);
		// The room has no targets yet; after its first grid cell is clicked, taps on sensor-list
		// cells add those devices to this room.
		grid.getChildAt(0).performClick();
		settle();
		listCell("Switch").performClick();
		listCell("Dimmer").performClick();
		settle();
		waitFor("jsonsetall targets", () -> rooms().get(0).getAsJsonObject().getAsJsonArray("targets").size() == 2);
		// Grid texts follow tap order, each name followed by its state text.
		assertEquals("[Switch, Off, Dimmer, 50%]", texts(page(main).findViewById(R.id.gridview)).toString());
		assertTrue(roomMark("Switch") && roomMark("Dimmer") && !roomMark("Siren"));

		reload(main);
		// After the reload only membership is checked, not order.
		assertTrue(texts(page(main).findViewById(R.id.gridview)).containsAll(java.util.List.of("Switch", "Dimmer")));
		assertTrue(roomMark("Switch") && roomMark("Dimmer"));
	}

	@Test
	public void deviceDraggedToTheBinLeavesTheRoom() throws Exception {
		// Two targets: the switch and dev 6, which the final assertion shows as "Dimmer".
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH + ",{\"dev\":6,\"ch\":0,\"if\":256}") + "]}");
		MainActivity main = openRooms();
		View page = page(main);
		View cell = ((GridView) page.findViewById(R.id.gridview)).getChildAt(0);
		View bin = page.findViewById(R.id.content_discard);
		View frame = page.findViewById(R.id.framelayout);
		// let go over the room frame: nothing changes
		assertTrue(cell.performLongClick());
		drag(cell, DragEvent.ACTION_DRAG_STARTED);
		assertTrue(drag(frame, DragEvent.ACTION_DRAG_STARTED));
		drag(frame, DragEvent.ACTION_DROP);
		drag(cell, DragEvent.ACTION_DRAG_ENDED);
		assertNull(MainActivity.roomInfos.get(0).cameraDevice);
		assertEquals(3, ((GridView) page(main).findViewById(R.id.gridview)).getChildCount());

		// The page and the cell are looked up again, as the grid may have been rebuilt after the
		// first drag.
		page = page(main);
		cell = ((GridView) page.findViewById(R.id.gridview)).getChildAt(0);
		bin = page.findViewById(R.id.content_discard);
		assertTrue(cell.performLongClick());
		assertTrue(drag(cell, DragEvent.ACTION_DRAG_STARTED));
		assertTrue(drag(bin, DragEvent.ACTION_DRAG_STARTED));
		// Entering the bin shows content_discard_2 while the drag hovers over it.
		drag(bin, DragEvent.ACTION_DRAG_ENTERED);
		assertEquals(View.VISIBLE, page.findViewById(R.id.content_discard_2).getVisibility());
		drag(bin, DragEvent.ACTION_DROP);
		drag(cell, DragEvent.ACTION_DRAG_ENDED);
		waitFor("jsondel targets", () -> rooms().get(0).getAsJsonObject().getAsJsonArray("targets").size() == 1);
		// The dropped cell was the first target, so only dev 6 may remain.
		assertEquals(6, rooms().get(0).getAsJsonObject().getAsJsonArray("targets").get(0).getAsJsonObject().get("dev").getAsInt());
		assertFalse(roomMark("Switch"));
		reload(main);
		assertEquals("[Dimmer, 50%]", texts(page(main).findViewById(R.id.gridview)).toString());
	}

	@Test
	public void deviceDetailOpensOverTheRoomPageAgainAfterBack() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", SWITCH) + "]}");
		MainActivity main = openRooms();
		View container = main.roomFragment.getView().findViewById(R.id.fragment_container);
		// Two rounds check that the detail opens again after going back. The first visible Button
		// in the container is taken as the way back, and the container must be GONE afterwards.
		for (int i = 0; i < 2; i++) {
			((GridView) page(main).findViewById(R.id.gridview)).getChildAt(0).performClick();
			settle();
			assertEquals(View.VISIBLE, container.getVisibility());
			assertNotNull(main.roomFragment.getChildFragmentManager().findFragmentById(R.id.fragment_container));
			screenshot(main.getWindow().getDecorView(), "room-detail" + i);
			find(container, android.widget.Button.class, null).performClick();
			settle();
			assertEquals(View.GONE, container.getVisibility());
			assertTrue(texts(page(main)).contains("Living"));
		}
	}

	@Test
	public void cameraDroppedOnTheFrameBecomesTheRoomCamera() throws Exception {
		gatewaySet("jsonsetall", "{\"cameras\":[{\"display\":\"Hall cam\",\"uid\":\"CAMERAUID00000000001\",\"password\":\"1234\"}],"
				+ "\"rooms\":[" + room("Living", "", "") + "]}");
		MainActivity main = openRooms();
		// The camera cell comes from the gateway's "cameras" list. Dropping it on the frame must
		// copy both its uid and its password into the room.
		CameraDevice.CameraSensorView camera = find(MainActivity.sensorListView, CameraDevice.CameraSensorView.class, null);
		assertTrue(camera.performLongClick());
		drag(camera, DragEvent.ACTION_DRAG_STARTED);
		View frame = page(main).findViewById(R.id.framelayout);
		assertTrue(drag(frame, DragEvent.ACTION_DRAG_STARTED));
		drag(frame, DragEvent.ACTION_DROP);
		drag(camera, DragEvent.ACTION_DRAG_ENDED);
		waitFor("jsonsetall camera", () -> rooms().get(0).getAsJsonObject().get("camera").getAsString().equals("CAMERAUID00000000001"));
		assertEquals("1234", rooms().get(0).getAsJsonObject().get("camera_password").getAsString());

		reload(main);
		// After the reload, tapping the preview must open the camera fragment bound to the stored
		// uid.
		page(main).findViewById(R.id.room_ipcam_preview_img).performClick();
		settle();
		IPCamSensorFragment shown = (IPCamSensorFragment) main.roomFragment.getChildFragmentManager()
				.findFragmentById(R.id.fragment_container);
		assertEquals("CAMERAUID00000000001", ReflectionHelpers.<CameraDevice>getField(shown, "mCameraDevice").uid);
	}

	/**
	 * Writes a solid-colour PNG, width × 30, making its own parent directories; the tests tell
	 * backgrounds apart by this width alone.
	 */
	private static File png(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF00AA00);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static boolean chosenBackground(MainActivity main, int width) {
		Object bg = page(main).findViewById(R.id.framelayout).getBackground();
		return bg instanceof BitmapDrawable && ((BitmapDrawable) bg).getBitmap().getWidth() == width;
	}

	/**
	 * Clicking the frame opens a list dialog. In the tests item 0 picks an image, item 1 takes a
	 * photo and item 2 removes the background.
	 */
	private static void chooseImage(MainActivity main, int item) {
		page(main).findViewById(R.id.framelayout).performClick();
		settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	@Test
	public void chosenImageBecomesTheRoomBackground() throws Exception {
		gatewaySet("jsonsetall", "{\"rooms\":[" + room("Living", "", "") + "]}");
		MainActivity main = openRooms();
		chooseImage(main, 0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = png(new File(main.getCacheDir(), "picked.png"), 40);
		// Simulates the picker returning a file Uri to a 40-wide image.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor("background", () -> chosenBackground(main, 40));

		chooseImage(main, 1);
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent names its output file in EXTRA_OUTPUT. The test writes a 48-wide
		// image there itself, and the result intent carries no data.
		png(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 48);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		settle();
		reload(main);
		assertTrue(chosenBackground(main, 48));
		assertEquals(View.GONE, page(main).findViewById(R.id.room_ipcam_preview_img).getVisibility());

		// Removing the background must drop the 48-wide bitmap both at once and after the reload.
		chooseImage(main, 2);
		assertFalse(chosenBackground(main, 48));
		reload(main);
		assertFalse(chosenBackground(main, 48));
	}
}
