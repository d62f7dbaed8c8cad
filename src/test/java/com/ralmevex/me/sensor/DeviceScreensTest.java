package com.ralmevex.me.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.fragment.MacrosTest;
import com.ralmevex.me.home.automation.pad.GatewayTestSupport;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device detail screens, opened from the sensor list as a user would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceScreensTest extends GatewayTestSupport {
	/**
	 * Null until the first open() in a test logs in; every later open reuses this activity.
	 */
	MainActivity main;
	/**
	 * The container the detail screen is placed in, not the fragment's own view. Its direct
	 * children include the gear image and the back button.
	 */
	View detail;
	HttpServer proxy;
	/* what the app sent, decoded: sdk.cgi JSON or the network.cgi query */
	final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	/** The app talks to the stand-in through this recording relay. */
	@Before
	public void relay() throws Exception {
		// The gateway's URL is read once; the relay then sends every path and query on to it.
		final String target = gateway.url();
		// Port 0 has the system choose a free port, which is read back when address is set.
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		proxy.createContext("/", ex -> {
			// The raw query is forwarded unchanged; only the recorded copy is decoded.
			String q = ex.getRequestURI().getRawQuery();
			// Before decoding, a literal plus is turned into %2B, so URLDecoder keeps it as "+"
			// instead of making it a space; "a+b" is recorded as "a+b", not "a b".
			if (q != null)
				sent.add(URLDecoder.decode(q.replace("+", "%2B"), StandardCharsets.UTF_8));
			// Path and query go on byte for byte, so the gateway sees exactly what the app sent.
			HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI().getRawPath()
					+ (q == null ? "" : "?" + q)).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			// Only Authorization is copied forward. Together with WWW-Authenticate on the way
			// back, this lets the app and gateway complete their login challenge through the
			// relay.
			if (ex.getRequestHeaders().getFirst("Authorization") != null)
				c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
			byte[] body = ex.getRequestBody().readAllBytes();
			// A body is forwarded only when there is one; setDoOutput makes the connection send
			// it.
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			int code = c.getResponseCode();
			// getInputStream throws for codes of 400 and above, so the error stream is read
			// instead; it can be null, which gives an empty reply.
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] reply = in == null ? new byte[0] : in.readAllBytes();
			if (c.getHeaderField("WWW-Authenticate") != null)
				ex.getResponseHeaders().set("WWW-Authenticate", c.getHeaderField("WWW-Authenticate"));
			// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
			// body of unknown length.
			ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply);
			}
		});
		proxy.start();
		// From here on, logins made through saveGateway(…, address, …) go through this relay.
		address = "127.0.0.2:" + proxy.getAddress().getPort();
	}

	@After
	public void stopRelay() {
		// Stops at once, without waiting for exchanges that are still open.
		proxy.stop(0);
	}

	/** waitFor with a longer bound: the machine is shared and slow at times. */
	void waitLong(String what, BooleanSupplier condition) {
		// 120000 ms, two minutes, from the start of the wait.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			// When a screen is open, the failure names its texts and those of the last opened
			// tile, so a timeout shows what was on screen.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen " + (detail == null ? "" : shown() + " tile " + tile(openUid, openChid)));
			// Each round calls pass(50) and then sleeps 25 ms of real time, so the relay's and the
			// gateway's own threads also get to run.
			pass(50);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final settle runs the UI work the condition's change may have posted.
		settle();
	}

	/** Waits until the app has sent a request holding every part; returns it. */
	String sent(String... parts) {
		// A one-element array, because the lambda cannot assign a local variable.
		String[] hit = new String[1];
		waitLong("a request with " + String.join(" ", parts), () -> {
			// Iterating a synchronized list needs its lock, since relay threads keep adding while
			// this reads.
			synchronized (sent) {
				for (String s : sent) {
					// All parts must occur in one and the same request. The first such request, in
					// the order sent, is returned.
					boolean all = true;
					for (String p : parts)
						all &= s.contains(p);
					if (all) {
						hit[0] = s;
						return true;
					}
				}
			}
			return false;
		});
		return hit[0];
	}

	/**
	 * Finds the channel with this chid in the gateway's JSON for the device; returns null when the
	 * device has no such channel.
	 */
	JsonObject ch(int uid, int chid) {
		for (com.google.gson.JsonElement c : gateway.device(uid).getAsJsonArray("channel"))
			if (c.getAsJsonObject().get("chid").getAsInt() == chid)
				return c.getAsJsonObject();
		return null;
	}

	Sensor sensor(int uid, int chid) {
		// uid 0 picks the first sensor whose channel has functype 1 and ignores chid. Any other
		// uid needs both uid and chid to match.
		for (Sensor s : MainActivity.sensorListView.getSensors())
			if (uid == 0 ? s.getChannel().functype == 1
					: s.getDevice().uid == uid && s.getChannel().chid == chid)
				return s;
		return null;
	}

	List<String> tile(int uid, int chid) {
		// The texts of the device's tile in the sensor list, used to check that the list follows
		// the detail screen.
		return texts(sensor(uid, chid).getSensorView());
	}

	List<String> shown() {
		return texts(detail);
	}

	/** Logs in (once) and taps the device's tile in the sensor list; uid 0 is the gateway siren. */
	int openUid, openChid;

	View open(int uid, int chid) {
		// Kept for waitLong's failure message.
		openUid = uid;
		openChid = chid;
		if (main == null) {
			// The gateway is saved under the relay's address, so every request the app makes is
			// recorded.
			saveGateway("Home", address, PASSWORD);
			main = loginTo(0);
			// The list counts as loaded once the splash is hidden and more than one sensor is
			// listed.
			waitLong("the main UI", () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE
					&& MainActivity.sensorListView.getSensors().size() > 1);
		}
		GridView grid = (GridView) MainActivity.sensorListView.findViewById(R.id.listView);
		int i = MainActivity.sensorListView.getSensors().indexOf(sensor(uid, chid));
		// Scrolls the grid to the tile first; the click then goes to a fresh view from the adapter
		// for that position.
		grid.setSelection(i);
		settle();
		grid.getAdapter().getView(i, null, grid).performClick();
		settle();
		// Each open() refreshes detail, so helpers always act on the screen opened last.
		detail = main.findViewById(R.id.fragment_container_sensor);
		return detail;
	}

	View view(int id) {
		return detail.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		settle();
	}

	/** Touches the bar at the given fraction of its width and lets go. */
	void slide(SeekBar bar, float at) {
		// The x coordinate is padding plus a fraction of the track. For example, width 300,
		// paddings 10 and 10, and at = 0.3 give 10 + 0.3 × 280 = 94.
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		// Down and up at the same x, on the bar's vertical middle, so the bar jumps to that spot.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		settle();
	}

	/** The setting (gear) button the open screen put into the container, then an entry of its list. */
	void setting(String item) {
		ViewGroup container = (ViewGroup) detail;
		View gear = null;
		// The last visible ImageView among the container's children is taken as the gear. If there
		// is none, gear stays null and the click throws.
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof ImageView && container.getChildAt(i).getVisibility() == View.VISIBLE)
				gear = container.getChildAt(i);
		gear.performClick();
		settle();
		// The setting list is the latest dialog, matched by exact label and clicked by position.
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(list).performItemClick(i);
				settle();
				return;
			}
		// Reached only when no entry matches, so a renamed entry fails here by name.
		throw new AssertionError(item + " is not in the setting list");
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---- 1. switch, plug, meter, valve ----

	@Test
	public void switchTurnsOnAndOffAndRefreshes() throws Exception {
		open(2, 0);
		assertTrue(shown().contains("OFF"));
		click(R.id.imageView2);
		// 255 is the on value; this request is what turns the switch on.
		sent("\"cmd\":\"switch\"", "\"uid\":2", "\"val\":255");
		waitLong("switch on shown", () -> shown().contains("ON") && tile(2, 0).contains("ON"));
		// The gateway itself holds 255 once the app's command has gone through.
		assertEquals(255, ch(2, 0).get("basicvalue").getAsInt());
		click(R.id.imageView2);
		waitLong("switch off", () -> ch(2, 0).get("basicvalue").getAsInt() == 0);
		waitLong("switch off shown", () -> shown().contains("OFF") && tile(2, 0).contains("OFF"));
		// meter_get_button must send getswitch for the same device.
		click(R.id.meter_get_button);
		sent("\"cmd\":\"getswitch\"", "\"uid\":2");
		screenshot(main.getWindow().getDecorView(), "detail-switch");
	}

	@Test
	public void switchFollowsTheGatewayAfterThePadPausesAndResumes() throws Exception {
		open(2, 0);
		// the user goes to the QR scanner, which keeps the app running, and comes back
		MainActivity.mShouldFinish = false;
		// A pause then a resume, with mShouldFinish false so the pause does not close the
		// activity; it is set back to true right after.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		MainActivity.mShouldFinish = true;
		settle();
		// The change is made on the gateway, not in the app, so only the app's updates after the
		// resume can show it.
		gateway.setDeviceValue(2, 0, 255);
		waitLong("switch on shown", () -> tile(2, 0).contains("ON") && shown().contains("ON"));
	}

	@Test
	public void meterReadingsShowAndValveSwitches() throws Exception {
		open(4, 0);
		// The meter reading is already on screen when the detail opens, with no wait.
		assertTrue(shown().toString(), shown().contains("56.0W"));
		// An event for device 4 is queued before the test moves to the valve.
		gateway.addEvent(4, 0, 4804);
		open(5, 0);
		click(R.id.imageView2);
		waitLong("valve on", () -> ch(5, 0).get("basicvalue").getAsInt() == 255);
		// The tile's text list with spaces removed must end in ON; a list [name, ON], for example,
		// becomes "[name,ON]".
		waitLong("valve tile on", () -> tile(5, 0).toString().replace(" ", "").contains(",ON]"));
		open(3, 0);
		assertTrue(shown().toString(), shown().contains("123.4W"));
	}

	// ---- 2. dimmer ----

	@Test
	public void dimmerSetsLevel() throws Exception {
		open(6, 0);
		// The dimmer starts at 50%; imageView3 then sets 0, and imageView4 sets 99, its top level.
		assertTrue(shown().contains("50%"));
		click(R.id.imageView3);
		waitLong("dimmer off", () -> ch(6, 0).get("basicvalue").getAsInt() == 0);
		waitLong("dimmer tile 0%", () -> shown().contains("0%") && tile(6, 0).contains("0%"));
		ListView log = (ListView) view(R.id.listView1);
		// The log shows its newest line at position 0.
		waitLong("the level logged", () -> log.getCount() > 0 && log.getItemAtPosition(0).toString().endsWith("Changed to 0%"));
		click(R.id.imageView4);
		waitLong("dimmer on", () -> ch(6, 0).get("basicvalue").getAsInt() == 99);
		waitLong("dimmer tile 99%", () -> tile(6, 0).contains("99%"));
		slide((SeekBar) view(R.id.seekBar1), 0.3f);
		// At 0.3 of the track, the level is expected between 10 and 50, which leaves room for
		// padding and rounding.
		int level = ((SeekBar) view(R.id.seekBar1)).getProgress();
		assertTrue(level > 10 && level < 50);
		// The level the app sends must equal the bar's progress, and the same number must show on
		// the screen and the tile.
		sent("\"cmd\":\"switch\"", "\"uid\":6", "\"val\":" + level);
		assertTrue(shown().contains(level + "%"));
		waitLong("dimmer tile level", () -> tile(6, 0).contains(level + "%"));
	}

	// ---- 3. curtain ----

	@Test
	public void curtainMoves() throws Exception {
		open(7, 0);
		assertTrue(shown().contains("30%"));
		click(R.id.imageView4);
		waitLong("curtain open", () -> ch(7, 0).get("basicvalue").getAsInt() == 99);
		assertTrue(shown().contains("99%"));
		View blue = view(R.id.imageView2_blue), bg = view(R.id.imageView2);
		// At 99% the blue fill is as wide as the measured background; closed, it narrows to 0.
		assertEquals(bg.getMeasuredWidth(), blue.getLayoutParams().width);
		click(R.id.imageView3);
		waitLong("curtain closed", () -> ch(7, 0).get("basicvalue").getAsInt() == 0);
		waitLong("curtain closed shown", () -> blue.getLayoutParams().width == 0 && tile(7, 0).toString().replace(" ", "").contains(",0%]"));
		View right = view(R.id.right_arrow);
		long t = SystemClock.uptimeMillis();
		// Holding the right arrow for 1000 ms on the app's clock moves the bar; the progress at
		// release must be above 0.
		right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pass(1000);
		right.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		int held = ((SeekBar) view(R.id.seekBar1)).getProgress();
		assertTrue(held > 0);
		// After a further 2100 ms, the gateway must hold the same value the bar showed when
		// released.
		pass(2100);
		waitLong("curtain held", () -> ch(7, 0).get("basicvalue").getAsInt() == held);
		slide((SeekBar) view(R.id.seekBar1), 0.5f);
		int mid = ((SeekBar) view(R.id.seekBar1)).getProgress();
		waitLong("curtain mid", () -> ch(7, 0).get("basicvalue").getAsInt() == mid);
		// The tile, stripped of spaces, must end in "," + mid + "%]", the same level as the bar.
		waitLong("curtain mid shown", () -> shown().contains(mid + "%") && tile(7, 0).toString().replace(" ", "").contains("," + mid + "%]"));
	}

	// ---- 4. siren ----

	/** Sets what the gateway already holds, as the user's earlier settings did. */
	void gatewaySays(String query) throws Exception {
		// Quotes and braces are encoded by hand because URL takes the string as is; other
		// characters such as ':' and ',' pass unchanged.
		HttpURLConnection c = (HttpURLConnection) new URL(gateway.url() + query.replace("\"", "%22")
				.replace("{", "%7B").replace("}", "%7D")).openConnection();
		// Basic authentication as admin with the test password, Base64-encoded.
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
				.encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, c.getResponseCode());
		// The body is read so the request has completed before the test goes on.
		c.getInputStream().readAllBytes();
	}

	@Test
	public void sirenSoundsAndMutes() throws Exception {
		// The siren checkbox is set on the gateway before the siren screen opens.
		gatewaySays("/network.cgi?jsonsetuserdata={\"checkbox\":{\"siren\":1}}");
		open(8, 0);
		click(R.id.imageView4);
		// imageView4 sets tone 3; the textView1 tap then mutes it to 0.
		waitLong("tone 3", () -> ch(8, 0).get("basicvalue").getAsInt() == 3);
		click(R.id.textView1);
		waitLong("mute", () -> ch(8, 0).get("basicvalue").getAsInt() == 0);
		// uid 0 opens the gateway siren, which is matched by functype in sensor().
		open(0, 0);
		assertTrue(shown().toString(), shown().contains("Gateway siren"));
		click(R.id.imageView7);
		// On this screen, imageView7 sends syssound with 6 and textView1 sends it with 0.
		sent("\"cmd\":\"syssound\"", "\"val\":6");
		click(R.id.textView1);
		sent("\"cmd\":\"syssound\"", "\"val\":0");
	}

	// ---- 5. PIR ----

	@Test
	public void pirSensitivity() throws Exception {
		// Parameter 3 is preset to 70, so the screen's getconfig read must move the bar to 70.
		gateway.setConfig(9, "3", "70");
		open(9, 0);
		sent("\"cmd\":\"getconfig\"", "\"uid\":9");
		SeekBar bar = (SeekBar) view(R.id.seekBar1);
		waitLong("sensitivity read", () -> bar.getProgress() == 70);
		slide(bar, 0.2f);
		// A touch at 0.2 of the track must give less than 40; the gateway stores it as text under
		// parameter 3.
		int v = bar.getProgress();
		assertTrue(v < 40);
		waitLong("sensitivity written", () -> String.valueOf(v).equals(gateway.config(9, "3")));
		// leaving the screen lets its bar go
		open(2, 0);
		// Leaving the screen must clear the static bar the fragment kept.
		assertNull(PIRSensorFragment.seekBar);
	}

	// ---- 6. door lock ----

	@Test
	public void doorLockAndUserCodes() throws Exception {
		open(10, 0);
		click(R.id.imageView2);
		// Unlocked reads as 0 and locked as 255 on the gateway.
		waitLong("unlock", () -> ch(10, 0).get("basicvalue").getAsInt() == 0);
		waitLong("unlocked tile", () -> tile(10, 0).contains("Unlocked"));
		click(R.id.imageView2);
		waitLong("lock", () -> ch(10, 0).get("basicvalue").getAsInt() == 255);
		// The first key picks the user, 3, and the next four enter the code 1234. code1 is the
		// character code of '1', which is 49.
		AlertDialog codes = setUserCode(R.id.three, R.id.one, R.id.two, R.id.three, R.id.four);
		sent("\"cmd\":\"usercodeset\"", "\"userID\":3", "\"code1\":49");
		codes.findViewById(R.id.usercode).performClick();
		codes.findViewById(R.id.get).performClick();
		// The code is read back into the static usercode field after 3100 ms on the app's clock.
		pass(3100);
		waitLong("code read", () -> BasicSensorFragment.usercode.getText().toString().equals("1234"));
		codes.findViewById(R.id.remove).performClick();
		sent("\"cmd\":\"usercoderemove\"", "\"userID\":3");
		// opened again, each key still enters its one digit
		setUserCode(R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine);
		// The second dialog enters user 5 with code 6789, so code1 is the character code of '6',
		// which is 54.
		sent("\"cmd\":\"usercodeset\"", "\"userID\":5", "\"code1\":54");
	}

	/** Opens the user-code dialog, taps the keys in turn and then Set; the dialog. */
	private AlertDialog setUserCode(int... keys) {
		setting("Set user code");
		// The user-code dialog is the latest dialog after the setting entry.
		AlertDialog codes = dialog();
		for (int id : keys)
			codes.findViewById(id).performClick();
		settle();
		// No settle follows Set; callers wait for the request instead.
		codes.findViewById(R.id.set).performClick();
		return codes;
	}

	// ---- 7. read-only kinds ----

	@Test
	public void readOnlyKindsShowAndFollowEvents() throws Exception {
		open(11, 0);
		assertTrue(shown().toString(), shown().contains("Closed"));
		// An event for device 11 must turn the shown state from Closed to Open.
		gateway.addEvent(11, 0, 4102);
		waitLong("door open", () -> shown().contains("Open"));
		open(12, 0);
		assertTrue(shown().toString(), shown().toString().contains("23.5"));
		open(13, 0);
		assertTrue(shown().toString(), shown().toString().contains("320"));
		open(14, 0);
		// An event with the value 60 must reach the log as "Changed to 60 %", with a space before
		// the sign.
		gateway.addEvent(14, 0, 4122, 60);
		ListView log = (ListView) view(R.id.listView1);
		waitLong("the new reading logged", () -> log.getCount() > 0 && log.getItemAtPosition(0).toString().endsWith("Changed to 60 %"));
		open(15, 0);
		assertTrue(shown().toString(), shown().toString().contains("Normal"));
		open(21, 0);
		assertTrue(shown().toString(), shown().toString().contains("1"));
		// An event for device 21 is queued before the screenshot is saved.
		gateway.addEvent(21, 0, 4402);
		screenshot(main.getWindow().getDecorView(), "detail-keyfob");
	}

	// ---- 10. title, log, back ----

	@Test
	public void renameClearLogAndBack() throws Exception {
		open(2, 0);
		// Tapping the title opens the rename dialog.
		click(R.id.title);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editText1)).setText("Lamp");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(shown().contains("Lamp"));
		assertTrue(tile(2, 0).contains("Lamp"));
		// The new name must also reach the gateway's stored data.
		waitLong("name stored", () -> gateway.data().toString().contains("Lamp"));
		// Switching once produces a log line, so there is something to clear.
		click(R.id.imageView2);
		waitLong("a log line", () -> ((ListView) view(R.id.listView1)).getCount() > 0);
		((ViewGroup) view(R.id.listView1).getParent()).getChildAt(
				((ViewGroup) view(R.id.listView1).getParent()).indexOfChild(view(R.id.listView1)) - 1).performClick();
		// The clear control is the sibling just before listView1 in its parent; after its click,
		// the log must be empty.
		settle();
		assertEquals(0, ((ListView) view(R.id.listView1)).getCount());
		View back = null;
		// The back button is the last Button among the container's direct children.
		for (int i = 0; i < ((ViewGroup) detail).getChildCount(); i++)
			if (((ViewGroup) detail).getChildAt(i) instanceof android.widget.Button)
				back = ((ViewGroup) detail).getChildAt(i);
		back.performClick();
		settle();
		// Back hides the container; opening another device must show it again.
		assertEquals(View.GONE, detail.getVisibility());
		open(24, 1);
		assertEquals(View.VISIBLE, detail.getVisibility());
	}

	// ---- 11. settings list ----

	@Test
	public void configReadAndWrite() throws Exception {
		open(11, 0);
		setting("Configure");
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.param)).setText("7");
		((EditText) d.findViewById(R.id.value)).setText("42");
		// The value is written under parameter 7, then cleared and read back, so the second wait
		// sees only what the gateway returned.
		d.findViewById(R.id.btn_write).performClick();
		waitLong("config written", () -> "42".equals(gateway.config(11, "7")));
		((EditText) d.findViewById(R.id.value)).setText("");
		d.findViewById(R.id.btn_read).performClick();
		waitLong("config read", () -> ((EditText) d.findViewById(R.id.value)).getText().toString().equals("42"));
	}

	@Test
	public void deleteFailedDevice() throws Exception {
		// With clear_all set on the gateway, Delete asks for a password after the confirmation.
		gatewaySays("/network.cgi?jsonsetuserdata={\"checkbox\":{\"clear_all\":1}}");
		open(20, 0);
		setting("Delete");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog pw = dialog();
		EditText input = null;
		// The password field is found among the dialog's touchable views; the last EditText found
		// is used.
		for (View v : ((ViewGroup) pw.getWindow().getDecorView()).getTouchables())
			if (v instanceof EditText)
				input = (EditText) v;
		input.setText(PASSWORD);
		pw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// A failed node is removed with removefailnode. The device must then leave both the
		// gateway and the sensor list, and the detail must close.
		sent("\"cmd\":\"removefailnode\"", "\"uid\":20");
		waitLong("device removed", () -> gateway.device(20) == null);
		waitLong("tile gone", () -> sensor(20, 0) == null);
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void securityAndNotification() throws Exception {
		open(9, 0);
		setting("Security");
		// Opening Security first asks the gateway for the device; the dialog appears once 2100 ms
		// have passed on the app's clock.
		sent("\"cmd\":\"getdevice\"", "\"uid\":9");
		pass(2100);
		waitLong("security dialog", () -> dialog().isShowing() && dialog().findViewById(R.id.checkbox_show) != null);
		AlertDialog d = dialog();
		((android.widget.CheckBox) d.findViewById(R.id.checkbox_show)).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Ticking checkbox_show and confirming sets mainscene to 1.
		waitLong("mainscene set", () -> ch(9, 0).get("mainscene").getAsInt() == 1);
		setting("Set notification");
		pass(2100);
		waitLong("notification dialog", () -> dialog().isShowing() && dialog().findViewById(R.id.checkbox_low_bat) != null);
		AlertDialog n = dialog();
		((android.widget.CheckBox) n.findViewById(R.id.checkbox_low_bat)).performClick();
		n.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the notification dialog sets lowbattnotify and also sends settampernotify.
		waitLong("lowbatt set", () -> ch(9, 0).get("lowbattnotify").getAsInt() == 1);
		sent("\"cmd\":\"settampernotify\"", "\"uid\":9");
	}

	@Test
	public void securityOpensAlsoWhenTheDeviceReplyIsGarbled() throws Exception {
		open(9, 0);
		// From here on, the gateway's reply to getdevice is garbled.
		gateway.setGarbled("getdevice");
		setting("Security");
		pass(2100);
		waitLong("security dialog", () -> dialog().isShowing() && dialog().findViewById(R.id.checkbox_show) != null);
		// Despite the bad reply, the dialog opens and the device is still in the current
		// interface's device list.
		assertTrue(MainActivity.interfaces.get(MainActivity.currentIface).devices.contains(sensor(9, 0).getDevice()));
	}

	// ---- 8. thermostat ----

	@Test
	public void thermostatPickersPresetsAndUnit() throws Exception {
		// The thermostat uses three channels: fan on 32, mode on 33 and set point on 34.
		open(23, 32);
		net.simonvt.numberpicker.NumberPicker fan = (net.simonvt.numberpicker.NumberPicker) view(R.id.fan);
		fan.setValue(3);
		click(R.id.fanvalue);
		waitLong("fan", () -> ch(23, 32).get("sensorvalue").getAsInt() == 3);
		((net.simonvt.numberpicker.NumberPicker) view(R.id.mode)).setValue(2);
		click(R.id.modevalue);
		waitLong("mode", () -> ch(23, 33).get("sensorvalue").getAsInt() == 2);
		((net.simonvt.numberpicker.NumberPicker) view(R.id.temperature)).setValue(9);
		click(R.id.tempvalue);
		pass(600);
		// Picker value 9 must end as 240 on the set-point channel, after 600 ms on the app's
		// clock.
		waitLong("set point", () -> ch(23, 34).get("sensorvalue").getAsInt() == 240);
		click(R.id.show_zxt120_panel);
		assertEquals(View.VISIBLE, view(R.id.scrollview).getVisibility());
		click(R.id.H26);
		pass(600);
		// The H26 preset changes both mode and set point; the test waits for both values.
		waitLong("heat 26", () -> ch(23, 33).get("sensorvalue").getAsInt() == 1
				&& ch(23, 34).get("sensorvalue").getAsInt() == 260);
		click(R.id.learn);
		click(R.id.ON);
		// In learn mode, each key writes its key number to parameter 25; here it is
		// ThermostatKey.ON, as text.
		waitLong("learn ON", () -> String.valueOf(com.ralmevex.me.define.ThermostatKey.ON).equals(gateway.config(23, "25")));
		click(R.id.show_temp_unit);
		// Switching the unit changes the shown temperature to Fahrenheit.
		assertTrue(shown().contains("66.2°F"));
	}

	// ---- 9. IR remote ----

	void press(int id) {
		// A down and an up 50 ms apart, for keys that react to touch rather than to click.
		long t = SystemClock.uptimeMillis();
		view(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
	}

	@Test
	public void remoteControlKeysLearnAndPort() throws Exception {
		// Parameter 29 is preset to 2, so once the port is read, ir2's background must no longer
		// be white.
		gateway.setConfig(24, "29", "2");
		open(24, 1);
		// Opening the remote sets parameter 38 to "1" on the gateway.
		waitLong("remote panel set", () -> "1".equals(gateway.config(24, "38")));
		waitLong("IR port read", () -> ((android.graphics.drawable.ColorDrawable) view(R.id.ir2).getBackground()).getColor() != android.graphics.Color.WHITE);
		press(R.id.power);
		// Outside learn mode, power sends simpleAVcontrol with 39.
		sent("\"cmd\":\"simpleAVcontrol\"", "\"uid\":24", "\"val\":39");
		click(R.id.learn);
		press(R.id.ok);
		// In learn mode, ok writes 40 to parameter 25 instead of sending a key.
		waitLong("key to learn", () -> "40".equals(gateway.config(24, "25")));
		// Setting parameter 26 to 1 on the gateway reports the key as learnt; the app polls it
		// with getconfig and then clears its learning button.
		gateway.setConfig(24, "26", "1");
		pass(1100);
		sent("\"cmd\":\"getconfig\"", "\"key\":\"26\"");
		waitLong("learnt", () -> RemoteControlFragment.gLearningImagebutton == null);
		click(R.id.learn);
		click(R.id.hotkey);
		// The second hotkey entry puts 29 into parameter 25.
		shadowOf(dialog().getListView()).performItemClick(1);
		waitLong("hotkey to learn", () -> "29".equals(gateway.config(24, "25")));
		press(R.id.power);
		// Power still sends 39 afterwards, making two such requests in total, and parameter 25
		// keeps 29.
		waitLong("power sent", () -> sent.stream().filter(r -> r.contains("\"val\":39")).count() == 2);
		assertEquals("29", gateway.config(24, "25"));
		// ir5 writes the port, 5, into parameter 29.
		click(R.id.ir5);
		waitLong("IR port set", () -> "5".equals(gateway.config(24, "29")));
		// shown again, the key lists hold the shown keys only
		open(2, 0);
		open(24, 1);
		// After leaving and reopening, the static key lists must hold 11 and 16 entries, not the
		// earlier entries plus new ones.
		assertEquals(11, RemoteControlFragment.gImagebuttonobject.size());
		assertEquals(16, RemoteControlFragment.gButtonobject.size());
	}

	// ---- 12. association groups ----

	@Test
	public void associationGroups() throws Exception {
		open(2, 0);
		setting("Association group");
		// The group screen is ready once its addgateway control exists.
		waitLong("groups", () -> main.findViewById(R.id.addgateway) != null);
		sent("\"cmd\":\"getassociate\"", "\"uid\":2");
		// group 1 is the one chosen on open
		main.findViewById(R.id.addgateway).performClick();
		settle();
		// Adding the gateway sends setassociate with assciateuid 257, spelled as the app sends it,
		// and then one member shows.
		sent("\"cmd\":\"setassociate\"", "\"uid\":2", "\"associategroup\":1", "\"assciateuid\":257");
		GridView members = (GridView) main.findViewById(R.id.main_page_gridview);
		waitLong("the gateway in group 1", () -> members.getChildCount() == 1);
		// add mode, then a tap on a device in the list
		main.findViewById(R.id.add_device).performClick();
		settle();
		GridView list = (GridView) MainActivity.sensorListView.findViewById(R.id.listView);
		// In add mode, tapping the dimmer's tile adds device 6 to group 1.
		list.getAdapter().getView(MainActivity.sensorListView.getSensors().indexOf(sensor(6, 0)), null, list).performClick();
		settle();
		sent("\"cmd\":\"setassociate\"", "\"uid\":2", "\"associategroup\":1", "\"assciateuid\":6");
		waitLong("the dimmer in group 1", () -> members.getChildCount() == 2 && texts(members).contains("Dimmer"));
		screenshot(main.getWindow().getDecorView(), "detail-group");
		// a member dragged to the bin leaves the group
		View dimmer = members.getChildAt(1);
		// A long click and then the drag events, sent by hand: started on the member, entered and
		// dropped on the bin, ended on the member.
		dimmer.performLongClick();
		dimmer.dispatchDragEvent(MacrosTest.drag(DragEvent.ACTION_DRAG_STARTED));
		View bin = main.findViewById(R.id.content_discard);
		bin.dispatchDragEvent(MacrosTest.drag(DragEvent.ACTION_DRAG_ENTERED));
		bin.dispatchDragEvent(MacrosTest.drag(DragEvent.ACTION_DROP));
		dimmer.dispatchDragEvent(MacrosTest.drag(DragEvent.ACTION_DRAG_ENDED));
		sent("\"cmd\":\"removeassociate\"", "\"uid\":2", "\"assciateuid\":6");
		waitLong("the dimmer gone", () -> members.getChildCount() == 1 && !texts(members).contains("Dimmer"));
		// back from a screen opened over the groups, the group labels work again
		CamerasTest.gear(main, "RTSP camera");
		// The RTSP screen was opened over the groups and closed with back; the group2 label must
		// show its text again and still take a click.
		main.onBackPressed();
		settle();
		assertEquals("[Group 2]", texts(main.findViewById(R.id.group2)).toString());
		assertTrue(main.findViewById(R.id.group2).performClick());
	}

	/** After the group screen a device of the list can be dragged; over a room's picture it is no camera. */
	@Test
	public void deviceLetGoOverTheRoomPictureAfterTheGroupScreen() throws Exception {
		// One room whose camera field is empty.
		gatewaySet("jsonsetall", "{\"rooms\":[{\"title\":\"Living\",\"icon\":\"\",\"icon_name\":\"ic_room_3\",\"camera\":\"\",\"targets\":[]}]}");
		open(2, 0);
		setting("Association group");
		waitLong("groups", () -> main.findViewById(R.id.addgateway) != null);
		// The room button shows the room fragment whose picture is the drop target.
		main.findViewById(R.id.room).performClick();
		settle();
		// The dimmer's tile must accept a long click, starting a drag.
		assertTrue(sensor(6, 0).getSensorView().performLongClick());
		View frame = MainActivity.roomFragment.getView().findViewById(R.id.framelayout);
		assertTrue(drag(frame, DragEvent.ACTION_DRAG_STARTED));
		drag(frame, DragEvent.ACTION_DROP);
		// Dropping a device must not set a camera for the room, so its cameraDevice stays null.
		assertNull(MainActivity.roomInfos.get(0).cameraDevice);
	}
}
