/*
 * Shows a smoke sensor screen whose event list reloads from the sensor's logger whenever a local
 * "Event" broadcast arrives while the fragment is resumed; the layout and the inherited listView
 * come from DefaultSensorFragment.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.ralmevex.me.home.automation.pad.R;

public class SmokeFragment extends DefaultSensorFragment {
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			listView.updateLogger(getSensor().getLogger());
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so refreshes happen only in the foreground and
		// the receiver is never registered twice.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ImageView) getView().findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_smoke);
	}
}
