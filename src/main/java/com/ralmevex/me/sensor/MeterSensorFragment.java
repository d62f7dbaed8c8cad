/*
 * Shows one device channel as an icon, an on/off toggle image, a value text and an event log, laid
 * out by the channel's functype. The int isOn holds the current state: onActivityCreated seeds it
 * from the channel, a toggle click flips it and sends it to the device, and broadcasts with event
 * code 4804 or 5002 for this channel and device overwrite it. After each change
 * changeSwitchAndIconImage redraws the images, reading 0 to 99 as off for DoorLock and below 20 as
 * off for other types. The views found in onCreateView are used by onActivityCreated and the
 * receiver.
 */
package com.ralmevex.me.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class MeterSensorFragment extends BasicSensorFragment {

    /**
     * Action of the second broadcast filter; intents with this action are handled by the same
     * receiver as "Event" ones.
     */
    public static final String RECEIVE_TAG = "MeterSensorFragment";

    public LoggerListView listView;

    protected ImageView icon;

    private ImageView refresh;

    private ImageView switchImg;

    protected TextView mValueTv;

    /**
     * Not a boolean: holds 0, 255 or a level from an event, read through thresholds, e.g. 30 draws
     * as on for most types but as off for DoorLock, where 0 to 99 is off.
     */
    private int isOn = 0;

    private void registerBroadcast() {
        IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,
                sensorIntentFilter);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // listView is null until onCreateView has run, so this refresh only happens when the
        // fragment is attached again after an earlier view was made.
        if (listView != null) {
            listView.updateLogger();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root of fragment_meter are not
        // applied.
        View view = inflater.inflate(R.layout.fragment_meter, null);
        container.setVisibility(View.VISIBLE);

        listView = (LoggerListView) view.findViewById(R.id.listView1);
        icon = (ImageView) view.findViewById(R.id.imageView1);
        switchImg = (ImageView) view.findViewById(R.id.imageView2);
        mValueTv = (TextView) view.findViewById(R.id.value);
        refresh = (ImageView) view.findViewById(R.id.meter_get_button);
        // Spins about the view's center for 2000 ms and repeats once, so one click turns the
        // button twice over 4 s.
        Animation am = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(2000);
        am.setRepeatCount(1);
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh.startAnimation(am);
                int uid = getSensor().getDevice().uid;
                NetworkManager.GetSwitchStatus(getActivity(), uid);
            }
        });
        // Meter2 has no toggle and keeps a fixed meter icon; changeSwitchAndIconImage sets no icon
        // for this type.
        if (getSensor().getChannel().functype == Sensor.Meter2) {
            switchImg.setVisibility(View.GONE);
        }
        if (getSensor().getChannel().functype == Sensor.Meter2) {
            icon.setImageResource(R.drawable.ic_meter);
        }
        // Valve switches show no value text; the icon shows on for any nonzero basicvalue.
        if (getSensor().getChannel().functype == Sensor.ValveSwitch) {
            mValueTv.setVisibility(View.GONE);
            if (getSensor().getChannel().basicvalue != 0) {
                icon.setImageResource(R.drawable.valveswitch_on);
            } else {
                icon.setImageResource(R.drawable.valveswitch_off);
            }
        }
        // A nonzero basicvalue shows on; otherwise meter power decides, e.g. watt 25 on, watt 5
        // off, no meter data off. onActivityCreated later redraws this icon with its own rule.
        if (getSensor().getChannel().functype == Sensor.Meter) {
            if (getSensor().getChannel().basicvalue != 0) {
                icon.setImageResource(R.drawable.meter_switch_on);
            } else {
                if (getSensor().getChannel().meter != null) {
                    if (getSensor().getChannel().meter.watt >= 20) {
                        icon.setImageResource(R.drawable.meter_switch_on);
                    } else {
                        icon.setImageResource(R.drawable.meter_switch_off);
                    }
                } else {
                    icon.setImageResource(R.drawable.meter_switch_off);
                }

            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both registrations are made here, since onPause removes them both. Both deliver to the
        // same receiver.
        registerBroadcast();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver,
                new IntentFilter("Event"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Seeds isOn from basicvalue, but a Meter with meter data is ruled by power alone: watt 30
        // gives 255 and watt 5 gives 0 whatever basicvalue holds.
        isOn = getSensor().getChannel().basicvalue;
        if ((getSensor().getChannel().functype == Sensor.Meter)
                && getSensor().getChannel().meter != null) {
            if (getSensor().getChannel().meter.watt >= 20) {
                isOn = 255;
            } else {
                isOn = 0;
            }
        }
        // Runs after onCreateView, so for Switch, ValveSwitch, Meter and DoorLock this replaces
        // the icon chosen there.
        changeSwitchAndIconImage(switchImg, isOn, getSensor().getChannel().functype);

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);

        switchImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // DoorLock flips by its 0 to 99 band, e.g. 50 becomes 255 while 255 or -1 becomes
                // 0; other types use the 20 threshold, e.g. 10 becomes 255 and 30 becomes 0.
                if (getSensor().getChannel().functype == Sensor.DoorLock) {
                    if (isOn >= 0 && isOn <= 99) {
                        isOn = 255;
                    } else {
                        isOn = 0;
                    }
                } else if (isOn >= 20) {
                    isOn = 0;
                } else {
                    isOn = 255;
                }
                // The new value is sent first and the images are redrawn right after, without
                // waiting for the device to answer.
                NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(),
                        getSensor().getChannel(), isOn, "Plug on");
                // Other types keep the channel's basicvalue in step with isOn; DoorLock's
                // basicvalue is left as it was.
                if (getSensor().getChannel().functype != Sensor.DoorLock) {
                    getSensor().getChannel().basicvalue = isOn;
                }
                changeSwitchAndIconImage(switchImg, isOn, getSensor().getChannel().functype);

            }
        });

        updateValue();
    }

    /**
     * Switch shows ON for any nonzero isOn and OFF for 0; other types show the sensor's value
     * followed by its unit from Sensor.
     */
    private void updateValue() {
        if (getSensor().getChannel().functype == Sensor.Switch) {
            if (isOn != 0) {
                mValueTv.setText("ON");
            } else {
                mValueTv.setText("OFF");
            }
        } else {
            mValueTv.setText(Sensor.getValue(getSensor()) + Sensor.getUnit(getSensor()));
        }
    }

    /**
     * The icon changes here only for DoorLock, Switch, ValveSwitch and Meter; for any other
     * functype just the toggle image is set.
     */
    private void changeSwitchAndIconImage(ImageView switchImg, int isPlugOn, int functype) {
        if (functype == Sensor.DoorLock) {
            if (isPlugOn >= 0 && isPlugOn <= 99) {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(
                        R.drawable.ic_plug_off));
                icon.setImageResource(R.drawable.ic_doorlock_off);
            } else {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(
                        R.drawable.ic_plug_on));
                icon.setImageResource(R.drawable.ic_doorlock_on);
            }
        } else {
            if (isPlugOn >= 20) {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(
                        R.drawable.ic_plug_on));
                if (functype == Sensor.Switch) {
                    icon.setImageResource(getOnImageIcon());
                }
                if (functype == Sensor.ValveSwitch) {
                    icon.setImageResource(R.drawable.valveswitch_on);
                }
                if (functype == Sensor.Meter) {
                    icon.setImageResource(R.drawable.meter_switch_on);
                }
            } else {
                switchImg.setImageDrawable(getActivity().getResources().getDrawable(
                        R.drawable.ic_plug_off));
                if (functype == Sensor.Switch) {
                    icon.setImageResource(getOffImageIcon());
                }
                if (functype == Sensor.ValveSwitch) {
                    icon.setImageResource(R.drawable.valveswitch_off);
                }
                if (functype == Sensor.Meter) {
                    icon.setImageResource(R.drawable.meter_switch_off);
                }
            }
        }

    }

    /**
     * Supplies the Switch icons used by changeSwitchAndIconImage; subclasses can override to
     * return other drawables.
     */
    @DrawableRes
    protected int getOffImageIcon() {
        return R.drawable.ic_plug_02;
    }

    @DrawableRes
    protected int getOnImageIcon() {
        return R.drawable.ic_plug_01;
    }

    /**
     * Uses the field switchImg and the channel's current functype, so callers such as the receiver
     * pass only the value.
     */
    protected void changeSwitchAndIconImage(int value) {
        changeSwitchAndIconImage(switchImg, value, getSensor().getChannel().functype);
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, so an intent without chid and uid passes the check below
            // only for channel 0 of device 0.
            int basicvalue = intent.getIntExtra("basicvalue", 0);
            int sensorvalue = intent.getIntExtra("sensorvalue", 0);
            int eventcode = intent.getIntExtra("eventcode", 0);
            int chid = intent.getIntExtra("chid", 0);
            int uid = intent.getIntExtra("uid", 0);

            // The log is refreshed for every broadcast, before the check for this channel and
            // device.
            listView.updateLogger(getSensor().getLogger());
            // Only react to events for this fragment's channel and device
            if (chid != getSensor().getChannel().chid || uid != getSensor().getDevice().uid) {
                return;
            }
            switch (eventcode) {
                // Takes basicvalue when nonzero, else sensorvalue, e.g. basicvalue 0 and
                // sensorvalue 37 give isOn 37, drawn as on for non-DoorLock types.
                case 4804:
                    if (basicvalue != 0) {
                        isOn = basicvalue;
                    } else {
                        isOn = sensorvalue;
                    }
                    changeSwitchAndIconImage(isOn);
                    updateValue();
                    break;
                // Takes basicvalue even when it is 0; the value text is refreshed only for Switch.
                case 5002:
                    isOn = basicvalue;
                    changeSwitchAndIconImage(isOn);
                    if (getSensor().getChannel().functype == Sensor.Switch) {
                        updateValue();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
