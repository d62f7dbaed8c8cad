package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One P2P camera: its name, its view (live while the monitor is enabled, the last snapshot
 * otherwise) and a delete button. It has no sensor and no title, so the base class adds no
 * buttons. The hosting activity must implement CallbackListener.
 */
public class IPCamSensorFragment extends BasicSensorFragment {

	private CameraDevice mCameraDevice;
	private CameraDevice.CameraSensorView mCameraView;
	/**
	 * What the tabs asked for last; applied when the view exists. Until a tab asks, the monitor
	 * runs only if the page holding this fragment is the one shown.
	 */
	private Boolean mMonitorEnabled = null;

	public void setCameraDevice(CameraDevice cameraDevice) {
		mCameraDevice = cameraDevice;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ipcam, container, false);
		container.setVisibility(View.VISIBLE);

		((TextView) view.findViewById(R.id.camera_name)).setText(mCameraDevice.name);
		mCameraView = mCameraDevice.createCameraSensorView();
		((ViewGroup) view.findViewById(R.id.camera_container)).addView(mCameraView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_tittle_confirm);
				builder.setMessage(getString(R.string.delete) + " " + mCameraDevice.name);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCamera();
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMonitorEnabled == null) {
			mMonitorEnabled = getParentFragment() == null || getParentFragment().getUserVisibleHint();
		}
		if (mMonitorEnabled) {
			mCameraView.changeToMonitor();
		} else {
			mCameraView.changeToSnapshot();
		}
	}

	@Override
	public void onPause() {
		mCameraView.changeToSnapshot();
		super.onPause();
	}

	public void enableMonitor() {
		mMonitorEnabled = true;
		if (mCameraView != null && isResumed()) {
			mCameraView.changeToMonitor();
		}
	}

	public void disableMonitor() {
		mMonitorEnabled = false;
		if (mCameraView != null && isResumed()) {
			mCameraView.changeToSnapshot();
		}
	}

	/**
	 * Stops the camera, drops it from the app's list and then from the gateway's, so a gateway that
	 * gets the whole list no longer holds it.
	 */
	private void deleteCamera() {
		mCameraDevice.stopP2PCameraInThread();
		((CallbackListener) getActivity()).removeCamera(mCameraDevice);
		try {
			JSONObject camera = new JSONObject();
			camera.put("uid", mCameraDevice.uid);
			JSONArray cameras = new JSONArray();
			cameras.put(camera);
			JSONObject patch = new JSONObject();
			patch.put("cameras", cameras);
			NetworkManager.JsonDelete(patch);
		} catch (Exception e) {
			Log.e("deleteCamera", "Error: " + e.getMessage());
		}
	}

	public interface CallbackListener {
		void removeCamera(CameraDevice device);
	}
}
