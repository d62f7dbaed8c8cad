/*
 * Shows a temperature sensor's status text and event log. onCreateView inflates the layout and
 * keeps the list and status views. onActivityCreated then fills them and registers both with the
 * sensor's EventLogger. Between onResume and onPause, a local "Event" broadcast makes the list
 * reload from that logger.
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
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class TemperatureSensorFragment extends BasicSensorFragment {
	private TextView status;
	private LoggerListView listView;
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			listView.updateLogger(getSensor().getLogger());
		}
	};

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
		// Inflated without a parent, so the root's layout parameters are not taken from the
		// container.
		View root = inflater.inflate(R.layout.fragment_temperature, null);

		container.setVisibility(View.VISIBLE);
		listView = (LoggerListView) root.findViewById(R.id.listView1);
		status = (TextView) root.findViewById(R.id.textView1);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Relies on onCreateView having run first, which the fragment lifecycle ensures; status
		// and listView are null before it.
		status.setText(getSensor().getSensorView().getStatus());
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(status);
		listView.updateLogger(logger);
	}
}
