package com.ralmevex.me.define;

/**
 * Gson form of one element of get.dat's "cameras" array; the field names are its keys. A
 * password of "rtsp" marks an RTSP camera, whose uid is its URL.
 */
public class CameraDeviceDTO {
	public String uid;
	public String password;
	public String display;
}
