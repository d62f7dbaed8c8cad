/*
 * Stand-in for com.tutk.P2PCam264.AppConfig, a sample class shipped with the TUTK IOTC SDK (a
 * vendor SDK with native code, not served by any registry here). The stand-in has nothing to
 * configure.
 */
package com.tutk.P2PCam264;

public class AppConfig {
	public static void ConfigMars() {
	}
}
