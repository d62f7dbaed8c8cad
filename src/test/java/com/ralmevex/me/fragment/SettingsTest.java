/*
 * Drives MainActivity's settings tab through Robolectric against a local gateway started by
 * GatewayTestSupport, and checks what the screen shows and what the gateway stores. Each test logs
 * in with loginToGateway, opens the tab with openSettings, then taps views and dialogs through
 * small helpers. The helpers that tap or wait call settle or waitFor, so the paused main looper
 * and the real HTTP replies move forward together. Results are read back from gateway.setting,
 * gateway.data and gateway.userData, from started activities and from shown toasts.
 */
package com.ralmevex.me.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belbezo.android.ProgressHUD;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.net.URLEncoder;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits the gateway lifecycle, the login helpers, waitFor and settle; gateway and address are
 * set by the superclass before each test.
 */
public class SettingsTest extends GatewayTestSupport {
	/**
	 * Default locale as it was before the test, put back by restoreLocale so that a change made
	 * during one test does not carry into the next.
	 */
	private Locale locale;

	@Before
	public void freshProcess() {
		// JUnit runs the superclass's @Before first, so the gateway is already running when this
		// resets the client.
		locale = Locale.getDefault();
		// each login here is a new process of the app (logout ends the process): its pooled client too
		NetworkManager.sDefaultClient = null;
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	// ---- helpers ----

	/** Taps the setting tab (after the start-up firmware toast, which is then forgotten). */
	private View openSettings(MainActivity main) {
		// The tab is opened only after the start-up firmware check has reported no update. That
		// toast is then cleared, so later toast waits (the firmware test, for one) match only
		// toasts shown after this point.
		String noUpdate = main.getString(R.string.toast_no_need_update_firmware);
		waitFor("the start-up firmware check", () -> ShadowToast.showedToast(noUpdate));
		shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
		// The fragment's view is tested for null first because it exists only once the fragment is
		// created; isShown also needs every parent to be visible.
		main.findViewById(R.id.setting).performClick();
		waitFor("the setting tab", () -> MainActivity.settingFragment.getView() != null
				&& MainActivity.settingFragment.getView().isShown());
		// Tests keep this root and reuse it after switching tabs and coming back.
		return MainActivity.settingFragment.getView();
	}

	/**
	 * The cast throws if the id names a view that is not a TextView; inside waitFor, that
	 * exception only counts as "not yet".
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Settling after the tap lets the listeners, and any dialog they open, take effect before the
	 * caller looks.
	 */
	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		settle();
	}

