/*
 * Holds one gateway interface parsed from JSON with its device list, and builds a Sensor from
 * interface, device and channel ids.
 */
package com.ralmevex.me.define;

import android.content.Context;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Interface {
	public int protocol;
	public int uid;
	public String version;
	public String panid;
	public LinkedList<Device> devices = new LinkedList<Device>();

	public Interface() {
	}

	public Interface(JSONObject iface) {
		// Absent keys keep their defaults; a type error stops the remaining reads and is only
		// printed. Devices are not read from this JSON.
		try {
			if (iface.has("protocol"))
				this.protocol = iface.getInt("protocol");
			if (iface.has("uid"))
				this.uid = iface.getInt("uid");
			if (iface.has("version"))
				this.version = iface.getString("version");
			if (iface.has("panid"))
				this.panid = iface.getString("panid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public Sensor getSensor(Context ctx, int iuid, int duid, int cuid) {
		if (this.uid != iuid)
			return null;
		// Returns a Sensor for the first device and channel whose ids match. Returns null if the
		// interface id differs or nothing matches.
		for (Device device : this.devices)
			if (device.uid == duid)
				for (Channel channel : device.channels)
					if (channel.chid == cuid)
						return new Sensor(ctx, this, channel, device);

		return null;
	}

	// uses the device's last channel
	public Sensor getSensor(Context ctx, int iuid, int duid) {
		if (this.uid != iuid)
			return null;
		// The matching device must hold at least one channel.
		for (Device device : this.devices)
			if (device.uid == duid)
				return new Sensor(ctx, this, device.channels
						.get(device.channels.size() - 1), device);

		return null;
	}
}
