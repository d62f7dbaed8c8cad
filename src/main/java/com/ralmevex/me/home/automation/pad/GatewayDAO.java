package com.ralmevex.me.home.automation.pad;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved gateways, kept in their list order as one JSON array in the app's private
 * preferences. Positions are list indexes.
 */
public class GatewayDAO {
	private static final String NAME = "gateways";
	private static final String KEY_GATEWAYS = "gateways";

	private SharedPreferences preferences;

	public GatewayDAO(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A new list on every call, empty when nothing is saved yet.
	 */
	public List<GatewayDTO> getAll() {
		String json = preferences.getString(KEY_GATEWAYS, null);
		if (json == null)
			return new ArrayList<GatewayDTO>();
		return new Gson().fromJson(json, new TypeToken<ArrayList<GatewayDTO>>() {
		}.getType());
	}

	/**
	 * Returns null when no gateway is saved at position.
	 */
	public GatewayDTO getByPosition(int position) {
		List<GatewayDTO> gateways = getAll();
		if (position < 0 || position >= gateways.size())
			return null;
		return gateways.get(position);
	}

	/**
	 * Replaces the gateway at position, or appends it when position equals the count.
	 */
	public void update(int position, GatewayDTO gateway) {
		List<GatewayDTO> gateways = getAll();
		if (position == gateways.size())
			gateways.add(gateway);
		else
			gateways.set(position, gateway);
		save(gateways);
	}

	public void remove(int position) {
		List<GatewayDTO> gateways = getAll();
		gateways.remove(position);
		save(gateways);
	}

	public void save(List<GatewayDTO> gateways) {
		preferences.edit().putString(KEY_GATEWAYS, new Gson().toJson(gateways)).commit();
	}

	public static class GatewayDTO {
		public String uid;
		public String userName;
		public String password;
		public String displayName;
	}
}
