/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.AVIOCTRLDEFs (a vendor SDK with native code, not
 * served by any registry here): the two request bodies the app sends. Neither request has fields,
 * so each body is 4 zero bytes.
 */
package com.tutk.IOTC;

public class AVIOCTRLDEFs {
	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}
