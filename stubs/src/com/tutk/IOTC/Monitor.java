/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.Monitor (a vendor SDK with native code, not served
 * by any registry here). A plain View that listens to the attached Camera and draws the latest
 * frame of the attached channel, scaled to its size (black before the first frame). No zoom
 * gestures.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View implements IRegisterIOTCListener {
	private final Rect mDestination = new Rect();
	private Camera mCamera;
	private int mAVChannel;
	private volatile Bitmap mLastFrame;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setZOrderMediaOverlay(boolean isMediaOverlay) {
		// a plain View here; nothing to order
	}

	public void setMaxZoom(float maxZoom) {
		// no zoom in the stand-in
	}

	public synchronized void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
		mAVChannel = avChannel;
		camera.registerIOTCListener(this);
	}

	public synchronized void deattachCamera() {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		mCamera = null;
		mLastFrame = null;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mLastFrame;
		if (frame == null) {
			canvas.drawColor(Color.BLACK);
			return;
		}
		mDestination.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(frame, null, mDestination, null);
	}

	@Override
	public synchronized void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if (camera == mCamera && avChannel == mAVChannel) {
			mLastFrame = bmp;
			postInvalidate();
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
