/*
 * Stand-in for com.kbeanie.imagechooser.api.ChooserType of the kbeanie image-chooser library (not
 * served by any registry here): the two choices, also used as request codes.
 */
package com.kbeanie.imagechooser.api;

public class ChooserType {
	public static final int REQUEST_PICK_PICTURE = 291;
	public static final int REQUEST_CAPTURE_PICTURE = 294;
}
