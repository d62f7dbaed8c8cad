/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
 * (play-services-gcm is not served by any registry here). register() gives the registration id
 * made once for this install: a random id kept in the app's SharedPreferences file gcm_standin
 * (key registration_id), so the same id comes back later. No push messages arrive.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String PREFS_NAME = "gcm_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The sender ids are not used; every sender gets this install's id. */
	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_REGISTRATION_ID, null);
			if (id == null) {
				id = "standin-" + UUID.randomUUID();
				prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
			}
			return id;
		}
	}
}
