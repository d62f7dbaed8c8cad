/*
 * Helpers that resolve a drawable resource ID by name with a fallback icon, and that produce an
 * MD5 hex digest of a string.
 */
package com.ralmevex.me.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	public static final String DEFAULT_ICON_NAME = "ic_room_1";

	public static int getIconResId(Context ctx, String iconName) {
		int iconResId;
		iconResId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
		// getIdentifier returns 0 for an unknown name, so for example "missing_icon" resolves to
		// ic_room_1 instead.
		if (iconResId <= 0) {
			iconResId = ctx.getResources().getIdentifier(DEFAULT_ICON_NAME, "drawable", ctx.getPackageName());
		}

		return iconResId;
	}

	/**
	 * The 16 digest bytes as 32 lowercase hex digits. Returns "xxxx" on failure; null content
	 * throws.
	 */
	public String md5Hash(String content) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			// The format treats each signed byte as unsigned, so -1 prints "ff" and 10 prints
			// "0a".
			for (byte b : digest.digest(content.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException gse) {
			return "xxxx";
		} catch (UnsupportedEncodingException e) {
			return "xxxx";
		}
	}
}
