/*
 * Stand-in for com.kbeanie.imagechooser.api.ImageChooserListener of the kbeanie image-chooser
 * library (not served by any registry here).
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
