package com.ralmevex.me.define;

/**
 * Gson form of get.dat's "alarm" object; the field names are its keys. Every field is 0 until
 * assigned, and siren_type 0 means no tone chosen yet.
 */
public class AlarmInfo {
	public int enabled;
	public int siren_type;
	public int duration;
	public int trigger_duration;
}
