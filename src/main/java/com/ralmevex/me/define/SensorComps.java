package com.ralmevex.me.define;

import android.content.Context;

/**
 * One sensor of a scene, macro or schedule with the value it is set to. The sensor is an
 * unregistered copy with its own view, so a grid can show it while the original stays in the
 * sensor list. A null sensor stays null.
 */
public class SensorComps {
	public Sensor sensor;
	public int value;

	public SensorComps(Context ctx, Sensor sensor, int value) {
		this.sensor = sensor == null ? null : new Sensor(ctx, sensor);
		this.value = value;
	}
}
