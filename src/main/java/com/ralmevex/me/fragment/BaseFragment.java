/*
 * Defines the common base for the app's fragments: three fixed lists of sensor type codes built
 * once when the class loads, an empty reset hook, and a touch listener that turns confirmed single
 * taps into an onClick call. The lists are static, so every subclass and caller sees the same
 * instances. The listener sends each raw touch event to a GestureDetector, and only a tap that is
 * not followed by a second tap reaches onClick.
 */
package com.ralmevex.me.fragment;

import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralmevex.me.define.Sensor;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
	public static final ArrayList<Integer> LEGAL_SENSOR;
	public static final ArrayList<Integer> LEGAL_MACRO_EVENT_SENSOR;
	public static final ArrayList<Integer> BATTERY_SENSOR;
	static{
		LEGAL_SENSOR = new ArrayList<Integer>();
		LEGAL_SENSOR.add(Sensor.Siren);
		LEGAL_SENSOR.add(Sensor.Switch);
		LEGAL_SENSOR.add(Sensor.Meter);
		LEGAL_SENSOR.add(Sensor.Currtain);
		LEGAL_SENSOR.add(Sensor.Dimmer);
		LEGAL_SENSOR.add(Sensor.Unknow);
		LEGAL_SENSOR.add(Sensor.DoorLock);
		LEGAL_SENSOR.add(Sensor.ThermostatFan);
		LEGAL_SENSOR.add(Sensor.ThermostatMode);
		LEGAL_SENSOR.add(Sensor.ThermostatTemperature);
		LEGAL_SENSOR.add(Sensor.RemoteControl);
		LEGAL_SENSOR.add(Sensor.GatewaySiren);
		LEGAL_SENSOR.add(Sensor.ValveSwitch);

		LEGAL_MACRO_EVENT_SENSOR = new ArrayList<Integer>();
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Meter2);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Meter);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Temperature);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Illumination);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.DoorWindow);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.PIR);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Remote);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Flood);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.SmartButton);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Humidity);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Smoke);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.CO);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.CO2);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.Glass);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.GPIO);
		LEGAL_MACRO_EVENT_SENSOR.add(Sensor.AirSensor);
		
		BATTERY_SENSOR = new ArrayList<Integer>();
		BATTERY_SENSOR.add(Sensor.Temperature);
		BATTERY_SENSOR.add(Sensor.Illumination);
		BATTERY_SENSOR.add(Sensor.DoorWindow);
		BATTERY_SENSOR.add(Sensor.PIR);
		BATTERY_SENSOR.add(Sensor.Humidity);
		BATTERY_SENSOR.add(Sensor.Smoke);
		BATTERY_SENSOR.add(Sensor.Flood);
		BATTERY_SENSOR.add(Sensor.Remote);
		BATTERY_SENSOR.add(Sensor.SmartButton);
		BATTERY_SENSOR.add(Sensor.DoorLock);
	}
	
	/**
	 * Does nothing here; subclasses override it when they have state to clear.
	 */
	public void reset() {
	}

	
	/**
	 * Subclasses supply only onClick. The detector is built with whatever getActivity returns when
	 * the listener is constructed.
	 */
	protected abstract class MyOnTouchListener implements View.OnTouchListener {
	    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onDown(MotionEvent e) {
	            return true;
	        }
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            return false;
	        }

	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
	            onClick();
	            return false;
	        }
	    });
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        return gestureDetector.onTouchEvent(event);
	    }
	    public abstract void onClick();
	}
}
