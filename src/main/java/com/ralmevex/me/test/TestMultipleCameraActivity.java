package com.ralmevex.me.test;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.tutk.P2PCam264.AppConfig;
import com.tutk.P2PCam264.MyCamera;

/**
 * Builds three camera fragments, each bound to its own CameraDevice, and shows them one above the
 * other.
 */
public class TestMultipleCameraActivity extends FragmentActivity implements IPCamSensorFragment.CallbackListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Library configuration and camera init run before any CameraDevice is constructed.
		AppConfig.ConfigMars();
		MyCamera.init();

		setContentView(R.layout.activity_multiple_camera);
		IPCamSensorFragment tempFrag3 = new IPCamSensorFragment();
		CameraDevice c1 = new CameraDevice(this, "IP camera3", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		tempFrag3.setCameraDevice(c1);

		IPCamSensorFragment tempFrag2 = new IPCamSensorFragment();
		CameraDevice c2 = new CameraDevice(this, "IP camera2", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		tempFrag2.setCameraDevice(c2);

		IPCamSensorFragment tempFrag = new IPCamSensorFragment();
		CameraDevice c4 = new CameraDevice(this, "IP camera4", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		tempFrag.setCameraDevice(c4);
		getSupportFragmentManager().beginTransaction().add(R.id.camera_view1, tempFrag3)
				.add(R.id.camera_view2, tempFrag2).add(R.id.camera_view3, tempFrag).commit();

	}

	/**
	 * Empty, so removal requests have no effect in this activity.
	 */
	@Override
	public void removeCamera(CameraDevice device) {

	}

}