	/** Waits for a shown alert dialog that has the view (or, with 0, a list) and returns it. */
	private static AlertDialog dialogWith(int id) {
		// With id 0, this matches a list dialog that has at least one item; otherwise the dialog
		// must contain that view. Only the most recent alert dialog is checked, so an older one
		// still showing never matches.
		waitFor("a dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing()
					&& (id == 0 ? d.getListView() != null && d.getListView().getCount() > 0 : d.findViewById(id) != null);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Settling after the press lets the dialog's handler and the requests it starts get going.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Each pick waits for the latest showing list dialog, so successive picks walk through chained
	 * menus. For example, pick(1) then pick(1) in the STA test first chooses the mode and then a
	 * network.
	 */
	private static void pick(int item) {
		shadowOf(dialogWith(0)).clickOnItem(item);
		settle();
	}

	/**
	 * Matches the exact text of any toast shown since the list was last cleared.
	 */
	private static void toast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/**
	 * value is on the left, so a setting the gateway does not have yet (null) simply does not
	 * match.
	 */
	private void waitSetting(String name, String value) {
		waitFor(name + "=" + value, () -> value.equals(gateway.setting(name)));
	}

	/**
	 * Robolectric's getNextStartedActivity consumes the intent it returns; the result is null when
	 * nothing was started.
	 */
	private static String startedClass(android.app.Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Returns the tile of the first registered sensor whose channel functype is 1. The siren tests
	 * read this tile's layout height: at most 1 means hidden, above 1 means shown.
	 */
	private static View sirenTile() {
		for (Sensor s : SensorObservable.observers)
			if (s.getChannel().functype == 1)
				return s.getSensorView();
		throw new AssertionError("no gateway siren");
	}

	// ---- jobs ----

	@Test
	public void informationShowsGatewayVersionsAddressAndWifi() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// The Wi-Fi mode and the time zone are filled by later replies, so they are waited for;
		// the name, address and versions are asserted at once.
		waitFor("the Wi-Fi mode", () -> text(s, R.id.wifi_mode_edit_text).equals("STA MODE HomeWiFi"));
		waitFor("the time zone", () -> text(s, R.id.gateway_time_edit_text).equals("(GMT+08:00)"));
		assertEquals("Home", text(s, R.id.gateway_name));
		assertEquals("IP : " + address, text(s, R.id.connect_info_text_view));
		assertEquals("1.8", text(s, R.id.gateway_ver_edit_text));
		assertEquals(LocalStorageManager.getAppVersion(main), text(s, R.id.app_ver_edit_text));
	}

	@Test
	public void rebootTellsTheUserAndReturnsToLogin() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// Reboot first asks for confirmation. Its OK sends reboot=1 and opens a second dialog with
		// the reboot message, and only that dialog's OK leads back to LoginActivity.
		click(s, R.id.btn_reboot);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		String msg = main.getString(R.string.dialog_msg_reoot);
		waitFor("the reboot message", () -> msg.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("1", gateway.setting("reboot"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity.class.getName(), startedClass(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backupThenRestoreBringsBackTheSavedRooms() throws Exception {
		// A room named Kitchen is stored on the gateway before login, so the backup holds it. The
		// rename below is made the way another client of the gateway would make it, outside the
		// app.
		gatewayGet("jsonsetall=" + URLEncoder.encode("{\"rooms\":[{\"title\":\"Kitchen\",\"icon\":\"\",\"icon_name\":\"ic_room_57\",\"camera\":\"\",\"camera_password\":\"\",\"targets\":[]}]}", "UTF-8"));
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.btn_back_settings);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		toast(main.getString(R.string.toast_completed));
		gatewayGet("jsonrename=" + URLEncoder.encode("[\"rooms\",\"Kitchen\",\"Garage\"]", "UTF-8"));
		// The app learns of the rename only through its event poll. Switching to another tab then
		// reloads the data, after which roomInfos holds Garage.
		waitFor("the event poll to see the change", MainActivity::doesUiNeedUpdate);
		main.findViewById(R.id.scene).performClick(); // another tab loads the gateway's data again
		waitFor("the renamed room", () -> MainActivity.roomInfos.size() == 1 && MainActivity.roomInfos.get(0).title.equals("Garage"));
		main.findViewById(R.id.setting).performClick();
		settle();
		// Clearing the toasts makes the wait below need a fresh "completed" toast from the
		// restore, not the one left over from the backup.
		shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
		click(s, R.id.btn_restore_settings);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		toast(main.getString(R.string.toast_completed));
		waitFor("the restored room", () -> MainActivity.roomInfos.size() == 1 && MainActivity.roomInfos.get(0).title.equals("Kitchen"));
		// The restore must change the gateway's stored rooms too, not only the app's in-memory
		// list.
		assertEquals("Kitchen", gateway.data().getAsJsonArray("rooms").get(0).getAsJsonObject().get("title").getAsString());
	}

	@Test
	public void advancedSettingsOpensTheGatewayPageAndBackClosesIt() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.btn_advance_settings);
		android.app.Fragment web = main.getFragmentManager().findFragmentByTag("web");
		assertNotNull(web);
		assertTrue(web.getView().isShown());
		// The page's URL carries the admin user name and the gateway password before the host.
		assertEquals("http://admin:" + PASSWORD + "@" + address, shadowOf((WebView) web.getView()).getLastLoadedUrl());
		// Back must remove the web fragment while leaving the activity and the settings tab in
		// place.
		main.onBackPressed();
		settle();
		assertNull(main.getFragmentManager().findFragmentByTag("web"));
		assertFalse(main.isFinishing());
		assertTrue(s.isShown());
	}

	@Test
	public void landscapeRestartsTheAppInLandscape() {
		MainActivity main = loginToGateway();
		// The app starts in portrait. Ticking the orientation box restarts the app through
		// LoginActivity, and a LoginActivity built from that intent must request landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		View s = openSettings(main);
		click(s, R.id.checkbox_orientaion);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, login.getRequestedOrientation());
	}

	@Test
	public void directEntryMakesTheLoginScreenEnterTheFirstGateway() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// After direct entry is ticked, a fresh launch of LoginActivity starts MainActivity on its
		// own, with no row tapped.
		click(s, R.id.checkbox_driect_entry);
		LoginActivity login = startLogin();
		assertEquals(MainActivity.class.getName(), startedClass(login));
	}

	@Test
	public void gatewaySwitchesAreSentAsTheCheckboxObject() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// Before the siren switch is ticked, the siren tile starts hidden.
		assertTrue(sirenTile().getLayoutParams().height <= 1); // hidden
		// keys and ids are parallel arrays: ticking the i-th checkbox must set the i-th key of the
		// gateway's user-data checkbox object to 1.
		String[] keys = {"user_lock", "clear_all", "pro_macro", "pro_room", "pro_schedule", "pro_scene", "siren"};
		int[] ids = {R.id.checkbox_userlock, R.id.checkbox_clear_all_devices, R.id.checkbox_programming_macros,
				R.id.checkbox_programming_rooms, R.id.checkbox_programming_schedule,
				R.id.checkbox_programming_scenarios, R.id.checkbox_gateway_siren};
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			click(s, ids[i]);
			waitFor(key, () -> gateway.userData().getAsJsonObject("checkbox").get(key).getAsInt() == 1);
		}
		// Ticking the siren switch, the last in the loop, makes the siren tile visible.
		assertTrue(sirenTile().getLayoutParams().height > 1);
	}

	@Test
	public void beforeVersion172TheSwitchesGoInSendDatAndAreReadBack() throws Exception {
		// With gateway software version 1.71, the switches are stored in the gateway's data
		// (send.dat) rather than in its user data.
		gatewayGet("setswversion=1.71");
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.checkbox_programming_rooms);
		waitFor("pro_room in send.dat", () -> gateway.data().has("checkbox")
				&& gateway.data().getAsJsonObject("checkbox").get("pro_room").getAsInt() == 1);
		// The rooms key must still be there, so writing the switches keeps the rest of that data.
		assertTrue(gateway.data().has("rooms"));
		// The in-memory flag is cleared and the tab is left and reopened, so a checked box
		// afterwards can only come from reading the gateway again.
		CheckBoxFragment.checkBoxInfo.pro_room = 0;
		main.findViewById(R.id.sensor).performClick();
		settle();
		main.findViewById(R.id.setting).performClick();
		waitFor("pro_room read back", () -> CheckBoxFragment.checkBoxInfo.pro_room == 1);
		assertTrue(((CheckBox) s.findViewById(R.id.checkbox_programming_rooms)).isChecked());
	}

	@Test
	public void gatewaySwitchesAreReadBackAndUserLockGuardsTheTab() throws Exception {
		// All seven switches are preset on the gateway, user_lock among them, so tapping the
		// settings tab first asks for credentials.
		gatewayGet("jsonsetuserdata=" + URLEncoder.encode("{\"checkbox\":{\"user_lock\":1,\"clear_all\":1,\"pro_macro\":1,"
				+ "\"pro_room\":1,\"pro_schedule\":1,\"pro_scene\":1,\"siren\":1}}", "UTF-8"));
		MainActivity main = loginToGateway();
		waitFor("the siren tile", () -> sirenTile().getLayoutParams().height > 1);
		main.findViewById(R.id.setting).performClick();
		// The lock dialog is recognised by its username field; admin plus the gateway password
		// unlock it.
		AlertDialog lock = dialogWith(R.id.username);
		((EditText) lock.findViewById(R.id.username)).setText("admin");
		((EditText) lock.findViewById(R.id.password)).setText(PASSWORD);
		ok(lock);
		// openSettings cannot be used here, because the lock dialog sits between the tap and the
		// tab.
		View s = MainActivity.settingFragment.getView();
		waitFor("the setting tab", () -> s.isShown());
		for (int id : new int[] {R.id.checkbox_userlock, R.id.checkbox_clear_all_devices, R.id.checkbox_programming_macros,
				R.id.checkbox_programming_rooms, R.id.checkbox_programming_schedule,
				R.id.checkbox_programming_scenarios, R.id.checkbox_gateway_siren})
			assertTrue(((CheckBox) s.findViewById(id)).isChecked());
	}

	@Test
	public void sceneRetryModeIsReadSentAndSetsTheResultWording() throws Exception {
		// One scene with a single command is stored and retry mode is set to 1 before login, so
		// the retry box starts ticked.
		gatewayGet("jsonsetall=" + URLEncoder.encode("{\"scenes\":[{\"title\":\"Evening\",\"icon\":\"\",\"icon_name\":\"ic_room_57\","
				+ "\"comps\":[{\"target\":{\"dev\":2,\"ch\":0,\"if\":256},\"value\":255}]}]}", "UTF-8"));
		gatewayGet("doscenemode=1");
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		assertTrue(((CheckBox) s.findViewById(R.id.checkbox_do_retry)).isChecked());
		click(s, R.id.checkbox_do_retry);
		waitSetting("doscenemode", "0");
		// With retry off, the result toast reads "Successfully Send Command 1/1"; after retry is
		// turned back on, it reads "Success 1/1".
		playScene(main, "Successfully Send Command 1/1");
		main.findViewById(R.id.setting).performClick();
		click(s, R.id.checkbox_do_retry);
		waitSetting("doscenemode", "1");
		playScene(main, "Success 1/1");
	}

	/**
	 * The grid must have exactly one child, so this helper suits only a gateway holding one scene.
	 */
	private void playScene(MainActivity main, String result) {
		main.findViewById(R.id.scene).performClick();
		settle();
		android.widget.GridView grid = (android.widget.GridView) MainActivity.sceneFragment.getView().findViewById(R.id.gridview);
		waitFor("the scene shortcut", () -> grid.getChildCount() == 1);
		grid.getChildAt(0).performClick();
		waitFor("the scene result", () -> ShadowToast.showedToast(result));
	}

	@Test
	public void wifiApIsSentCommittedAndShown() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.wifi_mode_edit_text);
		// Item 0 of the Wi-Fi mode list is AP. Its dialog takes the SSID in editText1 and the
		// password in editText2, which are checked below as apssid and appwd.
		pick(0);
		AlertDialog ap = dialogWith(R.id.editText1);
		((EditText) ap.findViewById(R.id.editText1)).setText("My AP");
		((EditText) ap.findViewById(R.id.editText2)).setText("password1");
		ok(ap);
		// Waiting for the commit ensures that the values asserted next were sent before it.
		waitSetting("wificommit", "1");
		assertEquals("My AP", gateway.setting("apssid"));
		assertEquals("password1", gateway.setting("appwd"));
		assertEquals("AP", gateway.setting("wifimode"));
		waitFor("the AP mode", () -> text(s, R.id.wifi_mode_edit_text).equals("AP MODE My AP"));
	}

	@Test
	public void wifiStaPicksANetworkFromTheGatewaysList() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.wifi_mode_edit_text);
		// Item 1 chooses STA and opens the gateway's network list; picking a network there fills
		// in the SSID field of the next dialog.
		pick(1);
		pick(1); // Office
		AlertDialog sta = dialogWith(R.id.editText2);
		assertEquals("Office", ((EditText) sta.findViewById(R.id.editText1)).getText().toString());
		((EditText) sta.findViewById(R.id.editText2)).setText("office-pw");
		ok(sta);
		waitSetting("wificommit", "1");
		assertEquals("Office", gateway.setting("stassid"));
		assertEquals("office-pw", gateway.setting("stapwd"));
		waitFor("the STA mode", () -> text(s, R.id.wifi_mode_edit_text).equals("STA MODE Office"));
	}

	@Test
	public void wifiOffIsSentAndShown() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.wifi_mode_edit_text);
		// Item 2 turns Wi-Fi off with no further dialog; success is reported by a toast.
		pick(2);
		toast(main.getString(R.string.success));
		assertEquals("OFF", gateway.setting("wifimode"));
		assertEquals("1", gateway.setting("wificommit"));
		// The mode label keeps the "OFF MODE " prefix with nothing after it.
		assertEquals("OFF MODE ", text(s, R.id.wifi_mode_edit_text));
		// Choosing off a second time sends another commit, which raises wificommit to 2.
		click(s, R.id.wifi_mode_edit_text);
		pick(2);
		waitSetting("wificommit", "2");
		// the app still talks to the gateway afterwards
		click(s, R.id.checkbox_userlock);
		waitFor("user lock", () -> gateway.userData().getAsJsonObject("checkbox").get("user_lock").getAsInt() == 1);
	}

	/** The gateway reports OFF (upper case, lower-cased by NetworkManager) when re-read after a change. */
	@Test
	public void wifiOffReportedAfterAChangeShowsOff() throws Exception {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.wifi_mode_edit_text);
		pick(1);
		pick(2); // Guest
		AlertDialog sta = dialogWith(R.id.editText2);
		((EditText) sta.findViewById(R.id.editText2)).setText("guest-pw1");
		ok(sta);
		waitSetting("wificommit", "1");
		gatewayGet("setwifimode=OFF"); // the gateway could not join
		// The app picks up the gateway's new mode by itself, without another tap.
		waitFor("the mode", () -> text(s, R.id.wifi_mode_edit_text).startsWith("OFF"));
		assertEquals("OFF MODE ", text(s, R.id.wifi_mode_edit_text));
	}

	@Test
	public void pppoeEnableAndDisableReachTheGateway() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.btn_pppoe);
		// Item 0 enables PPPoE through a username and password dialog, and item 1 disables it
		// without one. Each change raises pppoecommit: 1 after enabling, 2 after disabling, 3
		// after the repeated disable.
		pick(0);
		AlertDialog pppoe = dialogWith(R.id.username);
		((EditText) pppoe.findViewById(R.id.username)).setText("user@isp");
		((EditText) pppoe.findViewById(R.id.password)).setText("secret");
		ok(pppoe);
		toast(main.getString(R.string.toast_success_enable_pppoe));
		assertEquals("user@isp", gateway.setting("pppoeusername"));
		assertEquals("secret", gateway.setting("pppoepassword"));
		assertEquals("1", gateway.setting("pppoeenable"));
		assertEquals("1", gateway.setting("pppoecommit"));
		click(s, R.id.btn_pppoe);
		pick(1);
		toast(main.getString(R.string.toast_success_disable_pppoe));
		assertEquals("0", gateway.setting("pppoeenable"));
		assertEquals("2", gateway.setting("pppoecommit"));
		click(s, R.id.btn_pppoe);
		pick(1);
		waitSetting("pppoecommit", "3");
		// the app still talks to the gateway afterwards
		click(s, R.id.checkbox_userlock);
		waitFor("user lock", () -> gateway.userData().getAsJsonObject("checkbox").get("user_lock").getAsInt() == 1);
	}

	@Test
	public void languageAppliesAfterTheRestartThroughLogin() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.language_edit_text);
		// The label shows Japanese at once, but the locale takes effect only in the LoginActivity
		// that the restart opens, which must use ja.
		pick(3); // Japanese
		assertEquals("Japanese", text(s, R.id.language_edit_text));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("ja", login.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void gatewayTimeIsReadChangedAndCommitted() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.gateway_time_img);
		AlertDialog time = dialogWith(R.id.editText3);
		// The dialog opens filled with the gateway's current server country, sync interval and
		// zone.
		assertEquals("Taiwan", ((EditText) time.findViewById(R.id.editText1)).getText().toString());
		assertEquals("60", ((EditText) time.findViewById(R.id.editText2)).getText().toString());
		assertEquals("(GMT+08:00) Taipei", ((EditText) time.findViewById(R.id.editText3)).getText().toString());
		// The server chooser sits inside the dialog, so click is given the dialog's root view
		// rather than the settings tab.
		click(time.findViewById(R.id.ic_ntp_ic_sever_choose).getRootView(), R.id.ic_ntp_ic_sever_choose);
		pick(0); // Germany
		((EditText) time.findViewById(R.id.editText2)).setText("120");
		time.findViewById(R.id.editText3).performClick();
		settle();
		pick(19); // (GMT+01:00) Germany
		ok(time);
		toast(main.getString(R.string.success));
		// The chosen country's pool server, the new interval and the zone are all sent together
		// with ntpcommit 1, and the tab then shows the new zone's offset.
		assertEquals("de.pool.ntp.org", gateway.setting("ntpserver"));
		assertEquals("120", gateway.setting("ntpsynctime"));
		assertEquals("20", gateway.setting("timezone"));
		assertEquals("1", gateway.setting("ntpcommit"));
		waitFor("the time zone", () -> text(s, R.id.gateway_time_edit_text).equals("(GMT+01:00)"));
	}

	/** A server the app does not list, and an emptied interval: OK keeps both. */
	@Test
	public void gatewayTimeKeepsAnUnlistedServerAndAnEmptiedInterval() throws Exception {
		// This server is not in the app's list; OK must send it back unchanged, and the emptied
		// interval field must leave the stored interval at 60.
		gatewayGet("setntpserver=time.example.org");
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		click(s, R.id.gateway_time_img);
		AlertDialog time = dialogWith(R.id.editText3);
		((EditText) time.findViewById(R.id.editText2)).setText("");
		ok(time);
		toast(main.getString(R.string.success));
		assertEquals("1", gateway.setting("ntpcommit"));
		assertEquals("time.example.org", gateway.setting("ntpserver"));
		assertEquals("60", gateway.setting("ntpsynctime"));
	}

	@Test
	public void firmwareCheckThenUpdateShowsItsStatus() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// Tapping without settling keeps the progress dialog on screen long enough to be seen
		// before the check's reply closes it.
		s.findViewById(R.id.check_firmware_img).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD && ShadowDialog.getLatestDialog().isShowing());
		toast(main.getString(R.string.toast_no_need_update_firmware));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once the gateway reports an update, the same check offers it in a dialog. OK starts the
		// update, which shows an "Updating" toast and then a success one.
		gateway.setFirmwareUpdate(1);
		click(s, R.id.check_firmware_img);
		String title = main.getString(R.string.dialog_title_new_firmware);
		waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The toast text is matched exactly, markup included.
		toast("Updating<br>");
		waitFor("the update result", () -> ShadowToast.showedToast(main.getString(R.string.success_update_firmware)));
	}

	@Test
	public void notificationAccountIsKeptInThisPadsEntry() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// The account is stored under the gateway entry that has this pad's token, so registration
		// must finish first.
		waitFor("the registration", () -> !main.getRegistrationId().isEmpty());
		EditText name = (EditText) s.findViewById(R.id.user_name_edit_text);
		EditText email = (EditText) s.findViewById(R.id.email_edit_text);
		EditText password = (EditText) s.findViewById(R.id.password_edit_text);
		// Each field gets focus before its text is set, and focus finally leaves the password
		// field, as it would while a user types into the three fields in turn.
		name.requestFocus();
		name.setText("Alice");
		email.requestFocus();
		email.setText("alice@example.org");
		password.requestFocus();
		password.setText("pw-alice");
		name.requestFocus();
		String token = main.getRegistrationId();
		// Searches registeredDevices for this pad's token with a password set. Other entries are
		// passed over, and a missing list only means "not yet".
		waitFor("the account on the gateway", () -> {
			if (!gateway.data().has("registeredDevices"))
				return false;
			for (JsonElement e : gateway.data().getAsJsonArray("registeredDevices")) {
				JsonObject d = e.getAsJsonObject();
				if (d.get("token").getAsString().equals(token) && d.has("password"))
					return d.get("username").getAsString().equals("Alice")
							&& d.get("email").getAsString().equals("alice@example.org")
							&& d.get("password").getAsString().equals("pw-alice");
			}
			return false;
		});
	}

	@Test
	public void logoutReturnsToTheLoginScreen() {
		MainActivity main = loginToGateway();
		View s = openSettings(main);
		// Logout needs no confirmation: the tap alone must start LoginActivity and finish the main
		// screen.
		click(s, R.id.btn_logout);
		assertEquals(LoginActivity.class.getName(), startedClass(main));
		assertTrue(main.isFinishing());
	}
}
