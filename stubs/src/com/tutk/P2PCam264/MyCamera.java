/*
 * Stand-in for com.tutk.P2PCam264.MyCamera, a sample class shipped with the TUTK IOTC SDK (a vendor
 * SDK with native code, not served by any registry here): a Camera that remembers its UID.
 */
package com.tutk.P2PCam264;

import com.tutk.IOTC.Camera;

public class MyCamera extends Camera {
	private final String mUID;

	/** The name, account and password are not kept; the account and password go to start(). */
	public MyCamera(String name, String uid, String account, String password) {
		mUID = uid;
	}

	public static void init() {
		// the stand-in Camera needs no library set-up
	}

	public String getUID() {
		return mUID;
	}
}
