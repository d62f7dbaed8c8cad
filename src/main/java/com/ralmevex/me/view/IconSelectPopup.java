/*
 * Builds a popup that lays out icons in rows of eight, looking each name up as a drawable in the
 * app's package. Tapping an icon passes its name and resource id to the listener and closes the
 * popup.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmevex.me.home.automation.pad.R;
import com.bralano.android.chromestylehelppopups.ChromeHelpPopup;

public class IconSelectPopup extends ChromeHelpPopup {

	private static final int NUM_PER_ROW = 8;

	public IconSelectPopup(Context context, String[] icons, final OnClick listener) {
		super(context, "", R.layout.dialog_choose_icon);
		ViewGroup iconsContainerView = (ViewGroup) getView().findViewById(R.id.icon_container);
		int size = icons.length;
		ViewGroup iconsView = createIconsContainer(context);

		for (int i = 0; i < size; i++) {
			// Icons 8 and 16 each start a new row, after the filled row is attached.
			if (i % NUM_PER_ROW == 0 && i != 0) {
				iconsContainerView.addView(iconsView);
				iconsView = createIconsContainer(context);
			}
			// The last row is attached before its final icon is added; it still shows them because
			// it is already a child. An empty array attaches no row.
			if (i == size - 1) {
				iconsContainerView.addView(iconsView);
			}

			ImageView iconView = createIconView(context);
			final String iconName = icons[i];
			// getIdentifier gives 0 when no drawable has this name, and the listener then receives
			// 0.
			final int iconId = context.getResources().getIdentifier(icons[i], "drawable",
					context.getPackageName());
			iconView.setBackgroundResource(iconId);

			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onClick(iconName, iconId);
					dismiss();
				}
			});

			iconsView.addView(iconView);
		}

	}

	private ImageView createIconView(Context context) {
		ImageView iconView = new ImageView(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dpToPx(50, context),
				dpToPx(50, context));
		iconView.setLayoutParams(param);
		return iconView;
	}

	private LinearLayout createIconsContainer(Context context) {
		LinearLayout iconsView = new LinearLayout(context);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(dpToPx(10, context), dpToPx(5, context), dpToPx(10, context), dpToPx(5, context));
		iconsView.setLayoutParams(param);
		return iconsView;
	}

	public int dpToPx(int dp, Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Scales by horizontal dots per inch over 160, so 50 dp at an xdpi of 320 gives 100 px.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private View getView() {
		return mView;
	}

	public interface OnClick {
		void onClick(String resourceName, int id);
	}
}
