/*
 * Controls a dimmer level from 0 to 99 with a seek bar, a percentage label and a light image whose
 * opacity follows the level. The close and open buttons and releasing the seek bar set the level,
 * update those three views and send it to the device through NetworkManager. A local broadcast on
 * EVENT_TAG updates the same views with a value pushed from elsewhere. The start level comes from
 * the fragment arguments under the same "currtain_value" key the curtain fragment reads, and the
 * refresh button spins while it requests the device status.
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DimmerSensorFragment extends BasicSensorFragment{

	private LoggerListView listView;

	private ImageView closeImg, openImg;
	private SeekBar seekBar;
	private ImageView light;
	private TextView percent;

	private ImageView refresh;
	
	private EventLogger logger;
	/**
	 * Seek bar max and the level sent by the open button; opacity divides by 100, so 99 shows the
	 * light at 0.99 alpha.
	 */
	private final int MAX_VALUE = 99;
	
	private int seekValue;
	
	public final static String EVENT_TAG = "DimmerSensorFragment_event";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		// Inflated with no parent, so the root's layout attributes are not resolved against the
		// container.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dimmer,null);
		container.setVisibility(View.VISIBLE);

		listView = (LoggerListView)view.findViewById(R.id.listView1);
		closeImg = (ImageView)view.findViewById(R.id.imageView3);
		openImg = (ImageView)view.findViewById(R.id.imageView4);
		light = (ImageView)view.findViewById(R.id.light);
		seekBar = (SeekBar)view.findViewById(R.id.seekBar1);
		seekBar.setMax(MAX_VALUE);

		percent = (TextView)view.findViewById(R.id.percent);

		refresh = (ImageView)view.findViewById(R.id.meter_get_button);
        final Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f ,Animation.RELATIVE_TO_SELF,0.5f);//显示区域为控件的大小
        am.setDuration(2000) ;//设置动画执行的时间
        // Plays the turn twice, about four seconds in all.
        am.setRepeatCount(1);
        
		refresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				refresh.startAnimation(am);
				int uid = getSensor().getDevice().uid ;
				NetworkManager.GetSwitchStatus( getActivity() ,  uid );
			}
		});
		
		return view ;
	}

	/**
	 * Applies the pushed level (-1 if the extra is missing) to the seek bar, light opacity and
	 * label, and sends nothing back to the device.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekValue = intent.getIntExtra("value", -1);
			seekBar.setProgress(seekValue);
			light.setAlpha(seekValue/100.0f);
			percent.setText(String.format("%d%%", seekValue));
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so pushes that arrive while the fragment
		// is paused are not shown.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter(EVENT_TAG));	
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	};

	/**
	 * Formats the current time as year/month/day with 24-hour time, in the default locale and time
	 * zone.
	 */
	public String getDate(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return dateFormat.format(curDate);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		logger = getSensor().getLogger();
		
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets 0 and updates the views at once instead of waiting for the device; unlike
				// the curtain fragment, this one does not raise MainActivity.gChangeCurtain.
				seekValue = 0;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
				seekBar.setProgress(seekValue);
				light.setAlpha(seekValue/100.0f);
				percent.setText(String.format("%d%%", seekValue));
			}
		});

		openImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = MAX_VALUE;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
				seekBar.setProgress(seekValue);
				light.setAlpha(seekValue/100.0f);
				percent.setText(String.format("%d%%", seekValue));
			}
		});
		// Shown directly from the arguments: for example, 40 gives "40%", progress 40 and an alpha
		// of 0.4.
		seekValue = getArguments().getInt("currtain_value");
		percent.setText(String.format("%d%%", seekValue));
		seekBar.setProgress(seekValue);
		light.setAlpha(seekValue/100.0f);
		// Sends only when the thumb is released, after updating the label and opacity; progress
		// changes during the drag only move the bar.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekValue = seekBar.getProgress();

				percent.setText(String.format("%d%%", seekValue));
				light.setAlpha(seekValue/100.0f);
				
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Dimmer Value");
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		logger.registerView(listView);
		listView.updateLogger(logger);

	}
}
