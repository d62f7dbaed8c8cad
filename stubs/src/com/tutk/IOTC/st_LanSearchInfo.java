/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.st_LanSearchInfo (a vendor SDK with native code,
 * not served by any registry here): one result of Camera.SearchLAN().
 */
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID;
}
