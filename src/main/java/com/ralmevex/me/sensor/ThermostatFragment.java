/*
 * Shows a thermostat device's controls and sends the user's choices to the device through
 * NetworkManager. onCreateView builds the view, decides from the device code and a stored
 * per-device flag whether the preset-button panel (scrollView) or the picker panel (linearLayout)
 * is visible, and seeds the fan, mode and temperature pickers from the device's channel readings.
 * onActivityCreated then attaches the send buttons and the two checkbox listeners, which store the
 * panel and unit choices in LocalStorageManager. InitialScrollView binds the preset buttons, which
 * either send mode and temperature commands or, while the shared gLearnFlag is armed, send one
 * learn-mode config. ChangeUnit relabels those presets between Celsius and Fahrenheit and needs
 * InitialScrollView to have run first.
 */
package com.ralmevex.me.sensor;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.ThermostatKey;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

public class ThermostatFragment extends BasicSensorFragment {

    private NumberPicker fan;
    private NumberPicker mode;
    private NumberPicker temperature;
    private CheckBox checkBox, tempcheck;
    private ScrollView scrollView;
    private LinearLayout linearLayout;
    /**
     * Icon button on the preset panel; a press sends mode value 8 on channel 0x21, or the
     * ThermostatKey.DryMode learn config while gLearnFlag is set.
     */
    ImageView Wind;
    private ImageView refresh;
    /**
     * Preset buttons bound in InitialScrollView: ON and OFF send a mode, C19..C28 send mode 2 plus
     * that Celsius value and H19..H28 send mode 1 plus that value. ChangeUnit rewrites the C and H
     * labels, so it must not run before they are bound.
     */
    Button OFF, ON, C19, C20, C21, C22, C23, C24, C25, C26, C27, C28, H19, H20, H21, H22, H23, H24, H25, H26, H27, H28;
    private String gThermostatPanel;
    private Button fanvalue, modevalue, tempvalue;
    private TextView status;
    private String ThermostatFan;
    private String ThermostatMode;
    private int ThermostatTemperature;
    /**
     * Last values sent by the fanvalue, modevalue and tempvalue buttons; tempvalue overwrites
     * modestatus with the device's stored mode before resending it.
     */
    private int fanstatus, modestatus, temperaturestatus;
    /**
     * Values copied from the device's channels in onCreateView and used only to set the pickers'
     * starting positions; gDeviceTemp is rewritten in place from tenths of a degree to whole
     * Celsius degrees.
     */
    private int gDeviceUnit, gDeviceTemp, gDeviceFan, gDeviceMode;
    /**
     * One-shot learn switch shared by every preset button: the learn button toggles it, and the
     * next preset press while it is set sends a learn config instead of a command and clears it.
     */
    private boolean gLearnFlag = false;
    /**
     * Maps each temperature picker label to its Celsius value. Insertion order is kept, so the key
     * at array index i is the label for 15 + i, which lets picker index, label and value line up
     * for the 16 entries 15..30.
     */
    private static Map<String, Integer> items = new LinkedHashMap<String, Integer>();
    static{
        // Picker labels for 15..30 degrees Celsius with their Fahrenheit equivalent
        for (int i = 15; i<=30 ; i++) {
            // Integer arithmetic truncates the Fahrenheit part, e.g. 21 gives 21 * 9 = 189, 189 /
            // 5 = 37, 37 + 32 = 69, so the label reads 21℃/69°F rather than 69.8.
            int F = (i * 9 / 5) + 32;
            items.put(String.format("%d℃/%d°F",i,F), i);
        }
    }

