package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RegisteredDevice {
	public String token;
	public String app_id;
	public String platform;
	public long update_ts;
	public String ver;
	public String gateway_name;
	public String username;
	public String password;
	public String email;
	
	/**
	 * update_ts is in seconds since the epoch. gateway_name is taken from GatewayManager.name at
	 * construction time.
	 */
	public RegisteredDevice(String token, Context ctx) {
		this.token = token;
		this.platform = "android";
		this.update_ts = (new Date().getTime() / 1000);
		this.ver = LocalStorageManager.getAppVersion(ctx);
		this.app_id = "com.example.app";
		this.gateway_name = GatewayManager.name;
	}
	
	/**
	 * Returns false and leaves the list alone when the same token and gateway are already present
	 * and the list holds fewer than 11 entries. Otherwise it removes every entry with this token,
	 * on any gateway, appends newDevice and returns true.
	 */
	public static boolean updateRegisterDevice(List<RegisteredDevice> rdevices, RegisteredDevice newDevice) {
		for (RegisteredDevice item : rdevices) {
			if (newDevice.token.equals(item.token) && newDevice.gateway_name.equals(item.gateway_name) && rdevices.size() < 11)
				return false;
		}
		for (Iterator<RegisteredDevice> iterator = rdevices.iterator(); iterator.hasNext();) {			
			RegisteredDevice item = iterator.next();
			if (newDevice.token.equals(item.token))
				iterator.remove();
		}
		rdevices.add(newDevice);
		return true;
	}

	/**
	 * Returns the first entry with this token, or null.
	 */
	public static RegisteredDevice getRegisterDevice(String token, List<RegisteredDevice> rDevices) {
		for (RegisteredDevice item : rDevices) {
			if (item.token.equals(token)) return item;
		}
		return null;
	}
}
