package com.ralmevex.me.view;

import android.content.Context;
import android.view.View;

import com.bralano.android.chromestylehelppopups.ChromeHelpPopup;

/**
 * A ChromeHelpPopup whose content view is open to the caller, which looks up and wires its
 * controls before show.
 */
public class MyChromeHelpPopup extends ChromeHelpPopup {

	public MyChromeHelpPopup(Context context, String text, int viewResource) {
		super(context, text, viewResource);
	}

	public View getView() {
		return mView;
	}
}
