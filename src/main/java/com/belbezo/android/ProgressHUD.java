package com.belbezo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A small dialog with a turning spinner and an optional message, shown while work runs.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The spinner (the frame animation anim/spinner) starts once the window has focus, when its
	 * frames can be drawn.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Drawable spinner = findViewById(R.id.spinnerImageView).getBackground();
		if (spinner instanceof Animatable)
			((Animatable) spinner).start();
	}

	/**
	 * Builds and shows the dialog. An empty message hides the text. The spinner always turns, so
	 * indeterminate changes nothing.
	 */
	public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
		dialog.setContentView(R.layout.progress_hud);
		((ImageView) dialog.findViewById(R.id.spinnerImageView)).setBackgroundResource(R.anim.spinner);
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		if (message == null || message.length() == 0) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
