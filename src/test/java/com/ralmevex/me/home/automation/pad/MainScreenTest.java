package com.ralmevex.me.home.automation.pad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends GatewayTestSupport {
	@Test
	public void startShowsTheGatewaysDevices() throws Exception {
		MainActivity main = loginToGateway();
		waitFor("devices", () -> texts(main.getWindow().getDecorView()).contains("Switch"));
		screenshot(main.getWindow().getDecorView(), "main-screen");
		assertTrue(texts(main.getWindow().getDecorView()).contains("Gateway siren"));
	}
}
