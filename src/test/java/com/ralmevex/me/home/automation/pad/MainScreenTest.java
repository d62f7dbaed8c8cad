/*
 * Drives MainActivity against the test gateway of GatewayTestSupport: start-up and the device
 * grid, the tabs, live value changes and the connection light, include and exclude, clear-all,
 * firmware offers and updates, push registration and notifications, and the settings lock. Before
 * each test MainActivity's statics are reset and the HTTP classes are warmed up; afterwards every
 * receiver left in the LocalBroadcastManager is unregistered. start logs in to a saved "Home"
 * entry and keeps the main looper moving until the splash goes away, while the other helpers find
 * dialogs by message or title, pick gear-menu items by label and locate tiles by device uid.
 * Several tests make the gateway silent or garbled to check how the app returns to login or
 * informs the user.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.view.SensorListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: start, device list, live events, include/exclude, firmware, push, lock. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends GatewayTestSupport {
	/**
	 * Each test sets this field; the helpers menu, shown, shownTitled and login read views and
	 * strings from it.
	 */
	private MainActivity main;

	@Before
	public void freshProcess() {
		// MainActivity.onPause ends the process, so each start sees fresh statics; here one JVM runs them all.
		MainActivity.sRegisteredDevices = new LinkedList<>();
		MainActivity.gPlatform = "";
		MainActivity.gGWVersion = 0;
	}

	@Before
	public void warmUp() throws Exception {
		// the first requests of a JVM load the HTTP classes slowly, beyond the app's 10 s start window
		new DefaultHttpClient().execute(new HttpGet(gateway.url() + "/get.dat")).getEntity().consumeContent();
	}

	@After
	public void stopReceiving() throws Exception {
		// the activities of this test stay registered in the process-wide LocalBroadcastManager
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		// The keys are copied first, because unregistering removes entries from this same map
		// while it would be iterated.
		for (Object r : ((Map<?, ?>) f.get(lbm)).keySet().toArray())
			lbm.unregisterReceiver((BroadcastReceiver) r);
	}

	@Test
	public void startShowsEveryDeviceInAUsableListAndTheTabs() throws Exception {
		main = start();
		View root = main.getWindow().getDecorView();
		waitFor("devices", () -> texts(root).contains("Switch"));
		screenshot(root, "main-screen");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_no_need_update_firmware)));
		// The pager opens on the SCENE page.
		assertEquals(MainActivity.SCENE, MainActivity.viewPager.getCurrentItem());
		// the grid gets the panel's height, so many tiles show, not one thin row
		SensorListView panel = (SensorListView) main.findViewById(R.id.sensorListView);
		GridView grid = (GridView) main.findViewById(R.id.listView);
		// The grid must take more than half of its panel's height and lay out at least eight
		// tiles.
		assertTrue(grid.getHeight() > panel.getHeight() / 2);
		assertTrue(grid.getChildCount() >= 8);
		// The list holds the gateway's devices plus three more entries: for example, 10 devices
		// give 13.
		assertEquals(1 + gateway.devices().size() + 2, MainActivity.sensorListView.getSensors().size());
		// tile(2) is the tile of device uid 2, which shows as a switch that is off.
		assertTrue(texts(tile(2)).contains("Switch"));
		assertTrue(texts(tile(2)).contains(main.getString(R.string.sensor_status_off)));
		int[] tabs = {R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule, R.id.setting};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			settle();
			// Tab i selects pager page i, so the array order matches the pages, and each selected
			// tab's label must take the asserted color.
			assertEquals(i, MainActivity.viewPager.getCurrentItem());
			assertEquals(0xFF0068D9, ((TextView) ((LinearLayout) main.findViewById(tabs[i])).getChildAt(1))
					.getCurrentTextColor());
		}
		// the start's requests all end: none keeps a thread of the app's pool
		ThreadPoolExecutor pool = (ThreadPoolExecutor) NetworkManager.sExecutorService;
		// Waits until the executor reports no running task.
		waitFor("the pool idle", () -> pool.getActiveCount() == 0);
	}

	@Test
	public void aGatewayWithoutThePlatformCommandOrAFirmwareNumberStillStarts() throws Exception {
		// Without the platform reply and with an unreadable checkupdate reply, the start must
		// still show devices, and neither the firmware offer nor the no-update toast may appear.
		gateway.drop("platform");
		gateway.setGarbled("checkupdate");
		main = start();
		waitFor("devices", () -> texts(main.getWindow().getDecorView()).contains("Switch"));
		assertNull(shownTitled(R.string.dialog_title_new_firmware));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.toast_no_need_update_firmware)));
	}

	@Test
	public void aGatewayThatStopsBeforeGetinterfaceSendsTheUserBackToLogin() throws Exception {
		saveGateway("Home", address, PASSWORD);
		LoginActivity login = startLogin();
		loginRow(login, 0).performClick();
		// Built from the intent the login row started rather than through loginTo, so this test
		// drives the main looper itself.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// platform and version arrive before the start timer's next tick (1 s), then the gateway goes silent
		long end = System.currentTimeMillis() + 60000, tick = SystemClock.uptimeMillis() + 800;
		while (!(MainActivity.gPlatform.equals("PSC03") && MainActivity.gGWVersion > 0)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("platform and version " + MainActivity.gPlatform + " " + MainActivity.gGWVersion
						+ " now " + SystemClock.uptimeMillis() + " next " + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
			// Advances the looper 5 ms per round only until tick, and after that runs only the
			// tasks already due, so the start timer cannot reach its next tick while the data
			// arrives; the 25 ms sleep gives the network threads time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SystemClock.uptimeMillis() < tick ? 5 : 0));
			Thread.sleep(25);
		}
		// With the gateway silent from getinterface on, the app must give up.
		gateway.setAnswering(false);
		assertSentBackToLogin();
	}

	/** The app finishes, starts LoginActivity and says why. */
	private void assertSentBackToLogin() {
		// peek leaves the intent queued, so the assertion below can still take it with
		// getNextStartedActivity.
		waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("Cannot connect to gateway, please check your username/password",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGatewayThatAnswersGetinterfaceBadlySendsTheUserBackToLogin() throws Exception {
		// A garbled getinterface reply must lead to the same return to login as no reply.
		gateway.setGarbled("getinterface");
		saveGateway("Home", address, PASSWORD);
		main = loginTo(0);
		assertSentBackToLogin();
	}

	@Test
	public void eventsChangeTilesAndTheLightFollowsTheGateway() throws Exception {
		main = start();
		ImageView light = (ImageView) main.findViewById(R.id.breathing_button);
		// Value 255 for uid 2 turns its tile to ON with the plug icon; while the gateway answers,
		// the light is green and animated.
		gateway.setDeviceValue(2, 0, 255);
		waitFor("switch on", () -> texts(tile(2)).contains("ON"));
		assertEquals(R.drawable.ic_plug_01, shadowOf(((ImageView) tile(2).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_breath_green, shadowOf(light.getDrawable()).getCreatedFromResId());
		assertNotNull(light.getAnimation());
		// Silence turns the light red and stops its animation; once the gateway answers again,
		// value 0 shows OFF and the light is green.
		gateway.setAnswering(false);
		waitFor("red light", () -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_breath_red);
		assertNull(light.getAnimation());
		gateway.setAnswering(true);
		gateway.setDeviceValue(2, 0, 0);
		waitFor("switch off", () -> texts(tile(2)).contains("OFF"));
		assertEquals(R.drawable.ic_breath_green, shadowOf(light.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void includeAddsTheNewDeviceToGatewayAndList() throws Exception {
		main = start();
		int before = gateway.devices().size();
		// abort ends the inclusion mode before the new device joins
		menu(R.string.dialog_list_item_include);
		waitFor("the include countdown", () -> shown(R.string.dialog_list_item_include) != null);
		// After 1.5 s of countdown the positive button aborts; 3 s later the dialog is closed and
		// no device has been added.
		pass(1500);
		shown(R.string.dialog_list_item_include).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(3000);
		assertFalse(shown(R.string.dialog_list_item_include).isShowing());
		assertEquals(before, gateway.devices().size());

		menu(R.string.dialog_list_item_include);
		waitFor("the include countdown", () -> shown(R.string.dialog_list_item_include) != null);
		// Without an abort, the include dialog gives way to the configuring one; the gateway gains
		// one device, a tile appears for its uid, and then configuring closes.
		waitFor("the configuring dialog", () -> shown(R.string.dialog_msg_configuring) != null);
		AlertDialog configuring = shown(R.string.dialog_msg_configuring);
		assertFalse(shown(R.string.dialog_list_item_include).isShowing());
		waitFor("the include toast", () -> ShadowToast.showedToast(main.getString(R.string.sensor_include)));
		assertEquals(before + 1, gateway.devices().size());
		// The new device is the one appended at index before, the old count.
		int uid = gateway.devices().get(before).getAsJsonObject().get("uid").getAsInt();
		waitFor("the new tile", () -> sensor(uid) != null);
		assertFalse(configuring.isShowing());
	}

	@Test
	public void excludeRemovesTheDeviceAndClearAllEmptiesTheList() throws Exception {
		// The clear_all flag is set at the gateway before the start reads its data.
		setUserData("clear_all");
		main = start();
		menu(R.string.dialog_list_item_exclude);
		waitFor("the exclude toast", () -> ShadowToast.showedToast(main.getString(R.string.sensor_exclude)));
		// The gateway drops device 25 on exclusion; the list must then lose its tile, and the
		// exclude dialog must close.
		assertNull(gateway.device(25));
		waitFor("the tile gone", () -> sensor(25) == null);
		assertFalse(shown(R.string.dialog_list_item_exclude).isShowing());

		// a motion and a door event leave their logs among the app's files, which clear-all deletes
		gateway.addEvent(9, 0, 4101);
		gateway.addEvent(11, 0, 4102);
		// Two events must leave at least two log files among the app's files.
		waitFor("two event logs", () -> main.fileList().length >= 2);
		menu(R.string.dialog_list_item_clear_all);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The clear-all confirmation's view is the password field; the correct password deletes
		// every app file and every gateway device, leaving one list entry.
		EditText password = (EditText) shadowOf(ask).getView();
		password.setText(PASSWORD);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, main.fileList().length);
		waitFor("an empty list", () -> MainActivity.sensorListView.getSensors().size() == 1);
		assertEquals(0, gateway.devices().size());
	}

	@Test
	public void excludeKeepsTheRoomsOfDevicesOnALaterInterface() throws Exception {
		// Interface 512 is added, and the Kitchen room targets device 2 on interface 256; the
		// exclusion must not drop that target.
		gateway.addInterface(512);
		gatewaySet("jsonsetall", "{\"rooms\":[{\"title\":\"Kitchen\",\"icon\":\"\",\"icon_name\":\"ic_room_57\","
				+ "\"camera\":\"\",\"camera_password\":\"\",\"targets\":[{\"dev\":2,\"ch\":0,\"if\":256}]}]}");
		main = start();
		menu(R.string.dialog_list_item_exclude);
		waitFor("the exclude toast", () -> ShadowToast.showedToast(main.getString(R.string.sensor_exclude)));
		main.findViewById(R.id.setting).performClick(); // reads the gateway's data again
		// gExcludeFlag clears once the data has been read again; the extra second gives any
		// write-back time to reach the gateway.
		waitFor("the data read after the exclusion", () -> !MainActivity.gExcludeFlag);
		pass(1000);
		assertEquals(1, gateway.data().getAsJsonArray("rooms").get(0).getAsJsonObject().getAsJsonArray("targets").size());
	}

	@Test
	public void aNewFirmwareIsOfferedAndTheUpdateFollowedToSuccess() throws Exception {
		// The gateway reports a pending update, so the start offers it in a dialog.
		gateway.setFirmwareUpdate(1);
		main = start();
		AlertDialog offer = shownTitled(R.string.dialog_title_new_firmware);
		assertNotNull(offer);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("success", () -> ShadowToast.showedToast(main.getString(R.string.success_update_firmware)));
		// the gateway updates only after "update": its status text was shown meanwhile
		assertTrue(ShadowToast.showedToast("Updating<br>"));
		assertFalse(ShadowToast.showedToast(main.getString(R.string.toast_no_need_update_firmware)));
	}

	@Test
	public void aFirmwareUpdateThatGetsNoReplyIsToldToTheUser() throws Exception {
		gateway.setFirmwareUpdate(1);
		main = start();
		// Silence before the user confirms the update must end in the "Server Timeout." toast.
		gateway.setAnswering(false);
		shownTitled(R.string.dialog_title_new_firmware).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the timeout toast", () -> ShadowToast.showedToast("Server Timeout."));
	}

	@Test
	public void thePadRegistersForPushAndAPushShowsANotificationOpeningLogin() throws Exception {
		main = start();
		SharedPreferences gcm = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Registration stores the token under registration_id; the gateway's first registered
		// device must carry that token and the entry name "Home".
		waitFor("the stored token", () -> gcm.contains("registration_id"));
		JsonArray registered = gateway.data().getAsJsonArray("registeredDevices");
		assertEquals(gcm.getString("registration_id", ""), registered.get(0).getAsJsonObject().get("token").getAsString());
		assertEquals("Home", registered.get(0).getAsJsonObject().get("gateway_name").getAsString());
		main.findViewById(R.id.setting).performClick();
		settle();
		// The settings page shows the same app version that LocalStorageManager reports.
		assertEquals(LocalStorageManager.getAppVersion(main),
				((TextView) main.findViewById(R.id.app_ver_edit_text)).getText().toString());

		Context app = RuntimeEnvironment.getApplication();
		// A push arrives as an ordered broadcast with the receive action, the app's package as
		// category and the text under "message".
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra("message", "Front door opened"), null);
		settle();
		// The broadcast starts GcmIntentService; running handleIntent directly posts notification
		// 1000 with the text, and its content intent opens LoginActivity.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1000);
		assertEquals("Front door opened", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theSettingsLockAsksForTheLoginAlsoAfterTheGatewayWasAway() throws Exception {
		// With user_lock set, the settings tab asks for a login; the red-then-green light checks
		// that the lock survives a lost and regained connection.
		setUserData("user_lock");
		main = start();
		ImageView light = (ImageView) main.findViewById(R.id.breathing_button);
		gateway.setAnswering(false);
		waitFor("red light", () -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_breath_red);
		gateway.setAnswering(true);
		waitFor("green light", () -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_breath_green);

		LinearLayout tab = (LinearLayout) main.findViewById(R.id.setting);
		// A wrong password keeps the SCENE page, shows the mismatch toast and leaves the settings
		// icon grey; the right one opens SETTING.
		login(tab, "admin", "wrong");
		assertEquals(MainActivity.SCENE, MainActivity.viewPager.getCurrentItem());
		assertEquals(main.getString(R.string.toast_error_password_not_matched), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_setting_grey,
				shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
		login(tab, "admin", PASSWORD);
		assertEquals(MainActivity.SETTING, MainActivity.viewPager.getCurrentItem());
	}

	// ---- helpers ----

	/** loginToGateway, with time for the first start of a JVM (all the fragments load then). */
	private MainActivity start() throws Exception {
		saveGateway("Home", address, PASSWORD);
		MainActivity m = loginTo(0);
		// The splash has 90 s of wall time to go; each round passes 50 ms and sleeps 25 ms for the
		// network threads.
		long end = System.currentTimeMillis() + 90000;
		while (m.findViewById(R.id.splashView).getVisibility() == View.VISIBLE) {
			assertTrue("the main UI", System.currentTimeMillis() < end);
			pass(50);
			Thread.sleep(25);
		}
		// One more settle runs whatever the end of the splash queued.
		settle();
		return m;
	}

	private void login(View tab, String user, String password) {
		tab.performClick();
		settle();
		// The latest dialog must be the security login, recognised by its title, with username and
		// password fields.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_tittle_security_login), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Opens the list's gear menu and picks the item with that label. */
	private void menu(int label) {
		main.findViewById(R.id.setting_button).performClick();
		settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Compares each item's text with the label's string; an absent label fails the test.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (main.getString(label).equals(menu.getListView().getItemAtPosition(i))) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		throw new AssertionError("no menu item " + main.getString(label));
	}

	private AlertDialog shown(int message) {
		// Scans every dialog shown so far, including ones since dismissed, which is why callers
		// check isShowing; returns the first match by message, or null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && main.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private AlertDialog shownTitled(int title) {
		// Works like shown but matches the title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && main.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	private static Sensor sensor(int uid) {
		// Sensors without a device are skipped; the result is null if no tile has this uid.
		for (Sensor s : MainActivity.sensorListView.getSensors())
			if (s.getDevice() != null && s.getDevice().uid == uid)
				return s;
		return null;
	}

	private static View tile(int uid) {
		// Expects the uid to be listed, since a null sensor throws here.
		return sensor(uid).getSensorView();
	}

	/** Turns a checkbox flag on at the gateway, as its owner would. */
	private void setUserData(String flag) throws Exception {
		// Sends {"checkbox":{flag:1}} through jsonsetuserdata.
		gatewaySet("jsonsetuserdata", "{\"checkbox\":{\"" + flag + "\":1}}");
	}
}
