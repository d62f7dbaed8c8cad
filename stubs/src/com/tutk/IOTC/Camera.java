/*
 * Stand-in for the TUTK IOTC SDK's com.tutk.IOTC.Camera (a vendor SDK with native code, not served
 * by any registry here). Instead of a P2P cloud it uses the devices listed in the setting
 * tutk.devices / TUTK_DEVICES (UID=host:port, see StandInDevices): SearchLAN returns the listed
 * UIDs; connect to a listed UID reports connecting then connected to the registered listeners, any
 * other UID reports connecting then failure. startShow delivers plain frames (small solid-colour
 * Bitmaps with a changing shade, 5 a second) on a background thread. No device answers ioctrl
 * requests.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	/** Result codes of receiveSessionInfo and receiveChannelInfo. */
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	private static final int FRAME_WIDTH = 160;
	private static final int FRAME_HEIGHT = 120;
	private static final int FRAME_INTERVAL_MS = 200;
	private static final int FRAMES_PER_SECOND = 1000 / FRAME_INTERVAL_MS;

	public int LastAudioMode;
	public String mConnectionType = "";

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private volatile String mConnectedUID;
	private volatile Thread mShowThread;
	private volatile Bitmap mLastFrame;

	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (String uid : StandInDevices.list().keySet()) {
			st_LanSearchInfo info = new st_LanSearchInfo();
			info.UID = uid.getBytes();
			found.add(info);
		}
		return found.toArray(new st_LanSearchInfo[found.size()]);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mListeners.remove(listener);
	}

	public boolean isSessionConnected() {
		return mConnectedUID != null;
	}

	public void connect(String uid) {
		reportSession(CONNECTION_STATE_CONNECTING);
		if (StandInDevices.find(uid) != null) {
			mConnectedUID = uid;
			mConnectionType = "P2P";
			reportSession(CONNECTION_STATE_CONNECTED);
		} else {
			reportSession(CONNECTION_STATE_CONNECT_FAILED);
		}
	}

	/** The account and password are not checked. */
	public void start(int avChannel, String account, String password) {
		int state = isSessionConnected() ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_CONNECT_FAILED;
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveChannelInfo(this, avChannel, state);
	}

	public void sendIOCtrl(int avChannel, int type, byte[] data) {
		// no device here answers ioctrl requests
	}

	public synchronized void startShow(final int avChannel) {
		final String uid = mConnectedUID;
		if (uid == null || mShowThread != null)
			return;
		Thread thread = new Thread("Camera-" + uid) {
			public void run() {
				int hash = uid.hashCode();
				int red = 64 + (hash & 0x7f), green = 64 + ((hash >> 8) & 0x7f), blue = 64 + ((hash >> 16) & 0x7f);
				for (int frame = 0; mShowThread == this; frame++) {
					// the shade runs from 50% to 100% and back over 20 frames
					int step = frame % 20;
					float shade = 0.5f + 0.05f * (step < 10 ? step : 20 - step);
					Bitmap bmp = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
					bmp.eraseColor(Color.rgb((int) (red * shade), (int) (green * shade), (int) (blue * shade)));
					mLastFrame = bmp;
					for (IRegisterIOTCListener listener : mListeners)
						listener.receiveFrameData(Camera.this, avChannel, bmp);
					if (frame % FRAMES_PER_SECOND == FRAMES_PER_SECOND - 1) {
						long bitRate = FRAME_WIDTH * FRAME_HEIGHT * 4 * 8 * FRAMES_PER_SECOND;
						for (IRegisterIOTCListener listener : mListeners)
							listener.receiveFrameInfo(Camera.this, avChannel, bitRate, FRAMES_PER_SECOND, 1, frame + 1, 0);
					}
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		mShowThread = thread;
		thread.start();
	}

	public synchronized void stopShow(int avChannel) {
		Thread thread = mShowThread;
		mShowThread = null;
		if (thread != null)
			thread.interrupt();
	}

	public void disconnect() {
		stopShow(0);
		if (mConnectedUID != null) {
			mConnectedUID = null;
			reportSession(CONNECTION_STATE_DISCONNECTED);
		}
	}

	/** The last frame delivered, or null before the first one. */
	public Bitmap Snapshot(int avChannel) {
		return mLastFrame;
	}

	private void reportSession(int state) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveSessionInfo(this, state);
	}
}