    /**
     * Builds the view and sets every widget's starting state; no change listeners are attached to
     * the two checkboxes here, so the setChecked calls below do not write preferences back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_thermostat, null);
        // Makes the host container visible so the inflated thermostat view can be seen.
        container.setVisibility(View.VISIBLE);

        // The panel choice is stored per device under its uid plus the "_Panel" suffix; a null
        // result means no choice has been saved yet for this device.
        gThermostatPanel = LocalStorageManager.getThermostatPanel(getActivity(), getSensor().getDevice().uid + "_Panel");
        fanvalue = (Button) v.findViewById(R.id.fanvalue);
        modevalue = (Button) v.findViewById(R.id.modevalue);
        tempvalue = (Button) v.findViewById(R.id.tempvalue);

        checkBox = (CheckBox) v.findViewById(R.id.show_zxt120_panel);
        scrollView = (ScrollView) v.findViewById(R.id.scrollview);
        linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
        tempcheck = (CheckBox) v.findViewById(R.id.show_temp_unit);

        refresh = (ImageView) v.findViewById(R.id.meter_get_button);
        // Spins the refresh icon about its own centre; with a repeat count of 1 the 2000 ms turn
        // plays twice, about four seconds in all.
        final Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setDuration(2000);
        am.setRepeatCount(1);


        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the spin as feedback and asks NetworkManager for the device's current
                // status by uid; the pickers are not updated by this handler itself.
                refresh.startAnimation(am);
                int uid = getSensor().getDevice().uid;
                NetworkManager.GetSwitchStatus(getActivity(), uid);
            }
        });

        // Default panel chosen from the device code: devices whose code equals this value start on
        // the preset panel with the unit checkbox shown, all others start on the picker panel with
        // it hidden.
        if (!getSensor().getDevice().code.equals("52548377")) {
            checkBox.setChecked(false);
            linearLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            tempcheck.setVisibility(View.GONE);
        } else {
            checkBox.setChecked(true);
            linearLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            tempcheck.setVisibility(View.VISIBLE);
        }


        // A stored per-device choice overrides the code-based default above; any stored value
        // other than "true" selects the picker panel.
        if (gThermostatPanel != null) {
            if (gThermostatPanel.equals("true")) {
                checkBox.setChecked(true);
                linearLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                tempcheck.setVisibility(View.VISIBLE);
            } else {
                checkBox.setChecked(false);
                linearLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                tempcheck.setVisibility(View.GONE);
            }
        }
        // Sets the unit box from the saved preference; since its listener is attached later,
        // ChangeUnit is called explicitly below to apply the same unit to the labels.
        tempcheck.setChecked(LocalStorageManager.getTempUnit(getActivity()));

        // Must run before ChangeUnit, which writes text into the C and H buttons that
        // InitialScrollView looks up.
        InitialScrollView(v);
        ChangeUnit(LocalStorageManager.getTempUnit(getActivity()));

        // Channel 0 is skipped; for each later channel whose functype matches fan, mode or
        // temperature, its value is copied, so when several channels share a type the last one
        // wins and a missing type leaves the field at 0.
        for (int i = 0; i < getSensor().getDevice().channels.size(); i++) {
            if (i != 0) {
                if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatFan) {
                    gDeviceFan = getSensor().getDevice().channels.get(i).sensorvalue;
                }
                else if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatMode) {
                    gDeviceMode = getSensor().getDevice().channels.get(i).sensorvalue;
                } else if (getSensor().getDevice().channels.get(i).functype == Sensor.ThermostatTemperature) {
                    // Only the temperature channel provides a unit, which decides the conversion
                    // applied before the temperature picker is set.
                    gDeviceUnit = getSensor().getDevice().channels.get(i).sensorunit;
                    gDeviceTemp = getSensor().getDevice().channels.get(i).sensorvalue;
                }
            }
        }

        // Fan picker positions 1..4 map in order to the four labels below; its raw position is
        // what fanvalue sends on channel 0x20.
        fan = (NumberPicker) v.findViewById(R.id.fan);
        fan.setMinValue(1);
        fan.setMaxValue(4);
        fan.setWrapSelectorWheel(false);
        fan.setValue(gDeviceFan);
        // Displayed labels are indexed from the picker's minimum, so label 0 is shown for value 1
        // and label 3 for value 4.
        fan.setDisplayedValues(new String[]{"Auto/Auto Low",
                "Low",
                "Auto High",
                "High"});
        fan.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 1:
                        ThermostatFan = "Auto/Auto Low";
                        break;
                    case 2:
                        ThermostatFan = "Low";
                        break;
                    case 3:
                        ThermostatFan = "Auto High";
                        break;
                    case 4:
                        ThermostatFan = "High";
                }
            }
        });

        // Mode picker positions 0..3 are labelled OFF, Heat, Cool and Auto; the preset buttons
        // reuse 1 and 2 from this scale together with the values 5, 8 and 0.
        mode = (NumberPicker) v.findViewById(R.id.mode);
        mode.setMinValue(0);
        mode.setMaxValue(3);
        mode.setValue(gDeviceMode);
        mode.setWrapSelectorWheel(false);
        mode.setDisplayedValues(new String[]{"OFF","Heat","Cool","Auto"});
        mode.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (newVal) {
                    case 0:
                        ThermostatMode = "OFF";
                        break;
                    case 1:
                        ThermostatMode = "Heat";
                        break;
                    case 2:
                        ThermostatMode = "Cool";
                        break;
                    case 3:
                        ThermostatMode = "Auto";
                        break;
                }
            }
        });

        // Sixteen positions, 0..15, one for each items entry; position p stands for 15 + p degrees
        // Celsius.
        temperature = (NumberPicker) v.findViewById(R.id.temperature);
        temperature.setMinValue(0);
        temperature.setMaxValue(15);
        temperature.setWrapSelectorWheel(false);
        // Device reports tenths of a degree; unit 2 is Fahrenheit
        if (gDeviceUnit == Sensor.Fahrenheit) {
            // Integer math throughout: a Fahrenheit reading of 725 becomes 725 / 10 = 72, then (72
            // - 32) * 5 / 9 = 200 / 9 = 22 degrees Celsius.
            gDeviceTemp = (gDeviceTemp/10 - 32) * 5 / 9;
        } else {
            // A Celsius reading of 235 becomes 23, dropping the tenths.
            gDeviceTemp = (gDeviceTemp/10);
        }
        // Shifts Celsius to a picker position, e.g. 22 gives position 7, shown as 22℃/71°F.
        temperature.setValue(gDeviceTemp-15);
        Set<String> keys = items.keySet();
        // Keys come out in insertion order, so itemArray[p] is the label for 15 + p and matches
        // the picker positions set above.
        final String itemArray[] = keys.toArray(new String[keys.size()]);
        temperature.setDisplayedValues(itemArray);
        temperature.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Looks the label back up in items, which yields newVal + 15 degrees Celsius.
                ThermostatTemperature = items.get(itemArray[newVal]);
            }
        });

        return v;
    }

    /**
     * Attaches the send buttons and checkbox listeners after onCreateView has set the pickers and
     * the checked states, so those initial states are not echoed back to storage.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sends the fan picker's raw position, 1..4, as the fan command on channel 0x20.
        fanvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanstatus = fan.getValue();
                NetworkManager.ThermostatsendCommandToDevice("thermostatfan", fanstatus, getSensor().getDevice(),0x20);
            }
        });

        // Sends the mode picker's raw position, 0..3, as the mode command on channel 0x21.
        modevalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modestatus = mode.getValue();
                NetworkManager.ThermostatsendCommandToDevice("thermostatmode", modestatus, getSensor().getDevice(),0x21);
            }
        });

        tempvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker position converted back to Celsius, e.g. position 7 sends 22.
                temperaturestatus = (temperature.getValue()+15);
                // Takes the mode from the device's stored channel with chid 0x21, not from the
                // mode picker, so a picker change that was never sent is not applied here.
                for (int i = 0; i < getSensor().getDevice().getChannels().size(); i++) {
                    if (getSensor().getDevice().getChannels().get(i).chid == 0x21 ){
                        modestatus = getSensor().getDevice().getChannels().get(i).sensorvalue;
                    }
                }
                // The current mode is sent again first, then the temperature on channel 0x22.
                NetworkManager.ThermostatsendCommandToDevice("thermostatmode",modestatus,getSensor().getDevice(),0x21);
                NetworkManager.ThermostatsendCommandToDevice("thermostattemp",temperaturestatus,getSensor().getDevice(),0x22);
            }
        });

        // Swaps which panel is visible, shows the unit checkbox only with the preset panel, and
        // stores the choice under the same per-device key read in onCreateView.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linearLayout.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    tempcheck.setVisibility(View.VISIBLE);

                    LocalStorageManager.setThermostatPanel(getActivity(), getSensor().getDevice().uid + "_Panel", "true");
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    tempcheck.setVisibility(View.GONE);

                    LocalStorageManager.setThermostatPanel(getActivity(), getSensor().getDevice().uid + "_Panel", "false");
                }
            }
        });

        // Stores the unit choice globally, not per device, and relabels the preset buttons;
        // checked means Fahrenheit labels.
        tempcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LocalStorageManager.setTempUnit(getActivity(), isChecked);
                if (isChecked) {
                    ChangeUnit(true);
                } else {
                    ChangeUnit(false);
                }
            }
        });
    }

    /**
     * Hands the caller a new image view that is already hidden, so this screen shows no visible
     * clear button.
     */
    @Override
    public ImageView getClearButton() {
        ImageView btnClear = new ImageView(getActivity());
        btnClear.setVisibility(View.GONE);
        return btnClear;
    }

    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });


    }

    /**
     * Binds the preset panel's buttons from the given view and attaches their handlers. Every
     * preset handler follows the same pattern: while gLearnFlag is set it resets the learn button
     * colour, sends one learn config for its ThermostatKey and clears the flag; otherwise it sends
     * its commands, and in both cases it dims its background for half a second.
     */
    public void InitialScrollView(View v) {
        // Local final reference so that every preset handler below can reset this button's text
        // colour when a learn press is used up.
        final Button learn=(Button)v.findViewById(R.id.learn);
        Wind=(ImageView)v.findViewById(R.id.btn_wind);
        ON=(Button)v.findViewById(R.id.ON);
        OFF=(Button)v.findViewById(R.id.OFF);
        C19=(Button)v.findViewById(R.id.C19);C20=(Button)v.findViewById(R.id.C20);C21=(Button)v.findViewById(R.id.C21);
        C22=(Button)v.findViewById(R.id.C22);C23=(Button)v.findViewById(R.id.C23);C24=(Button)v.findViewById(R.id.C24);
        C25=(Button)v.findViewById(R.id.C25);C26=(Button)v.findViewById(R.id.C26);C27=(Button)v.findViewById(R.id.C27);
        C28=(Button)v.findViewById(R.id.C28);
        H19=(Button)v.findViewById(R.id.H19);H20=(Button)v.findViewById(R.id.H20);H21=(Button)v.findViewById(R.id.H21);
        H22=(Button)v.findViewById(R.id.H22);H23=(Button)v.findViewById(R.id.H23);H24=(Button)v.findViewById(R.id.H24);
        H25=(Button)v.findViewById(R.id.H25);H26=(Button)v.findViewById(R.id.H26);H27=(Button)v.findViewById(R.id.H27);
        H28=(Button)v.findViewById(R.id.H28);

        // Toggles learn mode; red text marks it as armed, white as off, and the flag is also
        // cleared by the first preset press that uses it.
        learn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    gLearnFlag = false;
                }
                else
                {
                    learn.setTextColor(Color.RED);
                    gLearnFlag = true;
                }
            }
        });

        Wind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    // In learn mode this press sends the DryMode key as a config with LEARN_KEY
                    // instead of a command.
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), ThermostatKey.DryMode,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Outside learn mode this button sends only mode value 8 on channel 0x21, with
                    // no temperature.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",8, getSensor().getDevice(), 0x21);
                }
                // Press feedback: the background is dimmed to alpha 100 of 255 and restored by the
                // timer below.
                Wind.getBackground().setAlpha(100);
                // Total and tick interval are both 500 ms, so onTick does nothing useful and
                // onFinish restores full opacity after half a second.
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        Wind.getBackground().setAlpha(255);
                    }
                }.start();
            }

        });

        // Preset ON: sends mode value 5 on channel 0x21, or the ThermostatKey.ON learn config
        // while learn mode is armed.
        ON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.ON,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",5, getSensor().getDevice(), 0x21);
                }
                ON.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        ON.getBackground().setAlpha(255);
                    }
                }.start();

            }
        });
        // Preset OFF: sends mode value 0, the picker's OFF position, or the ThermostatKey.OFF
        // learn config while learn mode is armed.
        OFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.OFF,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",0, getSensor().getDevice(), 0x21);
                }
                OFF.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        OFF.getBackground().setAlpha(255);
                    }
                }.start();

            }
        });
        // C presets, C19 through C28, each send mode 2, labelled Cool on the mode picker, and then
        // their own Celsius number on channel 0x22.
        C19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C19,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Mode is sent before temperature, matching the order used by the tempvalue
                    // button.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",19, getSensor().getDevice(), 0x22);
                }
                C19.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C19.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C20,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Same pattern as C19 with 20 degrees; the value sent stays Celsius even when
                    // ChangeUnit shows Fahrenheit text.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",20, getSensor().getDevice(), 0x22);
                }
                C20.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C20.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C21,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",21, getSensor().getDevice(), 0x22);
                }
                C21.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C21.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C22,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",22, getSensor().getDevice(), 0x22);
                }
                C22.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C22.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C23,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Sends 23 degrees Celsius with mode 2, whatever unit the label shows.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",23, getSensor().getDevice(), 0x22);
                }
                C23.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C23.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C24,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",24, getSensor().getDevice(), 0x22);
                }
                C24.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C24.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C25,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",25, getSensor().getDevice(), 0x22);
                }
                C25.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C25.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C26.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C26,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Sends 26 degrees Celsius with mode 2.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",26, getSensor().getDevice(), 0x22);
                }
                C26.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C26.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C27.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C27,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",27, getSensor().getDevice(), 0x22);
                }
                C27.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C27.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        C28.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.C28,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Highest cooling preset: sends mode 2 and then 28 degrees.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",2, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",28, getSensor().getDevice(), 0x22);
                }
                C28.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        C28.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        // H presets, H19 through H28, mirror the C presets but send mode 1, labelled Heat on the
        // mode picker, before their Celsius number.
        H19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H19,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Mode 1 is sent first, then the fixed temperature of 19.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",19, getSensor().getDevice(), 0x22);
                }
                H19.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H19.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H20,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",20, getSensor().getDevice(), 0x22);
                }
                H20.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H20.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H21,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",21, getSensor().getDevice(), 0x22);
                }
                H21.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H21.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H22,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Sends 22 degrees Celsius with mode 1.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",22, getSensor().getDevice(), 0x22);
                }
                H22.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H22.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H23,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",23, getSensor().getDevice(), 0x22);
                }
                H23.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H23.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H24,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",24, getSensor().getDevice(), 0x22);
                }
                H24.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H24.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H25,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Sends 25 degrees Celsius with mode 1.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",25, getSensor().getDevice(), 0x22);
                }
                H25.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H25.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H26.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H26,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",26, getSensor().getDevice(), 0x22);
                }
                H26.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H26.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H27.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H27,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",27, getSensor().getDevice(), 0x22);
                }
                H27.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H27.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
        H28.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gLearnFlag)
                {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),  ThermostatKey.H28,
                            "Learn mode", "setconfig", ThermostatKey.LEARN_KEY);
                    gLearnFlag = false;
                }
                else
                {
                    // Highest heating preset: sends mode 1 and then 28 degrees.
                    NetworkManager.ThermostatsendCommandToDevice("thermostatmode",1, getSensor().getDevice(), 0x21);
                    NetworkManager.ThermostatsendCommandToDevice("thermostattemp",28, getSensor().getDevice(), 0x22);
                }
                H28.getBackground().setAlpha(100);
                new CountDownTimer(500, 500){
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        H28.getBackground().setAlpha(255);
                    }
                }.start();
            }
        });
    }

    /**
     * Relabels the 20 preset buttons only; it changes neither the values they send nor the
     * temperature picker labels. Requires InitialScrollView to have bound the buttons first.
     */
    public void ChangeUnit(boolean fahrenheit) {
        if (fahrenheit) {
            // Labels are the exact conversions of the Celsius values, e.g. 19 * 1.8 + 32 = 66.2,
            // each step of 1 °C adding 1.8 °F.
            C19.setText("66.2°F");
            C20.setText("68.0°F");
            C21.setText("69.8°F");
            C22.setText("71.6°F");
            C23.setText("73.4°F");
            C24.setText("75.2°F");
            C25.setText("77.0°F");
            C26.setText("78.8°F");
            C27.setText("80.6°F");
            C28.setText("82.4°F");

            H19.setText("66.2°F");
            H20.setText("68.0°F");
            H21.setText("69.8°F");
            H22.setText("71.6°F");
            H23.setText("73.4°F");
            H24.setText("75.2°F");
            H25.setText("77.0°F");
            H26.setText("78.8°F");
            H27.setText("80.6°F");
            H28.setText("82.4°F");
        } else {
            // The Celsius labels are the same whole numbers that the buttons send to the device.
            C19.setText("19°C");
            C20.setText("20°C");
            C21.setText("21°C");
            C22.setText("22°C");
            C23.setText("23°C");
            C24.setText("24°C");
            C25.setText("25°C");
            C26.setText("26°C");
            C27.setText("27°C");
            C28.setText("28°C");

            H19.setText("19°C");
            H20.setText("20°C");
            H21.setText("21°C");
            H22.setText("22°C");
            H23.setText("23°C");
            H24.setText("24°C");
            H25.setText("25°C");
            H26.setText("26°C");
            H27.setText("27°C");
            H28.setText("28°C");
        }

    }

}
