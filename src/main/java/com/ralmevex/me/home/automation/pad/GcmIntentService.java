/*
 * Handles incoming push messages on the IntentService worker thread. It reads the "message" extra,
 * posts it as a notification that opens LoginActivity, then completes the wakeful intent handed
 * over by GcmBroadcastReceiver.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GcmIntentService extends IntentService {
  private static final String TAG = "omom "+"GcmIntentService";
  private static final String senderId="YOUR_GCM_SENDER_ID";
  private final int NOTIFICATION_ID=1000;
  public GcmIntentService() {
    super(senderId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(TAG, "Received message");
	 String message = intent.getExtras().getString("message");
	 sendNotification(message);
	 // Called last, after the notification has been posted.
	 GcmBroadcastReceiver.completeWakefulIntent(intent);
  }

  
	private void sendNotification(String msg) {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				this).setDefaults(Notification.DEFAULT_SOUND).setVibrate(new long[]{0,0})
				.setSmallIcon(R.drawable.ic_launcher).setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(msg))
				.setContentText(msg).setAutoCancel(true);

		nBuilder.setContentIntent(contentIntent);
		Notification notification = nBuilder.build();
		// The fixed ID 1000 makes each new message replace the previous notification instead of
		// stacking.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
