/*
 * Defines integer key codes for thermostat on, off, the C and H settings from 19 to 28 and
 * DryMode, plus a string LEARN_KEY.
 */
package com.ralmevex.me.define;

public class ThermostatKey {
	/**
	 * All fields are public, static and not final, so any caller can reassign them.
	 */
	public static String LEARN_KEY = "25";
	
	public static int ON = 1;
	public static int OFF = 0;
	
	/**
	 * Codes are consecutive: C n is n minus 17, so C24 is 7.
	 */
	public static int C19 = 2;
	public static int C20 = 3;
	public static int C21 = 4;
	public static int C22 = 5;
	public static int C23 = 6;
	public static int C24 = 7;
	public static int C25 = 8;
	public static int C26 = 9;
	public static int C27 = 10;
	public static int C28 = 11;
	
	/**
	 * H n is n minus 7, continuing right after C28, so H19 is 12 and H28 is 21.
	 */
	public static int H19 = 12;
	public static int H20 = 13;
	public static int H21 = 14;
	public static int H22 = 15;
	public static int H23 = 16;	
	public static int H24 = 17;
	public static int H25 = 18;
	public static int H26 = 19;	
	public static int H27 = 20;
	public static int H28 = 21;
	
	public static int DryMode = 22;
}
