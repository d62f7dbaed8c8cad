/*
 * Shows a PIR sensor's event log, an icon that blinks when triggered, and a seek bar from 0 to 99
 * whose value is kept per device uid in LocalStorageManager. onCreateView loads the saved value
 * into the bar and asks the device for config key "3"; releasing the bar saves the new value and
 * sends it under the same key. While resumed, an "Event" broadcast with event_code 4101 shows the
 * status view and starts a 10 s blink of the icon.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class PIRSensorFragment extends BasicSensorFragment {

    /**
     * Static, so all instances share one SeekBar: the one from the most recent onCreateView. It
     * is let go with that view.
     */
    public static SeekBar seekBar=null;


    private LoggerListView listView;
    private ImageView icon;
    private TextView mStatusView;

    /**
     * Mirrors the bar's progress: read from storage on view creation and on each resume, and taken
     * from the bar when the user lets go.
     */
    private int value;
    /**
     * At most one timer drives the icon, since pirTrigger cancels the old one before starting
     * another.
     */
    private CountDownTimer mTriggerTimer;

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so 4101 events sent while paused start no
        // blink.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));

        // Reloaded on each resume so this screen's own bar matches the value last saved for this
        // device uid.
        value = LocalStorageManager.getPIRValue(getActivity(), getSensor().getDevice().uid);
        ((SeekBar) getView().findViewById(R.id.seekBar1)).setProgress(value);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters on the root of fragment_pir are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_pir, null);
        container.setVisibility(View.VISIBLE);

        listView = (LoggerListView) view.findViewById(R.id.listView1);
        seekBar = (SeekBar)view.findViewById(R.id.seekBar1);
        icon = (ImageView) view.findViewById(R.id.imageView1);
        mStatusView = (TextView) view.findViewById(R.id.status);

        // Progress runs from 0 to 99, the range of values saved and sent as config.
        int MAX_VALUE = 99;
        seekBar.setMax(MAX_VALUE);
        value = LocalStorageManager.getPIRValue(getActivity(), getSensor().getDevice().uid);
        seekBar.setProgress(value);

        // Request the current PIR configuration from the device
        NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(),
                getSensor().getChannel(), 0, "Change PIR Value",
                "getconfig", "3");

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the shared field only if it still holds this view's bar, so a bar stored by a
        // newer instance stays set.
        if (seekBar == getView().findViewById(R.id.seekBar1)) {
            seekBar = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);

        // The listener goes on the static field, that is, on the bar stored by the latest
        // onCreateView.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs once per release, so a drag sends one command rather than one per step.
                value = seekBar.getProgress();
                String key = "3";
                // Saved locally before sending, so the next resume shows this value whatever the
                // device replies.
                LocalStorageManager.setPIRValue(getActivity(), value, getSensor().getDevice().uid);
                NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), value, "Change PIR Value",
                        "setconfig",key);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Progress changes during a drag are ignored; only onStopTrackingTouch acts.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
    }

    private void pirTrigger() {
        // Blinks for 10 s: 20 ticks of 500 ms alternate the two images. Then onFinish resets the
        // icon, clears its tag and hides the status. Each 4101 event starts the timer anew.
        if (mTriggerTimer != null) {
            mTriggerTimer.cancel();
        }
        mTriggerTimer = new CountDownTimer(10000, 500) {

            // Starts false, so the first tick shows ic_pir_01 and the next one ic_pir_run.
            public boolean isRunning;

            @Override
            public void onFinish() {
                icon.setImageResource(R.drawable.ic_pir_01);
                icon.setTag(null);
                mStatusView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (isRunning) {
                    icon.setImageResource(R.drawable.ic_pir_run);
                } else {
                    icon.setImageResource(R.drawable.ic_pir_01);
                }
                isRunning = !isRunning;
            }
        }.start();
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing event_code gives -1 and is ignored. Other extras are not read, so the
            // blink starts for any event carrying code 4101.
            int eventCode = intent.getIntExtra("event_code", -1);
            switch (eventCode) {
                case 4101:
                    mStatusView.setVisibility(View.VISIBLE);
                    pirTrigger();
                    break;
                default:
                    break;
            }
        }
    };

}
