package com.ralmevex.me.define;

/**
 * Key codes sent as val of simpleAVcontrol and as the learn value. The label tables of the scene,
 * macro and schedule screens decode them. HOLD, EP_RD, SMT, BR_DOWN and BR_UP have no label there
 * and take codes no other key uses.
 */
public class RemoteKey {
	/**
	 * Config keys: LEARN_KEY arms learning of the key given as value, STATUS reads "1" once the
	 * key is learned.
	 */
	public static String LEARN_KEY = "25";
	public static String STATUS = "26";

	public static int MUTE = 1;
	public static int VOL_DOWN = 2;
	public static int VOL_UP = 3;
	public static int CH_UP = 4;
	public static int CH_DOWN = 5;

	public static int DIGIT_ZERO = 6;
	public static int DIGIT_ONE = 7;
	public static int DIGIT_TWO = 8;
	public static int DIGIT_THREE = 9;
	public static int DIGIT_FOUR = 10;
	public static int DIGIT_FIVE = 11;
	public static int DIGIT_SIX = 12;
	public static int DIGIT_SEVEN = 13;
	public static int DIGIT_EIGHT = 14;
	public static int DIGIT_NINE = 15;

	public static int PREV_CHAN = 16;
	public static int INFO = 17;
	public static int PLAY = 19;
	public static int STOP = 20;
	public static int PAUSE = 21;
	public static int FF = 22;
	public static int REW = 23;
	public static int REC = 25;
	public static int GUIDE = 28;
	public static int MENU = 29;
	public static int ARROW_UP = 30;
	public static int ARROW_LEFT = 32;
	public static int ARROW_RIGHT = 33;
	public static int ARROW_DOWN = 35;
	public static int MENU_OK = 36;
	public static int QUIT = 37;
	public static int TV_VCR = 38;
	public static int POWER = 39;
	public static int ENTER = 40;
	public static int SUBTITLE = 103;
	public static int PIP = 241;
	public static int TOGGLE = 244;
	public static int CHAP_UP = 283;
	public static int CHAP_DOWN = 284;
	public static int SLEEP = 285;
	public static int STANDBY = 404;
	public static int HDMI1 = 407;
	public static int HDMI2 = 408;
	public static int HDMI3 = 409;
	public static int HDMI4 = 410;

	public static int HOLD = 411;
	public static int EP_RD = 412;
	public static int SMT = 413;
	public static int BR_DOWN = 414;
	public static int BR_UP = 415;
}
