package com.ralmevex.me.define;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of getdevice's "device" array. The channels are kept in reply order.
 */
public class Device {
	public int uid;
	public String code = "";
	public int battery;
	public LinkedList<Channel> channels = new LinkedList<Channel>();

	/**
	 * uid and battery 0, code "" and no channels.
	 */
	public Device() {
	}

	/**
	 * Missing keys leave fields at their defaults. A key of the wrong type stops parsing there, and
	 * the fields and channels read before it are kept.
	 */
	public Device(JSONObject device) {
		try {
			if (device.has("uid"))
				this.uid = device.getInt("uid");
			if (device.has("code"))
				this.code = device.getString("code");
			if (device.has("battery"))
				this.battery = device.getInt("battery");
			if (device.has("channel")) {
				JSONArray array = device.getJSONArray("channel");
				for (int i = 0; i < array.length(); i++)
					this.channels.add(new Channel(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public LinkedList<Channel> getChannels() {
		return channels;
	}
}
