package com.ralmevex.me.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The empty detail pane, for when there is no sensor to show. It has no sensor and no title, so
 * the base class adds no buttons.
 */
public class BlankSensorFragment extends BasicSensorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.setVisibility(View.VISIBLE);
		return new FrameLayout(getActivity());
	}
}
