package com.ralmevex.me.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralmevex.me.home.automation.pad.R;

/**
 * The launcher icon on white, covering the screen and taking its touches until
 * hideSplashWithAnimation fades it out.
 */
public class SplashView extends ImageView {

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.ic_launcher);
		setScaleType(ScaleType.CENTER);
		setBackgroundColor(Color.WHITE);
		setClickable(true);
	}

	/**
	 * Fades out over 500 ms, then leaves the layout.
	 */
	public void hideSplashWithAnimation() {
		animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
			@Override
			public void run() {
				setVisibility(GONE);
			}
		});
	}
}
