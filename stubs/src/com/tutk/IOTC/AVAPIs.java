/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.AVAPIs (a vendor SDK with native code, not served
 * by any registry here). The stand-in's frames need no AV module, so both calls just succeed.
 */
package com.tutk.IOTC;

public class AVAPIs {
	public static int avInitialize(int maxChannels) {
		return 0;
	}

	public static int avDeInitialize() {
		return 0;
	}
}
