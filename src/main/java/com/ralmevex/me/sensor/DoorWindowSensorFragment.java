package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

/**
 * Door/window sensor screen: open or closed, as icon and text, plus the event log. It starts
 * from the "door_status" argument and follows the channel's basicvalue, which open (4102) and
 * close (4103) events set before their "Event" broadcast.
 */
public class DoorWindowSensorFragment extends BasicSensorFragment {

	private LoggerListView listView;
	private TextView mStatusText;
	private ImageView mIcon;

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_temperature, container, false);
		container.setVisibility(View.VISIBLE);

		listView = (LoggerListView) view.findViewById(R.id.listView1);
		mStatusText = (TextView) view.findViewById(R.id.textView1);
		mIcon = (ImageView) view.findViewById(R.id.imageView1);

		showDoorStatus(getArguments().getInt("door_status"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
	}

	/**
	 * 0xff is open, in red; anything else is closed, in blue, as on the sensor's tile.
	 */
	private void showDoorStatus(int value) {
		if (value == 0xff) {
			mIcon.setImageResource(R.drawable.ic_door_open);
			mStatusText.setText(R.string.macro_status_open);
			mStatusText.setTextColor(Color.parseColor("#EE2C2C"));
		} else {
			mIcon.setImageResource(R.drawable.ic_door_close);
			mStatusText.setText(R.string.macro_status_close);
			mStatusText.setTextColor(Color.parseColor("#1874CD"));
		}
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDoorStatus(getSensor().getChannel().basicvalue);
			listView.updateLogger(getSensor().getLogger());
		}
	};
}
