/*
 * Hosts the detail view of a sensor inside a child container. When the activity is created, it
 * asks the host activity to show the first fragment. Each detail fragment shown is remembered, so
 * camera monitoring can later be switched on or off through this parent.
 */
package com.ralmevex.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;

public class SensorFragment extends BaseFragment {
	private BasicSensorFragment preFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sensor, container, false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// The host activity must implement CallbackListener, or this cast throws
		// ClassCastException.
		CallbackListener callbackListener = (CallbackListener) getActivity();
		callbackListener.showFirstFragment();

	}
	
	public interface CallbackListener {
		void showFirstFragment();
	}

	@Override
	public void onPause() {
		super.onPause();

	}
	
	
	/**
	 * A null fragment is ignored, and preFragment keeps the previous one. The replace is committed
	 * asynchronously. After it, the shared sensor list adapter is refreshed so the list can
	 * redraw.
	 */
	public void showSensorDetailFragment(BasicSensorFragment fragment) {
		if (fragment != null) {
			preFragment = fragment;
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_sensor, fragment, String.valueOf(fragment.getId())).commit();
			MainActivity mainActivity = (MainActivity) getActivity();
			MainActivity.sensorListView.viewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only acts when the last shown detail fragment is an IPCamSensorFragment. With no fragment
	 * shown, preFragment is null and instanceof is false.
	 */
	public void disableMonitor() {
		if (preFragment instanceof IPCamSensorFragment) {
			IPCamSensorFragment ipCamSensorFragment = (IPCamSensorFragment) preFragment;
			ipCamSensorFragment.disableMonitor();
		}
	}
	
	public void enableMonitor() {
		if (preFragment instanceof IPCamSensorFragment) {
			IPCamSensorFragment ipCamSensorFragment = (IPCamSensorFragment) preFragment;
			ipCamSensorFragment.enableMonitor();
		}
	}
}
