/*
 * Provides fixed lookup tables, filled once in a static block when the class loads. One maps
 * regions to NTP servers and the other maps time zone labels to numeric ids. Both are
 * LinkedHashMaps, so callers iterating them, for example to fill a selection list, see entries in
 * insertion order. The reverse lookups scan every entry to turn a stored value back into its
 * label.
 */
package com.ralmevex.me.define;

import java.util.LinkedHashMap;
import java.util.Map;

public class NTP {
	private static Map<String, String> servers = null;
	private static Map<String, Integer> timezones = null;
	static {
		// Keys are display labels and values are host names, which getServerName maps back to
		// labels.
		servers = new LinkedHashMap<String, String>();
		servers.put("Germany", "de.pool.ntp.org");
		servers.put("North America", "north-america.pool.ntp.org");
		servers.put("China", "cn.pool.ntp.org");
		servers.put("France", "fr.pool.ntp.org");
		servers.put("United Kingdom", "uk.pool.ntp.org");
		servers.put("Taiwan", "tock.stdtime.gov.tw");
		
		timezones = new LinkedHashMap<String, Integer>();
		// Ids run from 1 to 52 with no gaps or repeats, so getTimezoneName can match at most one
		// label per id.
		timezones.put("(GMT-11:00) Midway Island, Samoa", 1);
		timezones.put("(GMT-10:00) Hawaii", 2);
		timezones.put("(GMT-09:00) Alaska", 3);
		timezones.put("(GMT-08:00) Pacific Time", 4);
		timezones.put("(GMT-07:00) Mountain Time", 5);
		timezones.put("(GMT-07:00) Arizona", 6);
		timezones.put("(GMT-06:00) Central Time", 7);
		timezones.put("(GMT-06:00) Middle America", 8);
		timezones.put("(GMT-05:00) Indiana East, Colombia", 9);
		timezones.put("(GMT-05:00) Eastern Time", 10);
		timezones.put("(GMT-04:00) Atlantic Time, Brazil West", 11);
		timezones.put("(GMT-04:00) Bolivia, Venezuela", 12);
		timezones.put("(GMT-03:00) Guyana", 13);
		timezones.put("(GMT-03:00) Brazil East, Greenland", 14);
		timezones.put("(GMT-02:00) Mid-Atlantic", 15);
		timezones.put("(GMT-01:00) Azores Islands", 16);
		timezones.put("(GMT) Gambia, Liberia, Morocco", 17);
		timezones.put("(GMT) England", 18);
		timezones.put("(GMT+01:00) Czech Republic, N", 19);
		timezones.put("(GMT+01:00) Germany", 20);
		timezones.put("(GMT+01:00) Tunisia", 21);
		timezones.put("(GMT+02:00) Greece, Ukraine, Turkey, Israel", 22);
		timezones.put("(GMT+02:00) South Africa", 23);
		timezones.put("(GMT+03:00) Iraq, Jordan, Kuwait, Israel(Summer Time)", 24);
		timezones.put("(GMT+03:00) Moscow Winter Time", 25);
		timezones.put("(GMT+04:00) Armenia", 26);
		timezones.put("(GMT+05:00) Pakistan, Russia", 27);
		timezones.put("(GMT+06:00) Bangladesh, Russia", 28);
		timezones.put("(GMT+07:00) Thailand, Russia", 29);
		timezones.put("(GMT+08:00) China Coast, Hong Kong", 30);
		timezones.put("(GMT+08:00) Taipei", 31);
		timezones.put("(GMT+08:00) Singapore", 32);
		timezones.put("(GMT+08:00) Australia (WA)", 33);
		timezones.put("(GMT+09:00) Japan, Korea", 34);
		timezones.put("(GMT+09:00) Korean", 35);
		timezones.put("(GMT+10:00) Guam, Russia", 36);
		timezones.put("(GMT+10:00) Australia (QLD, TAS,NSW,ACT,VIC)", 37);
		timezones.put("(GMT+11:00) Solomon Islands", 38);
		timezones.put("(GMT+12:00) Fiji", 39);
		timezones.put("(GMT+12:00) New Zealand", 40);
		
		// From id 41 on, labels are zone names rather than GMT offset descriptions.
		timezones.put("Indian/Chagos", 41);
		timezones.put("Indian/Christmas", 42);
		timezones.put("Indian/Cocos", 43);
		timezones.put("Indian/Kerguelen", 44);
		timezones.put("Indian/Mahe", 45);
		timezones.put("Indian/Maldives", 46);
		timezones.put("Indian/Mauritius", 47);
		timezones.put("Indian/Reunion", 48);
		
		timezones.put("Indian/Antananarivo", 49);
		timezones.put("Indian/Comoro", 50);
		timezones.put("Indian/Mayotte", 51);
		timezones.put("Indian/Kolkata", 52);
	}
	
	public static Map<String, String> getServer() {
		// Returns the shared map itself, so a caller's changes are seen by every later lookup.
		return NTP.servers;
	}
	
	/**
	 * This is a case-insensitive reverse lookup by host. It returns the host itself if nothing
	 * matches. The loop does not stop early, so the last match would win.
	 */
	public static String getServerName(String server) {
		String ret = server;
		for (String name : NTP.servers.keySet()) {
			String value = NTP.servers.get(name);
			if (value.equalsIgnoreCase(server))
				ret = name;
		}
		
		return ret;
	}
	
	/**
	 * Returns the same shared instance that getTimezoneName scans.
	 */
	public static Map<String, Integer> getTimezones() {
		return NTP.timezones;
	}
	
	/**
	 * Example: 31 gives (GMT+08:00) Taipei. An id outside 1 to 52 gives null, so callers must
	 * handle a missing label.
	 */
	public static String getTimezoneName(int id) {
		String ret = null;
		for (String name : NTP.timezones.keySet()) {
			int value = NTP.timezones.get(name);
			if (value == id)
				ret = name;
		}
		
		return ret;
	}
}
