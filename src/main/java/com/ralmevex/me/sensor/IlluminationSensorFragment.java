/*
 * Shows the status text and event log of the sensor from getSensor(). onCreateView finds the views
 * and fills the status text, then onActivityCreated hands both views to the sensor's EventLogger
 * and loads the list, so it relies on onCreateView having run first. Between onResume and onPause,
 * each local "Event" broadcast reloads the list from that logger.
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

public class IlluminationSensorFragment extends BasicSensorFragment {

    public LoggerListView listView;
    private TextView mStatusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so broadcasts sent while paused
        // are not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("Event"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_illumination, container, false);
        // The container is used directly, so this fragment expects to be added with a parent view.
        container.setVisibility(View.VISIBLE);

        listView = (LoggerListView) view.findViewById(R.id.listView1);
        mStatusText = (TextView) view.findViewById(R.id.textView1);

        // Filled once from the sensor view's status at view creation.
        mStatusText.setText(getSensor().getSensorView().getStatus());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        logger.registerTitleView(mStatusText);
        listView.updateLogger(logger);
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent extras are not read: any "Event" broadcast reloads the whole list.
            listView.updateLogger(getSensor().getLogger());
        }
    };

}
