/*
 * Stand-in for com.kbeanie.imagechooser.api.ChosenImage of the kbeanie image-chooser library (not
 * served by any registry here): the result that ImageChooserManager.submit hands to the listener.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {
	private final String mFileThumbnail;

	ChosenImage(String fileThumbnail) {
		mFileThumbnail = fileThumbnail;
	}

	/** The path of a scaled-down JPEG copy of the chosen image, in the app's storage. */
	public String getFileThumbnail() {
		return mFileThumbnail;
	}
}
