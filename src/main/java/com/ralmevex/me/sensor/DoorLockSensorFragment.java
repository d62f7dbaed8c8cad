/*
 * Reuses the meter fragment to show a door lock as an on or off icon, with its own title, the
 * value text hidden and door-lock drawables. While resumed it listens for RECEIVE_TAG broadcasts,
 * passes their "basicvalue" extra (0 when absent) to the inherited switch and icon update, and
 * reloads the log list.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralmevex.me.home.automation.pad.R;

public class DoorLockSensorFragment extends MeterSensorFragment {
	
	/**
	 * Broadcast action that senders use to reach this fragment; the field is static but not final,
	 * so assigning it elsewhere changes what later registrations listen for.
	 */
	public static String RECEIVE_TAG = "DoorLockSensorFragment";
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter(RECEIVE_TAG));	
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleText.setText(R.string.sensor_name_doorlock);
		// The lock state is shown by icon only, so the numeric value text is hidden.
		mValueTv.setVisibility(View.GONE);
	}

	@Override
	protected int getOffImageIcon() {
		return R.drawable.ic_doorlock_off;
	}

	@Override
	protected int getOnImageIcon() {
		return R.drawable.ic_doorlock_on;
	}
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int value = intent.getIntExtra("basicvalue", 0);
			changeSwitchAndIconImage(value);
			listView.updateLogger(getSensor().getLogger());
		}
	};

}
