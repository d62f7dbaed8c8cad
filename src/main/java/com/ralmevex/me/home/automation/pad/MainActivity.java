/*
 * Runs the main screen of a gateway client. It connects to one gateway by uid, either through an
 * IOTCTunnel or by address, polls it for events and devices, and spreads the replies over a sensor
 * list, six paged fragments and static fields those fragments also read. Start-up is a chain:
 * connectGateway, successConnected, the platform and version replies, getInterface, a getdevice
 * per interface, then a one-second event loop; the first get_server_data reply builds the UI.
 * Replies land in one local broadcast receiver that branches on its "cmd" extra. The other
 * callbacks turn sensor-list taps and drags into room, scene, macro and schedule edits, mirrored
 * to the gateway through JsonSetAll or JsonDelete.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.kbeanie.imagechooser.api.ChooserType;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.BuildinSiren;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.CheckBoxInfo;
import com.ralmevex.me.define.CostInfo;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.Meter;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.AssociateFragment;
import com.ralmevex.me.fragment.BaseFragment;
import com.ralmevex.me.fragment.CheckBoxFragment;
import com.ralmevex.me.fragment.CostFragment;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SensorFragment;
import com.ralmevex.me.fragment.SettingFragment;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.sensor.PIRSensorFragment;
import com.ralmevex.me.sensor.RemoteControlFragment;
import com.ralmevex.me.util.IOTCTunnel;
import com.ralmevex.me.view.SensorListView;
import com.ralmevex.me.view.SplashView;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.P2PCam264.AppConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in static fields so fragments, views and SensorObservable can reach it without
 * a reference to this activity. Those fields outlive any one instance, and neither onCreate nor
 * init clears the lists, so a new instance starts with the previous contents until replies replace
 * them.
 */
