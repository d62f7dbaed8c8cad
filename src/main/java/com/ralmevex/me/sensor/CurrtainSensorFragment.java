/*
 * Shows a curtain position from 0 to 99 as a seek bar, a percentage label and a blue bar whose
 * width is that fraction of its background, and sends user changes to the device through
 * NetworkManager. Views are bound in onCreateView and handlers are attached in onActivityCreated.
 * The starting value comes from the fragment arguments and is drawn once the first layout pass
 * gives the background a width. The close and open buttons, the seek bar, the two hold-to-step
 * arrows and incoming broadcasts all go through setCurrtainUI, which keeps the seekValue field in
 * step with what is shown. User-driven sends also raise MainActivity.gChangeCurtain.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class CurrtainSensorFragment extends BasicSensorFragment{

	private LoggerListView listView;
	
	private ImageView closeImg, openImg;
	private ImageView leftarrow, rightarrow;
	private SeekBar seekBar;
	private ImageView blueView;
	private ImageView blueViewBg;
	private TextView valueTv;

	private ImageView refresh;
	
	/**
	 * Top of the scale: it is the seek bar max and the divisor for the blue bar width, so 99 fills
	 * the bar and anything at 100 or above is clamped to it.
	 */
	private final int MAX_VALUE = 99;
	
	/**
	 * Current position shared by all handlers and timers; the arrows change it step by step, and
	 * the release timer sends whatever it holds when it fires.
	 */
	private int seekValue;
	
	/**
	 * Local broadcast action this fragment listens for while resumed; the intent carries the new
	 * position in its "value" extra.
	 */
	public final static String EVENT_TAG = "curtain_event";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		
		View view = inflater.inflate(R.layout.fragment_currtain, container, false);
		container.setVisibility(View.VISIBLE);
		
		listView = (LoggerListView)view.findViewById(R.id.listView1);
		closeImg = (ImageView)view.findViewById(R.id.imageView3);
		openImg = (ImageView)view.findViewById(R.id.imageView4);
		valueTv = (TextView)view.findViewById(R.id.value);
		leftarrow = (ImageView)view.findViewById(R.id.left_arrow);
		rightarrow = (ImageView)view.findViewById(R.id.right_arrow);
		
		seekBar = (SeekBar)view.findViewById(R.id.seekBar1);
		seekBar.setMax(MAX_VALUE);
		blueViewBg = (ImageView)view.findViewById(R.id.imageView2);
		blueView = (ImageView)view.findViewById(R.id.imageView2_blue);
		// Start with an empty blue bar; its real width is set after layout, once the background
		// has been measured.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
		params.width = 0;
		blueView.setLayoutParams(params);
		
		refresh = (ImageView)view.findViewById(R.id.meter_get_button);
		final Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f ,Animation.RELATIVE_TO_SELF,0.5f);//显示区域为控件的大小
        am.setDuration(2000) ;//设置动画执行的时间
        // A repeat count of 1 plays the turn twice, about four seconds in all.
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
	 * Reads the pushed position, or -1 when the extra is absent, redraws with it and reloads the
	 * log list from the sensor logger without sending anything back to the device.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int seekValue = intent.getIntExtra("value", -1);
			setCurrtainUI(seekValue);
			listView.updateLogger(getSensor().getLogger());
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so broadcasts only update the views while
		// the fragment is in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter(EVENT_TAG));	
	}
	
	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
		super.onPause();
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Closing sends 0 and updates the views at once, without waiting for the device to report
		// back.
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = 0;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
				// At 0 this gives width 0; at 99 it gives the full measured width of the
				// background.
				params.width = (int)(blueViewBg.getMeasuredWidth() * (1.0 * seekValue / MAX_VALUE));
				blueView.setLayoutParams(params);
				seekBar.setProgress(seekValue);
				setCurrtainUI(seekValue);
				
				MainActivity.gChangeCurtain = true;
			}
		});
		
		openImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekValue = MAX_VALUE;
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
				params.width = (int)(blueViewBg.getMeasuredWidth() * (1.0 * seekValue / MAX_VALUE));
				blueView.setLayoutParams(params);
				seekBar.setProgress(seekValue);
				setCurrtainUI(seekValue);
				
				MainActivity.gChangeCurtain = true;
			}
		});
		seekValue = getArguments().getInt("currtain_value");
		if(seekValue >= 100){seekValue = MAX_VALUE;}
		// The background width is 0 until it has been measured, so the start value is drawn on the
		// first global layout, and the listener then removes itself so it runs only once.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				setCurrtainUI(seekValue);
				getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		// Only releasing the thumb sends a command, so one drag sends one value, not one per step.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekValue = seekBar.getProgress();
				NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
				params.width = (int)(blueViewBg.getMeasuredWidth() * (1.0 * seekValue / MAX_VALUE));
				
				blueView.setLayoutParams(params);
				setCurrtainUI(seekValue);

				MainActivity.gChangeCurtain = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		
		
		leftarrow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Cancelling the pending send lets a quick second press continue from the
					// current value, so only the value left after the last release is sent.
					releaseTimer.cancel();
					// While held: step by 1 for the first two seconds, then by 5 until ten seconds remain
					holdtimer = new CountDownTimer(30000, 200) {
						public void onTick(long millisUntilFinished) {
							if(millisUntilFinished/1000 > 28){
								seekValue--;
							}else if(millisUntilFinished/1000 > 10){
								seekValue = seekValue - 5;
							}
							if(seekValue < 0){seekValue = 0;}
							setCurrtainUI(seekValue);
						}
						public void onFinish() {}
					}.start();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					holdtimer.cancel();
					// Sends the value two seconds after release, so several short presses in a row
					// produce a single command.
					releaseTimer = new CountDownTimer(2000, 1000) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
							NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
							MainActivity.gChangeCurtain = true;
						}
					}.start();
					break;
				}
				return true;
			}
		});
		
		// Mirrors the left arrow, stepping up instead and clamping to 99 once the value reaches
		// 100 or more.
		rightarrow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					releaseTimer.cancel();
					holdtimer = new CountDownTimer(30000, 200) {
						public void onTick(long millisUntilFinished) {
							if(millisUntilFinished/1000 > 28){
								seekValue++;
							}else if(millisUntilFinished/1000 > 10){
								seekValue = seekValue+5;
							}
							if(seekValue >=100){
								seekValue = MAX_VALUE;
							}
							setCurrtainUI(seekValue);
						}
						public void onFinish() {}
					}.start();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					holdtimer.cancel();
					releaseTimer = new CountDownTimer(2000, 1000) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
							NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), seekValue, "Change Currtain Value");
							MainActivity.gChangeCurtain = true;
						}
					}.start();
					break;
				}
				return true;
			}
		});
		
		// Registers the list with the sensor logger and shows the entries it already holds.
		EventLogger logger = getSensor().getLogger();
		logger.registerView(listView);
		listView.updateLogger(logger);
	}
	
	/**
	 * Placeholder timers let the first press or release call cancel() without a null check; each
	 * press and release replaces them with new timers.
	 */
	private CountDownTimer holdtimer = new CountDownTimer(1000, 1000){
		@Override
		public void onFinish() {}
		@Override
		public void onTick(long millisUntilFinished) {}
	};
	
	private CountDownTimer releaseTimer = new CountDownTimer(1000, 1000){
		@Override
		public void onFinish() {}
		@Override
		public void onTick(long millisUntilFinished) {}
	};
	
	/**
	 * Clamps to 99, stores the value in the field so later arrow steps and sends start from it,
	 * then sizes the blue bar, moves the seek bar and writes the label; for example, 33 gives a
	 * third of the background width and "33%".
	 */
	public void setCurrtainUI(int seekValue){
		if(seekValue >= 100){seekValue = MAX_VALUE;}
		this.seekValue = seekValue;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)blueView.getLayoutParams();
		params.width = (int)(blueViewBg.getMeasuredWidth() * (1.0 * seekValue / MAX_VALUE));
		blueView.setLayoutParams(params);
		seekBar.setProgress(seekValue);
		valueTv.setText(String.format("%d%%", seekValue));
	}
	
}
