/*
 * Shows one camera page at a time, from the pages built from MainActivity.sCameraDevices, with
 * back and next buttons that swap the shown page. The inner adapter keeps the current index, and
 * each page change puts every page into snapshot mode and only the chosen one into monitor mode.
 * The constructor sets SceneFragment.gNoCamera to record whether any page exists.
 */
package com.ralmevex.me.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDevice.CameraSensorView;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;

import java.util.List;

public class CameraViewPager extends FrameLayout {
	private List<CameraSensorView> pages = CameraDevice.composeCameraPages(MainActivity.sCameraDevices);
	private CustomCameraAdapter mAdapter;

	public CameraViewPager(final Context context, AttributeSet attrs) {

		super(context, attrs);
		// Cleared first and set back to true only when the list is empty, so the flag matches this
		// view's pages.
		SceneFragment.gNoCamera = false;
		for (CameraSensorView page : pages) {
			page.disableGesture();
		}
		if (pages.isEmpty()){
			SceneFragment.gNoCamera = true;
		} else {
			final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(
					R.layout.camera_custom_view_pager, this, false);
			mAdapter = new CustomCameraAdapter(pages);
			
			view.findViewById(R.id.camBackButton).setOnClickListener(
					new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							
							if (mAdapter.getCurrentIndex() != 0) {
								// Index 0 is where each camera page is inserted, so this removes
								// the page now shown before the previous one takes its place.
								view.removeViewAt(0);
								CameraSensorView cameraSensorView = (CameraSensorView) mAdapter
										.getView(mAdapter.getBackIndex());
								view.addView(cameraSensorView, 0);
							}
						}
					});
			view.findViewById(R.id.camNextButton).setOnClickListener(
					new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							// With 3 pages and index 2, 2 + 1 == 3, so next does nothing on the
							// last page.
							if (mAdapter.isLastIndex() == false) {
								view.removeViewAt(0);
								CameraSensorView cameraSensorView = (CameraSensorView) mAdapter
										.getView(mAdapter.getNextIndex());
								view.addView(cameraSensorView, 0);
							}
	
						}
					});
	
			// getView sets the index to 0 and puts this first page into monitor mode.
			CameraSensorView cameraSensorView = (CameraSensorView) mAdapter.getView(0);
			
			view.addView(cameraSensorView, 0);
			addView(view);
		}

	}

	public void attachCamera(Activity activity) {
		// The adapter exists only when there were pages.
		if (mAdapter != null){
			SceneFragment.gNoCamera = false;
			mAdapter.getItem(mAdapter.getCurrentIndex())
				.changeToMonitor();
		}
	}
	
	public void detachAllMonitor(){
		for (CameraSensorView page : pages) {
			page.changeToSnapshot();
		}
	}

	private class CustomCameraAdapter {
		private List<CameraSensorView> mPages;
		private int mIndex = 0;

		public CustomCameraAdapter(List<CameraSensorView> pages) {
			mPages = pages;
		}

		public CameraSensorView getItem(int position) {
			return mPages.get(position);
		}

		public int getCount() {
			return mPages.size();
		}

		/**
		 * Stores position as the current index and turns every page to snapshot before this one to
		 * monitor, so one page monitors at a time.
		 */
		public View getView(int position) {
			mIndex = position;
			detachAllMonitor();
			mPages.get(position).changeToMonitor();
			return mPages.get(position);
		}

		public int getNextIndex() {
			return mIndex + 1;
		}

		public int getBackIndex() {
			return mIndex - 1;
		}
		
		public int getCurrentIndex() {
			return mIndex;
		}
		
		public boolean isLastIndex(){
			return mIndex + 1 == getCount();
		}
	}

}
