/*
 * Wraps one P2P camera session (a MyCamera) as a Sensor. It manages the connection and passes
 * camera callbacks on to a caller-supplied Handler and to the CameraSensorView pages it tracks.
 * start sets the Handler, registers this object as the camera's listener and connects unless a
 * session is already live, then begins showing the selected channel on a background thread.
 * stopP2PCameraInThread unregisters, stops and disconnects, and can then reconnect. Each callback
 * packs its values plus this device's uid into a Bundle and posts a Message to the Handler; frame
 * arrivals also make the tracked views breathe and, on the first frame after a start, refresh the
 * activity's list and room info.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.test.MyException;
import com.ralmevex.me.view.BreathView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.P2PCam264.MyCamera;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CameraDevice extends Sensor implements IRegisterIOTCListener {

    /**
     * Static, so it is shared by every CameraDevice and frame callbacks from all cameras are
     * handled one at a time.
     */
    private static final Object lockObj = new Object();
    /****
     * static variables
     */
    final static public String TAG = "CameraDevice";
    // supported event definition from handler
    final static public int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    /**
     * Message what values posted by receiveFrameInfo (99) and receiveFrameData (100); the other
     * callbacks post library result codes or IOCtrl types in the same what field, so a handler
     * tells them apart only by value.
     */
    final static public int RECEIVE_FRAME_DATA = 100;
    // keys
    public static final String UID = "uid";
    public static final String ACCOUNT = "account";
    public static final String PASSWORD = "password";
    public static final String NAME = "name";

    /****
     * instance variables
     */
    public String uid;
    public String name;
    public String account;
    public String password;
    /**
     * Last snapshot kept by getSnapShot, returned when the camera yields none; null until one
     * succeeds.
     */
    public Bitmap snapshot;
    /**
     * Cleared on each start and on a failed snapshot, set by the next frame; it gates the one-time
     * list refresh and is reported as receivedCompleteFrame.
     */
    public boolean received = false;
    // device information
    private MyCamera camera;
    private Handler handler;
    private boolean isReconnect = false;
    /**
     * Size of the most recent frame, sent in stream info messages; both are 0 until a frame
     * arrives.
     */
    private int mVideoWidth, mVideoHeight;
    /**
     * Never changed in this class, so every channel-filtered callback and show call uses channel
     * 0.
     */
    private int selectedChannel = 0;
    // views registered for breathing updates
    private ArrayList<CameraSensorView> mRegisteredCameraViews;

    /**
     * Creates the MyCamera at once but does not connect; no callbacks arrive until start or
     * registerP2PCamera is called.
     */
    public CameraDevice(Context ctx, String name, String uid, String account,
                        String password) {
        super(ctx, -1);
        mRegisteredCameraViews = new ArrayList<CameraSensorView>();

        this.name = name;
        this.uid = uid;
        this.account = account;
        this.password = password;
        this.camera = new MyCamera(name, uid, account, password);

    }

    /**
     * Blank device with empty strings; its camera object still exists.
     */
    public CameraDevice(Context ctx) {
        this(ctx, "", "", "", "");
    }

    /**
     * construct
     */
    public CameraDevice(Context ctx, String name, String uid,
                        String password) {
        // Defaults the account to admin when only a password is given.
        this(ctx, name, uid, "admin", password);

    }

    /**
     * Builds one view per device in input order; each view is also tracked by its device, so stop
     * and frame events reach it.
     */
    public static List<CameraSensorView> composeCameraPages(
            List<CameraDevice> devices) {

        List<CameraSensorView> pages = new LinkedList<CameraSensorView>();
        Iterator<CameraDevice> iter = devices.iterator();
        while (iter.hasNext()) {
            CameraDevice device = iter.next();
            CameraSensorView v = device.createCameraSensorView();
            pages.add(v);
        }
        return pages;
    }

    /**
     * Splits DTOs by password: one equal to rtsp goes into MainActivity.gRTSPCameras instead of
     * the returned list. The global list is cleared first, so each call replaces it; e.g.
     * passwords abc, rtsp, xyz give a two-element result and one global entry.
     */
    static public LinkedList<CameraDevice> buildCameras(Context ctx,
                                                        LinkedList<CameraDeviceDTO> dtos) {
        LinkedList<CameraDevice> devices = new LinkedList<CameraDevice>();
        MainActivity.gRTSPCameras.clear();
        for (Iterator<CameraDeviceDTO> iter = dtos.iterator(); iter.hasNext(); ) {
            CameraDeviceDTO dto = iter.next();
            if (!dto.password.equals("rtsp"))
                devices.add(new CameraDevice(ctx, dto.display, dto.uid, dto.password));
            else {
                MainActivity.gRTSPCameras.add(new CameraDevice(ctx, dto.display, dto.uid, dto.password));
            }
        }

        return devices;
    }

    public void reconnectCamera() {
        // Passing false only unregisters, stops and disconnects; the re-register and restart
        // branch is skipped.
        stopP2PCameraInThread(false);
    }

    public MyCamera getCamera() {
        return camera;
    }

    public int getSelectedChannel() {
        return selectedChannel;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public CameraSensorView createCameraSensorView() {
        // Each view made here is added to the tracked list, and no method in this class removes
        // it.
        CameraSensorView r = new CameraSensorView(ctx, this);
        addCameraViewToTrack(r);
        return r;
    }

    private void addCameraViewToTrack(CameraSensorView v) {
        mRegisteredCameraViews.add(v);
    }

    /*
    we have to cache the snapshot of the camera
     */
    public Bitmap getSnapShot() {
        // Asks the camera for a snapshot of the selected channel and caches a bitmap built from
        // it. If the camera returns null, the previous cached bitmap is returned, and received is
        // cleared so the next frame triggers the one-time refresh again.
        Bitmap r = null;
        if (this.camera == null) {
            r = snapshot;
        } else {
            r = this.camera.Snapshot(this.selectedChannel);
            if (r != null) {
                this.snapshot = Bitmap.createBitmap(r);
            } else {
                received = false;
            }
            r = snapshot;
        }
        return r;
    }

    public void registerP2PCamera() {
        // Registers the listener on every call. Connecting, starting with the stored account and
        // password, and sending the three initial IOCtrl requests on channel 0 happen only when no
        // session is connected, so repeated calls do not reopen a live session.
        camera.registerIOTCListener(this);
        if (!camera.isSessionConnected()) {
            camera.connect(this.uid);
            camera.start(0, this.account, this.password);
            camera.sendIOCtrl(0,
                    816,
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
            camera.sendIOCtrl(0,
                    808,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            camera.sendIOCtrl(0,
                    810,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
            camera.LastAudioMode = 1;
        }
    }

    /**
     * The handler is set before registration so that early callbacks are not dropped by their
     * null-handler checks.
     */
    public void start(Handler handler_event) {
        this.setHandler(handler_event);
        this.registerP2PCamera();
        this.startP2PCameraInThread();
    }

    public void startP2PCameraInThread() {
        // startShow runs on a new thread, so the caller does not wait for it.
        Thread thread = new Thread() {
            public void run() {
                if (handler == null) {
                    new MyException(
                            "startP2PCameraInThread CameraDevice Handle Should Not Be Null");
                }

                if (camera != null)
                    camera.startShow(selectedChannel);

            }
        };
        thread.start();
        // Reset just after the thread starts, so received means a frame has arrived since this
        // start.
        received = false;
        isReconnect = false;
    }

    public void stopP2PCameraInThread() {
        stopP2PCameraInThread(false);
    }

    public void stopP2PCameraInThread(boolean isReconnect) {
        // Unregisters before stopping, so no callbacks arrive during teardown. With isReconnect
        // true it then registers, connects and starts showing again. Tracked views stop breathing
        // either way, and receiveFrameData restarts breathing when frames flow again.
        this.isReconnect = isReconnect;
        if (handler == null) {
            new MyException(
                    "stopP2PCameraInThread CameraDevice Handle Should Not Be Null");
        }
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            camera.stopShow(selectedChannel);
            camera.disconnect();
        }
        if (isReconnect) {
            registerP2PCamera();
            startP2PCameraInThread();
        }

        //stop breathing
        Iterator<CameraSensorView> iter = this.mRegisteredCameraViews
                .iterator();
        while (iter.hasNext()) {
            iter.next().stopBreath();
        }
    }

    // IRegisterIOTCListener callback interface
    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        if (this.handler == null) return;
        // Only the selected channel is forwarded, with the library result code as msg.what.
        if (avChannel == selectedChannel) {
            Bundle data = new Bundle();
            data.putInt("sessionChannel", avChannel);
            data.putString(UID, this.uid);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        // Session status has no channel, so every result is forwarded with just the uid.
        if (this.handler == null) return;
        Bundle data = new Bundle();
        data.putString(CameraDevice.UID, this.uid);
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
        //STATUS: RECEIVE_FRAME_DATA
        synchronized (lockObj) {

            // Frames with a null bitmap, or whose camera UID differs from this device's uid, are
            // dropped before any state changes.
            if (bmp != null) {
                if (!((MyCamera) camera).getUID().equals(this.uid)) {
                    return;
                }
            } else return;
            mVideoWidth = bmp.getWidth();
            mVideoHeight = bmp.getHeight();
            if (this.handler != null) {
                Bundle data = new Bundle();
                data.putString(CameraDevice.UID, this.uid);
                Message msg = handler.obtainMessage();
                msg.what = CameraDevice.RECEIVE_FRAME_DATA;
                msg.setData(data);
                handler.sendMessage(msg);
            }
            try {
                // The context must be a MainActivity; any other context throws ClassCastException,
                // which the catch below prints, skipping breathing and refresh.
                MainActivity parent = (MainActivity) this.ctx;
                // Posted for every accepted frame so the views keep breathing; view updates go
                // through runOnUiThread because this callback may arrive off the UI thread.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<CameraSensorView> iter = CameraDevice.this.mRegisteredCameraViews
                                .iterator();
                        while (iter.hasNext()) {
                            iter.next().startBreath();
                        }
                    }
                });

                // Test and set happen under lockObj, so while received stays true no further
                // frames post the list and room refresh.
                if (!received) {
                    received = true;
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((MainActivity) ctx).sensorListView.viewAdapter.notifyDataSetChanged();
                                ((MainActivity) ctx).roomFragment.updateRoomInfos();
                                Log.d("kukuri", "sensorListView notifyDataSetChanged() called.");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
        //STATUS: STS_CHANGE_CHANNEL_STREAMINFO
        if (this.handler == null) return;
        // Only the selected channel is reported; the bundle adds the last frame size and the
        // received flag, so width and height are 0 before any frame.
        if (sessionChannel == selectedChannel) {
            Bundle data = new Bundle();
            data.putInt("avChannel", sessionChannel);
            data.putInt("frameRate", frameRate);
            data.putLong("bitRate", bitRate);
            data.putInt("onlineNm", onlineNm);
            data.putInt("frameCount", frameCount);
            data.putInt("mVideoWidth", mVideoWidth);
            data.putInt("mVideoHeight", mVideoHeight);
            data.putInt("incompleteFrameCount", incompleteFrameCount);
            data.putString(CameraDevice.UID, this.uid);
            data.putBoolean("receivedCompleteFrame", this.received);
            data.putString("connectionType", camera.mConnectionType);
            Message msg = handler.obtainMessage();
            msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        // Every IOCtrl response is forwarded whatever its channel, with the message type as
        // msg.what and the bytes unparsed.
        if (this.handler == null) return;
        Bundle bData = new Bundle();
        bData.putInt("sessionChannel", sessionChannel);
        bData.putByteArray("data", data);
        bData.putString(CameraDevice.UID, this.uid);
        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bData);
        handler.sendMessage(msg);
    }

    /**
     * inner class CameraSensorView, class for camera view
     */
    public static class CameraSensorView extends RelativeLayout {
        /**
         * Display modes; displayMode starts at -1, so the first changeToMonitor or
         * changeToSnapshot always applies its visibility changes.
         */
        public static final int SNAPSHOT_MODE = 0;
        public static final int MONITOR_MODE = 1;

        /**
         * Makes initViewStep2 run its styling and z-order setup only once per view.
         */
        boolean initialised = false;

        private CameraDevice mCameraDevice;
        private Context ctx;
        private int displayMode = -1;
        //breathing
        private BreathView breathView;
        private Monitor monitor = null;
        private ImageView snapshotImg; //image View
        private AttributeSet attrs;

        /**
         * Inflation constructors leave mCameraDevice null; only the constructor taking a
         * CameraDevice supplies one.
         */
        public CameraSensorView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.attrs = attrs;
            initView(context);
        }

        public CameraSensorView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.attrs = attrs;
            initView(context);
        }

        /**
         * createCameraSensorView uses this constructor and also registers the view for breathing;
         * building it directly skips that registration.
         */
        public CameraSensorView(Context context, CameraDevice sensor) {
            super(context);
            this.mCameraDevice = sensor;
            initView(context);
        }

        public void startBreath() {
            breathView.startBreathDevice();
        }

        public void stopBreath() {
            breathView.stopBreathDevice();
        }

        public void hideBreath() {
            breathView.setVisibility(View.GONE);
        }

        public void disableGesture() {
            this.monitor.setEnabled(false);
        }

        private void initView(Context context) {
            this.ctx = context;
            // Inflated without a parent, then added with match-parent params so the layout fills
            // this RelativeLayout.
            View RootView = LayoutInflater.from(context).inflate(R.layout.view_camera_sensor_view, null);
            snapshotImg = (ImageView) RootView.findViewById(R.id.snapshotImg);
            monitor = (Monitor) RootView.findViewById(R.id.monitor);
            monitor.setZOrderMediaOverlay(true);
            breathView = (BreathView) RootView.findViewById(R.id.breath_view);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            RootView.setLayoutParams(params);
            this.addView(RootView, params);

            initViewStep2(context);
        }

        public void initViewStep2(Context context) {

            if (!this.initialised) {
                this.ctx = context;
                snapshotImg.setBackgroundColor(Color.BLACK);
                snapshotImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                monitor.bringToFront();
                this.initialised = true;
            }
        }


        public CameraDevice getCameraDevice() {
            return mCameraDevice;
        }

        public void changeToMonitor() {
            // Repeated calls do nothing; otherwise it shows the monitor, hides the snapshot and
            // attaches the live stream.
            if (displayMode != MONITOR_MODE) {
                displayMode = MONITOR_MODE;
                monitor.setVisibility(View.VISIBLE);
                snapshotImg.setVisibility(View.INVISIBLE);
                monitor.bringToFront();
                attachCamera();
            }
        }

        public void changeToSnapshot() {
            // Detaches the stream before hiding the monitor when switching modes.
            if (displayMode != SNAPSHOT_MODE) {
                displayMode = SNAPSHOT_MODE;
                deattachCamera();
                monitor.setVisibility(View.INVISIBLE);
                snapshotImg.setVisibility(View.VISIBLE);
            }
            // Runs on every call, even when already in snapshot mode, so each call asks the camera
            // for a fresh snapshot.
            snapshotImg.setImageBitmap(mCameraDevice.getSnapShot());
        }

        public void attachCamera() {
            // Detaching first leaves the monitor bound to at most one camera on repeated attaches;
            // the zoom limit is set to 3 on each attach.
            monitor.deattachCamera();

            monitor.setMaxZoom(3.0f);
            if (mCameraDevice.getCamera() != null) {
                monitor.attachCamera(mCameraDevice.getCamera(), mCameraDevice.getSelectedChannel());
            } else {
                Log.e("CamereDevice", "null camera??");
            }
        }

        public void deattachCamera() {
            monitor.deattachCamera();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Leaving the window switches to snapshot mode, which detaches the live stream from
            // the monitor.
            changeToSnapshot();
        }

    }
}
