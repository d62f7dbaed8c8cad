/*
 * Shows a sensor's event log with an optional value text and icon. changeValue and changeIcon only
 * store their arguments, so they take effect when called before onCreateView, which applies them
 * to the layout. The log list is bound to the sensor logger in onActivityCreated and reloaded on
 * every local "Event" broadcast while the fragment is resumed.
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

public class DefaultSensorFragment extends BasicSensorFragment{
	
	public LoggerListView listView;
	
	private TextView mTextView;
	/**
	 * Set by changeValue; while it is null the value text view is neither looked up nor changed.
	 */
	private String mValue;
	private Integer mIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_temperature, container, false);
		container.setVisibility(View.VISIBLE);
		
		listView = (LoggerListView)view.findViewById(R.id.listView1);
		// mTextView is only assigned here, so without a value it is still null when it is passed
		// to the logger in onActivityCreated.
		if (mValue != null) {
			mTextView = (TextView)view.findViewById(R.id.textView1);
			mTextView.setText(mValue);
		}
		if (mIcon != null) {
			ImageView logo = (ImageView)view.findViewById(R.id.imageView1);
			logo.setImageResource(mIcon);
		}
		
		return view ;
	}
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			listView.updateLogger(getSensor().getLogger());
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Listens for the shared "Event" action; any such broadcast reloads the list from the
		// sensor logger.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		logger.registerTitleView(mTextView);
		listView.updateLogger(logger);
	}
	
	public void changeValue(String value) {
		mValue = value; 
	}
	
	public void changeIcon(int iconRes) {
		mIcon = iconRes; 
	}
}
