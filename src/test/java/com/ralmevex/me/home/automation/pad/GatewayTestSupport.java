package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import standin.gateway.GatewayStandIn;

/** Starts the gateway stand-in on 127.0.0.2 and runs the app against it as a user would. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class GatewayTestSupport {
	protected static final String PASSWORD = "888888";
	protected GatewayStandIn gateway;
	protected String address;
	private final List<MainActivity> started = new ArrayList<MainActivity>();

	@Before
	public void startGateway() {
		// Frames come only as the clock moves, so the breathing light's endless fades end each idle.
		ShadowChoreographer.setPaused(true);
		// Each test is a new start of the app, as in a new process: its shared HTTP client (whose
		// pool earlier tests may have used up) and its start flags begin anew.
		NetworkManager.sDefaultClient = null;
		NetworkManager.isWaitingEventResponse = false;
		ReflectionHelpers.setStaticField(MainActivity.class, "gIsPlatform", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "gIsVersion", false);
		// The count of event replies that refreshes the cameras at its 20th.
		MainActivity.gTimeCount = 0;
		gateway = GatewayStandIn.start("127.0.0.2", 0, PASSWORD);
		address = gateway.url().substring("http://".length());
	}

	@After
	public void stopGateway() {
		// The process would end here: this test's screens stop hearing the next test's replies.
		for (MainActivity main : started)
			ReflectionHelpers.callInstanceMethod(main, "unregisterBroadcast");
		gateway.stop();
	}

	/** Runs the main looper beside real time until the condition holds, for at most 90 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		settle();
	}

	/** A condition that cannot be read yet (data still on its way) does not hold yet. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Lets a few frames pass, so that layouts and clicks take effect. */
	public static void settle() {
		pass(100);
	}

	/**
	 * Lets this much time pass on the app's clock, and first as much real time, so that the app's
	 * timers do not overtake the requests sent before them.
	 */
	public static void pass(long millis) {
		for (long step; millis > 0; millis -= step) {
			step = Math.min(millis, 50);
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}

	/** A network.cgi request to the stand-in, as another client of the gateway would send it; its reply. */
	protected String gatewayGet(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(gateway.url() + "/network.cgi?" + query).openConnection();
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Stores data on the gateway (cmd jsonsetall, jsonsetuserdata, ...) before the app reads it. */
	protected void gatewaySet(String cmd, String json) throws Exception {
		gatewayGet(cmd + "=" + URLEncoder.encode(json, "UTF-8").replace("+", "%20"));
	}

	/** Hands a drag event to the view's drag listener, as the framework does during a drag. */
	protected static boolean drag(View v, int action) {
		DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
		ReflectionHelpers.setField(event, "mAction", action);
		Object info = ReflectionHelpers.callInstanceMethod(View.class, v, "getListenerInfo");
		View.OnDragListener listener = ReflectionHelpers.getField(info, "mOnDragListener");
		boolean result = listener.onDrag(v, event);
		settle();
		return result;
	}

	protected void saveGateway(String name, String uid, String password) {
		GatewayDAO dao = new GatewayDAO(RuntimeEnvironment.getApplication());
		GatewayDAO.GatewayDTO dto = new GatewayDAO.GatewayDTO();
		dto.displayName = name;
		dto.uid = uid;
		dto.userName = "admin";
		dto.password = password;
		dao.update(dao.getAll().size(), dto);
	}

	protected LoginActivity startLogin() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		settle();
		return login;
	}

	protected static View loginRow(LoginActivity login, int row) {
		ListView list = (ListView) login.findViewById(R.id.list);
		return list.getChildAt(row);
	}

	/** Taps the saved gateway in the given row and starts the MainActivity that the tap asks for. */
	protected MainActivity loginTo(int row) {
		LoginActivity login = startLogin();
		loginRow(login, row).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		started.add(main);
		return main;
	}

	/** Saves the stand-in as a gateway, logs in to it and waits until the main UI shows. */
	protected MainActivity loginToGateway() {
		saveGateway("Home", address, PASSWORD);
		final MainActivity main = loginTo(0);
		waitFor("the main UI", () -> main.findViewById(R.id.splashView).getVisibility() != View.VISIBLE);
		return main;
	}

	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collectTexts(view, out);
		return out;
	}

	private static void collectTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	public static void screenshot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
