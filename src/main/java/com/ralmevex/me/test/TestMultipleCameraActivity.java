/*
 * Test screen that hosts three IPCamSensorFragment instances. onCreate configures the camera
 * library, builds one CameraDevice per fragment and adds all of the fragments in one transaction.
 */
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

		// Library configuration and init are called before any CameraDevice is constructed or any
		// fragment is added.
		AppConfig.ConfigMars();
		MyCamera.init();

		setContentView(R.layout.activity_multiple_camera);
		IPCamSensorFragment fragment3 = new IPCamSensorFragment();
		CameraDevice camera3 = new CameraDevice(this, "IP camera3", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		fragment3.setCameraDevice(camera3);

		IPCamSensorFragment fragment2 = new IPCamSensorFragment();
		CameraDevice camera2 = new CameraDevice(this, "IP camera2", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		fragment2.setCameraDevice(camera2);

		IPCamSensorFragment fragment4 = new IPCamSensorFragment();
		CameraDevice camera4 = new CameraDevice(this, "IP camera4", "YOUR_CAMERA_UID", "admin", "YOUR_CAMERA_PASSWORD");
		fragment4.setCameraDevice(camera4);
		// One commit places fragment3 in camera_view1, fragment2 in camera_view2 and fragment4 in
		// camera_view3, so the fragment numbers do not match the container numbers.
		getSupportFragmentManager().beginTransaction().add(R.id.camera_view1, fragment3)
				.add(R.id.camera_view2, fragment2).add(R.id.camera_view3, fragment4).commit();

	}

	@Override
	public void removeCamera(CameraDevice device) {

	}

}
