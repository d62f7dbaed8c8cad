package com.ralmevex.me.fragment;

import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Base for the app's fragments. The three static lists hold integer codes, and their order carries
 * no meaning here. The references are final, but the lists stay mutable and are shared by every
 * fragment.
 */
public class BaseFragment extends Fragment {
	public static final ArrayList<Integer> LEGAL_SENSOR;
	public static final ArrayList<Integer> LEGAL_MACRO_EVENT_SENSOR;
	public static final ArrayList<Integer> BATTERY_SENSOR;
	static{
		LEGAL_SENSOR = new ArrayList<Integer>();
		LEGAL_SENSOR.add(25);
		LEGAL_SENSOR.add(23);
		LEGAL_SENSOR.add(22);
		LEGAL_SENSOR.add(26);
		LEGAL_SENSOR.add(24);
		LEGAL_SENSOR.add(0);
		LEGAL_SENSOR.add(31);
		LEGAL_SENSOR.add(32);
		LEGAL_SENSOR.add(33);
		LEGAL_SENSOR.add(34);
		LEGAL_SENSOR.add(35);
		LEGAL_SENSOR.add(1);
		LEGAL_SENSOR.add(36);

		LEGAL_MACRO_EVENT_SENSOR = new ArrayList<Integer>();
		LEGAL_MACRO_EVENT_SENSOR.add(29);
		LEGAL_MACRO_EVENT_SENSOR.add(22);
		LEGAL_MACRO_EVENT_SENSOR.add(11);
		LEGAL_MACRO_EVENT_SENSOR.add(12);
		LEGAL_MACRO_EVENT_SENSOR.add(13);
		LEGAL_MACRO_EVENT_SENSOR.add(14);
		LEGAL_MACRO_EVENT_SENSOR.add(27);
		LEGAL_MACRO_EVENT_SENSOR.add(20);
		LEGAL_MACRO_EVENT_SENSOR.add(28);
		LEGAL_MACRO_EVENT_SENSOR.add(15);
		LEGAL_MACRO_EVENT_SENSOR.add(17);
		LEGAL_MACRO_EVENT_SENSOR.add(18);
		LEGAL_MACRO_EVENT_SENSOR.add(19);
		LEGAL_MACRO_EVENT_SENSOR.add(21);
		LEGAL_MACRO_EVENT_SENSOR.add(16);
		LEGAL_MACRO_EVENT_SENSOR.add(37);
		
		BATTERY_SENSOR = new ArrayList<Integer>();
		BATTERY_SENSOR.add(11);
		BATTERY_SENSOR.add(12);
		BATTERY_SENSOR.add(13);
		BATTERY_SENSOR.add(14);
		BATTERY_SENSOR.add(15);
		BATTERY_SENSOR.add(17);
		BATTERY_SENSOR.add(20);
		BATTERY_SENSOR.add(27);
		BATTERY_SENSOR.add(28);
		BATTERY_SENSOR.add(31);
	}
	
	/**
	 * Does nothing here; subclasses override it when they have state to clear.
	 */
	public void reset() {
	}

	
	/**
	 * Turns raw touches into a single onClick() call. It captures getActivity() when the listener
	 * is constructed, not when it is used.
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
