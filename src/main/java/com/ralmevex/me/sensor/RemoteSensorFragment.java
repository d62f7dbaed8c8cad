/*
 * Keeps a key fob's pane in step with its tile and event log. onCreateView copies the tile's
 * status text, and onActivityCreated gives listView to the sensor's logger and fills the list.
 * Between onResume and onPause, a local "Event" receiver repeats both reads. The fragment
 * lifecycle runs onCreateView before the other two steps, so both fields are set before anything
 * uses them.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Key fob screen: the last button pressed, as the sensor's tile shows it, plus the event log.
 * Button events (44xx) write the tile and the log before their "Event" broadcast.
 */
public class RemoteSensorFragment extends BasicSensorFragment {

	private LoggerListView listView;
	private TextView mStatusText;

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the pane is resumed, so a paused pane gets no
		// redraws and the receiver is not left registered after onPause.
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
		((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_binary);

		// The text is taken from the tile rather than worked out from the channel value, so the
		// pane and the tile read alike.
		mStatusText.setText(getSensor().getSensorView().getStatus());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "Event" broadcast redraws the pane, whichever sensor sent it; updateLogger
			// reloads the entries from the logger's file.
			mStatusText.setText(getSensor().getSensorView().getStatus());
			listView.updateLogger(getSensor().getLogger());
		}
	};
}
