/*
 * Registers the device for push messages with Google Cloud Messaging and records the registration.
 * registerGCM checks Play Services first, then reads a cached ID and starts an AsyncTask. On a
 * worker thread, the task registers, adds the device to MainActivity's shared list, posts it to
 * the backend, and saves the ID with the app version code in preferences. Back on the UI thread,
 * it refreshes the user info in the settings fragment. registerID is static, so once set, it is
 * shared by every instance and returned before preferences are read.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmevex.me.define.RegisteredDevice;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	private GoogleCloudMessaging gcm;
	private AtomicInteger msgId = new AtomicInteger();
	public static  String registerID;
	private RegisteredDevice mRegisteredDevice;
	private int NOTIFICATION_ID=1000;
	private static final String SENDER_ID="YOUR_GCM_SENDER_ID";
	
	private static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_APP_VERSION = "";
    private static final String PROPERTY_REG_ID = "registration_id";
    
	private static int getAppVersion(Context context) {
    	try {
    		PackageInfo packageInfo = context.getPackageManager()
    		.getPackageInfo(context.getPackageName(), 0);
    		return packageInfo.versionCode;
    		} catch (PackageManager.NameNotFoundException e) {
    		throw new RuntimeException("Could not get package name: " + e);
    		}
    }
    
    /**
     * Starts the registration process in separate thread.
     */
    protected void registerGCM() {
        if (checkGooglePlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerID = getRegistrationId();
            registerInBackground();
        }
    }
    
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Returns true only when the result is SUCCESS. For a user-recoverable error it shows a dialog
	 * whose outcome arrives with request code 9000. For any other error it finishes the activity.
	 */
	private boolean checkGooglePlayServices() {
		// checking the device has the Google Play Services APK
		boolean status = true;
		int status_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status_code != ConnectionResult.SUCCESS) {
			status = false;
			if (GooglePlayServicesUtil .isUserRecoverableError(status_code)) {
				GooglePlayServicesUtil.getErrorDialog(status_code,this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				String msg = "This devies is not supperted!";
				Log.e("momo", msg);
				sendNotification(msg);
				finish();
			}
		}
		return status;
	}
	
	/**
	 * Returns "" when no ID is stored, or when the stored version code differs from the current
	 * one. For example, an ID saved under version 5 and read under version 6 gives "".
	 */
	public String getRegistrationId() {
		if (registerID != null)return registerID;
		final SharedPreferences prefs = getGCMPreferences(this);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			String msg = "Registration not found.";
			Log.e("momo", msg);
			sendNotification(msg);
			return "";
		}

		// Check if app was updated; if so, the stored registration ID
		// is not used with the new app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(this);
		if (registeredVersion != currentVersion) {
			String msg = "App version changed.";
			Log.e("momo", msg);
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		// The file name comes from MainActivity's simple name, so every subclass reads and writes
		// the same preferences file. The context argument is not used.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private void registerInBackground() {
		new RegisterGcmAsyncTask(this).execute();
	}
	
	/**
	 * Being static, it keeps no hidden reference to an outer instance and reaches the activity
	 * only through the field.
	 */
	private static class RegisterGcmAsyncTask extends AsyncTask<String, Void, String> {
		private BaseActivity activity;

		private RegisterGcmAsyncTask(BaseActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				// register blocks on the network, which is why this runs in doInBackground. If it
				// throws IOException, registerID keeps its old value and nothing is sent or
				// stored.
				registerID = activity.gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + registerID;
				activity.sendRegistrationIdToBackend();
				// Persist the regID.
				activity.storeRegistrationId(activity, registerID);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
				Log.e("momo", "msg :" + msg);
				activity.sendNotification(msg);
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			// The activity must be a MainActivity, or this cast fails.
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.settingFragment.updateUserInfo();
		}

	}
	
	/**
	 * Runs on the AsyncTask worker thread. It checks every entry's token, and when registerID is
	 * already present it sends nothing. Otherwise the device is added to the shared list before
	 * the try, so it stays in the list even if building or sending the JSON fails. The payload is
	 * a single-element "registeredDevices" array. The local mRegisteredDevice hides the field of
	 * the same name.
	 */
	private void sendRegistrationIdToBackend() {
			RegisteredDevice mRegisteredDevice = new RegisteredDevice(registerID,this);
			boolean sameregisterflag=false;
			for(int i=0;i<MainActivity.sRegisteredDevices.size();i++){
				if(MainActivity.sRegisteredDevices.get(i).token.equals(registerID)){
					sameregisterflag=true;
				}
			}
			if(sameregisterflag==false){
				MainActivity.sRegisteredDevices.add(mRegisteredDevice);
				try{
		    		JSONObject device = new JSONObject();
		    		device.put("app_id",     mRegisteredDevice.app_id);
		    		device.put("password",   mRegisteredDevice.password);
		    		device.put("gateway_name",mRegisteredDevice.gateway_name);
		    		device.put("platform",   mRegisteredDevice.platform);
		    		device.put("ver",        mRegisteredDevice.ver);
		    		device.put("username",   mRegisteredDevice.username);
		    		device.put("email",      mRegisteredDevice.email);
		    		device.put("token",      mRegisteredDevice.token);
		    		device.put("update_ts",  mRegisteredDevice.update_ts);
		    		
		    		JSONArray array = new JSONArray();
		    		array.put(device);

		    		JSONObject json = new JSONObject();
					json.put("registeredDevices", array);
					NetworkManager.JsonSetAll(json);
		    	}catch(Exception e){
		    		Log.e("sendRegistrationIdTo", "Error: "+e.getMessage());
		    	}
			}
	}
	
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		String msg = "Saving regId on app version " + appVersion;
		sendNotification(msg);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// apply writes to disk asynchronously and does not report failure.
		editor.apply();
	}
	
	private void sendNotification(String msg) {
	}
}
