/*
 * Part of the stand-in for the TUTK IOTC SDK (a vendor SDK with native code, not served by any
 * registry here). It lists the devices reachable here instead of asking the P2P cloud: Java system
 * property tutk.devices, else environment variable TUTK_DEVICES, comma-separated UID=host:port,
 * e.g. GATEWAYUID0000000001=127.0.0.2:8080,CAMERAUID00000000001=127.0.0.2:8080.
 */
package com.tutk.IOTC;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

final class StandInDevices {
	static final String PROPERTY = "tutk.devices";
	static final String ENV = "TUTK_DEVICES";

	private StandInDevices() {
	}

	/** Read on every call, so a changed setting takes effect at once. Malformed entries are skipped. */
	static Map<String, InetSocketAddress> list() {
		Map<String, InetSocketAddress> devices = new LinkedHashMap<String, InetSocketAddress>();
		String setting = System.getProperty(PROPERTY);
		if (setting == null)
			setting = System.getenv(ENV);
		if (setting == null)
			return devices;
		for (String entry : setting.split(",")) {
			int eq = entry.indexOf('=');
			int colon = entry.lastIndexOf(':');
			if (eq <= 0 || colon <= eq)
				continue;
			try {
				int port = Integer.parseInt(entry.substring(colon + 1).trim());
				devices.put(entry.substring(0, eq).trim(),
						InetSocketAddress.createUnresolved(entry.substring(eq + 1, colon).trim(), port));
			} catch (IllegalArgumentException e) {
				// not a port number
			}
		}
		return devices;
	}

	/** The address of a listed UID, or null. */
	static InetSocketAddress find(String uid) {
		return uid == null ? null : list().get(uid.trim());
	}
}
