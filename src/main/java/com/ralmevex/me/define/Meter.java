/*
 * Holds power meter readings parsed from JSON and formats the wattage for display.
 */
package com.ralmevex.me.define;

import org.json.JSONException;
import org.json.JSONObject;

public class Meter {
	public int kwh;
	private int current;
	public int watt;
	private int voltage;
	private int pf;
	
	public Meter() {
		this.kwh = 0;
		this.current = 0;
		this.watt = 0;
		this.voltage = 0;
		this.pf = 0;
	}
	
	public Meter(JSONObject m) {
		// Absent keys leave the field at 0, and a type error stops the remaining reads.
		try {
			if (m.has("kwh"))
				this.kwh = m.getInt("kwh");
			if (m.has("current"))
				this.current = m.getInt("current");
			if (m.has("pf"))
				this.pf = m.getInt("pf");
			if (m.has("voltage"))
				this.voltage = m.getInt("voltage");
			if (m.has("watt"))
				this.watt = m.getInt("watt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getMeter() {				
		// Integer division by 10, so a watt value of 1234 displays as Watt: 123 w.
		return String.format("Watt: %d w", this.watt/10);
	}

	public float GetKWH() {
		return this.kwh;
	}
}
