/*
 * Drives LoginActivity through Robolectric as a user would, against the test gateway and saved
 * entries from GatewayTestSupport: listing, adding and editing entries, filling the UID by QR scan
 * or LAN search, logging in by address or by UID, deleting an entry and changing its password.
 * Before each test the process-wide statics, the tutk.devices property and the
 * LocalBroadcastManager singleton are reset, so each test starts as a new process would. Small
 * helpers tap a row, pick from its option menu and read rows, fields and the gateway's registered
 * tokens, and the longer flows wait on the gateway with await.
 */
package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.google.gson.JsonElement;
import com.google.zxing.integration.android.IntentIntegrator;

/** The login screen, from LoginActivity as the user meets it. */
public class LoginScreenTest extends GatewayTestSupport {
	/**
	 * The tutk.devices property pairs this UID with the gateway's address; it is used both for a
	 * UID login and as the value a scan or LAN search fills in.
	 */
	private static final String UID = "GATEWAYUID0000000001";
	/**
	 * seedTokens stores this as the pad's own registration id, so a delete can tell it apart from
	 * the OTHER token.
	 */
	private static final String TOKEN = "PADTOKEN";

	@Before
	public void freshProcess() {
		// What a new process starts with (MainActivity.onPause kills the process between runs).
		NetworkManager.sDefaultClient = null;
		NetworkManager.password = null;
		// An empty ip matters for loginByUidGoesThroughTheTunnel, which checks the ip that a UID
		// login sets.
		NetworkManager.ip = "";
		// The value has the form "UID=address"; lanSearchOffersFoundUids later sets it empty to
		// get no match.
		System.setProperty("tutk.devices", UID + "=" + address);
		// and no LocalBroadcastManager yet (Robolectric would keep the last test's one with its receivers)
		try {
			// Nulling the static mInstance makes the next getInstance build a new manager; a
			// reflection failure fails the test at once instead of running with stale receivers.
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void clearDevices() {
		// Removed after each test so the pairing does not reach later tests in the same JVM.
		System.clearProperty("tutk.devices");
	}

	/** waitFor with a longer bound, for a loaded machine. */
	private static void await(String what, BooleanSupplier condition) {
		// At most four waitFor rounds: failures in rounds 0 to 2 are swallowed and retried, the
		// AssertionError of round 3 is rethrown, and the first success returns.
		for (int i = 0; ; i++)
			try {
				waitFor(what, condition);
				return;
			} catch (AssertionError e) {
				if (i == 3) throw e;
			}
	}

	/** Taps the saved gateway in the given row and waits until the main UI shows. */
	private MainActivity open(int row) {
		MainActivity main = loginTo(row);
		await("the main UI", () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE);
		return main;
	}

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private List<GatewayDAO.GatewayDTO> saved() {
		return new GatewayDAO(app()).getAll();
	}

	/** Taps the row's arrow and picks an option (0 edit, 1 delete, 2 change password). */
	private static void option(LoginActivity login, int row, int which) {
		loginRow(login, row).findViewById(R.id.arrow).performClick();
		// Each settle lets the dialog appear before it is read, and lets the chosen action run
		// before the caller checks its effects.
		settle();
		// The latest AlertDialog is the option menu that the arrow has just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	/** "name uid" of a gateway row, else the row's visible texts. */
	private static String row(LoginActivity login, int i) {
		View r = loginRow(login, i);
		// A row without a visible gateway_item, such as the add row, yields its texts in list
		// form, e.g. "[+ Add gateway]".
		if (r.findViewById(R.id.gateway_item).getVisibility() != View.VISIBLE)
			return texts(r).toString();
		return ((TextView) r.findViewById(R.id.title)).getText() + " " + ((TextView) r.findViewById(R.id.uid)).getText();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	private List<String> tokens() {
		List<String> out = new ArrayList<String>();
		// Expects registeredDevices in the gateway data, as seedTokens or a login's registration
		// puts it there; tokens are collected in array order.
		for (JsonElement e : gateway.data().getAsJsonArray("registeredDevices"))
			out.add(e.getAsJsonObject().get("token").getAsString());
		return out;
	}

	@Test
	public void listShowsSavedGatewaysThenTheAddRow() {
		saveGateway("Home", address, PASSWORD);
		saveGateway("Cabin", UID, PASSWORD);
		LoginActivity login = startLogin();
		// Saved entries list in the order they were saved, each as "name uid", and the add row
		// follows the last one.
		assertEquals("Home " + address, row(login, 0));
		assertEquals("Cabin " + UID, row(login, 1));
		assertEquals("[+ Add gateway]", row(login, 2));
	}

	@Test
	public void addFormSavesAndEditChangesInPlace() {
		LoginActivity login = startLogin();
		loginRow(login, 0).performClick();
		settle();
		// The form checks the uid, then the username, then the password, with one toast per
		// missing field, and saves nothing until all three are given.
		click(login, R.id.ok);
		assertEquals("Please input uid", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText1, address);
		click(login, R.id.ok);
		assertEquals("Please input username", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText2, "admin");
		click(login, R.id.ok);
		assertEquals("Please input password", ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().size());
		type(login, R.id.editText3, PASSWORD);
		click(login, R.id.ok);
		// An unnamed entry gets a default name; with no entries saved it is "Gateway 1".
		assertEquals("Gateway 1 " + address, row(login, 0));

		// Option 0 opens the same form filled from the entry; saving it renames the entry in
		// place, keeping a single entry and its username.
		option(login, 0, 0);
		assertEquals(address, field(login, R.id.editText1));
		assertEquals(PASSWORD, field(login, R.id.editText3));
		type(login, R.id.gateway_name, "Home");
		click(login, R.id.ok);
		assertEquals("Home " + address, row(login, 0));
		assertEquals(1, saved().size());
		assertEquals("admin", saved().get(0).userName);
	}

	/** Taps the add row's QR button, with a scanner app installed; the scanner's request. */
	private IntentForResult scanFromAddRow(LoginActivity login, int row) {
		// Registers an activity for the SCAN action with the default category, so the package
		// manager resolves the intent that the QR button sends.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		loginRow(login, row).performClick();
		settle();
		click(login, R.id.button1);
		return shadowOf(login).getNextStartedActivityForResult();
	}

	private static void scanned(LoginActivity login, IntentForResult scan) {
		// Answers the request as a scanner would: RESULT_OK, with UID as SCAN_RESULT in QR_CODE
		// format.
		shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", UID).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		settle();
	}

	@Test
	public void qrScanFillsTheUid() {
		LoginActivity login = startLogin();
		IntentForResult scan = scanFromAddRow(login, 0);
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		scanned(login, scan);
		assertEquals(UID, field(login, R.id.editText1));
	}

	/** The system ends the app while the scanner is open, and brings the screen back for its result. */
	@Test
	public void qrScanAfterTheAppWasEndedFillsTheNewEntry() {
		saveGateway("Home", address, PASSWORD);
		ActivityController<LoginActivity> ended = Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		// Row 1 is the add row here, because the Home entry holds row 0.
		IntentForResult scan = scanFromAddRow(ended.get(), 1);
		Bundle state = new Bundle();
		// The state saved while stopping is all the new screen gets; the scan result then reaches
		// the new instance, not the one that asked for it.
		ended.pause().saveInstanceState(state).stop().destroy();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup(state).get();
		settle();
		scanned(login, scan);
		type(login, R.id.editText2, "admin");
		type(login, R.id.editText3, PASSWORD);
		click(login, R.id.ok);
		assertEquals("Home " + address, row(login, 0));
		// The restored form still adds a new entry: with one entry saved its default name is
		// "Gateway 2", and Home is left unchanged.
		assertEquals("Gateway 2 " + UID, row(login, 1));
	}

	@Test
	public void lanSearchOffersFoundUids() {
		LoginActivity login = startLogin();
		loginRow(login, 0).performClick();
		settle();
		click(login, R.id.button2);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(UID, choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		settle();
		assertEquals(UID, field(login, R.id.editText1));

		// With the property empty, the search finds nothing and only a toast appears.
		System.setProperty("tutk.devices", "");
		click(login, R.id.button2);
		assertEquals("Not found any device", ShadowToast.getTextOfLatestToast());
	}

	private void assertMainScreen(MainActivity main) {
		await("devices", () -> texts(main.getWindow().getDecorView()).contains("Switch"));
		// Each of the six tab buttons must be visible once device texts such as "Switch" show.
		for (int id : new int[] {R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule, R.id.setting})
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	@Test
	public void loginByAddressShowsTheMainScreen() {
		saveGateway("Home", address, PASSWORD);
		MainActivity main = open(0);
		assertMainScreen(main);
		// Logging in also registers this pad, which shows up as a registeredDevices array in the
		// gateway data.
		await("this pad's registration", () -> gateway.data().has("registeredDevices"));
	}

	@Test
	public void loginByUidGoesThroughTheTunnel() {
		saveGateway("Home", UID, PASSWORD);
		MainActivity main = open(0);
		assertTrue(NetworkManager.ip.startsWith("127.0.0.1:"));
		assertMainScreen(main);
	}

	@Test
	public void unreachableUidReturnsToLogin() {
		saveGateway("Away", "NOSUCHUID00000000001", PASSWORD);
		MainActivity main = loginTo(0);
		settle();
		// When the UID cannot be reached, the main screen starts LoginActivity again, finishes
		// itself and shows a "Cannot connect" toast.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot connect"));
	}

	private void seedTokens(String extra) throws Exception {
		// The pad's token lives under registration_id in the "MainActivity" preferences; the
		// gateway gets that token plus OTHER.
		app().getSharedPreferences("MainActivity", 0).edit().putString("registration_id", TOKEN).commit();
		// extra is placed inside the JSON object after registeredDevices, so a non-empty value
		// must start with a comma.
		gatewaySet("jsonsetall", "{\"registeredDevices\":[{\"token\":\"" + TOKEN + "\"},{\"token\":\"OTHER\"}]" + extra + "}");
	}

	private void deleteFirstAndWait(LoginActivity login) {
		// Option 1 is delete; the awaits allow for the gateway round trip before the token is gone
		// and the login screen restarts, and OTHER must remain.
		option(login, 0, 1);
		await("the token gone", () -> !tokens().contains(TOKEN));
		await("the login screen again", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, saved().size());
		assertEquals("[OTHER]", tokens().toString());
	}

	@Test
	public void deleteRemovesThisPadsTokenWithJsondel() throws Exception {
		seedTokens("");
		saveGateway("Home", address, PASSWORD);
		deleteFirstAndWait(startLogin());
	}

	/** A login screen that delete closed (and the system destroyed) leaves the next delete to its successor. */
	@Test
	public void aClosedLoginScreenNoLongerActsOnDeleteReplies() throws Exception {
		seedTokens("");
		saveGateway("Home", address, PASSWORD);
		ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		deleteFirstAndWait(closed.get());
		// The first screen is destroyed only after its delete has finished, so the second delete
		// runs after a destroyed instance was once listening.
		closed.pause().stop().destroy();
		seedTokens("");
		saveGateway("Cabin", address, PASSWORD);
		LoginActivity login = startLogin();
		deleteFirstAndWait(login);
		// A second after the second delete, the new screen must not have started anything more:
		// one restart per delete.
		pass(1000);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void deleteOnAnOldGatewayPostsTheWholeData() throws Exception {
		gatewayGet("setswversion=1.60");
		seedTokens(",\"rooms\":[{\"title\":\"Kitchen\",\"targets\":[]}],\"scenes\":[],\"macros\":[],"
				+ "\"schedules\":[],\"targetNames\":{},\"alarm\":{},\"cameras\":[],\"cost\":{},\"checkbox\":{}");
		saveGateway("Home", address, PASSWORD);
		deleteFirstAndWait(startLogin());
		// The rooms seeded together with the tokens must still be there after the delete on a 1.60
		// gateway.
		assertEquals("Kitchen", gateway.data().getAsJsonArray("rooms").get(0).getAsJsonObject().get("title").getAsString());
	}

	@Test
	public void deleteOfAnUnreachableGatewayAsksFirst() {
		saveGateway("Gone", "NOSUCHUID00000000001", PASSWORD);
		LoginActivity login = startLogin();
		option(login, 0, 1);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// When the gateway cannot be reached, delete asks first; confirming removes the saved
		// entry and restarts the login screen.
		assertTrue(shadowOf(question).getMessage().toString().startsWith("Cannot connect to gateway. Do you want to delete"));
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, saved().size());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private AlertDialog passwordDialog(LoginActivity login, String old, String pw, String confirm) {
		option(login, 0, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(old);
		((EditText) d.findViewById(R.id.editText2)).setText(pw);
		((EditText) d.findViewById(R.id.editText3)).setText(confirm);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		return d;
	}

	@Test
	public void changePasswordReachesTheGatewayAndTheEntry() {
		saveGateway("Home", UID, PASSWORD);
		LoginActivity login = startLogin();
		passwordDialog(login, PASSWORD, "246810", "246810");
		String success = login.getString(R.string.dialog_msg_success_modify_password);
		// The change counts as done once the latest dialog shows the success message; the
		// gateway's p2ppwd and the saved entry must then both hold the new password.
		await("the success dialog", () -> success.equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("246810", gateway.setting("p2ppwd"));
		assertEquals("246810", saved().get(0).password);
		// the gateway now takes the new password: logging in with the entry reaches the main screen
		open(0);
	}

	@Test
	public void changePasswordChecksTheFields() {
		saveGateway("Home", UID, PASSWORD);
		LoginActivity login = startLogin();
		// Validation runs before any request: empty new fields first, then a confirmation that
		// differs, each with its own toast.
		passwordDialog(login, PASSWORD, "", "");
		assertEquals(login.getString(R.string.toast_error_cant_empty), ShadowToast.getTextOfLatestToast());
		passwordDialog(login, PASSWORD, "246810", "135790");
		assertEquals(login.getString(R.string.toast_error_password_not_matched), ShadowToast.getTextOfLatestToast());
		// a wrong old password: the gateway refuses the change, and the user is told
		passwordDialog(login, "123456", "246810", "246810");
		waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Cannot connect"));
		assertEquals(PASSWORD, gateway.setting("p2ppwd"));
		assertEquals(PASSWORD, saved().get(0).password);
	}

	@Test
	public void directEntryOpensTheFirstGateway() {
		LocalStorageManager.setDirectentry(app(), true);
		saveGateway("Home", address, PASSWORD);
		saveGateway("Cabin", UID, PASSWORD);
		LoginActivity login = startLogin();
		// With direct entry on, opening the login screen immediately starts MainActivity for the
		// first saved entry, passing its address as the UID extra.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(address, next.getStringExtra(LoginActivity.UID));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertMainScreen(main);
	}
}