public class MainActivity extends BaseActivity implements
		SensorListView.CallbackListener, SensorFragment.CallbackListener,
		AssociateFragment.CallbackListener, IPCamSensorFragment.CallbackListener,
		SettingFragment.CallbackListener, RoomFragment.CallbackListener,
		SceneFragment.CallbackListener, IOTCTunnel.CallbackListener,
		ScheduleFragment.CallbackListener, MacroFragment.CallbackListener {

	public static final int DEFAULT_UID = 0;

	/**
	 * Coverflow adapter of the macro page. MacroAddEventMode stores it, and it is notified after a
	 * tapped sensor becomes a macro trigger; it stays null until MacroAddEventMode has run once.
	 */
	public static PagerAdapter MacroCoverflowAdapter;

	/**
	 * Page indexes of the ViewPager. They also index ICON_ID, ICON_RES, ICON_RES_P and icons, so
	 * those arrays must keep the same order. SIZE is the page count and also the offscreen page
	 * limit.
	 */
	public static final int SENSOR = 0, ROOM = 1, SCENE = 2, MACRO = 3,
			SCHEDULE = 4, SETTING = 5, SIZE = 6;

	/**
	 * The six page fragments are created in initMainFragmentAndTabs, which runs from the first
	 * get_server_data reply. Until then they are null, which is why some reply branches test
	 * settingFragment or mIsUiInitialized before using them.
	 */
	public static RoomFragment roomFragment;
	public static SceneFragment sceneFragment;
	public static MacroFragment macroFragment;
	public static ScheduleFragment scheduleFragment;
	public static SensorFragment sensorFragment;
	public static SettingFragment settingFragment;
	/**
	 * Display names keyed by "ifaceUid.deviceUid.channelId", for example "256.5.1" for channel 1
	 * of device 5 on interface 256. get_server_data merges new names in and drops keys that match
	 * no sensor in the list.
	 */
	public static Map<String, String> targetNames = new HashMap<String, String>();
	public ImageView cost;
	public CostFragment costFragment;
	/**
	 * Timestamp from the "send.dat_ts" field of the latest event reply. uiUpdateTimeStamp holds
	 * the copy taken at the last get_server_data reply, and doesUiNeedUpdate compares the two.
	 */
	private static long dataUpdateTimeStamp;
	/**
	 * Interfaces from the last getinterface reply, whose branch clears and refills the list. Code
	 * that reads interfaces.get(currentIface) needs at least one entry loaded, or it throws
	 * IndexOutOfBoundsException.
	 */
	public static LinkedList<Interface> interfaces = new LinkedList<Interface>();
	public static List<RegisteredDevice> sRegisteredDevices = new LinkedList<RegisteredDevice>();
	/**
	 * Cameras built from the "cameras" JSON of server data. composeAndStartCarmera swaps in a new
	 * list, removeCamera drops one by uid, and onDestroy stops each one still held.
	 */
	public static LinkedList<CameraDevice> sCameraDevices = new LinkedList<CameraDevice>();
	public static LinkedList<CameraDevice> gRTSPCameras = new LinkedList<CameraDevice>();
	public static LinkedList<RoomInfo> roomInfos = new LinkedList<RoomInfo>();

	public static LinearLayout functiontable;
	public static final String RECEIVE_TAG = "MainActivity";
	public static String mUid;
	public static String gPlatform = "";

	private Handler mHandler;
	public static ImageView mImageView;
	public static ViewPager viewPager;

	public static SensorListView sensorListView;

	/**
	 * Index into interfaces of the interface used by event, device and save requests; a non-empty
	 * getinterface reply sets it back to 0.
	 */
	public static int currentIface = 0;
	public static Boolean gCheckConsumption = true;
	/**
	 * Counts event replies on both paths; every 20th one refreshes the cameras in the sensor list.
	 * With a one-second wait before each next request, refreshes come at least twenty seconds
	 * apart.
	 */
	public static int gTimeCount = 0;
	/**
	 * Scene progress fields, read from each event reply when the gateway version is not 2.
	 * gSceneDoFlag comes from "scene_exec_check_enable" and gSceneSucessFlag from "scene_success".
	 * gSceneDoLastFlag keeps the previous gSceneDoFlag, so a result toast fires only on a change.
	 */
	public static int gSceneDoFlag = 0;
	public static int gSceneSucessFlag = 0;
	public static int gSceneDoLastFlag = 0;
	private static long uiUpdateTimeStamp;
	/**
	 * Cleared after the first jsongetevent reply, whichever path that reply takes.
	 */
	public static boolean gFirstGetEvent = true;
	/**
	 * Set from the getdoscenemode reply. The value 1 selects the short "Success n/m" scene toast;
	 * any other value selects the "Successfully Send Command n/m" text.
	 */
	public static int gDoSceneMode = 0;
	/**
	 * Gateway version in two forms, both from one get_gateway_version reply. gGatewayVersion is
	 * the integer before the first dot, and gGWVersion is the float of the text before the first
	 * "<br>"; a reply "1.80<br>" gives 1 and 1.8.
	 */
	public static int gGatewayVersion = 0;
	public static float gGWVersion = 0;
	/**
	 * Read from the "val" of the first data entry in a getgroupnumber reply.
	 */
	public static int gAssociateGroupNumber = 0;
	/**
	 * When set, the next selection of the sensor page skips showFirstFragment; onPageSelected
	 * clears it at the end of each page selection.
	 */
	public static boolean gJumpFragment = false;
	public static int gDeviceHeight = 0;
	public static boolean gIpcamShowBack = false;
	/**
	 * Set by the get_gateway_version and getplatform replies and polled by the start timer in
	 * successConnected. They are cleared once getInterface has been sent, so one pair of replies
	 * causes one interface request.
	 */
	private static boolean gIsVersion = false;
	private static boolean gIsPlatform = false;
	/**
	 * When true, the target-name pass in get_server_data also sends JsonDelete for names that
	 * match no sensor. The flag is cleared at the end of each get_server_data reply, also after a
	 * JSONException.
	 */
	public static boolean gExcludeFlag = false;
	/**
	 * Loaded from local storage in onCreate.
	 */
	public static boolean gShowConfigWakeUpMsg = true;
	public static boolean gShowAssociateWakeUpMsg = true;
	/**
	 * Mark which fragment's image chooser the next onActivityResult serves. The scene flag is
	 * checked first, and the flag that was served is cleared there.
	 */
	public static boolean gSceneCamImage = false;
	public static boolean gRoomCamImage = false;
	public static boolean gChangeCurtain = false;
	/**
	 * Version boundary between the two ways checkbox data is read: above it through GetCheckBox,
	 * otherwise from server data. gGWVersion is a float, so a reply of 1.72 widens to about
	 * 1.7200000286 and compares as greater than this double.
	 */
	public static double gGWCompareVersion = 1.72;
	public static boolean gSetCheckbox = false;
	public static boolean gIsSecurity = false;
	public static boolean gIsMSGShow = false;
	/**
	 * Targets of the current add-sensor modes. RoomAddSensorMode, SceneAddSensorMode,
	 * MacroAddEventMode, MacroAddSensorMode and ScheduleAddSensorMode store them for the
	 * sensor-list callbacks to use.
	 */
	public static MacroInfo gMacroInfo;
	public static ScheduleInfo gScheduleInfo;
	public static RoomInfo gRoomInfo;
	public static SceneInfo gSceneInfo;
	public static RelativeLayout gMacroEventLayout;
	/**
	 * Sequence number of the newest handled event. The loop asks for events from currentSeq + 1,
	 * the receiver shows only events with a higher sequence, and a nonzero "gateway_app_star" in a
	 * reply sets it back to 0. While it is 0, events with codes 1002 and 1003 are not acted on.
	 */
	public int currentSeq;

	private int OldPosition = 0;
	/**
	 * Tab layouts in page order. The click and page listeners cast child 0 of each to an ImageView
	 * and child 1 to a TextView.
	 */
	private final int[] ICON_ID = new int[] { R.id.sensor, R.id.room,
			R.id.scene, R.id.macro, R.id.schedule, R.id.setting };
	/**
	 * Grey icons, in page order, for tabs that are not selected.
	 */
	private final int[] ICON_RES = new int[] {
			R.drawable.ic_sensor_grey,
			R.drawable.ic_room_grey,
			R.drawable.ic_scene_grey,
			R.drawable.ic_marco_grey,
			R.drawable.ic_schedule_grey,
			R.drawable.ic_setting_grey
			};
	/**
	 * Blue icons, in page order, for the selected tab.
	 */
	private final int[] ICON_RES_P = new int[] {
			R.drawable.ic_sensor_blue,
			R.drawable.ic_room_blue,
			R.drawable.ic_scene_blue,
			R.drawable.ic_marco_blue,
			R.drawable.ic_schedule_blue,
			R.drawable.ic_setting_blue
	};
	private LinearLayout icons[] = new LinearLayout[ICON_ID.length];

	/**
	 * Set by startGetDevice and cleared by stopGetDevice. While it is true, each getdevice reply
	 * for an interface starts a one-second timer that sends the next getDevice, unless the screen
	 * is paused.
	 */
	private boolean repeatGetDevice = false;
	/**
	 * True once a tab tap has actually moved the pager. It decides whether the other tab icons are
	 * greyed, so a pending security dialog leaves the previous highlight alone.
	 */
	private boolean ispagechange = false;
	/**
	 * When true, onPause shuts down NetworkManager's executor and kills the process;
	 * onActivityResult sets it back to true.
	 */
	public static boolean mShouldFinish = true;
	/**
	 * Latest parsed scene, macro and schedule lists, handed to their fragments again on each tab
	 * tap. macroInfos must be parsed before the schedules, because the schedule parser receives
	 * it.
	 */
	LinkedList<SceneInfo> sceneInfos = new LinkedList<SceneInfo>();
	LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();
	LinkedList<ScheduleInfo> scheduleInfos = new LinkedList<ScheduleInfo>();

	private SplashView splashView;
	private IOTCTunnel p2pTunnel;
	private String mUserName;
	private String mPassword;
	/**
	 * Set after the first get_server_data reply has run initUi; several reply branches touch
	 * fragments or sensor views only once it is true.
	 */
	public boolean mIsUiInitialized;
	/**
	 * True between onPause and onResume. The one-second timers test it before sending the next
	 * event or device request, so the loops lapse while the screen is paused.
	 */
	private boolean isPaused;
	/**
	 * Stays false until an event reply takes the success path; until then, getdevice replies start
	 * the event loop from sequence 0.
	 */
	private boolean mIsGetDeviceLoopStart;
	/**
	 * Dialog opened when an event with code 1001 fires the include listener. Its own 120-second
	 * timer closes it, or it is closed five seconds after an event with code 1002.
	 */
	private AlertDialog mLearningDialog;
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	/**
	 * Scene totals from the latest event reply, shown in the scene toast as "success/total"; the
	 * toast is shown only when the total is not 0.
	 */
	public int gTotalDevice = 0;
	public int gSuccessDevice = 0;
	/**
	 * One Toast reused for scene and removal messages. The first caller creates it, and later
	 * callers only change its text and show it again.
	 */
	private Toast successdevicetoast = null;
	public static int gDeviceChid = 0;
	public static int gDeviceUid = 0;
	/**
	 * Counts event replies seen while a device removal is pending. After 30 of them the removal is
	 * reported as failed and the count restarts at 0.
	 */
	public int gRemoveCount = 0;

	private GlobalVariable globalVariable;
	public Bitmap gTempIcon;
	/**
	 * One-shot listeners. Each is cleared in the receiver right after it fires, so a caller must
	 * set it again for the next inclusion or exclusion.
	 */
	private OnDeviceIncluded mOnDeviceIncluded;
	private OnDeviceExcluded mOnDeviceExcluded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored orientation choice: true locks the screen to landscape, false to portrait.
		boolean isChecked = LocalStorageManager.getOrientation(this);
		globalVariable = ((GlobalVariable) getApplicationContext());
		gShowConfigWakeUpMsg = LocalStorageManager.getConfigFlag(this);
		gShowAssociateWakeUpMsg = LocalStorageManager.getGroupFlag(this);
		setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("dean", "onConfigurationChanged");
		// Re-applies the language saved in preferences, so it stays in force after the system
		// hands over a new configuration.
		changeLocale();

	}

	private void init() {
		// The saved language is set before setContentView, so the inflated layout picks up its
		// strings; it is applied once more at the end of init.
		changeLocale();
		setContentView(R.layout.activity_main);

		// A new SensorObservable for this activity replaces any previous one. The receiver and the
		// drag callbacks reach sensors through this static instance.
		SensorObservable.sSensorObservable = new SensorObservable(this);

		mImageView = (ImageView) this.findViewById(R.id.mImageView);
		sensorListView = (SensorListView) this
				.findViewById(R.id.sensorListView);

		// interfaces may be empty here; the list fills in when the getinterface and getdevice
		// replies arrive.
		sensorListView.initView(this);
		sensorListView.updateSensors(this, interfaces);

		// Created on the main thread, so the firmware status polls posted to it run there.
		mHandler = new Handler();

		AppConfig.ConfigMars();

		// The launching intent must carry extras with "uid", "userName" and "password". Without
		// extras, getExtras returns null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();

		mUid = bundle.getString("uid");
		mUserName = bundle.getString("userName");
		mPassword = bundle.getString("password");
		// The password is placed in NetworkManager here and again in connectGateway, before any
		// request goes out.
		NetworkManager.password = mPassword;

		registerBroadcast();
		connectGateway(mUid, mUserName, mPassword);
		changeLocale();
	}

	/**
	 * Starts or restarts the connection. Both the IOTC and the AV layers are torn down first, so
	 * reconnectGateway can call this again in the same process, and then AV is initialised.
	 */
	public void connectGateway(String uid, String userName, String password) {
		IOTCAPIs.IOTC_DeInitialize();
		AVAPIs.avDeInitialize();

		AVAPIs.avInitialize(64);

		NetworkManager.password = password;

		// A uid that GatewayManager.isUsingTunnel accepts is reached through an IOTCTunnel, and
		// the start continues in successConnected once the tunnel is up. If building or starting
		// the tunnel throws IOException, it is only printed, and successConnected is not called
		// from here.
		if (GatewayManager.isUsingTunnel(uid)) {
			GatewayManager.IS_USE_TUNNEL = true;
			GatewayManager.UID = uid;
			try {
				p2pTunnel = new IOTCTunnel(this, userName, password, uid);
				p2pTunnel.startTunnel(this, "normal");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Picks a local UDP port in 10000..19999 from the clock: at a time in milliseconds
			// ending in 3456, the port is 13456. currentTimeMillis is positive, so the remainder
			// is never negative.
			int UDPPort = (int) ((System.currentTimeMillis() % 10000) + 10000);
			IOTCAPIs.IOTC_Initialize2(UDPPort);
			// In this branch the uid string itself is handed to NetworkManager.setIp, and
			// successConnected runs at once.
			NetworkManager.setIp(uid);
			GatewayManager.UID = uid;

			successConnected();
		}
	}

	/**
	 * IOTCTunnel calls this once the tunnel is up and NetworkManager.ip names its local end; the
	 * start then goes on as connectGateway's address branch does after setIp.
	 */
	@Override
	public void successConnected() {
		// Three requests go out together, and their replies may arrive in any order. The
		// getplatform and get_gateway_version branches of the receiver set gIsPlatform and
		// gIsVersion.
		NetworkManager.GetGatewayPlatform(this);
		NetworkManager.getGatewayVersion(this, "normal");
		NetworkManager.checkFirmwareUpdateOrNot(this,
				"check_firmware_update");
		// Polls both flags about once a second for ten seconds and sends getInterface on the first
		// tick where both are set. If either reply comes later than that, this timer ends without
		// sending the request.
		new CountDownTimer(10 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (gIsPlatform && gIsVersion) {
					Log.e("ice", "Platform: " + gPlatform);
					Log.e("ice", "Gateway version: " + gGatewayVersion);
					NetworkManager.getInterface(MainActivity.this, 0);
					gIsPlatform = false;
					gIsVersion = false;
				}
			}

			@Override
			public void onFinish() {
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		Log.e("ice", "Destroy");
		// Stops every camera still held before the activity goes away.
		if (sCameraDevices != null) {
			for (CameraDevice device : sCameraDevices) {
				device.stopP2PCameraInThread(false);
			}
		}
		// A loopback address in NetworkManager.ip marks a tunnelled session, so onDestroy stops
		// the tunnel only in that case.
		if (NetworkManager.ip.contains("127.0.0.1")) {
			p2pTunnel.stop();
		}
		super.onDestroy();
	}

	/**
	 * Raw camera JSON of the last rebuild. get_server_data compares against it and rebuilds the
	 * cameras only when the text has changed.
	 */
	private String mCameraRawCache = "";

	@Override
	public void onPause() {
		Log.e("ice", "Pause");
		unregisterBroadcast();
		isPaused = true;
		// Unless mShouldFinish has been cleared, leaving this screen ends the whole process: the
		// executor is shut down and the process is killed, so super.onPause is not reached.
		if (mShouldFinish) {
			NetworkManager.sExecutorService.shutdown();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("ice", "Stop");
	}

	/**
	 * Parses the camera JSON array into CameraDeviceDTO objects with Gson, builds CameraDevice
	 * objects from them and starts each one. The new list replaces sCameraDevices; once the UI
	 * exists, the get_server_data branch stops the old cameras before calling this.
	 */
	public void composeAndStartCarmera(String raw) throws JSONException {
		mCameraRawCache = raw;
		LinkedList<CameraDeviceDTO> cameraDTOs = new Gson().fromJson(
				mCameraRawCache,
				new TypeToken<LinkedList<CameraDeviceDTO>>() {
				}.getType());
		sCameraDevices = CameraDevice.buildCameras(this, cameraDTOs);
		for (CameraDevice device : sCameraDevices) {
			device.start(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("ice", "resume");
		// Only a resume that follows a pause restarts the event loop, which lapsed while the
		// timers saw isPaused. It asks from sequence 0, and the receiver then skips events at or
		// below currentSeq.
		if (isPaused) {
			NetworkManager.getEvent(this, interfaces.get(currentIface).uid, 0);
			// Registered in init() before the first requests; onPause unregisters it, so it is
			// registered again here to receive the replies from now on.
			registerBroadcast();
		}
		changeLocale();
		// Cleared after the restart request, so timers started from now on keep the loop going.
		isPaused = false;
	}

	private void registerBroadcast() {
		IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
		LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(
				sensorReceiver, sensorIntentFilter);
	}

	private void unregisterBroadcast() {
		LocalBroadcastManager.getInstance(MainActivity.this)
				.unregisterReceiver(sensorReceiver);
	}

	private boolean gConnectFailed = false;
	/**
	 * Handles every gateway reply. The "cmd" extra picks the branch, "response" is the reply body
	 * and "uid" the target; some branches read more extras, such as "seq", "action", "val", "chid"
	 * or "type".
	 */
	private BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String response = bundle.getString("response");
			String cmd = bundle.getString("cmd");
			int uid = bundle.getInt("uid");

			// Event loop. A body of exactly "200" takes the failure path: the breathing animation
			// stops, gConnectFailed lets the settings tab open without the lock check, and the
			// same request is sent again one second later unless the screen is paused.
			if (cmd.equals("jsongetevent")) {
				if (response.equals(String.valueOf(200))) {
					sensorListView.stopBreathDevice();
					gConnectFailed = true;
					new CountDownTimer(1000, 1000) {
						@Override
						public void onFinish() {
							if (!isPaused) {
								NetworkManager
										.getEvent(
												MainActivity.this,
												interfaces.get(currentIface).uid,
												currentSeq + 1);
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
				} else {
					// Marks the event loop as running, so later getdevice replies no longer start
					// a second one. The gateway answers again, so the settings lock applies again.
					mIsGetDeviceLoopStart = true;
					gConnectFailed = false;
					// The breathing animation runs only once the sensor views exist.
					if (mIsUiInitialized) {
						sensorListView.startBreathDevice(MainActivity.this);
					}
					// Parsing also updates scene progress and removal state and may reset
					// currentSeq, so it must run before the sequence filter below.
					LinkedList<Event> events = fromResponseGetEvents(response);
					for (Event event : events) {
						// Skips events already handled, so events repeated in a later reply are
						// not shown twice.
						if (event.getSeq() > currentSeq) {
							SensorObservable.sSensorObservable
									.showEventOnSensorFragmentAndWriteEventToLogger(
											MainActivity.this, event, 0);
							// An event with code 1001, while an include listener is set, fires
							// that listener once, clears it and opens a configuring dialog with a
							// countdown.
							if ((event.getCode() == 1001)
									&& (mOnDeviceIncluded != null)) {
								mOnDeviceIncluded.onIncluded();
								mOnDeviceIncluded = null;
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.this);
								View vi = LayoutInflater.from(MainActivity.this)
										.inflate(R.layout.loading_indicator,
												null);
								builder.setMessage(R.string.dialog_msg_configuring);
								final TextView countdownText = (TextView) vi
										.findViewById(R.id.countdown_text);
								builder.setView(vi);
								mLearningDialog = builder.show();
								// Counts down 120 seconds. onTick shows the whole seconds left,
								// for example 65400 ms as "65", and onFinish closes the dialog if
								// it is still showing.
								new CountDownTimer(120000, 1000) {
									@Override
									public void onFinish() {
										if ((mLearningDialog != null)
												&& mLearningDialog.isShowing()) {
											mLearningDialog.dismiss();
										}
									}

									@Override
									public void onTick(long millisUntilFinished) {
										countdownText
												.setText(String
														.valueOf(millisUntilFinished / 1000));
									}
								}.start();
							} else if (currentSeq != 0
									&& event.getCode() == 1003) {
								// Code 1003, once a first batch has been handled: the pending
								// removal ends, a toast reports it, the devices are reloaded, and
								// the exclude listener, if set, fires once.
								BasicSensorFragment.gRemoveDeviceFlag = false;
								Toast.makeText(
										MainActivity.this,
										getString(R.string.sensor_exclude),
										Toast.LENGTH_LONG).show();
								NetworkManager.getDevice(MainActivity.this,
										interfaces.get(currentIface).uid);
								if (mOnDeviceExcluded != null) {
									mOnDeviceExcluded.onExcluded();
									mOnDeviceExcluded = null;
								}

							} else if (currentSeq != 0
									&& event.getCode() == 1002) {
								// Code 1002, once a first batch has been handled: after five
								// seconds the configuring dialog is closed and a toast is shown.
								// Then doSave, getDevice and sendIncludeCommandToDevice are sent
								// in that order for the current interface.
								new CountDownTimer(5000, 1000) {
									@Override
									public void onFinish() {
										if ((mLearningDialog != null)
												&& mLearningDialog.isShowing()) {
											mLearningDialog.dismiss();
										}

										Toast.makeText(
												MainActivity.this,
												getString(R.string.sensor_include),
												Toast.LENGTH_LONG).show();
										NetworkManager
												.doSave(
														MainActivity.this,
														interfaces
																.get(currentIface).uid);

										NetworkManager
												.getDevice(
														MainActivity.this,
														interfaces
																.get(currentIface).uid);

										NetworkManager
												.sendIncludeCommandToDevice(
														"zwnosecure",
														interfaces
																.get(currentIface).uid,
														0);

									}

									@Override
									public void onTick(long millisUntilFinished) {
									}
								}.start();

							}
						}
					}
					// currentSeq takes the sequence of the last listed event, so the gateway is
					// expected to list events in ascending order. For events 41, 42 and 43 after
					// currentSeq 40, it becomes 43, and the next request asks from 44. An empty or
					// unparsable reply keeps the old value, so the same range is asked for again.
					if (!events.isEmpty()) {
						currentSeq = events.getLast().getSeq();
					}
					new CountDownTimer(1000, 1000) {
						@Override
						public void onFinish() {
							if (!isPaused) {
								NetworkManager
										.getEvent(
												MainActivity.this,
												interfaces.get(currentIface).uid,
												currentSeq + 1);
							}
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
				}

				// Runs after either path, so failed replies also count toward the camera refresh.
				gTimeCount++;
				if (gTimeCount == 20) {
					sensorListView.updateCamera();
					gTimeCount = 0;
				}
				gFirstGetEvent = false;
			} else if (cmd.equals("getdevice")) {
				// getdevice replies come in three kinds. A "seq" of -1000 updates sensors in
				// place, a uid of 0x0100 (256) replaces that interface's device list, and any
				// other uid goes to UpdateSensorInfo as raw text.
				int seq = bundle.getInt("seq");
				if (seq == -1000) {
					try {
						JSONObject object = new JSONObject(response);
						JSONArray array = object.getJSONArray("device");
						int size = array.length();
						// Each device updates the main sensor list and the sensor list of each
						// room; before the UI exists, nothing is updated.
						for (int i = 0; i < size; ++i) {
							Device device = new Device(
									array.getJSONObject(i));

							if (mIsUiInitialized) {
								Sensor.updateSensorListAndRoomDeviceInfo(
										MainActivity.this, device,
										sensorListView.getSensors());
								for (RoomInfo roomInfo : RoomFragment
										.getRoomInfos()) {
									Sensor.updateSensorListAndRoomDeviceInfo(
											MainActivity.this, device,
											roomInfo.sensors);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (uid == 0x0100) {
					// The interface must already be in interfaces, as added by the getinterface
					// reply. With no match, itf stays null and clearing its devices throws.
					Interface itf = null;
					for (Interface iface : interfaces) {
						if (iface.uid == uid) {
							itf = iface;
							break;
						}
					}
					try {
						JSONObject object = new JSONObject(response);
						JSONArray array = object.getJSONArray("device");
						int size = array.length();
						// The device list is cleared and refilled in reply order, and then the
						// sensor list is rebuilt from all interfaces.
						itf.devices.clear();

						for (int j = 0; j < size; ++j) {
							Device device = new Device(
									array.getJSONObject(j));
							itf.devices.add(device);
						}
						sensorListView.updateSensors(MainActivity.this,
								interfaces);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The first such reply starts the event loop from sequence 0.
					if (!mIsGetDeviceLoopStart) {
						NetworkManager.getEvent(MainActivity.this, itf.uid, 0);
					}

					// Gateways above gGWCompareVersion report checkbox data through GetCheckBox;
					// the others carry it in server data.
					if (gGWVersion > gGWCompareVersion) {
						NetworkManager.GetCheckBox(MainActivity.this, "page");
					} else {
					    NetworkManager.getServerData(MainActivity.this, "normal");
					}

					// Keeps device polling going once a second while startGetDevice is in effect
					// and the screen is not paused.
					new CountDownTimer(1000, 1000) {
						@Override
						public void onFinish() {
							 if ((!isPaused) && (repeatGetDevice)) {
							 NetworkManager.getDevice(MainActivity.this,
							 interfaces.get(currentIface).uid);
							 }
						}

						@Override
						public void onTick(long millisUntilFinished) {
						}
					}.start();
				} else {
					Log.e("getdevice", "response: " + response);
					sensorListView.UpdateSensorInfo(MainActivity.this, uid,
							response);
				}
			} else if (cmd.equals("abort")) {
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					switch (control.getInt("respcode")) {
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("switch")) {
				// Switch replies. Respcode 100 applies the change named by the "action" extra,
				// compared ignoring case; any other code shows "respmsg" as a toast. Plug and
				// curtain changes need no local update here.
				String action = bundle.getString("action");
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					switch (control.getInt("respcode")) {
					case 100: {
						if (action.equalsIgnoreCase("Change PIR Value")) {
							int val = bundle.getInt("val");
							sensorListView.setPirValue(val);
						} else if ((action.equalsIgnoreCase("Plug on"))
								|| (action.equalsIgnoreCase("Plug off"))
								|| (action
										.equalsIgnoreCase("Change Currtain Value"))) {
							// Do nothing
						} else if (action.equalsIgnoreCase("Change Dimmer Value")) {
							SensorObservable.sSensorObservable
									.changeDimmerValue(bundle.getInt("uid"),
											bundle.getInt("chid"),
											bundle.getInt("val"));
						} else if ((action.equalsIgnoreCase("Alaming"))
								|| (action.equalsIgnoreCase("Stop Alaming"))) {
							SensorObservable.sSensorObservable
									.changeSirenValue(bundle.getInt("uid"),
											bundle.getInt("chid"),
											bundle.getInt("val"));
						}
					}
						break;
					default:
						Toast.makeText(MainActivity.this,
								control.getString("respmsg"),
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("include")) {
				// On respcode 104 the pending include is aborted and started again on the same
				// uid; other codes are ignored. The exclude branch below does the same for
				// exclusion.
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					switch (control.getInt("respcode")) {
					case 104:
						NetworkManager.doAbort(context, uid);
						NetworkManager.doInclude(context, uid);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("exclude")) {
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					switch (control.getInt("respcode")) {
					case 104:
						NetworkManager.doAbort(context, uid);
						NetworkManager.doExclude(context, uid);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("getinterface")) {
				// The list is cleared before parsing, so a reply that fails leaves no interfaces.
				// Each parsed interface gets its own getDevice request, whose reply fills its
				// devices.
				interfaces.clear();
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					JSONArray iface = object.getJSONArray("iface");
					switch (control.getInt("respcode")) {
					case 100: {
						if (iface.length() > 0) {
							for (int i = 0; i < iface.length(); ++i) {
								Interface itf = new Interface(
										iface.getJSONObject(i));
								interfaces.add(itf);
								NetworkManager.getDevice(MainActivity.this,
										itf.uid);
							}
							currentIface = 0;
						}
					}
						break;
					default:
						Toast.makeText(MainActivity.this,
								control.getString("respmsg"),
								Toast.LENGTH_SHORT).show();
						break;
					}

				} catch (JSONException e) {
					// An unparsable getinterface reply ends this screen: direct entry is turned
					// off, the login screen is started, and a toast asks the user to check the
					// credentials.
					finish();
					LocalStorageManager.setDirectentry(getApplicationContext(),
							false);
					LocalStorageManager.setDirectentry(getApplicationContext(),
							false);
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
					Toast.makeText(
							MainActivity.this,
							"Cannot connect to gateway, please check your username/password",
							Toast.LENGTH_LONG).show();
				}
			} else if (cmd.equals("get_gateway_version")) {
				try {
					// Any parse failure skips setting gIsVersion, so the start timer in
					// successConnected does not send getInterface.
					gGWVersion = Float.parseFloat(response.split("<br>")[0]);
					gGatewayVersion = Integer.parseInt(response.split("\\.")[0]);
					Log.e("ice", "Gateway Version: " + gGatewayVersion);
					// Scene execution mode is asked for on every gateway version except 2, the
					// same versions whose event replies carry the scene fields.
					if (gGatewayVersion != 2) {
						NetworkManager.GetDoSceneMode(MainActivity.this);
					}
					if (settingFragment != null) {
						settingFragment.readDataFromLocalStorage(MainActivity.this);
					}
					gIsVersion = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("getAlarmData")) {
				try {
					JSONObject object = new JSONObject(response);
					// Replaces the shared alarm settings; once the UI exists, the scene page's
					// alarm switch follows whether "enabled" is 1.
					if (object.has("alarm")) {
						SceneFragment.alarmInfo = new Gson().fromJson(
								object.getJSONObject("alarm").toString(),
								AlarmInfo.class);
						if (mIsUiInitialized) {
							boolean isEnabled = SceneFragment.alarmInfo.enabled == 1;
							sceneFragment.updateAlarmUI(isEnabled);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("get_server_data")) {
				// Copying the event timestamp marks the UI as current, so doesUiNeedUpdate stays
				// false until a later event reply brings a different "send.dat_ts".
				uiUpdateTimeStamp = dataUpdateTimeStamp;
				Log.e("ice", "Get Data Start");
				try {
					// A body of "(null)" is handled as an empty object after registerGCM is
					// called, so the UI is still built on the first arrival.
					if (response.equals("(null)")) {
						response = "{}";
						registerGCM();
					}
					JSONObject object = new JSONObject(response);
					
					if (object.has("cameras")) {
						Log.e("ice", "Cameras Start");
						String cameraObjectString = object.getString("cameras");
						// Cameras are built from the first reply. Later replies rebuild them only
						// when the raw JSON has changed, stopping the old cameras first and then
						// refreshing the camera views.
						if (!mIsUiInitialized) {
							composeAndStartCarmera(cameraObjectString);
						} else if (!mCameraRawCache
								.equals(cameraObjectString)) {
							for (CameraDevice device : sCameraDevices) {
								device.stopP2PCameraInThread();
							}
							composeAndStartCarmera(cameraObjectString);
							updateCamera();
						}
						Log.e("ice", "Cameras End");
					}
					
					// Registered devices are read only before the UI is built, and registerGCM is
					// called after them.
					if (!mIsUiInitialized && object.has("registeredDevices")) {
						MainActivity.sRegisteredDevices = new Gson()
								.fromJson(
										object.getJSONArray("registeredDevices")
												.toString(),
										new TypeToken<LinkedList<RegisteredDevice>>() {
										}.getType());
						registerGCM();
					}

					// checkbox
					if (gGWVersion > gGWCompareVersion) {
						// Checkbox data: the gateway siren row gets a height of 110 dp only when
						// the siren option is 1, the platform is "PSC03" and gGatewayVersion is 1;
						// otherwise its height is set to 0. At a density of 2.0, 110 dp become 220
						// px.
						if ((CheckBoxFragment.checkBoxInfo.siren == 1)
								&& (gPlatform.equals("PSC03"))
								&& (gGatewayVersion == 1)) {
							for (int i = 0; i < SensorObservable.observers
									.size(); i++) {
								Sensor sensor = SensorObservable.observers
										.get(i);
								if (sensor.getChannel().functype == Sensor.GatewaySiren) {
									sensor.getSensorView()
											.setLayoutParams(
													new AbsListView.LayoutParams(
															sensor.getSensorView()
																	.getWidth(),
															Math.round(convertDpToPixel(
																	110,
																	MainActivity.this))));
								}
							}
						} else {
							for (int i = 0; i < SensorObservable.observers
									.size(); i++) {
								Sensor sensor = SensorObservable.observers
										.get(i);
								if (sensor.getChannel().functype == Sensor.GatewaySiren) {
									sensor.getSensorView()
											.setLayoutParams(
													new AbsListView.LayoutParams(
															sensor.getSensorView()
																	.getWidth(),
															0));
								}
							}
						}
						if (settingFragment != null) {
							settingFragment.UpdateCheckbox();
						}
					} else {
						// At or below gGWCompareVersion, checkbox data is replaced from this reply
						// when present; without it, the siren rows are set to height 0.
						if (object.has("checkbox")) {
							CheckBoxFragment.checkBoxInfo = new Gson().fromJson(
									object.getJSONObject("checkbox").toString(),
									CheckBoxInfo.class);
							if ((CheckBoxFragment.checkBoxInfo.siren == 1)
									&& (gPlatform.equals("PSC03"))
									&& (gGatewayVersion == 1)) {
								for (int i = 0; i < SensorObservable.observers
										.size(); i++) {
									Sensor sensor = SensorObservable.observers
											.get(i);
									if (sensor.getChannel().functype == Sensor.GatewaySiren) {
										sensor.getSensorView()
												.setLayoutParams(
														new AbsListView.LayoutParams(
																sensor.getSensorView()
																		.getWidth(),
																Math.round(convertDpToPixel(
																		110,
																		MainActivity.this))));
									}
								}
							} else {
								for (int i = 0; i < SensorObservable.observers
										.size(); i++) {
									Sensor sensor = SensorObservable.observers
											.get(i);
									if (sensor.getChannel().functype == Sensor.GatewaySiren) {
										sensor.getSensorView()
												.setLayoutParams(
														new AbsListView.LayoutParams(
																sensor.getSensorView()
																		.getWidth(),
																0));
									}
								}
							}
							if (settingFragment != null) {
								settingFragment.UpdateCheckbox();
							}
						} else {
							for (int i = 0; i < SensorObservable.observers
									.size(); i++) {
								Sensor sensor = SensorObservable.observers
										.get(i);
								if (sensor.getChannel().functype == Sensor.GatewaySiren) {
									sensor.getSensorView()
											.setLayoutParams(
													new AbsListView.LayoutParams(
															sensor.getSensorView()
																	.getWidth(),
															0));
								}
							}
						}
					}
					
					// The first reply builds the UI. initUi creates the fragments, so it has to
					// run before the alarm, room, scene, macro and schedule blocks below, which
					// call them.
					if (!mIsUiInitialized) {
						initUi();
						mIsUiInitialized = true;
						// On every platform except "PSC03" with gateway version 1, the settings
						// siren control is hidden. A siren option still set to 1 is turned off and
						// written back with SetCheckBox.
						if (!((gPlatform.equals("PSC03")) && (gGatewayVersion == 1))) {
							SettingFragment.gatewaysiren.setVisibility(View.GONE);
							if (CheckBoxFragment.checkBoxInfo.siren == 1) {
								CheckBoxFragment.checkBoxInfo.siren = 0;
								NetworkManager.SetCheckBox(MainActivity.this);
							}
						}
					}
					
					// Merges names into targetNames and renames matching sensors, skipping a bad
					// entry. Then each stored key is checked against keys built from the sensor
					// list, for example "256.5.1" for interface 256, device 5, channel 1.
					if (object.has("targetNames")) {
						Log.e("ice", "Target Name Start");
						try {
							JSONObject elem = object.getJSONObject("targetNames");
							Iterator<?> it = elem.keys();
							while (it.hasNext()) {
								try {
									String key = it.next().toString();
									String value = elem.getString(key);
									targetNames.put(key, value);
									SensorObservable.sSensorObservable.ChangeSensorName(key, value);
								} catch (JSONException ignored) {
								}
							}
							Iterator<Map.Entry<String, String>> iterator = targetNames.entrySet().iterator();
							while(iterator.hasNext()) {
								boolean shouldDelete = true;
								Map.Entry<String, String> entry = iterator.next();
								for (Sensor sensor : sensorListView.getSensors()) {
									String key = sensor.getInterface().uid + "."
											+ sensor.getDevice().uid + "."
											+ sensor.getChannel().chid;
									if (key.equals(entry.getKey())) {
										shouldDelete = false;
										break;
									}
								}
								
								// Names for targets no longer in the sensor list are dropped
								// locally through the iterator; the gateway copy is deleted only
								// when gExcludeFlag is set.
								if (shouldDelete) {
									JSONObject targetNameObject = new JSONObject();
									targetNameObject.put(entry.getKey(), entry.getValue());
									JSONObject params = new JSONObject();
									params.put("targetNames", targetNameObject);
									iterator.remove();
									if (gExcludeFlag) {
										NetworkManager.JsonDelete(params);
									}
								}
							}
							
						} catch (JSONException ignored) {
						}
						Log.e("ice", "Target Name End");
					}
					
					if (object.has("alarm")) {
						SceneFragment.alarmInfo = new Gson().fromJson(object
								.getJSONObject("alarm").toString(),
								AlarmInfo.class);
						sceneFragment.updateSceneFragment();
					}
					if (object.has("cost")) {
						CostFragment.costInfo = new Gson().fromJson(object
								.getJSONObject("cost").toString(),
								CostInfo.class);
					}
					// Room, scene, macro and schedule data each replace the matching list and are
					// pushed to their fragment. The sensors of each room then get their room icon
					// in the main list.
					if (object.has("rooms")) {
						roomInfos = NetworkManager.targetStringToRoomInfos(MainActivity.this, object.getJSONArray("rooms"));
						roomFragment.updateRoomInfos(roomInfos);
						
						for (RoomInfo roomInfo : roomInfos) {
							for (Sensor sensor : roomInfo.sensors) {
								SensorObservable.sSensorObservable.showRoomIcon(MainActivity.this, sensor);
							}
						}
					}
					if (object.has("scenes")) {
						sceneInfos = NetworkManager.targetStringToSenceInfos(
								MainActivity.this, object.getJSONArray("scenes"));
						sceneFragment.updateSceneInfos(sceneInfos);
					}
					if (object.has("macros")) {
						macroInfos = NetworkManager
								.targetStringToMacroInfos(MainActivity.this,
										object.getJSONArray("macros"));
						macroFragment.updateMacroInfos(macroInfos);
					}
					// Schedules are parsed with the macros read just above, so this block must
					// stay after the macro block.
					if (object.has("schedules")) {
						scheduleInfos = NetworkManager.targetStringToSchedules(MainActivity.this,
								object.getJSONArray("schedules"),
								macroInfos);
						scheduleFragment.updateScheduleInfos(scheduleInfos);
					}
				} catch (JSONException e) {
					Log.e("momo", "JSONException : " + e.getMessage());
				}
				gExcludeFlag = false;
				Log.e("ice", "Get Data End");
			} else if (cmd.equals("check_firmware_update")) {
				// A value above 0 offers the update; a first segment that is no integer (an
				// error text) offers nothing.
				try {
					int v = Integer.parseInt(response.split("<br>")[0]);
					if (v > 0) {
						showUpdateFirmwareDialog();
					} else {
						showNoUpdateFirmwareToast();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("update_firmware")) {
				// Once the update has been started, its status is polled; the next branch handles
				// the replies.
				NetworkManager.getFirmwareUpdateStatus(MainActivity.this);
			} else if (cmd.equals("check_firmware_update_status")) {
				// Status polling. An empty body means success. A body containing "Can't" is shown
				// and polling stops; any other body is shown and polled again after one second
				// through mHandler.
				if (response.length() == 0) {
					Toast.makeText(MainActivity.this,
							getString(R.string.success_update_firmware),
							Toast.LENGTH_SHORT).show();
				} else {
					if (response.contains("Can't")) {
						Toast.makeText(MainActivity.this, response,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MainActivity.this, response,
								Toast.LENGTH_SHORT).show();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								NetworkManager
										.getFirmwareUpdateStatus(MainActivity.this);
							}
						}, 1000);
					}
				}
			} else if (cmd.equals("getconfig")) {
				Log.e("ice", response);
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					JSONObject datas = control.getJSONArray("datas")
							.getJSONObject(0);
					int configuid = control.getInt("uid");
					String key = datas.getString("key");
					String val = datas.getString("val");

					// The value is parsed as an integer, set on the seek bar of a PIR screen still
					// shown, and saved under the uid from the reply.
					if (key.equals("3")) {
						if (PIRSensorFragment.seekBar != null)
							PIRSensorFragment.seekBar.setProgress(Integer
									.parseInt(val));
						LocalStorageManager.setPIRValue(MainActivity.this,
								Integer.parseInt(val), configuid);
					}
					// Key "26" with value "1" ends remote-control learning on that screen: the
					// poll timer is cancelled, the animations are cleared and the button
					// backgrounds are swapped.
					if (val.equals("1") && key.equals("26")) {
						RemoteControlFragment.learnPollTimer.cancel();
						RemoteControlFragment.ClearAllAnimation();
						Drawable drawable1 = getResources().getDrawable(
								R.drawable.remote_control_button_bg_learn);
						Drawable drawable2 = getResources().getDrawable(
								R.drawable.remote_control_button_bg);
						RemoteControlFragment.ChangeBlueIcon(drawable1,
								drawable2);
					}
					// Key "29" marks one of six buttons. All six are set to white, and then the
					// button numbered by val (1 to 6) is tinted RGB 58, 151, 253; any other value
					// leaves them all white. Nothing changes when the remote screen has no
					// buttons.
					if (key.equals("29")) {
						if (RemoteControlFragment.ir1 != null) {
							RemoteControlFragment.ir1
									.setBackgroundColor(Color.WHITE);
							RemoteControlFragment.ir2
									.setBackgroundColor(Color.WHITE);
							RemoteControlFragment.ir3
									.setBackgroundColor(Color.WHITE);
							RemoteControlFragment.ir4
									.setBackgroundColor(Color.WHITE);
							RemoteControlFragment.ir5
									.setBackgroundColor(Color.WHITE);
							RemoteControlFragment.ir6
									.setBackgroundColor(Color.WHITE);
							switch (Integer.parseInt(val)) {
							case 1:
								RemoteControlFragment.ir1
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							case 2:
								RemoteControlFragment.ir2
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							case 3:
								RemoteControlFragment.ir3
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							case 4:
								RemoteControlFragment.ir4
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							case 5:
								RemoteControlFragment.ir5
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							case 6:
								RemoteControlFragment.ir6
										.setBackgroundColor(Color.argb(255, 58,
												151, 253));
								break;
							}
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else if (cmd.equals("getassociate")) {
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					// The "datas" array goes to AssociateFragment to build the group members; a
					// reply without it changes nothing.
					if (control.has("datas")) {
						JSONArray datas = control.getJSONArray("datas");
						AssociateFragment.JsonToAssociateSensor(
								MainActivity.this, datas);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("getdoscenemode")) {
				// Gateways without the command reply with a fixed text, which leaves gDoSceneMode
				// unchanged.
				if (!response.equals("getdoscenemode doesn't exist")) {
					try {
						gDoSceneMode = Integer.parseInt(response.split("<br>")[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (cmd.equals("getgroupnumber")) {
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					JSONArray dataArray = control.getJSONArray("datas");
					JSONObject obj = dataArray.getJSONObject(0);
					// The "val" text of the first entry becomes the group count; any failure is
					// logged and leaves the old value.
					gAssociateGroupNumber = Integer.parseInt(obj.getString("val"));
				} catch (Exception e) {
					Log.e("ice", "Error: " + e.getMessage());
				}
			} else if (cmd.equals("usercodeget")) {
				try {
					JSONObject object = new JSONObject(response);
					JSONObject control = object.getJSONObject("control");
					JSONArray dataArray = control.getJSONArray("datas");
					// A user code comes as exactly four entries whose "code" values are character
					// codes, so 49, 50, 51 and 52 give "1234"; any other count shows "- - - -".
					// The field is written only while that screen has asked for it.
					if (dataArray.length() == 4) {
						JSONObject objnumber1 = dataArray.getJSONObject(0);
						JSONObject objnumber2 = dataArray.getJSONObject(1);
						JSONObject objnumber3 = dataArray.getJSONObject(2);
						JSONObject objnumber4 = dataArray.getJSONObject(3);

						int number1 = objnumber1.getInt("code");
						int number2 = objnumber2.getInt("code");
						int number3 = objnumber3.getInt("code");
						int number4 = objnumber4.getInt("code");
						String code = Character.toString((char) number1)
								+ Character.toString((char) number2)
								+ Character.toString((char) number3)
								+ Character.toString((char) number4);

						if (BasicSensorFragment.gUserCodeGet) {
							BasicSensorFragment.usercode.setText(code);
						}

					} else {
						if (BasicSensorFragment.gUserCodeGet) {
							BasicSensorFragment.usercode.setText("- - - -");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cmd.equals("getplatform")) {
				if (!response.equals("getplatform doesn't exist")) {
					try {
						gPlatform = response.split("<br>")[0];
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A gateway without the command has answered too: the start goes on.
				gIsPlatform = true;
			} else if (cmd.equals("getcheckbox")) {
				// The room and scene page counts follow the checkbox data, so their pagers are
				// told in the same step that replaces it.
				CheckBoxFragment.checkBoxInfo = new Gson().fromJson(response, CheckBoxInfo.class);
				if (mIsUiInitialized) {
					roomFragment.updateRoomInfos();
					sceneFragment.updateSceneAdapter();
				}
				// A "type" of "" asks for a refresh of the settings checkboxes. onPageSelected
				// sends that type when no data refresh is due, and "page" otherwise.
				if (bundle.getString("type").equals(""))
					settingFragment.UpdateCheckbox();
			}
		}
	};

	/**
	 * OK sends doFirmwareUpdate, whose "update_firmware" reply starts status polling in the
	 * receiver.
	 */
	private void showUpdateFirmwareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_title_new_firmware));
		builder.setMessage(getString(R.string.dialog_msg_new_firmware));
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetworkManager.doFirmwareUpdate(MainActivity.this,
								"update_firmware");
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	private void showNoUpdateFirmwareToast() {
		Toast.makeText(this, getString(R.string.toast_no_need_update_firmware),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Parses "eventLog" into Event objects and, as side effects, stores "send.dat_ts" and handles
	 * scene progress and removal messages. The scene fields are read before the events, so a reply
	 * lacking one of them yields no events; a JSON error returns the events parsed so far.
	 */
	private LinkedList<Event> fromResponseGetEvents(String response) {
		LinkedList<Event> events = new LinkedList<Event>();
		try {
			JSONObject obj = new JSONObject(response);
			JSONArray array = obj.getJSONArray("eventLog");
			dataUpdateTimeStamp = obj.getLong("send.dat_ts");
			int size = array.length();
            if (gGatewayVersion != 2) {
                gSceneDoFlag = obj.getInt("scene_exec_check_enable");
                gSceneSucessFlag = obj.getInt("scene_success");
                gTotalDevice = obj.getInt("scene_device_number_total");
                gSuccessDevice = obj.getInt("scene_device_success_number");
                gAppRestart = obj.getInt("gateway_app_star");
                // A nonzero "gateway_app_star" resets currentSeq, so every event in this reply
                // passes the receiver's filter.
                if (gAppRestart != 0) {
                    currentSeq = 0;
                }
                // While a scene runs, progress shows as "success/total", for example "3/5".
                if (gSceneDoFlag == 1) {
                    if (successdevicetoast == null) {
                        successdevicetoast = Toast.makeText(MainActivity.this,
                                gSuccessDevice + "/" + gTotalDevice,
                                Toast.LENGTH_SHORT);
                    }
                    successdevicetoast.setText(gSuccessDevice + "/" + gTotalDevice);
                    if (gTotalDevice != 0) {
                        successdevicetoast.show();
                    }
                }

                // A change of gSceneDoFlag to any value other than 1 reports the result once. A
                // "scene_success" of 0 shows "failed n/m" and blanks the scene tile icon for three
                // seconds; otherwise the text is "Success" or "Successfully Send Command", as
                // gDoSceneMode selects.
                if (gSceneDoFlag != gSceneDoLastFlag) {
                    if (gSceneDoFlag != 1) {
                        if (gSceneSucessFlag == 0) {
                            if (SceneFragment.gDoSceneView != null) {
                                ImageView view = (ImageView) SceneFragment.gDoSceneView
                                        .findViewById(R.id.imageView1);
                                BitmapDrawable drawable = (BitmapDrawable) view
                                        .getDrawable();
                                // The tile's bitmap is kept in gTempIcon so the timer below can
                                // restore it.
                                gTempIcon = drawable.getBitmap();
                                view.setImageResource(R.drawable.nothing);
                                SceneFragment.gDoSceneView.getBackground()
                                        .setAlpha(255);
                            }
                            if (successdevicetoast == null) {
                                successdevicetoast = Toast.makeText(
                                        MainActivity.this, "failed "
                                                + gSuccessDevice + "/" + gTotalDevice,
                                        Toast.LENGTH_SHORT);
                            }
                            successdevicetoast.setText("failed " + gSuccessDevice
                                    + "/" + gTotalDevice);
                            if (gTotalDevice != 0) {
                                successdevicetoast.show();
                            }

                            new CountDownTimer(3000, 1000) {
                                @Override
                                public void onFinish() {
                                    if (SceneFragment.gDoSceneView != null) {
                                        ImageView tmpimage = (ImageView) SceneFragment.gDoSceneView
                                                .findViewById(R.id.imageView1);
                                        tmpimage.setImageBitmap(gTempIcon);
                                        SceneFragment.gDoSceneView
                                                .getBackground().setAlpha(
                                                255);
                                        // Clearing the view reference ends the handling of this
                                        // scene's result.
                                        SceneFragment.gDoSceneView = null;
                                    }
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                            }.start();
                        } else {
                            if (SceneFragment.gDoSceneView != null) {
                                SceneFragment.gDoSceneView.getBackground()
                                        .setAlpha(255);
                                SceneFragment.gDoSceneView = null;
                            }
                            if (successdevicetoast == null) {
                                successdevicetoast = Toast.makeText(
                                        MainActivity.this, "Success "
                                                + gSuccessDevice + "/" + gTotalDevice,
                                        Toast.LENGTH_SHORT);
                            }
                            if (gDoSceneMode == 1) {
                                successdevicetoast.setText("Success "
                                        + gSuccessDevice + "/" + gTotalDevice);
                            } else {
                                successdevicetoast
                                        .setText("Successfully Send Command "
                                                + gSuccessDevice + "/"
                                                + gTotalDevice);
                            }
                            if (gTotalDevice != 0) {
                                successdevicetoast.show();
                            }

                        }
                    }
                }

                // While a removal is pending, each event reply that reaches this block shows
                // "Device is removing" and counts up. Counts 0 to 29 show that text; the 31st
                // reply shows "Device remove failed", resets the count and clears the flag. An
                // event with code 1003 clears the flag earlier.
                if (BasicSensorFragment.gRemoveDeviceFlag) {
                    if (gRemoveCount < 30) {
                        if (successdevicetoast == null) {
                            successdevicetoast = Toast.makeText(
                                    MainActivity.this, "Device is removing",
                                    Toast.LENGTH_SHORT);
                        }
                        successdevicetoast.setText("Device is removing");
                        successdevicetoast.show();
                        gRemoveCount++;
                    } else {
                        if (successdevicetoast == null) {
                            successdevicetoast = Toast.makeText(
                                    MainActivity.this, "Device remove failed",
                                    Toast.LENGTH_SHORT);
                        }
                        successdevicetoast.setText("Device remove failed");
                        successdevicetoast.show();
                        gRemoveCount = 0;
                        BasicSensorFragment.gRemoveDeviceFlag = false;
                    }
                }
                // Saved after the checks, so the next reply compares against this one.
                gSceneDoLastFlag = gSceneDoFlag;
            }
			for (int i = 0; i < size; ++i) {
				JSONObject event = array.getJSONObject(i);
				// Events with code 0x12C4 (4804) carry a "meter" object; the others get an empty
				// Meter. "msg" is optional and becomes "" when missing, while every other field is
				// required, and a missing one stops the parsing of the remaining events.
				if (event.getInt("eventCode") == 0x12C4) {
					events.add(new Event(event.getLong("timeStamp"), event
							.getInt("uid"), event.getInt("channelID"), event
							.getInt("eventCode"), event.optString("msg"), event
							.getInt("sequence"), Sensor.composeSensor(
							MainActivity.this,
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("dataUnit"),
							event.getInt("funcType")),
							new Meter(event.getJSONObject("meter")), event
									.getInt("dataUnit")));
				} else {
					events.add(new Event(event.getLong("timeStamp"), event
							.getInt("uid"), event.getInt("channelID"), event
							.getInt("eventCode"), event.optString("msg"), event
							.getInt("sequence"), Sensor.composeSensor(
							MainActivity.this,
							event.getInt("basicValue"),
							event.getInt("sensorValue"),
							event.getInt("dataUnit"),
							event.getInt("funcType")), new Meter(), event
							.getInt("dataUnit")));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		longInfo(response);
		return events;
	}

	/**
	 * Walks the text in 4000-character steps by recursion: 9000 characters recurse on 5000 and
	 * then on 1000.
	 */
	public static void longInfo(String str) {
		if (str.length() > 4000) {
			longInfo(str.substring(4000));
		}
	}

	/**
	 * Runs once, from the first get_server_data reply. It reads the screen size first, then builds
	 * the fragments and tabs, then loads the settings page's start-up data; the splash hides after
	 * two seconds.
	 */
	private void initUi() {
		splashView = (SplashView) this.findViewById(R.id.splashView);
		sensorListView.updateCamera();
		getDeviceSize();
		initMainFragmentAndTabs();

		settingFragment.getDataWhenAppOnCreated();

		new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				splashView.hideSplashWithAnimation();
			}
		}.start();
	}

	public static int deviceWidth, deviceHeight;

	/**
	 * Stores the display size in pixels in the static deviceWidth and deviceHeight.
	 */
	private void getDeviceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		deviceWidth = size.x;
		deviceHeight = size.y;
	}

	private void initMainFragmentAndTabs() {
		macroFragment = new MacroFragment();
		roomFragment = new RoomFragment();
		sceneFragment = new SceneFragment();
		scheduleFragment = new ScheduleFragment();
		sensorFragment = new SensorFragment();
		settingFragment = new SettingFragment();

		// Wires one click listener per tab; position is copied into a final local for the
		// listener.
		for (int i = 0; i < SIZE; ++i) {
			final int position = i;
			icons[position] = (LinearLayout) this.findViewById(ICON_ID[i]);
			icons[position].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Each tap hands the last parsed lists back to their fragments and ends any
					// add-sensor mode before switching pages.
					scheduleFragment.updateScheduleInfos(scheduleInfos);
					macroFragment.updateMacroInfos(macroInfos);
					sceneFragment.updateSceneInfos(sceneInfos);
					roomFragment.updateRoomInfos(roomInfos);
					if (gRoomAddSensorFlag || gSceneAddSensorFlag
							|| gMacroAddEventFlag || gMacroAddSensorFlag
							|| gScheduleAddSensorFlag
							|| gAssociateAddSensorFlag) {
						AddSensorEnd(MainActivity.this);
					}

					ispagechange = false;

					if (position == SETTING) {
						// The settings tab opens without the lock check while the event loop is
						// failing. Otherwise a checkbox or server-data refresh is requested, but
						// the lock test reads the checkbox data already held, not that refresh.
						if (gConnectFailed) {
							viewPager.setCurrentItem(position, false);
						} else {
							if (gGWVersion < gGWCompareVersion) {
								NetworkManager.getServerData(MainActivity.this,
										"normal");
							} else {
								NetworkManager.GetCheckBox(MainActivity.this,
										"page");
							}
							if (CheckBoxFragment.checkBoxInfo.user_lock == 1) {
								showSecurityLoginDialog();
							} else {
								viewPager.setCurrentItem(SETTING, false);
								ispagechange = true;
							}
						}
					}
					if (position != SETTING) {
						viewPager.setCurrentItem(position, false);
						ispagechange = true;
					}

					// The tapped tab turns blue, except the settings tab, whose colour the dialog
					// or onPageSelected sets. The other tabs turn grey only if the pager moved.
					for (int j = 0; j < SIZE; ++j) {
						ImageView iv = (ImageView) icons[j].getChildAt(0);
						TextView tv = (TextView) icons[j].getChildAt(1);
						if (j == position) {
							if (j != SETTING) {
								iv.setImageDrawable(getResources().getDrawable(
										ICON_RES_P[j]));
								tv.setTextColor(Color.parseColor("#0068d9"));
							}
						} else {
							if (ispagechange) {
								iv.setImageDrawable(getResources().getDrawable(
										ICON_RES[j]));
								tv.setTextColor(Color.parseColor("#7c7c7c"));
							}
						}
					}
				}

			});
		}

		viewPager = (ViewPager) findViewById(R.id.main_pager);
		final ViewPagerAdapter viewAdapter = new ViewPagerAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(viewAdapter);
		// All six pages stay alive offscreen, so each static fragment keeps its page.
		viewPager.setOffscreenPageLimit(SIZE);

		mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// When an event reply has a newer timestamp than the last server data, the data is
				// fetched again by the version rule. Otherwise, at or above gGWCompareVersion,
				// only GetCheckBox with type "" is sent.
				if (doesUiNeedUpdate()) {
					Log.e("ice", "page");
					if (gGWVersion < gGWCompareVersion) {
						NetworkManager.getServerData(MainActivity.this,
								"normal");
					} else {
						NetworkManager.GetCheckBox(MainActivity.this, "page");
					}
				} else {
					if (gGWVersion >= gGWCompareVersion) {
						NetworkManager.GetCheckBox(MainActivity.this, "");
					}
				}
				for (int j = 0; j < SIZE; ++j) {
					ImageView iv = (ImageView) icons[j].getChildAt(0);
					TextView tv = (TextView) icons[j].getChildAt(1);

					if (j == position) {
						iv.setImageDrawable(getResources().getDrawable(
								ICON_RES_P[j]));
						tv.setTextColor(Color.parseColor("#0068d9"));
					} else {
						iv.setImageDrawable(getResources().getDrawable(
								ICON_RES[j]));
						tv.setTextColor(Color.parseColor("#7c7c7c"));
					}
				}
				// Dragging from the sensor list is allowed on every page except the sensor and
				// settings pages.
				sensorListView.setDragEnable(isSensorDraggable());
				((BaseFragment) viewAdapter.getItem(position)).reset();
				// Selecting the scene, sensor or room page turns on that page's camera view and
				// turns off the other two; the other pages leave them as they were.
				if (position == SCENE) {
					sensorFragment.disableMonitor();
					sceneFragment.enableIPCAM();
					roomFragment.disableMonitor();
				}
				if (position == SENSOR) {
					if (gJumpFragment != true) {
						showFirstFragment();
					}
					sensorFragment.enableMonitor();
					sceneFragment.disableIPCAM();
					roomFragment.disableMonitor();
				}
				if (position == ROOM) {
					sensorFragment.disableMonitor();
					sceneFragment.disableIPCAM();
					roomFragment.enableMonitor();
				}
				gJumpFragment = false;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		viewPager.setOnPageChangeListener(mOnPageChangeListener);
		// finally set initial center view
		viewPager.setCurrentItem(SCENE, false);
	}

	/**
	 * True when the latest event reply's timestamp differs from the copy taken at the last
	 * get_server_data reply. With data read at 500 and an event reply at 520 it is true; the next
	 * data reply copies 520, and it turns false.
	 */
	public static boolean doesUiNeedUpdate() {
		return !(uiUpdateTimeStamp == dataUpdateTimeStamp);
	}

	private boolean isSensorDraggable() {
		int index = viewPager.getCurrentItem();
		return !((index == SENSOR) || (index == SETTING));
	}

	/**
	 * Handles returns from the QR scanner and the image choosers. A successful scan goes to both
	 * the sensor list and the settings page. Pick or capture results go to the scene chooser if
	 * gSceneCamImage is set, or else to the room chooser if gRoomCamImage is set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.e("ice", "requestCode : " + requestCode);
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		// Turned back on so the next pause ends the process again.
		mShouldFinish = true;
		String scanContent = null;
		if (resultCode == RESULT_OK && null != scanResult) {
			scanContent = scanResult.getContents();
			sensorListView.setQRcodeResult(scanContent);
			settingFragment.setQRcodeResult(scanContent);
		}
		if (gSceneCamImage) {
			Log.e("dean", "gSceneCamImage");
			if (resultCode == RESULT_OK
					&& (requestCode == ChooserType.REQUEST_PICK_PICTURE
							|| requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
				sceneFragment.imageChooserManager.submit(requestCode, intent);
			}
			gSceneCamImage = false;
		}
		else if (gRoomCamImage) {
			Log.e("dean", "gRoomCamImage");
			if (resultCode == RESULT_OK
					&& (requestCode == ChooserType.REQUEST_PICK_PICTURE
							|| requestCode == ChooserType.REQUEST_CAPTURE_PICTURE)) {
				roomFragment.imageChooserManager.submit(requestCode, intent);
			}
			gRoomCamImage = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Pops the platform fragment manager's back stack first; with nothing on it, each page
		// finishes the activity.
		int index = getFragmentManager().getBackStackEntryCount();
		if (index != 0) {
			getFragmentManager().popBackStack();
		} else {
			int viewpagerIndex = viewPager.getCurrentItem();
			switch (viewpagerIndex) {
			case SENSOR:
				finish();
				break;
			case ROOM:
				finish();
				break;
			case SCHEDULE:
				finish();
				break;
			default:
				finish();
				break;
			}
		}
	}

	/**
	 * Maps page positions to the static fragments. It is built after initMainFragmentAndTabs
	 * creates them, and a position outside 0..5 yields null.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			switch (position) {
			case SENSOR:
				result = sensorFragment;
				break;
			case ROOM:
				result = roomFragment;
				break;
			case SCENE:
				result = sceneFragment;
				break;
			case MACRO:
				result = macroFragment;
				break;
			case SCHEDULE:
				result = scheduleFragment;
				break;
			case SETTING:
				result = settingFragment;
			}
			return result;
		}

		@Override
		public int getCount() {
			return SIZE;
		}
	}

	public Interface getInterface() {
		return interfaces.get(currentIface);
	}

	@Override
	public void startGetDevice() {
		// Turns on device polling and sends the first request; the getdevice branch repeats it
		// each second.
		repeatGetDevice = true;
		NetworkManager.getDevice(MainActivity.this,
				interfaces.get(currentIface).uid);
	}

	@Override
	public void stopGetDevice() {
		repeatGetDevice = false;
	}

	@Override
	public void showSensorDetailFragment(BasicSensorFragment f) {
		// Highlights the matching sensor in the main list and resets the others, then shows the
		// detail view on the sensor page with the scene IPCAM view turned off.
		if (f.getSensor() != null) {
			for (Sensor sensor : sensorListView.getSensors()) {
				if (sensor.isTheSameSensor(f.getSensor())) {
					sensor.getSensorView().setImageToBackground(
							R.drawable.bg_sensor_touch);
				} else {
					sensor.getSensorView().setImageToBackground(
							R.drawable.bg_sensor);
				}
			}
		}

		sensorFragment.showSensorDetailFragment(f);
		sceneFragment.disableIPCAM();
		viewPager.setCurrentItem(SENSOR, false);
	}

	@Override
	public void SensorListViewAddToRoom(
			RoomFragment.MyGridViewAdapter myGridViewAdapter, RoomInfo roomInfo) {
		// Tap variant of adding to a room. A sensor already in any room is refused with a toast,
		// and cameras and the gateway siren are left out silently. The room gets its own copy
		// registered with SensorObservable, and the gateway receives one target, for example
		// {"rooms":[{"targets":[{"dev":5,"ch":1,"if":256}],"title":"Kitchen"}]}.
		Sensor sensor = sensorListView.getClickedSensor();

		for (RoomInfo info : RoomFragment.getRoomInfos()) {
			for (Sensor s : info.sensors) {
				if (s.isTheSameSensor(sensor)) {
					Toast.makeText(this, getString(R.string.toast_sensor_added),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		if ((sensor.getChannel().functype != Sensor.CameraSensor)
				&& (sensor.getChannel().functype != Sensor.GatewaySiren)) {
			for (Sensor s : roomInfo.sensors) {
				if (s.isTheSameSensor(sensor)) {
					return;
				}
			}

			Sensor s;
			s = new Sensor(getApplicationContext(), sensor);
			SensorObservable.sSensorObservable.addObserver(s);

			roomInfo.sensors.add(s);
			myGridViewAdapter.updateSensorList(roomInfo.sensors);
			SensorObservable.sSensorObservable
					.showRoomIcon(MainActivity.this, sensor);

			try {
				JSONObject targets = new JSONObject();
				targets.put("dev", sensor.getDevice().uid);
				targets.put("ch", sensor.getChannel().chid);
				targets.put("if", sensor.getInterface().uid);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(targets);

				JSONObject room = new JSONObject();
				room.put("targets", jsonArray);
				room.put("title", roomInfo.title);

				JSONArray rooms = new JSONArray();
				rooms.put(room);
				JSONObject params = new JSONObject();
				params.put("rooms", rooms);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}

		}
		// The sensor list is redrawn after every outcome except the early returns above.
		sensorListView.updateSensors(this, interfaces);

	}

	@Override
	public void SensorListViewAddToScene(
			SceneFragment.MyGridViewAdapter myGridViewAdapter,
			SceneInfo sceneInfo) {
		// Scene comps are added without a duplicate check. The gateway siren is sent as a built-in
		// siren of type 0 instead of a target; any other sensor goes out as one comp naming dev,
		// ch and if.
		Sensor sensor = sensorListView.getClickedSensor();
		sceneInfo.sensorComps.add(new SensorComps(MainActivity.this, sensor, 0));

		if (sensor.getChannel().functype == Sensor.GatewaySiren) {
			sceneInfo.siren = new BuildinSiren(0);
			try {
				JSONObject siren = new JSONObject();
				siren.put("siren_type", 0);

				JSONObject action = new JSONObject();
				action.put("buildinSiren", siren);
				action.put("title", sceneInfo.title);

				JSONArray scenes = new JSONArray();
				scenes.put(action);
				JSONObject params = new JSONObject();
				params.put("scenes", scenes);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}
		} else {
			try {
				JSONObject target = new JSONObject();
				target.put("dev", sensor.getDevice().uid);
				target.put("ch", sensor.getChannel().chid);
				target.put("if", sensor.getInterface().uid);

				JSONObject comp = new JSONObject();
				comp.put("target", target);

				JSONArray comps = new JSONArray();
				comps.put(comp);
				JSONObject action = new JSONObject();
				action.put("comps", comps);
				action.put("title", sceneInfo.title);

				JSONArray scenes = new JSONArray();
				scenes.put(action);
				JSONObject params = new JSONObject();
				params.put("scenes", scenes);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}
		}

		myGridViewAdapter.updateSensorList(sceneInfo.sensorComps);
		sensorListView.updateSensors(this, interfaces);

	}

	@Override
	public void SensorListViewAddMacroSensor(
			MacroFragment.MyGridViewAdapter myGridViewAdapter,
			MacroInfo macroInfo) {
		// Works as for scenes, one level deeper: the scene object is placed under "scene" in a
		// macro identified by its title.
		Sensor sensor = sensorListView.getClickedSensor();
		SensorComps sensorComps = new SensorComps(MainActivity.this, sensor, 0);
		macroInfo.sceneInfo.sensorComps.add(sensorComps);

		if (sensor.getChannel().functype == Sensor.GatewaySiren) {
			macroInfo.sceneInfo.siren = new BuildinSiren(0);
			try {
				JSONObject siren = new JSONObject();
				siren.put("siren_type", 0);

				JSONObject action = new JSONObject();
				action.put("buildinSiren", siren);
				action.put("title", macroInfo.sceneInfo.title);

				JSONObject macro = new JSONObject();
				macro.put("title", macroInfo.title);
				macro.put("scene", action);

				JSONArray macros = new JSONArray();
				macros.put(macro);
				JSONObject params = new JSONObject();
				params.put("macros", macros);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}

		} else {
			try {
				JSONObject target = new JSONObject();
				target.put("dev", sensor.getDevice().uid);
				target.put("ch", sensor.getChannel().chid);
				target.put("if", sensor.getInterface().uid);

				JSONObject comp = new JSONObject();
				comp.put("target", target);

				JSONArray comps = new JSONArray();
				comps.put(comp);
				JSONObject action = new JSONObject();
				action.put("comps", comps);
				action.put("title", macroInfo.sceneInfo.title);

				JSONObject macro = new JSONObject();
				macro.put("title", macroInfo.title);
				macro.put("scene", action);

				JSONArray macros = new JSONArray();
				macros.put(macro);
				JSONObject params = new JSONObject();
				params.put("macros", macros);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}
		}
		sensorListView.updateSensors(this, interfaces);
		myGridViewAdapter.updateSensorList(macroInfo.sceneInfo.sensorComps);
	}

	@Override
	public void SensorListViewAddMacroEvent(RelativeLayout eventLayout,
			MacroInfo macroInfo) {
		Sensor sensor = sensorListView.getClickedSensor();

		// The trigger sensor is replaced only for function types in LEGAL_MACRO_EVENT_SENSOR. The
		// old trigger sensor is unregistered first; Temperature triggers use dataunit 1, and the
		// others use 0.
		for (int functionType : BaseFragment.LEGAL_MACRO_EVENT_SENSOR) {
			if (sensor.getChannel().functype == functionType) {
				if (macroInfo.trigger.getSensor() != null) {
					SensorObservable.sSensorObservable
							.removeObserver(macroInfo.trigger.getSensor());
				}
				Sensor s = new Sensor(getApplicationContext(), sensor);
				if (s.getChannel().functype == Sensor.Temperature) {
					macroInfo.trigger.dataunit = 1;
				} else {
					macroInfo.trigger.dataunit = 0;
				}
				macroInfo.trigger.setSensor(s);
			}
		}
		
		// The threshold defaults follow the tapped sensor's type whether or not the trigger was
		// replaced: SmartButton -1, CO2 above 200, AirSensor above 20.
		if (sensor.getChannel().functype == Sensor.SmartButton) {
			macroInfo.trigger.threshold = -1;
		} else if (sensor.getChannel().functype == Sensor.CO2) {
			macroInfo.trigger.threshold = 200;
			macroInfo.trigger.op = ">";
		} else if (sensor.getChannel().functype == Sensor.AirSensor) {
			macroInfo.trigger.threshold = 20;
			macroInfo.trigger.op = ">";
		}
		
		// The trigger sent is the macro's current trigger sensor. If there is none, the null
		// access throws inside this try and is printed.
		try {
			JSONObject target = new JSONObject();
			target.put("ch", macroInfo.trigger.getSensor().getChannel().chid);
			target.put("dev", macroInfo.trigger.getSensor().getDevice().uid);
			target.put("if", macroInfo.trigger.getSensor().getInterface().uid);

			JSONObject trigger = new JSONObject();
			trigger.put("threshold", macroInfo.trigger.threshold);
			trigger.put("duration", macroInfo.trigger.duration);
			trigger.put("op", macroInfo.trigger.op);
			if (macroInfo.trigger.getSensor().getChannel().functype == Sensor.Temperature) {
				trigger.put("dataunit", 1);
			} else {
				trigger.put("dataunit", 0);
			}
			trigger.put("target", target);

			JSONArray triggers = new JSONArray();
			triggers.put(trigger);

			JSONObject macro = new JSONObject();
			macro.put("title", macroInfo.title);
			macro.put("triggers", triggers);

			JSONArray macros = new JSONArray();
			macros.put(macro);
			JSONObject params = new JSONObject();
			params.put("macros", macros);
			NetworkManager.JsonSetAll(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs MacroAddEventMode to have stored the coverflow adapter; after the notify, the add
		// mode ends.
		MacroCoverflowAdapter.notifyDataSetChanged();

		AddSensorEnd(this);
	}

	@Override
	public void SensorListViewAddScheduleSensor(
			ScheduleFragment.MyGridViewAdapter myGridViewAdapter,
			ScheduleInfo scheduleInfo) {
		// The schedule is named by its title; its macro and scene go out with empty titles.
		Sensor sensor = sensorListView.getClickedSensor();
		scheduleInfo.macroInfo.sceneInfo.sensorComps.add(new SensorComps(
				MainActivity.this, sensor, 0));

		if (sensor.getChannel().functype == Sensor.GatewaySiren) {
			scheduleInfo.macroInfo.sceneInfo.siren = new BuildinSiren(0);
			try {
				JSONObject siren = new JSONObject();
				siren.put("siren_type", 0);

				JSONObject action = new JSONObject();
				action.put("buildinSiren", siren);
				action.put("title", "");

				JSONObject macro = new JSONObject();
				macro.put("title", "");
				macro.put("scene", action);

				JSONObject schedule = new JSONObject();
				schedule.put("title", scheduleInfo.title);
				schedule.put("macro", macro);

				JSONArray schedules = new JSONArray();
				schedules.put(schedule);
				JSONObject params = new JSONObject();
				params.put("schedules", schedules);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}

		} else {
			try {
				JSONObject target = new JSONObject();
				target.put("dev", sensor.getDevice().uid);
				target.put("ch", sensor.getChannel().chid);
				target.put("if", sensor.getInterface().uid);

				JSONObject comp = new JSONObject();
				comp.put("target", target);

				JSONArray comps = new JSONArray();
				comps.put(comp);
				JSONObject action = new JSONObject();
				action.put("comps", comps);
				action.put("title", "");

				JSONObject macro = new JSONObject();
				macro.put("title", "");
				macro.put("scene", action);

				JSONObject schedule = new JSONObject();
				schedule.put("title", scheduleInfo.title);
				schedule.put("macro", macro);

				JSONArray schedules = new JSONArray();
				schedules.put(schedule);
				JSONObject params = new JSONObject();
				params.put("schedules", schedules);
				NetworkManager.JsonSetAll(params);
			} catch (Exception e) {
				Log.e("addSensorItem", "Error: " + e.getMessage());
			}
		}

		sensorListView.updateSensors(this, interfaces);
		myGridViewAdapter
				.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);

	}

	@Override
	public void showFirstFragment() {
		// Shows the detail of the sensor list's first entry on the sensor page.
		BasicSensorFragment f = sensorListView.getFirstFragment();
		sensorFragment.showSensorDetailFragment(f);
	}

	@Override
	public synchronized void removeCamera(CameraDevice cameraDevice) {
		// Removes the first camera with the same uid, refreshes the camera views and shows the
		// first sensor again; the method is synchronized on this activity.
		Iterator<CameraDevice> iterator = sCameraDevices.iterator();
		while (iterator.hasNext()) {
			CameraDevice device = iterator.next();
			if (device.uid.equals(cameraDevice.uid)) {
				iterator.remove();
				break;
			}
		}

		updateCamera();
		BasicSensorFragment f = sensorListView.getFirstFragment();
		sensorFragment.showSensorDetailFragment(f);
	}

	@Override
	public void updateSensorInfoInOneSensorFragment(String title,
			Sensor newSensor) {
		// Forwards a sensor change from a detail view to the schedule page.
		scheduleFragment.updateSensorInfoFromSceneFragment(title, newSensor);
	}

	public void updateCamera() {
		// Re-runs page selection for the current page, so its camera settings are applied to the
		// new camera list; it needs initUi to have set the listener.
		sceneFragment.updateCamera();
		sensorListView.updateCameraAdapter();
		mOnPageChangeListener.onPageSelected(getCurrentPageIndex());
	}

	public int getCurrentPageIndex() {
		return viewPager.getCurrentItem();
	}

	@Override
	public void RoomAddSensorMode(
			RoomFragment.MyGridViewAdapter myGridViewAdapter, RoomInfo roomInfo) {
		// Each call toggles room add mode. The target room and adapter are kept for the
		// sensor-list callbacks, and the list is redrawn to show the mode.
		if (gRoomAddSensorFlag) {
			gRoomAddSensorFlag = false;
		} else {
			gRoomAddSensorFlag = true;
		}
		gRoomInfo = roomInfo;
		gRoomGridViewAdapter = myGridViewAdapter;
		sensorListView.updateSensors(this, interfaces);
	}

	@Override
	public void SceneAddSensorMode(
			SceneFragment.MyGridViewAdapter myGridViewAdapter,
			SceneInfo sceneInfo) {
		if (gSceneAddSensorFlag) {
			gSceneAddSensorFlag = false;
		} else {
			gSceneAddSensorFlag = true;
		}
		gSceneInfo = sceneInfo;
		gSceneGridViewAdapter = myGridViewAdapter;
		sensorListView.updateSensors(this, interfaces);
	}

	/**
	 * Add-sensor modes. Each mode method toggles its own flag, so more than one can be on at once;
	 * AddSensorEnd, also reached by a tab tap, clears them all.
	 */
	public static Boolean gRoomAddSensorFlag = false;
	public static Boolean gSceneAddSensorFlag = false;
	public static Boolean gMacroAddEventFlag = false;
	public static Boolean gMacroAddSensorFlag = false;
	public static Boolean gScheduleAddSensorFlag = false;
	public static Boolean gAssociateAddSensorFlag = false;
	public static RoomFragment.MyGridViewAdapter gRoomGridViewAdapter;
	public static SceneFragment.MyGridViewAdapter gSceneGridViewAdapter;
	public static MacroFragment.MyGridViewAdapter gMacroGridViewAdapter;
	public static ScheduleFragment.MyGridViewAdapter gScheduleGridViewAdapter;
	public static AssociateFragment.AssociateGridViewAdapter gAssociateGridViewAdapter;

	/**
	 * Leaves every add mode and redraws the sensor list.
	 */
	public static void AddSensorEnd(Context ctx) {
		gRoomAddSensorFlag = false;
		gSceneAddSensorFlag = false;
		gMacroAddEventFlag = false;
		gMacroAddSensorFlag = false;
		gScheduleAddSensorFlag = false;
		gAssociateAddSensorFlag = false;
		sensorListView.updateSensors(ctx, interfaces);
	}

	@Override
	public void reconnectGateway() {
		// The sensor list and interfaces are emptied first, so the devices of the old connection
		// disappear until new replies arrive.
		sensorListView.updateSensors(this, null);
		interfaces.clear();
		// A gateway reached by its address has no tunnel to stop.
		if (p2pTunnel != null)
			p2pTunnel.stop();
		connectGateway(mUid, mUserName, mPassword);
	}

	/**
	 * Last "gateway_app_star" value from an event reply.
	 */
	private int gAppRestart = 0;
	private boolean gGatewaysiren = false;
	private boolean gSettingflag = false;

	@Override
	public void showRoomSensorDetailFragment(BasicSensorFragment f) {
		roomFragment.showSensorDetailFragment(f);
	}

	@Override
	public void addSensorItem(
			RoomFragment.MyGridViewAdapter myGridViewAdapter, RoomInfo roomInfo) {
		// The same steps as SensorListViewAddToRoom, using the dragged sensor, but the sensor list
		// is not redrawn.
		Sensor dragSensor = sensorListView.getDraggedSensor();
		for (RoomInfo info : RoomFragment.getRoomInfos()) {
			for (Sensor s : info.sensors) {
				if (s.isTheSameSensor(dragSensor)) {
					Toast.makeText(this, getString(R.string.toast_sensor_added),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		if ((dragSensor.getChannel().functype == Sensor.CameraSensor)
				|| (dragSensor.getChannel().functype == Sensor.GatewaySiren)) {
			return;
		}
		for (Sensor s : roomInfo.sensors) {
			if (s.isTheSameSensor(dragSensor)) {
				return;
			}
		}

		Sensor s;
		s = new Sensor(getApplicationContext(), dragSensor);
		SensorObservable.sSensorObservable.addObserver(s);

		roomInfo.sensors.add(s);
		myGridViewAdapter.updateSensorList(roomInfo.sensors);
		SensorObservable.sSensorObservable
				.showRoomIcon(MainActivity.this, dragSensor);

		try {
			JSONObject targets = new JSONObject();
			targets.put("dev", dragSensor.getDevice().uid);
			targets.put("ch", dragSensor.getChannel().chid);
			targets.put("if", dragSensor.getInterface().uid);
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(targets);

			JSONObject room = new JSONObject();
			room.put("targets", jsonArray);
			room.put("title", roomInfo.title);

			JSONArray rooms = new JSONArray();
			rooms.put(room);
			JSONObject params = new JSONObject();
			params.put("rooms", rooms);
			NetworkManager.JsonSetAll(params);
		} catch (Exception e) {
			Log.e("addSensorItem", "Error: " + e.getMessage());
		}
	}

	@Override
	public void removeSensorItem(
			RoomFragment.MyGridViewAdapter myGridViewAdapter, RoomInfo roomInfo,
			int id) {
		// Removes the dragged sensor from the room, hides its room icon, unregisters it and sends
		// a JsonDelete naming its dev, ch and if; the id argument is not read.
		Sensor dragSensor = roomFragment.getDraggedSensor();
		int uid = dragSensor.getDevice().uid;
		SensorObservable.sSensorObservable.hideRoomIcon(MainActivity.this,
				dragSensor);
		roomInfo.sensors.remove(dragSensor);
		myGridViewAdapter.updateSensorList(roomInfo.sensors);
		SensorObservable.sSensorObservable.removeObserver(dragSensor);

		try {
			JSONObject targets = new JSONObject();
			targets.put("dev", dragSensor.getDevice().uid);
			targets.put("ch", dragSensor.getChannel().chid);
			targets.put("if", dragSensor.getInterface().uid);
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(targets);

			JSONObject room = new JSONObject();
			room.put("targets", jsonArray);
			room.put("title", roomInfo.title);

			JSONArray rooms = new JSONArray();
			rooms.put(room);
			JSONObject params = new JSONObject();
			params.put("rooms", rooms);
			NetworkManager.JsonDelete(params);
		} catch (Exception e) {
			Log.e("addSensorItem", "Error: " + e.getMessage());
		}
	}

	// Removing one channel of a composite device (32/33/34) also removes its sibling channels
	@Override
	public void removeSensorItem(
			RoomFragment.MyGridViewAdapter myGridViewAdapter, RoomInfo roomInfo,
			Sensor dragSensor) {
		// Unlike the overload above, this one changes only the room list and the observers;
		// nothing goes to the gateway.
		int uid = dragSensor.getDevice().uid;
		if (dragSensor.getChannel().functype == Sensor.ThermostatFan) {
			roomInfo.sensors.remove(dragSensor);
			myGridViewAdapter.updateSensorList(roomInfo.sensors);
			SensorObservable.sSensorObservable.removeObserver(dragSensor);
			// After a removal, i is stepped back so the sensor that moved into slot i is checked
			// too. For [Mode 5, Temp 5, Light 7] with Fan 5 dragged, both thermostat channels go
			// and Light 7 stays.
			for (int i = 0; i <= roomInfo.sensors.size() - 1; i++) {
				if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatMode)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				} else if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatTemperature)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				}
			}
		} else if (dragSensor.getChannel().functype == Sensor.ThermostatMode) {
			roomInfo.sensors.remove(dragSensor);
			myGridViewAdapter.updateSensorList(roomInfo.sensors);
			SensorObservable.sSensorObservable.removeObserver(dragSensor);
			for (int i = 0; i <= roomInfo.sensors.size() - 1; i++) {
				if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatFan)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				} else if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatTemperature)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				}
			}
		} else if (dragSensor.getChannel().functype == Sensor.ThermostatTemperature) {
			roomInfo.sensors.remove(dragSensor);
			myGridViewAdapter.updateSensorList(roomInfo.sensors);
			SensorObservable.sSensorObservable.removeObserver(dragSensor);
			for (int i = 0; i <= roomInfo.sensors.size() - 1; i++) {
				if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatMode)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				} else if ((roomInfo.sensors.get(i).getChannel().functype == Sensor.ThermostatFan)
						&& (roomInfo.sensors.get(i).getDevice().uid == uid)) {
					Sensor child = roomInfo.sensors.get(i);
					roomInfo.sensors.remove(child);
					myGridViewAdapter.updateSensorList(roomInfo.sensors);
					SensorObservable.sSensorObservable.removeObserver(child);
					i--;
				}
			}
		} else {
			roomInfo.sensors.remove(dragSensor);
			myGridViewAdapter.updateSensorList(roomInfo.sensors);
			SensorObservable.sSensorObservable.removeObserver(dragSensor);
		}
	}

	@Override
	public void setSceneHomepage(ImageView imageView) {
	}

	@Override
	public boolean addSensorItem(SceneFragment.MyGridViewAdapter myGridViewAdapter,
			SceneInfo sceneInfo) {
		// Returns true when the drag was handled, including a refused duplicate, and false when
		// the sensor is not in LEGAL_SENSOR. A remote control may be added more than once.
		Sensor dragSensor = sensorListView.getDraggedSensor();
		int uid = dragSensor.getDevice().uid;
		if (dragSensor != null) {
			for (int functionType : BaseFragment.LEGAL_SENSOR) {
				if (dragSensor.getChannel().functype == functionType) {
					for (SensorComps sensorComps : sceneInfo.sensorComps) {
						if (sensorComps.sensor.isTheSameSensor(dragSensor)
								&& (dragSensor.getChannel().functype != Sensor.RemoteControl)) {
							Toast.makeText(
									this,
									getString(R.string.toast_sensor_added_in_scene),
									Toast.LENGTH_SHORT).show();
							return true;
						}
					}

					sceneInfo.sensorComps.add(new SensorComps(MainActivity.this,
							dragSensor, 0));

					if (dragSensor.getChannel().functype == Sensor.GatewaySiren) {
						sceneInfo.siren = new BuildinSiren(0);
						try {
							JSONObject siren = new JSONObject();
							siren.put("siren_type", 0);

							JSONObject action = new JSONObject();
							action.put("buildinSiren", siren);
							action.put("title", sceneInfo.title);

							JSONArray scenes = new JSONArray();
							scenes.put(action);
							JSONObject params = new JSONObject();
							params.put("scenes", scenes);
							NetworkManager.JsonSetAll(params);
						} catch (Exception e) {
							Log.e("addSensorItem", "Error: " + e.getMessage());
						}
					} else {
						try {
							JSONObject target = new JSONObject();
							target.put("dev", dragSensor.getDevice().uid);
							target.put("ch", dragSensor.getChannel().chid);
							target.put("if", dragSensor.getInterface().uid);

							JSONObject comp = new JSONObject();
							comp.put("target", target);

							JSONArray comps = new JSONArray();
							comps.put(comp);
							JSONObject action = new JSONObject();
							action.put("comps", comps);
							action.put("title", sceneInfo.title);

							JSONArray scenes = new JSONArray();
							scenes.put(action);
							JSONObject params = new JSONObject();
							params.put("scenes", scenes);
							NetworkManager.JsonSetAll(params);
						} catch (Exception e) {
							Log.e("addSensorItem", "Error: " + e.getMessage());
						}
					}

					myGridViewAdapter.updateSensorList(sceneInfo.sensorComps);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void removeSensorItem(
			SceneFragment.MyGridViewAdapter myGridViewAdapter, SceneInfo sceneInfo,
			int id) {
		// The comp is found by object identity with the dragged sensor. For a remote control, a
		// nonzero comp value is sent as "if" instead of the interface uid. The sensor is
		// unregistered whether or not a comp matched.
		Sensor dragSensor = sceneFragment.getDraggedSensor();
		int uid = dragSensor.getDevice().uid;
		Iterator<SensorComps> iterator = sceneInfo.sensorComps.iterator();
		while (iterator.hasNext()) {
			SensorComps sensorComps = iterator.next();
			if (sensorComps.sensor == dragSensor) {
				iterator.remove();
				if (sensorComps.sensor.getChannel().functype == Sensor.GatewaySiren) {
					sceneInfo.siren = null;
					try {
						JSONObject siren = new JSONObject();
						siren.put("siren_type", 0);

						JSONObject action = new JSONObject();
						action.put("buildinSiren", siren);
						action.put("title", sceneInfo.title);

						JSONArray scenes = new JSONArray();
						scenes.put(action);
						JSONObject params = new JSONObject();
						params.put("scenes", scenes);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				} else {
					try {
						JSONObject target = new JSONObject();
						target.put("dev", dragSensor.getDevice().uid);
						target.put("ch", dragSensor.getChannel().chid);
						if (dragSensor.getChannel().functype == Sensor.RemoteControl) {
							if (sensorComps.value == 0) {
								target.put("if", dragSensor.getInterface().uid);
							} else {
								target.put("if", sensorComps.value);
							}
						} else
						{
							target.put("if", dragSensor.getInterface().uid);
						}

						JSONObject comp = new JSONObject();
						comp.put("target", target);

						JSONArray comps = new JSONArray();
						comps.put(comp);
						JSONObject action = new JSONObject();
						action.put("comps", comps);
						action.put("title", sceneInfo.title);

						JSONArray scenes = new JSONArray();
						scenes.put(action);
						JSONObject params = new JSONObject();
						params.put("scenes", scenes);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				}
				break;
			}
		}
		myGridViewAdapter.updateSensorList(sceneInfo.sensorComps);
		SensorObservable.sSensorObservable.removeObserver(dragSensor);
	}

	// Drag Event In Macro
	@Override
	public boolean addMacroEventItem(RelativeLayout eventLayout,
			MacroInfo macroInfo) {
		// Drag variant of setting the macro trigger: only the local trigger changes and nothing is
		// sent. The return value tells the caller whether the sensor was accepted.
		Sensor sensor = sensorListView.getDraggedSensor();
		for (int functionType : BaseFragment.LEGAL_MACRO_EVENT_SENSOR) {
			if (sensor.getChannel().functype == functionType) {
				if (macroInfo.trigger.getSensor() != null) {
					SensorObservable.sSensorObservable
							.removeObserver(macroInfo.trigger.getSensor());
				}
				Sensor s = new Sensor(getApplicationContext(), sensor);
				if (s.getChannel().functype == Sensor.Temperature) {
					macroInfo.trigger.dataunit = 1;
				} else {
					macroInfo.trigger.dataunit = 0;
				}
				macroInfo.trigger.setSensor(s);
				return true;
			}
		}
		Toast.makeText(this, getString(R.string.toast_sensor_cant_added),
				Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void removeMacroEventItem(RelativeLayout eventLayout,
			MacroInfo macroInfo) {
	}

	// Drag Sensor In Macro
	@Override
	public void addMacroSceneSensorItem(
			MacroFragment.MyGridViewAdapter myGridViewAdapter, MacroInfo macroInfo) {
		// Same as the scene drag handler, with the scene placed under "scene" in a macro
		// identified by its title.
		Sensor sensor = sensorListView.getDraggedSensor();
		for (int functionType : BaseFragment.LEGAL_SENSOR) {
			if (sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : macroInfo.sceneInfo.sensorComps) {
					if (sensorComps.sensor.isTheSameSensor(sensor)
							&& (sensor.getChannel().functype != Sensor.RemoteControl)) {
						Toast.makeText(
								this,
								getString(R.string.toast_sensor_added_in_scene),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				SensorComps sensorComps = new SensorComps(MainActivity.this,
						sensor, 0);
				macroInfo.sceneInfo.sensorComps.add(sensorComps);

				if (sensor.getChannel().functype == Sensor.GatewaySiren) {
					macroInfo.sceneInfo.siren = new BuildinSiren(0);
					try {
						JSONObject siren = new JSONObject();
						siren.put("siren_type", 0);

						JSONObject action = new JSONObject();
						action.put("buildinSiren", siren);
						action.put("title", macroInfo.sceneInfo.title);

						JSONObject macro = new JSONObject();
						macro.put("title", macroInfo.title);
						macro.put("scene", action);

						JSONArray macros = new JSONArray();
						macros.put(macro);
						JSONObject params = new JSONObject();
						params.put("macros", macros);
						NetworkManager.JsonSetAll(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}

				} else {
					try {
						JSONObject target = new JSONObject();
						target.put("dev", sensor.getDevice().uid);
						target.put("ch", sensor.getChannel().chid);
						target.put("if", sensor.getInterface().uid);

						JSONObject comp = new JSONObject();
						comp.put("target", target);

						JSONArray comps = new JSONArray();
						comps.put(comp);
						JSONObject action = new JSONObject();
						action.put("comps", comps);
						action.put("title", macroInfo.sceneInfo.title);

						JSONObject macro = new JSONObject();
						macro.put("title", macroInfo.title);
						macro.put("scene", action);

						JSONArray macros = new JSONArray();
						macros.put(macro);
						JSONObject params = new JSONObject();
						params.put("macros", macros);
						NetworkManager.JsonSetAll(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				}
				myGridViewAdapter
						.updateSensorList(macroInfo.sceneInfo.sensorComps);
				return;
			}
		}
		Toast.makeText(this, getString(R.string.toast_sensor_cant_added),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void removeMacroSceneSensorItem(
			MacroFragment.MyGridViewAdapter myGridViewAdapter, MacroInfo macroInfo,
			Sensor dragSensor) {
		int uid = dragSensor.getDevice().uid;
		// There is no break after a match, so every comp holding the same sensor object is
		// removed, each with its own delete request.
		Iterator<SensorComps> iterator = macroInfo.sceneInfo.sensorComps.iterator();
		while (iterator.hasNext()) {
			SensorComps sensorComps = iterator.next();
			if (sensorComps.sensor == dragSensor) {
				iterator.remove();
				if (sensorComps.sensor.getChannel().functype == Sensor.GatewaySiren) {
					macroInfo.sceneInfo.siren = null;
					try {
						JSONObject siren = new JSONObject();
						siren.put("siren_type", 0);

						JSONObject action = new JSONObject();
						action.put("buildinSiren", siren);
						action.put("title", macroInfo.sceneInfo.title);

						JSONObject macro = new JSONObject();
						macro.put("title", macroInfo.title);
						macro.put("scene", action);

						JSONArray macros = new JSONArray();
						macros.put(macro);
						JSONObject params = new JSONObject();
						params.put("macros", macros);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				} else {
					try {
						JSONObject target = new JSONObject();
						target.put("dev", dragSensor.getDevice().uid);
						target.put("ch", dragSensor.getChannel().chid);
						if (dragSensor.getChannel().functype == Sensor.RemoteControl) {
							if (sensorComps.value == 0) {
								target.put("if", dragSensor.getInterface().uid);
							} else {
								target.put("if", sensorComps.value);
							}
						} else {
							target.put("if", dragSensor.getInterface().uid);
						}

						JSONObject comp = new JSONObject();
						comp.put("target", target);

						JSONArray comps = new JSONArray();
						comps.put(comp);
						JSONObject action = new JSONObject();
						action.put("comps", comps);
						action.put("title", macroInfo.sceneInfo.title);

						JSONObject macro = new JSONObject();
						macro.put("title", macroInfo.title);
						macro.put("scene", action);

						JSONArray macros = new JSONArray();
						macros.put(macro);
						JSONObject params = new JSONObject();
						params.put("macros", macros);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				}
			}
			myGridViewAdapter
					.updateSensorList(macroInfo.sceneInfo.sensorComps);
			SensorObservable.sSensorObservable.removeObserver(dragSensor);
		}
	}

	// Drag Event Setting
	@Override
	public void MacroAddEventMode(RelativeLayout eventLayout, MacroInfo macroInfo,
			PagerAdapter coverflowAdapter) {
		// Toggles macro event mode and stores the coverflow adapter, the macro and the event
		// layout for the tap callback.
		if (gMacroAddEventFlag) {
			gMacroAddEventFlag = false;
		} else {
			gMacroAddEventFlag = true;
		}
		MacroCoverflowAdapter = coverflowAdapter;
		gMacroInfo = macroInfo;
		gMacroEventLayout = eventLayout;
		sensorListView.updateSensors(this, interfaces);
	}

	@Override
	public void MacroDelEventItem(MacroInfo macroInfo, PagerAdapter coverflowAdapter) {
		// Ends any macro add mode, then deletes the trigger on the gateway and resets it locally;
		// the reset happens only when building and sending the delete did not throw.
		if (gMacroAddEventFlag || gMacroAddSensorFlag) {
			AddSensorEnd(this);
		}
		if ((macroInfo.trigger != null)
				&& (macroInfo.trigger.getSensor() != null)) {
			try {
				JSONObject target = new JSONObject();
				target.put("ch", macroInfo.trigger.getSensor().getChannel().chid);
				target.put("dev", macroInfo.trigger.getSensor().getDevice().uid);
				target.put("if", macroInfo.trigger.getSensor().getInterface().uid);

				JSONObject trigger = new JSONObject();
				trigger.put("target", target);

				JSONArray triggers = new JSONArray();
				triggers.put(trigger);

				JSONObject macro = new JSONObject();
				macro.put("title", macroInfo.title);
				macro.put("triggers", triggers);

				JSONArray macros = new JSONArray();
				macros.put(macro);
				JSONObject params = new JSONObject();
				params.put("macros", macros);
				NetworkManager.JsonDelete(params);

				macroInfo.trigger = new Trigger();
			} catch (Exception e) {
				Log.e("eventContentLayout", "Error: " + e.getMessage());
			}
		}
		coverflowAdapter.notifyDataSetChanged();
	}

	// Drag Sensor Setting
	@Override
	public void MacroAddSensorMode(
			MacroFragment.MyGridViewAdapter myGridViewAdapter, MacroInfo macroInfo) {
		// Toggles macro sensor mode and keeps the macro and its adapter for the sensor-list
		// callbacks.
		if (gMacroAddSensorFlag) {
			gMacroAddSensorFlag = false;
		} else {
			gMacroAddSensorFlag = true;
		}
		gMacroInfo = macroInfo;
		gMacroGridViewAdapter = myGridViewAdapter;
		sensorListView.updateSensors(this, interfaces);
	}

	@Override
	public void addSchduleSceneSensorItem(
			ScheduleFragment.MyGridViewAdapter myGridViewAdapter,
			ScheduleInfo scheduleInfo) {
		// Same as the macro drag handler, nested under a schedule identified by its title, with
		// empty macro and scene titles.
		Sensor sensor = sensorListView.getDraggedSensor();
		int uid = sensor.getDevice().uid;
		for (int functionType : BaseFragment.LEGAL_SENSOR) {
			if (sensor.getChannel().functype == functionType) {
				for (SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
					if (sensorComps.sensor.isTheSameSensor(sensor)
							&& (sensor.getChannel().functype != Sensor.RemoteControl)) {
						Toast.makeText(
								this,
								getString(R.string.toast_sensor_added_in_schedule),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				scheduleInfo.macroInfo.sceneInfo.sensorComps.add(new SensorComps(
						MainActivity.this, sensor, 0));

				if (sensor.getChannel().functype == Sensor.GatewaySiren) {
					scheduleInfo.macroInfo.sceneInfo.siren = new BuildinSiren(
							0);
					try {
						JSONObject siren = new JSONObject();
						siren.put("siren_type", 0);

						JSONObject action = new JSONObject();
						action.put("buildinSiren", siren);
						action.put("title", "");

						JSONObject macro = new JSONObject();
						macro.put("title", "");
						macro.put("scene", action);

						JSONObject schedule = new JSONObject();
						schedule.put("title", scheduleInfo.title);
						schedule.put("macro", macro);

						JSONArray schedules = new JSONArray();
						schedules.put(schedule);
						JSONObject params = new JSONObject();
						params.put("schedules", schedules);
						NetworkManager.JsonSetAll(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				} else {
					try {
						JSONObject target = new JSONObject();
						target.put("dev", sensor.getDevice().uid);
						target.put("ch", sensor.getChannel().chid);
						target.put("if", sensor.getInterface().uid);

						JSONObject comp = new JSONObject();
						comp.put("target", target);

						JSONArray comps = new JSONArray();
						comps.put(comp);
						JSONObject action = new JSONObject();
						action.put("comps", comps);
						action.put("title", "");

						JSONObject macro = new JSONObject();
						macro.put("title", "");
						macro.put("scene", action);

						JSONObject schedule = new JSONObject();
						schedule.put("title", scheduleInfo.title);
						schedule.put("macro", macro);

						JSONArray schedules = new JSONArray();
						schedules.put(schedule);
						JSONObject params = new JSONObject();
						params.put("schedules", schedules);
						NetworkManager.JsonSetAll(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				}

				myGridViewAdapter
						.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
				return;
			}
		}
		Toast.makeText(this, getString(R.string.toast_sensor_cant_added),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void removeSchduleSceneSensorItem(
			ScheduleFragment.MyGridViewAdapter myGridViewAdapter,
			ScheduleInfo scheduleInfo, Sensor dragSensor) {
		int uid = dragSensor.getDevice().uid;
		// The observer is dropped first; the comp itself is removed only after its delete JSON is
		// built, right before the delete is sent.
		for (int i = 0; i <= scheduleInfo.macroInfo.sceneInfo.sensorComps.size() - 1; i++) {
			if (scheduleInfo.macroInfo.sceneInfo.sensorComps.get(i).sensor == dragSensor) {
				SensorObservable.sSensorObservable.removeObserver(dragSensor);

				if (scheduleInfo.macroInfo.sceneInfo.sensorComps.get(i).sensor
						.getChannel().functype == Sensor.GatewaySiren) {
					scheduleInfo.macroInfo.sceneInfo.siren = null;
					try {
						JSONObject siren = new JSONObject();
						siren.put("siren_type", 0);

						JSONObject action = new JSONObject();
						action.put("buildinSiren", siren);
						action.put("title", "");

						JSONObject macro = new JSONObject();
						macro.put("title", "");
						macro.put("scene", action);

						JSONObject schedule = new JSONObject();
						schedule.put("title", scheduleInfo.title);
						schedule.put("macro", macro);

						JSONArray schedules = new JSONArray();
						schedules.put(schedule);
						JSONObject params = new JSONObject();
						params.put("schedules", schedules);
						scheduleInfo.macroInfo.sceneInfo.sensorComps.remove(i);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				} else {
					try {
						JSONObject target = new JSONObject();
						target.put("dev", dragSensor.getDevice().uid);
						target.put("ch", dragSensor.getChannel().chid);
						if (dragSensor.getChannel().functype == Sensor.RemoteControl) {
							if (scheduleInfo.macroInfo.sceneInfo.sensorComps.get(i).value == 0) {
								target.put("if", dragSensor.getInterface().uid);
							} else {
								target.put("if",
										scheduleInfo.macroInfo.sceneInfo.sensorComps
												.get(i).value);
							}
						} else {
							target.put("if", dragSensor.getInterface().uid);
						}

						JSONObject comp = new JSONObject();
						comp.put("target", target);

						JSONArray comps = new JSONArray();
						comps.put(comp);
						JSONObject action = new JSONObject();
						action.put("comps", comps);
						action.put("title", "");

						JSONObject macro = new JSONObject();
						macro.put("title", "");
						macro.put("scene", action);

						JSONObject schedule = new JSONObject();
						schedule.put("title", scheduleInfo.title);
						schedule.put("macro", macro);

						JSONArray schedules = new JSONArray();
						schedules.put(schedule);
						JSONObject params = new JSONObject();
						params.put("schedules", schedules);
						scheduleInfo.macroInfo.sceneInfo.sensorComps.remove(i);
						NetworkManager.JsonDelete(params);
					} catch (Exception e) {
						Log.e("addSensorItem", "Error: " + e.getMessage());
					}
				}
				myGridViewAdapter
						.updateSensorList(scheduleInfo.macroInfo.sceneInfo.sensorComps);
			}
		}
	}

	// Drag Sensor Setting
	@Override
	public void ScheduleAddSensorMode(
			ScheduleFragment.MyGridViewAdapter myGridViewAdapter,
			ScheduleInfo scheduleInfo) {
		// Toggles schedule sensor mode and keeps the schedule and its adapter for the sensor-list
		// callbacks.
		if (gScheduleAddSensorFlag) {
			gScheduleAddSensorFlag = false;
		} else {
			gScheduleAddSensorFlag = true;
		}
		gScheduleInfo = scheduleInfo;
		gScheduleGridViewAdapter = myGridViewAdapter;
		sensorListView.updateSensors(this, interfaces);
	}

	/**
	 * Callback for the next event with code 1001; setOnDeviceAdded installs it.
	 */
	public interface OnDeviceIncluded {
		public void onIncluded();
	}

	public void setOnDeviceAdded(OnDeviceIncluded lis) {
		mOnDeviceIncluded = lis;
	}

	/**
	 * Callback for the next event with code 1003; setOnDeviceExcluded installs it.
	 */
	public interface OnDeviceExcluded {
		public void onExcluded();
	}

	public void setOnDeviceExcluded(OnDeviceExcluded lis) {
		mOnDeviceExcluded = lis;
	}

	@Override
	public void AssociateAddSensorMode(
			AssociateFragment.AssociateGridViewAdapter myGridViewAdapter,
			Sensor sensor, int groupSize) {
		// Toggles associate mode and stores the group size and sensor in gAssociateGroup and
		// gAssociateSensor for the sensor-list callbacks.
		if (gAssociateAddSensorFlag) {
			gAssociateAddSensorFlag = false;
		} else {
			gAssociateAddSensorFlag = true;
		}
		gAssociateGroup = groupSize;
		gAssociateSensor = sensor;
		gAssociateGridViewAdapter = myGridViewAdapter;
		sensorListView.updateSensors(this, interfaces);
	}

	public static int gAssociateGroup;
	public static Sensor gAssociateSensor;

	/**
	 * Reads "lang" and "region" from the "home.automation" preferences. The value "default-lang"
	 * keeps the current configuration's locale; otherwise lang "zh" with region "TW" gives zh_TW.
	 * The chosen locale becomes the JVM default and is written into the resources.
	 */
	private void changeLocale() {
		SharedPreferences prefs = getSharedPreferences("home.automation",
				MODE_PRIVATE);
		String lang = prefs.getString("lang", "default-lang");
		Locale locale;
		if (lang.equals("default-lang")) {
			locale = getResources().getConfiguration().locale;
		} else {
			String region = prefs.getString("region", "");
			locale = new Locale(lang, region);
		}

		Configuration config = new Configuration();
		Locale.setDefault(locale);
		config.locale = locale;

		Resources resources = getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * Compares the input with the credentials used to log in. A mismatch or cancel goes back to
	 * the scene page. icons[SETTING] is the settings tab.
	 */
	private void showSecurityLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		final View v = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.setting_security, null);
		builder.setTitle(R.string.dialog_tittle_security_login);
		builder.setView(v);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String username = ((EditText) v
								.findViewById(R.id.username)).getText()
								.toString();
						String password = ((EditText) v
								.findViewById(R.id.password)).getText()
								.toString();
						final TextView tv = (TextView) icons[SETTING]
								.getChildAt(1);
						final ImageView iv = (ImageView) icons[SETTING]
								.getChildAt(0);

						// Both values must match exactly, case included. On success the settings
						// tab is highlighted here, because the tap handler left it uncoloured; on
						// failure it is greyed and the pager returns to the scene page.
						if (!mUserName.equals(username)
								|| !mPassword.equals(password)) {
							viewPager.setCurrentItem(SCENE, false);
							Toast.makeText(
									MainActivity.this,
									getString(R.string.toast_error_password_not_matched),
									Toast.LENGTH_LONG).show();
							iv.setImageDrawable(getResources().getDrawable(
									ICON_RES[SETTING]));
							tv.setTextColor(Color.parseColor("#7c7c7c"));
						} else {
							viewPager.setCurrentItem(SETTING, false);
							iv.setImageDrawable(getResources().getDrawable(
									ICON_RES_P[SETTING]));
							tv.setTextColor(Color.parseColor("#0068d9"));
							ispagechange = true;
						}
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						viewPager.setCurrentItem(SCENE, false);
					}
				});
		builder.show();
	}

	/**
	 * Returns the display density factor, for example 1.5 on a 240 dpi screen.
	 */
	public static float getDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return dm.density;
	}
	
	/**
	 * Multiplies dp by that factor: 110 dp at density 1.5 is 165 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * getDensity(context);
	}
}
