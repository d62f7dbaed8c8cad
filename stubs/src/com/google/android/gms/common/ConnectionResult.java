/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
 * (play-services-gcm is not served by any registry here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
