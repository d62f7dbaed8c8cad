/*
 * Robolectric tests for the schedule screen, run against the test gateway of GatewayTestSupport
 * and reusing MacrosTest's static helpers and MACRO template. A test seeds schedules, scenes and
 * macros through gatewaySet and opens the schedule tab's pager. It then edits titles, times,
 * weekdays, linked alarm, scene or macro, and devices through dialogs and popups. Every edit is
 * awaited in the gateway's JSON through schedule() or comps(). reload() then has the app read
 * get.dat again, to show the change survives a fresh load.
 */
package com.ralmevex.me.fragment;

import static com.ralmevex.me.fragment.MacrosTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives the time pickers, seek bars and popups real rendering.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulesTest extends GatewayTestSupport {
	/**
	 * Robolectric's log output is sent to standard output for each test.
	 */
	@org.junit.Before
	public void log() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/**
	 * A format template with %s as the title. The schedule is disabled, runs December 1 08:00 to
	 * December 2 09:00 with no weekdays, and holds an empty macro with an empty scene.
	 */
	static final String SCHEDULE = "{\"title\":\"%s\",\"icon\":\"\",\"icon_name\":\"ic_room_57\",\"enabled\":0,"
			+ "\"start_month\":12,\"start_day\":1,\"start_hour\":8,\"start_minute\":0,\"end_month\":12,\"end_day\":2,"
			+ "\"end_hour\":9,\"end_minute\":0,\"weekdays\":0,\"repeat_type\":2,\"home_security_alarm\":0,"
			+ "\"macro\":{\"title\":\"\",\"icon\":\"\",\"icon_name\":\"\",\"enabled\":0,\"priority\":0,\"duration\":0,"
			+ "\"user_notification_message\":\"\",\"scene\":{\"title\":\"\",\"icon\":\"\",\"icon_name\":\"\",\"comps\":[]}}}";
	/**
	 * Set by the first openTab of a test, since each test gets a new instance.
	 */
	MainActivity main;

	/**
	 * The first call logs in and waits until a "Switch" text is on screen, so the device list has
	 * loaded. Every call then taps the schedule tab and returns its pager.
	 */
	ViewPager openTab() {
		if (main == null) {
			main = loginToGateway();
			waitFor("devices", () -> texts(main.getWindow().getDecorView()).contains("Switch"));
		}
		main.findViewById(R.id.schedule).performClick();
		settle();
		return (ViewPager) MainActivity.scheduleFragment.getView().findViewById(R.id.coverFlow);
	}

	/**
	 * Snapshots the schedule list reference and waits for the read to replace it. A first timeout
	 * is caught and the same wait runs once more, and a second one fails the test.
	 */
	ViewPager reload() {
		final List<?> before = ScheduleFragment.scheduleInfos;
		NetworkManager.getServerData(main, "normal");
		try {
			waitFor("get.dat again", () -> ScheduleFragment.scheduleInfos != before);
		} catch (AssertionError busy) { // a busy machine: a second 20 s
			waitFor("get.dat again", () -> ScheduleFragment.scheduleInfos != before);
		}
		return openTab();
	}

	/**
	 * An absent schedules array counts as empty, so the result is null rather than an error.
	 */
	JsonObject schedule(String title) {
		JsonArray a = gateway.data().has("schedules") ? gateway.data().getAsJsonArray("schedules") : new JsonArray();
		for (int i = 0; i < a.size(); i++)
			if (a.get(i).getAsJsonObject().get("title").getAsString().equals(title))
				return a.get(i).getAsJsonObject();
		return null;
	}

	static ScheduleInfo loaded(String title) {
		for (ScheduleInfo s : ScheduleFragment.scheduleInfos)
			if (s.title.equals(title)) return s;
		return null;
	}

	/**
	 * The tappable content view inside a settings row of a schedule page.
	 */
	static View item(View page, int id) {
		return page.findViewById(id).findViewById(R.id.content);
	}

	/**
	 * Sets the hour and minute on the dialog's TimePicker before dialogOk, so the OK carries both.
	 */
	static void setTime(View page, int id, int hour, int minute) {
		tap(item(page, id));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) d.findViewById(R.id.timePicker1);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialogOk(null);
	}

	/**
	 * A missing cell fails with every text of the grid in the message.
	 */
	static View cell(View page, String name) {
		ViewGroup grid = (ViewGroup) page.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(name)) return grid.getChildAt(i);
		throw new AssertionError("no cell " + name + " in " + texts(grid));
	}

	/**
	 * The schedule's macro-scene comps as "dev=value" pairs in stored order, e.g. "2=255 6=70
	 * 8=3", or "" when there are none.
	 */
	String comps(String title) {
		StringBuilder b = new StringBuilder();
		for (com.google.gson.JsonElement c : schedule(title).getAsJsonObject("macro").getAsJsonObject("scene").getAsJsonArray("comps"))
			b.append(c.getAsJsonObject().getAsJsonObject("target").get("dev")).append("=")
					.append(c.getAsJsonObject().get("value")).append(" ");
		return b.toString().trim();
	}

	/**
	 * Adding, renaming, icon, enabling and deleting a schedule page, then setting start and end
	 * times and weekdays on another. The edited schedule must keep its months, and a second
	 * schedule must stay untouched.
	 */
	@Test
	public void pagesTimesWeekdays() throws Exception {
		gatewaySet("jsonsetall", "{\"schedules\":[" + String.format(SCHEDULE, "Morning") + "," + String.format(SCHEDULE, "Evening") + "]}");
		ViewPager pager = openTab();
		// Two seeded schedules plus one page for adding.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		settle();
		tap(page(pager, null).findViewById(R.id.imageView1));
		dialogOk("Morning");
		assertEquals(main.getString(R.string.toast_error_duplicate_title), ShadowToast.getTextOfLatestToast());
		tap(page(pager, null).findViewById(R.id.imageView1));
		dialogOk("Noon");
		waitFor("added", () -> schedule("Noon") != null);
		tap(page(pager, "Noon").findViewById(R.id.schedule_info_title).findViewById(R.id.textView1));
		dialogOk("Lunch");
		waitFor("renamed", () -> schedule("Lunch") != null && schedule("Noon") == null);
		tap(page(pager, "Lunch").findViewById(R.id.schedule_info_title).findViewById(R.id.imageView3));
		((ViewGroup) ((ViewGroup) popup().findViewById(R.id.icon_container)).getChildAt(0)).getChildAt(4).performClick();
		// Child 4 of the icon popup's first row is stored as ic_room_5.
		waitFor("icon", () -> schedule("Lunch").get("icon_name").getAsString().equals("ic_room_5"));
		((ToggleButton) page(pager, "Lunch").findViewById(R.id.toggle)).performClick();
		waitFor("on", () -> schedule("Lunch").get("enabled").getAsInt() == 1);
		tap(page(pager, "Lunch").findViewById(R.id.schedule_info_title).findViewById(R.id.imageView1));
		waitFor("deleted", () -> schedule("Lunch") == null);
		pager.setCurrentItem(0);
		settle();
		// the first page, while the page built last is another
		View morning = page(pager, "Morning");
		setTime(morning, R.id.item1, 7, 30);
		setTime(page(pager, "Morning"), R.id.item2, 22, 15);
		waitFor("times", () -> schedule("Morning").get("end_hour").getAsInt() == 22);
		assertEquals(7, schedule("Morning").get("start_hour").getAsInt());
		assertEquals(12, schedule("Morning").get("start_month").getAsInt());
		assertEquals(12, schedule("Morning").get("end_month").getAsInt());
		assertEquals(8, schedule("Evening").get("start_hour").getAsInt());
		tap(item(page(pager, "Morning"), R.id.item3));
		ListView days = (ListView) popup().findViewById(R.id.list);
		((CheckBox) days.getAdapter().getView(2, null, days).findViewById(R.id.check_box)).setChecked(true);
		((CheckBox) days.getAdapter().getView(6, null, days).findViewById(R.id.check_box)).setChecked(true);
		popup().findViewById(R.id.ok).performClick();
		// 34 is 2 + 32, one bit for each of the two rows checked.
		waitFor("weekdays", () -> schedule("Morning").get("weekdays").getAsInt() == 34);
		pager = reload();
		assertEquals(2, ScheduleFragment.scheduleInfos.size());
		// After the reload the page shows both times in its AM and PM format and the two checked
		// weekday names, comma-joined.
		assertTrue(texts(page(pager, "Morning")).containsAll(Arrays.asList("AM 07:30", "PM 22:15",
				main.getString(R.string.dialog_list_item_monday) + ", " + main.getString(R.string.dialog_list_item_friday))));
		assertEquals(12, loaded("Morning").start_month);
	}

	/**
	 * A schedule links to the intruder alarm, a scene or a macro through popups, and each cancel
	 * button removes the link. Picking a scene for one schedule must leave the other schedule's
	 * scene empty.
	 */
	@Test
	public void alarmSceneMacroAndCancel() throws Exception {
		gatewaySet("jsonsetall", "{\"scenes\":[{\"title\":\"Evening\",\"icon\":\"\",\"icon_name\":\"ic_room_5\",\"comps\":[{\"target\":{\"dev\":2,\"if\":256,\"ch\":0},\"value\":255}]}],"
				+ "\"macros\":[" + String.format(MACRO, "Night") + "],"
				+ "\"schedules\":[" + String.format(SCHEDULE, "Morning") + "," + String.format(SCHEDULE, "Late") + "]}");
		ViewPager pager = openTab();
		page(pager, "Morning").findViewById(R.id.scene_btn).performClick();
		settle();
		popupItem(main.getString(R.string.ui_intruder_alarm));
		waitFor("alarm", () -> schedule("Morning").get("home_security_alarm").getAsInt() == 1);
		assertTrue(texts(page(pager, "Morning")).contains(main.getString(R.string.ui_intruder_alarm)));
		page(pager, "Morning").findViewById(R.id.btn_cancel_scene).performClick();
		// pass(600) lets the cancel's delayed work run before the gateway is polled.
		pass(600);
		waitFor("no alarm", () -> schedule("Morning").get("home_security_alarm").getAsInt() == 0);
		page(pager, "Morning").findViewById(R.id.scene_btn).performClick();
		settle();
		popupItem("Evening");
		waitFor("scene", () -> schedule("Morning").toString().contains("\"title\":\"Evening\""));
		assertEquals("", schedule("Late").getAsJsonObject("macro").getAsJsonObject("scene").get("title").getAsString());
		assertTrue(texts(page(pager, "Morning")).contains("Evening"));
		pager = reload();
		assertEquals("Evening", loaded("Morning").macroInfo.sceneInfo.title);
		page(pager, "Morning").findViewById(R.id.btn_cancel_scene).performClick();
		pass(600);
		waitFor("no scene", () -> !schedule("Morning").toString().contains("Evening"));
		page(pager, "Morning").findViewById(R.id.macro_btn).performClick();
		settle();
		popupItem("Night");
		// A chosen macro is stored as its title string in place of the macro object.
		waitFor("macro", () -> schedule("Morning").get("macro").toString().equals("\"Night\""));
		assertTrue(texts(page(pager, "Morning")).contains("Night"));
		pager = reload();
		assertEquals("Night", loaded("Morning").macroInfo.title);
		assertTrue(texts(page(pager, "Morning")).contains("Night"));
		// renaming the schedule leaves its macro's title alone
		tap(page(pager, "Morning").findViewById(R.id.schedule_info_title).findViewById(R.id.textView1));
		dialogOk("Dawn");
		waitFor("renamed", () -> schedule("Dawn") != null);
		assertTrue(texts(page(pager, "Dawn")).contains("Night"));
		page(pager, "Dawn").findViewById(R.id.btn_cancel_macro).performClick();
		pass(600);
		waitFor("no macro", () -> !schedule("Dawn").get("macro").toString().equals("\"Night\""));
	}

	/**
	 * Devices are added from the list, given values through their popups and played. One is then
	 * dropped in the bin, and only the added schedule changes.
	 */
	@Test
	public void devicesValuesPlay() throws Exception {
		gatewaySet("jsonsetall", "{\"schedules\":[" + String.format(SCHEDULE, "Morning") + "," + String.format(SCHEDULE, "Late") + "]}");
		ViewPager pager = openTab();
		ViewGroup grid = (ViewGroup) page(pager, "Morning").findViewById(R.id.gridview);
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		settle();
		tapListed("Switch");
		tapListed("Dimmer");
		tapListed("Siren");
		// Comps are stored in the order tapped: switch dev 2, dimmer dev 6, siren dev 8, each
		// starting at 0.
		waitFor("devices", () -> comps("Morning").equals("2=0 6=0 8=0"));
		assertEquals("", comps("Late"));
		cell(page(pager, "Morning"), "Siren").performClick();
		settle();
		popup().findViewById(R.id.icon3).performClick();
		cell(page(pager, "Morning"), "Dimmer").performClick();
		settle();
		android.widget.SeekBar seek = (android.widget.SeekBar) popup().findViewById(R.id.seek);
		seek.setProgress(70);
		// setProgress alone is a programmatic change, so the stop-tracking callback is invoked by
		// hand as a finished drag would.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		popup().findViewById(R.id.ok).performClick();
		settle();
		cell(page(pager, "Morning"), "Switch").performClick();
		settle();
		((android.widget.Switch) popup().findViewById(R.id.switch1)).setChecked(true);
		waitFor("values", () -> comps("Morning").equals("2=255 6=70 8=3"));
		tap(page(pager, "Morning").findViewById(R.id.content_play));
		awaitPlayed(gateway);
		dropInTheBin(page(pager, "Morning"), cell(page(pager, "Morning"), "Switch"));
		waitFor("removed", () -> comps("Morning").equals("6=70 8=3"));
		pager = reload();
		// Two comps remain after the switch was removed, and their values come back as "70%" and
		// "Siren 3".
		assertEquals(2, loaded("Morning").macroInfo.sceneInfo.sensorComps.size());
		assertTrue(texts(page(pager, "Morning")).containsAll(Arrays.asList("70%", "Siren 3")));
	}

	/** Pickers send the value they show; hotkey CHAP keys are stored as CHAP keys. */
	@Test
	public void thermostatAndRemoteValues() throws Exception {
		// The seeded comps are the thermostat's fan, mode and set point on channels 32, 33 and 34,
		// plus a remote on dev 24, all inside the schedule's macro scene.
		String schedule = String.format(SCHEDULE, "Morning").replace("\"comps\":[]", "\"comps\":["
				+ "{\"target\":{\"dev\":23,\"if\":256,\"ch\":32},\"value\":0},{\"target\":{\"dev\":23,\"if\":256,\"ch\":33},\"value\":0},"
				+ "{\"target\":{\"dev\":23,\"if\":256,\"ch\":34},\"value\":220},{\"target\":{\"dev\":24,\"if\":256,\"ch\":1},\"value\":0}]");
		gatewaySet("jsonsetall", "{\"schedules\":[" + schedule + "]}");
		ViewPager pager = openTab();
		setPicker(cell(page(pager, "Morning"), "Thermostat fan"), R.id.numberPicker1, 4);
		setPicker(cell(page(pager, "Morning"), "Thermostat mode"), R.id.numberPicker2, 2);
		waitFor("fan and mode", () -> comps("Morning").startsWith("23=4 23=2"));
		setPicker(cell(page(pager, "Morning"), "Thermostat temperature"), 0, 0);
		// The seeded set point 220 gives way to 150 once the picker's shown value is confirmed,
		// matching the "15.0 ℃" text.
		waitFor("the set-point shown", () -> comps("Morning").startsWith("23=4 23=2 23=150"));
		assertTrue(texts(page(pager, "Morning")).contains("15.0 ℃ / 59.0 °F"));
		chapDown(cell(page(pager, "Morning"), "Remote control (1)"));
		waitFor("chap down", () -> comps("Morning").endsWith("24=284"));
		assertEquals("23=4 23=2 23=150 24=284", comps("Morning"));
		assertTrue(texts(page(pager, "Morning")).contains("chap down"));
	}
}
