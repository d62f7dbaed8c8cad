package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ralmevex.me.home.automation.pad.R;

/**
 * Connection light of a camera view: red while stopped, breathing green while frames come in.
 */
public class BreathView extends ImageView {

	private boolean isBreathing = false;

	public BreathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.ic_breath_red);
	}

	/**
	 * Called for every frame, so only the first call after a stop starts the animation.
	 */
	public void startBreathDevice() {
		if (!isBreathing) {
			setImageResource(R.drawable.ic_breath_green);
			// Two 500 ms fades restart each other from their end callbacks, giving a 1 s loop
			// between alpha 0.1 and 1.0.
			final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
			fadeIn.setDuration(500);
			final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.1f);
			fadeOut.setDuration(500);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					startAnimation(fadeOut);
				}
			});
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					startAnimation(fadeIn);
				}
			});
			startAnimation(fadeIn);
			isBreathing = true;
		}
	}

	public void stopBreathDevice() {
		if (isBreathing) {
			// Clearing the animation ends the chain; alpha is reset so the red light is not left
			// faded.
			clearAnimation();
			setAlpha(1.0f);
			setImageResource(R.drawable.ic_breath_red);
			isBreathing = false;
		}
	}
}
