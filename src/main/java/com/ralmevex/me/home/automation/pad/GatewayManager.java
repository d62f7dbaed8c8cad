/*
 * Holds static gateway state and classifies a gateway UID: any UID containing a dot is treated as
 * an IP address, and any other as a tunnel ID.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;

public class GatewayManager {
	public static String name=null;
	public static boolean IS_USE_TUNNEL;
	static public String UID = null;
	public static boolean isUsingTunnel(String uid) {
		// A null uid throws NullPointerException.
		return !uid.contains(".");
	}
	public static boolean isUsingIp(String uid) {
		return !isUsingTunnel(uid);
	}
	public GatewayManager(Context mContext) {
		GatewayDAO mGatewayDAO=new GatewayDAO(mContext);
	}
}
