/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.sP2PTunnelSessionInfo (a vendor SDK with native
 * code, not served by any registry here): the session that P2PTunnelAPIs reports to its callback.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
	private final int mSID;
	private final String mRemoteIP;
	private final int mNatType;

	sP2PTunnelSessionInfo(int sid, String remoteIP, int natType) {
		mSID = sid;
		mRemoteIP = remoteIP;
		mNatType = natType;
	}

	public int getSID() {
		return mSID;
	}

	public String getRemoteIP() {
		return mRemoteIP;
	}

	public int getNatType() {
		return mNatType;
	}
}
