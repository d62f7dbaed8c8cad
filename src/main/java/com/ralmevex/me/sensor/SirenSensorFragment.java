/*
 * Controls a siren: six tone buttons send tone numbers 1 to 6 and a mute text sends 0, either as a
 * device command or, for the gateway's built-in siren, through a separate inner-siren call. Only
 * the last tapped tone is shown highlighted, tracked by currentSiren. For other sirens an event
 * log is shown and reloaded on each local Event broadcast while the fragment is resumed. For the
 * gateway siren, the log and the refresh, clear and setting buttons are hidden and the title is
 * replaced.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class SirenSensorFragment extends BasicSensorFragment
{

	/**
	 * SIZE is tied to the three arrays below: index i in each refers to the same tone's white
	 * icon, red icon and view id.
	 */
	private static final int SIZE = 6;
    private ImageView[] sirenImgs = new ImageView[SIZE];
    private final int DRAWABLE_ID[] = new int[]
        {
			R.drawable.ic_siren_1_white, R.drawable.ic_siren_2_white, R.drawable.ic_siren_3_white, R.drawable.ic_siren_4_white,
			R.drawable.ic_siren_5_white, R.drawable.ic_siren_6_white
		};
    private final int DRAWABLE_P_ID[] = new int[]
        {
			R.drawable.ic_siren_1_red, R.drawable.ic_siren_2_red, R.drawable.ic_siren_3_red, R.drawable.ic_siren_4_red,
			R.drawable.ic_siren_5_red, R.drawable.ic_siren_6_red
		};
    private final int RES_ID[] = new int[]
	    {
    		R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7,
	    };
    /**
     * Index of the highlighted tone, or -1 when none is highlighted.
     */
    private int currentSiren = -1;
    private LoggerListView listView;
    private TextView muteText;
    private ImageView refresh;
    /**
     * Tones are sent as index+1, which leaves 0 to mean off.
     */
    public static final int SIREN_VALUE_OFF = 0;

    @Override
    public void onResume() {
        super.onResume();
    	// Registered here and unregistered in onPause, so the log refreshes only while the
    	// fragment is resumed.
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));    	
    }
    
    @Override
    public void onPause() {
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
    	super.onPause();    	
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
            
		super.onCreate(savedInstanceState);
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            
        View view = inflater.inflate(R.layout.fragment_siren, null);
        // container must be non-null here, and it is made visible.
        container.setVisibility(View.VISIBLE);
		
        for(int i = 0; i < SIZE; ++i){
            sirenImgs[i] = (ImageView) view.findViewById(RES_ID[i]);
        }
        
        muteText = (TextView) view.findViewById(R.id.textView1);
        listView = (LoggerListView) view.findViewById(R.id.listView1);
        refresh = (ImageView) view.findViewById(R.id.meter_get_button);
        // Spins the refresh icon about its centre; a repeat count of 1 plays the spin twice, for
        // about four seconds in all.
        final Animation am = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(2000L);
        am.setRepeatCount(1);
        
        // functype 1 is the gateway's inner siren
        if(getSensor().getChannel().functype == Sensor.GatewaySiren)
        	refresh.setVisibility(View.GONE);
        
        refresh.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				refresh.startAnimation(am);
				// Asks the server for the current switch status of the siren's device, identified
				// by its uid.
				int uid = getSensor().getDevice().uid;
				NetworkManager.GetSwitchStatus(getActivity(), uid);
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		for(int i = 0; i < SIZE; ++i) {
                    final int position = i;
                    // A tap first turns every tone white, then turns this one red, so at most one
                    // is red, and then sends the tone; for example, the third button (position 2)
                    // sends 3.
                    sirenImgs[i].setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            resetAll();
                            sirenImgs[position].setImageDrawable(getActivity().getResources().getDrawable(DRAWABLE_P_ID[position]));
                            currentSiren = position;
                            startAlert();
                        }
                    });
		}
		
		muteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mute always sends off, even when no tone is highlighted; the highlight is
				// cleared only if one is set.
				stopAlert();
				if(currentSiren != -1) {
					sirenImgs[currentSiren].setImageDrawable(getActivity().getResources().getDrawable(DRAWABLE_ID[currentSiren]));
					currentSiren = -1;
				}
			}
		});
		
		if(getSensor().getChannel().functype != Sensor.GatewaySiren)
		{
	        // The list is registered with the sensor's logger and filled at once.
	        EventLogger logger = getSensor().getLogger();
	        logger.registerView(listView);
	        listView.updateLogger(logger);
		}
		else
		{
			listView.setVisibility(View.GONE);
			titleText.setText(R.string.sensor_name_gatewatsiren);
			titleText.setOnClickListener(null);
		}
	}
	
	private void resetAll() {
		for(int i = 0; i < SIZE; ++i) {
            sirenImgs[i].setImageResource(DRAWABLE_ID[i]);
		}
	}

    /**
     * Sends currentSiren+1; the tone buttons set currentSiren first, so the value is 1 to 6 from
     * them, and 0 if called with nothing selected.
     */
    public void startAlert() {
    	int value = currentSiren + 1;
    	if(getSensor().getChannel().functype != Sensor.GatewaySiren)
            NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), value, "Alaming");
    	else
    		NetworkManager.SendInnerSirenAlarm(value);
    }

    public void stopAlert() {
    	int value = SIREN_VALUE_OFF;
    	if(getSensor().getChannel().functype != Sensor.GatewaySiren)
    		NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), value, "Stop Alaming");
    	else
    		NetworkManager.SendInnerSirenAlarm(value);
    }

	
	/**
	 * Ignores the intent's contents, so any Event broadcast reloads the whole log from the
	 * sensor's logger.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  listView.updateLogger(getSensor().getLogger());
		  }
		};

	/**
	 * Builds a 45 dp square clear button with a 20 dp right margin, aligned to the end; its
	 * LinearLayout params take effect only in a LinearLayout parent. It is hidden for the gateway
	 * siren.
	 */
	@Override
	public ImageView getClearButton() {
		ImageView btnClear = new ImageView(getActivity());
		btnClear.setImageResource(R.drawable.ic_clear);
		Resources r = getResources();
		// applyDimension converts dp to pixels for the screen density; for example, 45 dp at
		// density 2.0 is 90 px, truncated to int.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(px, px);
		params.setMargins(0, 0, margin, 0);
		params.gravity=Gravity.END;
		btnClear.setLayoutParams(params);	
		if(getSensor().getChannel().functype == Sensor.GatewaySiren)
			btnClear.setVisibility(View.GONE);
        return btnClear;
	}
	
	/**
	 * Sized like the clear button but with FrameLayout params and 45 dp top and right margins, so
	 * it needs a FrameLayout parent; it is hidden for the gateway siren.
	 */
	@Override
	public ImageView getSettingButton() {
		ImageView btnSetting = new ImageView(getActivity());
        btnSetting.setImageResource(R.drawable.ic_setting_grey);
		Resources r = getResources();
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(px, px);
		params.setMargins(0, margin, margin, 0);
		params.gravity=Gravity.END;
		btnSetting.setLayoutParams(params);	
		if(getSensor().getChannel().functype == Sensor.GatewaySiren)
			btnSetting.setVisibility(View.GONE);
     return btnSetting;
	}
}
