/*
 * Drives the macro tab the way a user would and checks what reaches the gateway. Each test seeds
 * the gateway's macros with gatewaySet("jsonsetall", ...), opens the tab, then taps, drags, picks
 * values and confirms dialogs and popups. It then waits until the gateway's stored JSON, read
 * through macro and comps, shows the change. Many tests end by fetching get.dat again through
 * reload, then check that MacroFragment.macroInfos and the rebuilt pages read the saved values
 * back. The helpers find pages, grid cells and popup controls by view id and by visible text.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MacrosTest extends GatewayTestSupport {
	/**
	 * %s takes the title. A macro built from this template starts disabled, with duration 0,
	 * enabled_notifications [""] and a scene with no comps; the tests compare the values they
	 * toggle against these.
	 */
	static final String MACRO = "{\"title\":\"%s\",\"icon\":\"\",\"icon_name\":\"ic_room_57\",\"enabled\":0,"
			+ "\"priority\":0,\"user_notification_message\":\"\",\"duration\":0,\"enabled_notifications\":[\"\"],"
			+ "\"scene\":{\"title\":\"\",\"icon\":\"\",\"icon_name\":\"\",\"comps\":[]}}";
	/**
	 * Stays null until the first openTab logs in, then serves the rest of that test.
	 */
	MainActivity main;

	// ---- helpers: what a user does ----

	@org.junit.Before
	public void log() {
		// Sends the app's log output to the test's standard output.
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/**
	 * The first call logs in and waits until the device list shows "Switch". The index picks from
	 * ids in the order sensor, room, scene, macro, schedule. Tab 3 returns the macro fragment's
	 * pager, and any other tab returns the schedule fragment's.
	 */
	ViewPager openTab(int tab) {
		if (main == null) {
			main = loginToGateway();
			waitFor("devices", () -> texts(main.getWindow().getDecorView()).contains("Switch"));
		}
		int[] ids = { R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule };
		main.findViewById(ids[tab]).performClick();
		settle();
		return (ViewPager) (tab == 3 ? MainActivity.macroFragment : MainActivity.scheduleFragment).getView()
				.findViewById(R.id.coverFlow);
	}

	/**
	 * Sends a real down and up at (5, 5), 50 ms apart, through dispatchTouchEvent, so touch
	 * listeners see a press that performClick would skip; then 400 ms pass before settling.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0);
		v.dispatchTouchEvent(down);
		pass(50);
		v.dispatchTouchEvent(up);
		pass(400);
		settle();
	}

	/** The page of the pager showing the given title (null: the add page). */
	static View page(ViewPager pager, String title) {
		// Only pages the pager has built are its children. A page with neither title view is the
		// add page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			View t = p.findViewById(R.id.macro_info_title);
			if (t == null) t = p.findViewById(R.id.schedule_info_title);
			if (title == null ? t == null
					: t != null && title.equals(((TextView) t.findViewById(R.id.textView1)).getText().toString()))
				return p;
		}
		throw new AssertionError("no page " + title);
	}

	/**
	 * A non-null text is typed into editText1 of the latest alert dialog before OK is pressed;
	 * null keeps what the dialog shows.
	 */
	static void dialogOk(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) ((EditText) d.findViewById(R.id.editText1)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	static View popup() {
		// The content view of the popup window opened last, where the cell and icon popups put
		// their controls.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static DragEvent drag(int action) {
		// DragEvent.obtain is not public, so it is called by reflection; only the action varies,
		// with every coordinate 0 and no data.
		return ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
				ClassParameter.from(int.class, action), ClassParameter.from(float.class, 0f),
				ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f),
				ClassParameter.from(float.class, 0f), ClassParameter.from(int.class, 0),
				ClassParameter.from(Object.class, null),
				ClassParameter.from(android.content.ClipDescription.class, null),
				ClassParameter.from(android.content.ClipData.class, null),
				ClassParameter.from(android.view.SurfaceControl.class, null),
				ClassParameter.from(com.android.internal.view.IDragAndDropPermissions.class, null),
				ClassParameter.from(boolean.class, false));
	}

	JsonObject macro(String title) {
		// Reads the gateway's stored data, not the app's. It returns the first macro with that
		// title, or null when there is none or no "macros" array.
		JsonArray a = gateway.data().has("macros") ? gateway.data().getAsJsonArray("macros") : new JsonArray();
		for (int i = 0; i < a.size(); i++)
			if (a.get(i).getAsJsonObject().get("title").getAsString().equals(title))
				return a.get(i).getAsJsonObject();
		return null;
	}

	/** The app reads get.dat again and rebuilds its pages. */
	ViewPager reload(int tab) {
		// The wait compares list identity, so it ends when get.dat has been parsed into a new
		// list, even if that list has the same contents.
		final List<?> before = MacroFragment.macroInfos;
		NetworkManager.getServerData(main, "normal");
		try {
			waitFor("get.dat again", () -> MacroFragment.macroInfos != before);
		} catch (AssertionError busy) { // a busy machine: a second 20 s
			waitFor("get.dat again", () -> MacroFragment.macroInfos != before);
		}
		return openTab(tab);
	}

	/** Taps the device of the given name in the side sensor list. */
	static void tapListed(String name) {
		// Matches on channel name. On a miss, the error lists every sensor as name/texts to show
		// what the list held.
		for (com.ralmevex.me.define.Sensor s : MainActivity.sensorListView.getSensors())
			if (name.equals(s.getChannel().name)) {
				s.getSensorView().performClick();
				settle();
				return;
			}
		List<String> names = new java.util.ArrayList<String>();
		for (com.ralmevex.me.define.Sensor s : MainActivity.sensorListView.getSensors())
			names.add(s.getChannel().name + "/" + texts(s.getSensorView()));
		throw new AssertionError("no listed " + name + " in " + names);
	}

	static void pick(View picker, int value) {
		// The private setValueInternal with true runs the value-change listener, as a user's
		// scroll does; the public setValue does not.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value),
				ClassParameter.from(boolean.class, true));
	}

	/** Taps the cell, sets its popup's picker (0: none) to the value and confirms. */
	static void setPicker(View cell, int picker, int value) {
		// A picker of 0 confirms whatever the popup already shows, which thermostatAndRemoteValues
		// uses to test that shown values are sent.
		cell.performClick();
		settle();
		if (picker != 0)
			pick(popup().findViewById(picker), value);
		popup().findViewById(R.id.ok).performClick();
	}

	/** Taps the IR remote's cell, picks key 1 and cancels, then key 2 and goes Back; taps it again, picks the hotkey CHAP down and confirms. */
	static void chapDown(View cell) {
		// The first two rounds end with Cancel and then Back, so only the choice confirmed in the
		// third round should reach the comps. The fifth hotkey item, index 4, is expected as 284,
		// RemoteKey.CHAP_DOWN.
		cell.performClick();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.one).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		cell.performClick();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.two).performClick();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // Back cancels as well
		settle();
		cell.performClick();
		settle();
		AlertDialog remote = ShadowAlertDialog.getLatestAlertDialog();
		remote.findViewById(R.id.hotkey).performClick();
		settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		settle();
		remote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(600);
	}

	/** The switch, dimmer and siren values of the play jobs reached their devices. */
	static void awaitPlayed(standin.gateway.GatewayStandIn gateway) throws InterruptedException {
		// Device 6 is the dimmer at 70, 8 the siren at 3 and 2 the switch at 255, the values
		// sceneDevicesValuesPlay sets.
		waitFor("played", () -> gateway.device(6).toString().contains("\"basicvalue\":70")
				&& gateway.device(8).toString().contains("\"basicvalue\":3")
				&& gateway.device(2).toString().contains("\"basicvalue\":255"));
		Thread.sleep(2500); // the play task's pause after its last device
	}

	/** Long-press on a cell, then drag it onto the page's bin, as the framework would. */
	static void dropInTheBin(View page, View cell) {
		// Start on the cell, enter and drop on the bin, then end on the cell: the order in which
		// the drag listeners expect the events.
		cell.performLongClick();
		cell.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
		View bin = page.findViewById(R.id.content_discard);
		bin.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED));
		bin.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
		cell.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED));
	}

	static View cell(View page, String name) {
		ViewGroup grid = (ViewGroup) page.findViewById(R.id.gridview2);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(name)) return grid.getChildAt(i);
		throw new AssertionError("no cell " + name + " in " + texts(grid));
	}

	static View addCell(View page) {
		ViewGroup grid = (ViewGroup) page.findViewById(R.id.gridview2);
		// The last child of the grid is the cell that adds a device.
		return grid.getChildAt(grid.getChildCount() - 1);
	}

	static void popupItem(String text) {
		// Needs an exact match of the item text. The 600 ms that pass let the choice be sent.
		ViewGroup items = (ViewGroup) popup().findViewById(R.id.item_container);
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) {
				items.getChildAt(i).performClick();
				pass(600);
				settle();
				return;
			}
		throw new AssertionError("no item " + text);
	}

	String comps(String title) {
		// Gives "dev.ch=value" for each comp in stored order, space-separated. For example, target
		// dev 23, ch 32 and value 4 give "23.32=4".
		StringBuilder b = new StringBuilder();
		for (com.google.gson.JsonElement c : macro(title).getAsJsonObject("scene").getAsJsonArray("comps"))
			b.append(c.getAsJsonObject().getAsJsonObject("target").get("dev")).append(".")
					.append(c.getAsJsonObject().getAsJsonObject("target").get("ch")).append("=")
					.append(c.getAsJsonObject().get("value")).append(" ");
		return b.toString().trim();
	}

	com.ralmevex.me.define.MacroInfo loaded(String title) {
		// Reads the app's parsed list, as filled from get.dat, and returns null when no macro has
		// the title.
		for (com.ralmevex.me.define.MacroInfo m : MacroFragment.macroInfos)
			if (m.title.equals(title)) return m;
		return null;
	}

	static int background(View v) {
		// The resource id the view's background drawable was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	// ---- jobs ----

	@Test
	public void pagesAddRenameIconDelete() throws Exception {
		gatewaySet("jsonsetall", "{\"macros\":[" + String.format(MACRO, "Night") + "]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		// One macro gives two pages: its own and the add page.
		assertEquals(2, pager.getAdapter().getCount());
		tap(page(pager, null).findViewById(R.id.imageView1));
		dialogOk("Night");
		// A title that is already in use gets a toast and adds no macro.
		assertEquals(main.getString(R.string.toast_error_duplicate_title), ShadowToast.getTextOfLatestToast());
		tap(page(pager, null).findViewById(R.id.imageView1));
		dialogOk("Wake");
		waitFor("macro added", () -> macro("Wake") != null);
		assertEquals(3, pager.getAdapter().getCount());
		tap(page(pager, "Wake").findViewById(R.id.macro_info_title).findViewById(R.id.textView1));
		dialogOk("Dawn");
		waitFor("renamed", () -> macro("Dawn") != null && macro("Wake") == null);
		tap(page(pager, "Dawn").findViewById(R.id.macro_info_title).findViewById(R.id.imageView3));
		((ViewGroup) ((ViewGroup) popup().findViewById(R.id.icon_container)).getChildAt(0)).getChildAt(4).performClick();
		// The fifth icon of the popup's first row is expected to save as ic_room_5.
		waitFor("icon", () -> macro("Dawn").get("icon_name").getAsString().equals("ic_room_5"));
		tap(page(pager, "Night").findViewById(R.id.macro_info_title).findViewById(R.id.imageView1));
		waitFor("deleted", () -> macro("Night") == null);
		pager = reload(MainActivity.MACRO);
		// After Night is deleted, only Dawn and the add page are left.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("ic_room_5", loaded("Dawn").iconName);
		assertEquals("Dawn", ((TextView) page(pager, "Dawn").findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void switchNotificationDuration() throws Exception {
		gatewaySet("jsonsetall", "{\"macros\":[" + String.format(MACRO, "Night") + "]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		tap(page(pager, "Night").findViewById(R.id.switch_bt));
		waitFor("on", () -> macro("Night").get("enabled").getAsInt() == 1);
		((android.widget.ToggleButton) page(pager, "Night").findViewById(R.id.notification_toggle)).performClick();
		// Turning the toggle on replaces the template's [""] with ["pns"].
		waitFor("notified", () -> macro("Night").get("enabled_notifications").toString().equals("[\"pns\"]"));
		tap(page(pager, "Night").findViewById(R.id.count_time_layout).findViewById(R.id.iconViews));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		pick(d.findViewById(R.id.numberPicker), 5);
		pick(d.findViewById(R.id.numberPickerTimeUnit), 1);
		dialogOk(null);
		// 5 with time unit 1 is expected as 300 seconds, so unit 1 counts minutes: 5 × 60 = 300.
		waitFor("duration", () -> macro("Night").get("duration").getAsInt() == 300);
		assertTrue(texts(page(pager, "Night")).contains("300 sec"));
		pager = reload(MainActivity.MACRO);
		assertEquals(1, loaded("Night").enabled);
		assertEquals("pns", loaded("Night").enabled_notifications.get(0));
		tap(page(pager, "Night").findViewById(R.id.switch_bt));
		((android.widget.ToggleButton) page(pager, "Night").findViewById(R.id.notification_toggle)).performClick();
		// Tapping the switch and the toggle again restores enabled 0 and [""].
		waitFor("off", () -> macro("Night").get("enabled").getAsInt() == 0
				&& macro("Night").get("enabled_notifications").toString().equals("[\"\"]"));
		reload(MainActivity.MACRO);
		assertEquals(0, loaded("Night").enabled);
		// Turning the macro off keeps the duration saved earlier.
		assertEquals(300, loaded("Night").duration);
	}

	/** Two macros: the box tapped, not the page built last, takes the event. */
	@Test
	public void triggerSetChooseDurationDelete() throws Exception {
		gatewaySet("jsonsetall", "{\"macros\":[" + String.format(MACRO, "Night") + "," + String.format(MACRO, "Day") + "]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		View box = page(pager, "Night").findViewById(R.id.event).findViewById(R.id.iconViews);
		box.performClick();
		settle();
		// This background marks the box as waiting for a device from the side list.
		assertEquals(R.drawable.bg_add_sensorlist_ok, background(box));
		tapListed("Door/Window");
		waitFor("trigger", () -> macro("Night").has("triggers"));
		// The Door/Window sensor is device 11 in the gateway's data.
		assertEquals(11, macro("Night").getAsJsonArray("triggers").get(0).getAsJsonObject()
				.getAsJsonObject("target").get("dev").getAsInt());
		assertTrue(texts(page(pager, "Night")).contains("Open"));
		page(pager, "Night").findViewById(R.id.event).findViewById(R.id.iconViews).performClick();
		settle();
		// Value 1 of the first picker chooses Closed, which is saved with op "=".
		pick(popup().findViewById(R.id.numberPicker1), 1);
		popup().findViewById(R.id.ok).performClick();
		settle();
		waitFor("closed", () -> macro("Night").toString().contains("\"op\":\"=\""));
		assertTrue(texts(page(pager, "Night")).contains("Closed"));
		tap(page(pager, "Night").findViewById(R.id.time).findViewById(R.id.iconViews));
		pick(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker), 10);
		dialogOk(null);
		waitFor("trigger duration", () -> macro("Night").toString().contains("\"duration\":10"));
		pager = reload(MainActivity.MACRO);
		assertEquals("=", loaded("Night").trigger.op);
		assertEquals(10, loaded("Night").trigger.duration);
		assertTrue(texts(page(pager, "Night")).contains("Closed"));
		// textView2 of the event box removes the trigger, which leaves an empty "triggers" array.
		page(pager, "Night").findViewById(R.id.event).findViewById(R.id.textView2).performClick();
		waitFor("no trigger", () -> macro("Night").getAsJsonArray("triggers").size() == 0);
		reload(MainActivity.MACRO);
		assertEquals(null, loaded("Night").trigger.getSensor());
	}

	/** A motion trigger is saved as "!= 0" at a tap; a duration set afterwards keeps that op. */
	@Test
	public void motionTriggerKeepsItsOpWithADuration() throws Exception {
		gatewaySet("jsonsetall", "{\"macros\":[" + String.format(MACRO, "Night") + "]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		page(pager, "Night").findViewById(R.id.event).findViewById(R.id.iconViews).performClick();
		settle();
		tapListed("Motion (PIR)");
		waitFor("trigger", () -> macro("Night").has("triggers"));
		page(pager, "Night").findViewById(R.id.event).findViewById(R.id.iconViews).performClick();
		// A second tap on the box, with no popup choice, is what saves the motion trigger's "!=".
		waitFor("saved at the tap", () -> macro("Night").toString().contains("\"op\":\"!=\""));
		tap(page(pager, "Night").findViewById(R.id.time).findViewById(R.id.iconViews));
		pick(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.numberPicker), 10);
		dialogOk(null);
		waitFor("trigger duration", () -> macro("Night").toString().contains("\"duration\":10"));
		// The message shows the whole macro JSON when the op is wrong.
		assertTrue(macro("Night").toString(), macro("Night").toString().contains("\"op\":\"!=\""));
	}

	@Test
	public void sceneDevicesValuesPlay() throws Exception {
		gatewaySet("jsonsetall", "{\"scenes\":[{\"title\":\"Evening\",\"icon\":\"\",\"icon_name\":\"ic_room_5\",\"comps\":[{\"target\":{\"dev\":2,\"if\":256,\"ch\":0},\"value\":255}]}],"
				+ "\"macros\":[" + String.format(MACRO, "Night") + "]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		tap(page(pager, "Night").findViewById(R.id.add_device_layout).findViewById(R.id.imageView1));
		popupItem("Evening");
		// Choosing the scene copies its one comp into the macro: dev 2, ch 0, value 255.
		waitFor("scene", () -> comps("Night").equals("2.0=255"));
		assertTrue(texts(page(pager, "Night")).contains("Switch"));
		tap(page(pager, "Night").findViewById(R.id.add_device_layout).findViewById(R.id.imageView1));
		popupItem(main.getString(R.string.text_remove_scene));
		waitFor("no scene", () -> comps("Night").isEmpty());
		addCell(page(pager, "Night")).performClick();
		settle();
		tapListed("Switch");
		tapListed("Dimmer");
		tapListed("Siren");
		// Each added device starts at value 0, and the comps come out in the order 2, 6, 8.
		waitFor("devices", () -> comps("Night").equals("2.0=0 6.0=0 8.0=0"));
		cell(page(pager, "Night"), "Dimmer").performClick();
		settle();
		android.widget.SeekBar seek = (android.widget.SeekBar) popup().findViewById(R.id.seek);
		seek.setProgress(70);
		// setProgress alone does not end a touch, so the stop callback that takes the value is
		// called here.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		popup().findViewById(R.id.ok).performClick();
		settle();
		cell(page(pager, "Night"), "Siren").performClick();
		settle();
		// The third icon sets the siren to 3, shown as "Siren 3".
		popup().findViewById(R.id.icon3).performClick();
		cell(page(pager, "Night"), "Switch").performClick();
		settle();
		((android.widget.Switch) popup().findViewById(R.id.switch1)).setChecked(true);
		settle();
		waitFor("values", () -> comps("Night").equals("2.0=255 6.0=70 8.0=3"));
		assertTrue(texts(page(pager, "Night")).containsAll(java.util.Arrays.asList("70%", "Siren 3")));
		tap(page(pager, "Night").findViewById(R.id.content_play));
		awaitPlayed(gateway);
		dropInTheBin(page(pager, "Night"), cell(page(pager, "Night"), "Switch"));
		// Dropping the switch leaves the other two comps and their values as they were.
		waitFor("removed", () -> comps("Night").equals("6.0=70 8.0=3"));
		pager = reload(MainActivity.MACRO);
		assertEquals(2, loaded("Night").sceneInfo.sensorComps.size());
		assertTrue(texts(page(pager, "Night")).containsAll(java.util.Arrays.asList("70%", "Siren 3")));
	}

	/** Pickers send the value they show; hotkey CHAP keys are stored as CHAP keys. */
	@Test
	public void thermostatAndRemoteValues() throws Exception {
		gatewaySet("jsonsetall", "{\"macros\":[{\"title\":\"Night\",\"icon\":\"\",\"icon_name\":\"ic_room_57\",\"enabled\":0,\"priority\":0,"
				+ "\"user_notification_message\":\"\",\"duration\":0,\"scene\":{\"title\":\"\",\"icon\":\"\",\"icon_name\":\"\",\"comps\":["
				+ "{\"target\":{\"dev\":23,\"if\":256,\"ch\":32},\"value\":0},{\"target\":{\"dev\":23,\"if\":256,\"ch\":33},\"value\":0},"
				+ "{\"target\":{\"dev\":23,\"if\":256,\"ch\":34},\"value\":220},{\"target\":{\"dev\":24,\"if\":256,\"ch\":1},\"value\":0}]}}]}");
		ViewPager pager = openTab(MainActivity.MACRO);
		// Dev 23, ch 32 is the fan, ch 33 the mode and ch 34 the temperature, seeded at 220; dev
		// 24, ch 1 is the remote.
		setPicker(cell(page(pager, "Night"), "Thermostat fan"), R.id.numberPicker1, 4);
		setPicker(cell(page(pager, "Night"), "Thermostat mode"), R.id.numberPicker2, 2);
		waitFor("fan and mode", () -> comps("Night").startsWith("23.32=4 23.33=2"));
		setPicker(cell(page(pager, "Night"), "Thermostat temperature"), 0, 0);
		setPicker(cell(page(pager, "Night"), "Thermostat mode"), 0, 0);
		// Confirming without a pick sends the shown values: 150 for the temperature, shown as 15.0
		// ℃ because the value counts tenths, and 15 × 9 / 5 + 32 = 59.0 °F. The mode popup is
		// expected to send 0, shown as OFF.
		waitFor("shown values", () -> comps("Night").startsWith("23.32=4 23.33=0 23.34=150"));
		assertTrue(texts(page(pager, "Night")).containsAll(java.util.Arrays.asList("OFF", "15.0 ℃ / 59.0 °F")));
		chapDown(cell(page(pager, "Night"), "Remote control (1)"));
		waitFor("chap down", () -> comps("Night").contains("24.1=284"));
		// The hotkey key replaces the remote's 0 and leaves the thermostat comps unchanged.
		assertEquals("23.32=4 23.33=0 23.34=150 24.1=284", comps("Night"));
		assertTrue(texts(page(pager, "Night")).contains("chap down"));
	}
}
