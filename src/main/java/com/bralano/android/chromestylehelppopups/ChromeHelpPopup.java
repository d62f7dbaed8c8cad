package com.bralano.android.chromestylehelppopups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A bubble beside an anchor view: below it with the up arrow showing, or above it with the down
 * arrow when there is no room below. The content layout must hold the views text, arrow_up and
 * arrow_down. A touch outside closes it.
 */
public class ChromeHelpPopup {

	protected View mView;

	private PopupWindow mWindow;
	private ImageView mUpImageView;
	private ImageView mDownImageView;

	/**
	 * Inflates viewResource as the content. An empty text hides the text view.
	 */
	public ChromeHelpPopup(Context context, String text, int viewResource) {
		mView = LayoutInflater.from(context).inflate(viewResource, null);
		TextView textView = (TextView) mView.findViewById(R.id.text);
		mUpImageView = (ImageView) mView.findViewById(R.id.arrow_up);
		mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);

		if (text == null || text.length() == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
		}

		mWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside the window to close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(R.style.ChromeStylePopup);
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorLeft = location[0];
		int anchorTop = location[1];
		int anchorBottom = anchorTop + anchor.getHeight();

		DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		mUpImageView.setVisibility(View.VISIBLE);
		mDownImageView.setVisibility(View.GONE);
		mView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int popupWidth = mView.getMeasuredWidth();
		int popupHeight = mView.getMeasuredHeight();

		// Centred on the anchor, kept inside the screen.
		int x = anchorLeft + (anchor.getWidth() - popupWidth) / 2;
		x = Math.max(0, Math.min(x, screenWidth - popupWidth));

		int y;
		if (anchorBottom + popupHeight <= screenHeight) {
			y = anchorBottom;
		} else {
			mUpImageView.setVisibility(View.GONE);
			mDownImageView.setVisibility(View.VISIBLE);
			y = Math.max(0, anchorTop - popupHeight);
		}

		mView.startAnimation(AnimationUtils.loadAnimation(anchor.getContext(), R.anim.float_anim));
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
