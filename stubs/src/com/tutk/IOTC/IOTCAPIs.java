/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.IOTCAPIs (a vendor SDK with native code, not
 * served by any registry here). There is no P2P cloud to join, so both calls just succeed.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
	public static int IOTC_Initialize2(int udpPort) {
		return 0;
	}

	public static int IOTC_DeInitialize() {
		return 0;
	}
}
