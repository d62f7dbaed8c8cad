/*
 * Shows a grid of device sensors above a pager of camera snapshot pages, plus a settings button
 * whose menu runs the include, exclude, reset, add-camera, door phone, notification and RTSP
 * flows. updateSensors flattens each interface's device channels into the shared sensors list that
 * SensorListAdapter draws. The adapter chooses each row's click behaviour from MainActivity's
 * static add-mode flags, so the same grid is used both for browsing and for picking sensors for
 * rooms, scenes, macros, schedules and associations. The gateway flows call NetworkManager
 * statically with the current interface uid, wait on CountDownTimers, and keep open dialogs in
 * public fields so that later callbacks can check and dismiss them. The host context must
 * implement CallbackListener and, for the menu flows, be a MainActivity; either the three-argument
 * constructor or initView must run before any other call.
 */
package com.ralmevex.me.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.fragment.AssociateFragment;
import com.ralmevex.me.fragment.BaseFragment;
import com.ralmevex.me.fragment.CheckBoxFragment;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.BlankSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.sensor.RTSPFragment;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorListView extends LinearLayout {

	public static Boolean DragModeFlag = false;
	/**
	 * Caps how many cameras the add dialog accepts, and sets how many camera pages the pager keeps
	 * alive on each side of the current page.
	 */
	private static final int CAMERA_LIMIT = 4;
	/**
	 * Live list that listAdapter draws. updateSensors refills it in place, so whenever interfaces
	 * were given, index 0 holds the Sensor built from the context alone.
	 */
	private List<Sensor> sensors;
	private ImageView settingImg, breathImg;
	private GridView listView;
	private View pagerLayout;
	private SensorListAdapter listAdapter;
	/**
	 * draggedSensor is set by SensorDragListener when a drag starts. clickedSensor is set by the
	 * adapter's pick-mode click handlers just before they call the matching CallbackListener
	 * method, so the host reads it through getClickedSensor.
	 */
	private Sensor draggedSensor, clickedSensor;
	/**
	 * This is the host context cast to CallbackListener; the three-argument constructor and
	 * initView set it.
	 */
	private CallbackListener listener;
	/**
	 * Guards startBreathDevice so that only one fade-in/fade-out chain runs at a time.
	 */
	private boolean isBreathing;
	private Context context;
	private ViewPager viewPager;
	public CameraViewPagerAdapter viewAdapter;
	private CirclePageIndicator indicator;
	/**
	 * Pages built from MainActivity.sCameraDevices. setDragEnable walks this list, so it must be
	 * rebuilt together with the pager's pages.
	 */
	private List<CameraDevice.CameraSensorView> mCameraSensorViews;
	/**
	 * Set to true when the RTSP menu item opens its fragment.
	 */
	private boolean gJumpRTSPFlag = false;
	/**
	 * Kept as fields so the waiting dialogs' dismiss listeners can cancel the pending five-second
	 * timer.
	 */
	private CountDownTimer gExcludeTimer = null;
	private CountDownTimer gIncludeTimer = null;
	/**
	 * Built once and kept until a camera is added successfully, so Cancel or a rejected OK keeps
	 * the typed text for the next opening.
	 */
	public AlertDialog addCamDialog;
	/**
	 * A field so that both the LAN search pick and setQRcodeResult can write into the add-camera
	 * dialog's UID box.
	 */
	public EditText uidInput;
	public AlertDialog saveDialog;
	public AlertDialog reloadDialog;
	/**
	 * Holds the settings menu dialog. During an include flow it holds the waiting dialog instead,
	 * because showIncludeChangemodeDialog and showChangemodeDialog overwrite it.
	 */
	public AlertDialog settingDialog;
	/**
	 * Both include flows share this field. Each of their end paths checks that it is still
	 * showing, so abort and save are sent only once.
	 */
	public AlertDialog includeDialog;
	public AlertDialog excludeDialog;
	public AlertDialog resetDialog;
	public AlertDialog searchLanCameraDialog;
	private TextView btnDoorPhone;
	/**
	 * Read by the notification dialog's close button so the dialog can dismiss itself.
	 */
	public AlertDialog setNotificationDialog;

	/**
	 * This constructor builds the camera pager as well. Like initView, it sets the context field
	 * that the door phone, notification and reset helpers read.
	 */
	public SensorListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// init must run first because the later steps use the views it looks up.
		init(context);
		initCameraDevices();
		initSensorList(context);
		initSettingButton(context);
		// Throws ClassCastException unless the context implements CallbackListener.
		listener = (CallbackListener) context;
		this.context = context;
	}

	/**
	 * Only calls super. Every field stays null until initView runs, and the camera pager has no
	 * adapter until updateCamera is called.
	 */
	public SensorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Implemented by the host. The add-to methods are called after clickedSensor has been set, and
	 * stopGetDevice and startGetDevice back the two detect helpers below.
	 */
	public interface CallbackListener {
		public void SensorListViewAddToScene(SceneFragment.MyGridViewAdapter gSceneGridViewAdapter,
				SceneInfo gSceneInfo);

		public void SensorListViewAddToRoom(RoomFragment.MyGridViewAdapter gRoomGridViewAdapter, RoomInfo gRoomInfo);

		public void SensorListViewAddMacroEvent(RelativeLayout gMacroEventLayout, MacroInfo gMacroInfo);

		public void SensorListViewAddMacroSensor(MacroFragment.MyGridViewAdapter gMacroGridViewAdapter,
				MacroInfo gMacroInfo);

		public void SensorListViewAddScheduleSensor(ScheduleFragment.MyGridViewAdapter gGridViewAdapter,
				ScheduleInfo scheduleInfo);

		public void showSensorDetailFragment(BasicSensorFragment fragment);

		public void stopGetDevice();

		public void startGetDevice();
	}

	/**
	 * Returns the live list, not a copy. Changes made through it appear after updateList.
	 */
	public List<Sensor> getSensors() {
		return sensors;
	}

	/**
	 * Does the same setup as the three-argument constructor except initCameraDevices, so call
	 * updateCamera afterwards to build the camera pager.
	 */
	public void initView(final Context context) {
		init(context);
		initSensorList(context);
		initSettingButton(context);
		listener = (CallbackListener) context;
		this.context = context;
	}

	/**
	 * Builds a new pager adapter from MainActivity.sCameraDevices on every call and replaces the
	 * previous adapter.
	 */
	public void updateCamera() {
		initCameraDevices();
	}

	/**
	 * Chooses the detail fragment shown first. Any camera wins: the first entry of sCameraDevices
	 * opens in an IPCamSensorFragment. With no cameras, index 0 is used, unless it is a
	 * GatewaySiren while checkBoxInfo.siren is not 1; then index 1 is used. For example, with no
	 * cameras, sensors [GatewaySiren, door] and siren 0, the door's fragment is returned; with
	 * only [GatewaySiren], a blank fragment is returned.
	 */
	public BasicSensorFragment getFirstFragment() {
		int first = 0;
		BasicSensorFragment firstFragment;
		if (MainActivity.sCameraDevices.size() == 0) {
			if (sensors.size() > first) {
				if (sensors.get(first).getChannel().functype == Sensor.GatewaySiren) {
					if (CheckBoxFragment.checkBoxInfo.siren == 1) {
						firstFragment = Sensor.getSensorFragment(sensors.get(first));
					} else {
						if (sensors.size() > 1) {
							firstFragment = Sensor.getSensorFragment(sensors.get(1));
						} else {
							firstFragment = Sensor.getBlankFragment();
						}
					}
				} else {
					firstFragment = Sensor.getSensorFragment(sensors.get(first));
				}
			} else {
				firstFragment = Sensor.getBlankFragment();
			}
		} else {
			firstFragment = new IPCamSensorFragment();
			((IPCamSensorFragment) firstFragment).setCameraDevice(MainActivity.sCameraDevices.get(first));
		}
		return firstFragment;
	}

	public void updateList() {
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * The layout is inflated without a parent, so the XML root's layout params are dropped and
	 * addView gives it this LinearLayout's default params. Every view field used elsewhere is
	 * looked up here.
	 */
	private void init(final Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_sensor_list, null);
		settingImg = (ImageView) view.findViewById(R.id.setting_button);
		breathImg = (ImageView) view.findViewById(R.id.breathing_button);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		listView = (GridView) view.findViewById(R.id.listView);
		pagerLayout = view.findViewById(R.id.pagerLayout);
		addView(view);
	}

	/**
	 * Hides pagerLayout when there are no pages but never makes it visible; updateCameraAdapter
	 * and the add-camera OK handler do that.
	 */
	private void initCameraDevices() {
		mCameraSensorViews = CameraDevice.composeCameraPages(MainActivity.sCameraDevices);
		viewAdapter = new CameraViewPagerAdapter(mCameraSensorViews);
		viewPager.setAdapter(viewAdapter);
		viewPager.setOffscreenPageLimit(CAMERA_LIMIT);
		// The indicator follows the page count of the adapter that was just set.
		indicator.setViewPager(viewPager);
		if (mCameraSensorViews.size() == 0) {
			pagerLayout.setVisibility(GONE);
		}
	}

	/**
	 * The adapter holds this same list object, so the clear and add calls in updateSensors change
	 * what it shows.
	 */
	private void initSensorList(Context context) {
		sensors = new ArrayList<Sensor>();
		listAdapter = new SensorListAdapter(context, sensors);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Serves prebuilt CameraSensorView objects as pages; the object standing for each page is the
	 * view itself.
	 */
	public class CameraViewPagerAdapter extends PagerAdapter {

		private List<CameraDevice.CameraSensorView> cameraViews;

		public CameraViewPagerAdapter(List<CameraDevice.CameraSensorView> cameraSensorViews) {
			// The constructor goes through updateCameraDevices, so cameraViews is set before
			// getCount is ever asked.
			updateCameraDevices(cameraSensorViews);
		}

		public void updateCameraDevices(List<CameraDevice.CameraSensorView> cameraSensorViews) {
			cameraViews = cameraSensorViews;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return cameraViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes each notifyDataSetChanged drop and re-instantiate
			// all pages, which is how updateCameraDevices takes effect on pages already on screen.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so an identity check matches a page to its
			// view.
			return view == object;
		}

		/**
		 * Each time a page is instantiated, it is switched back to its snapshot and given a click
		 * listener that opens that camera in an IPCamSensorFragment through the host.
		 */
		CameraDevice.CameraSensorView getView(int position) {
			final CameraDevice.CameraSensorView cameraSensorView = cameraViews.get(position);
			cameraSensorView.changeToSnapshot();
			cameraSensorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IPCamSensorFragment iPCamSensorFragment = new IPCamSensorFragment();
					iPCamSensorFragment.setCameraDevice(cameraSensorView.getCameraDevice());
					listener.showSensorDetailFragment(iPCamSensorFragment);
				}
			});
			return cameraSensorView;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View cameraView = getView(position);
			container.addView(cameraView);
			return cameraView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view is removed from the container but stays in cameraViews, so the same
			// view can be added again later.
			container.removeView((View) object);
		}
	}

	/**
	 * Builds the settings menu again on every click of the setting image.
	 */
	private void initSettingButton(final Context context) {
		settingImg.setOnClickListener(new OnClickListener() {
			// The label list belongs to the click listener and is rebuilt on each click, because
			// two of the items depend on state that can change between clicks.
			ArrayList<String> arraylist = new ArrayList<String>();
			String[] items;

			@Override
			public void onClick(View v) {
				// Cleared first so that repeated clicks do not append duplicate labels.
				arraylist.clear();
				arraylist.add(getContext().getString(R.string.dialog_list_item_include));
				arraylist.add(getContext().getString(R.string.dialog_list_item_encryptioninclude));
				arraylist.add(getContext().getString(R.string.dialog_list_item_exclude));
				// Clear all is offered only when checkBoxInfo.clear_all is 1.
				if (CheckBoxFragment.checkBoxInfo.clear_all == 1) {
					arraylist.add(getContext().getString(R.string.dialog_list_item_clear_all));
				}
				arraylist.add(getContext().getString(R.string.dialog_list_item_add_camera));
				arraylist.add(getContext().getString(R.string.text_door_phone));
				// The notification item is left out when gGatewayVersion is 2.
				if (MainActivity.gGatewayVersion != 2) {
					arraylist.add(getContext().getString(R.string.text_notification));
				}
				arraylist.add(getContext().getString(R.string.text_rtsp_camera));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Items appear conditionally, so positions shift. With clear_all 1 and
				// gGatewayVersion not 2 there are 8 items: include, encryption include, exclude,
				// clear all, add camera, door phone, notification, RTSP. Without those two items,
				// add camera sits at index 3. The handler therefore matches the chosen label text,
				// not the index. The -1 means nothing is preselected.
				builder.setSingleChoiceItems(arraylist.toArray(new String[arraylist.size()]), -1,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (arraylist.get(which).equals(getContext().getString(R.string.dialog_list_item_include))) {
									// Plain include sends the command with flag 1 and encryption
									// include sends flag 0. Both include dialogs send flag 0 again
									// when they end by abort or by timeout.
									NetworkManager.sendIncludeCommandToDevice("zwnosecure",
											((MainActivity) context).getInterface().uid, 1);
									showIncludeChangemodeDialog();
								} else if (arraylist.get(which)
										.equals(getContext().getString(R.string.dialog_list_item_encryptioninclude))) {
									NetworkManager.sendIncludeCommandToDevice("zwnosecure",
											((MainActivity) context).getInterface().uid, 0);
									showChangemodeDialog();
								} else if (arraylist.get(which).equals(getContext().getString(R.string.dialog_list_item_exclude))) {
									// Exclude sends nothing here; showExcludeChangemodeDialog
									// starts by sending an abort.
									showExcludeChangemodeDialog();
								} else if (arraylist.get(which)
										.equals(getContext().getString(R.string.dialog_list_item_clear_all))) {
									showResetDialog();
								} else if (arraylist.get(which)
										.equals(getContext().getString(R.string.dialog_list_item_add_camera))) {
									ShowCameraChose();
								} else if (arraylist.get(which).equals(getContext().getString(R.string.text_door_phone))) {
									ShowDoorPhoneDialog();
								} else if (arraylist.get(which).equals(getContext().getString(R.string.text_notification))) {
									ShowNotification();
								} else if (arraylist.get(which).equals(getContext().getString(R.string.text_rtsp_camera))) {
									// The main pager jumps to page 0 without animation and a blank
									// detail fragment is shown. The RTSP fragment then replaces
									// the sensor container, and addToBackStack lets Back return to
									// the previous fragment.
									RTSPFragment rtsp = new RTSPFragment();
									gJumpRTSPFlag = true;
									MainActivity.viewPager.setCurrentItem(0, false);
									MainActivity.sensorFragment
											.showSensorDetailFragment(Sensor.getBlankFragment());
									((Activity) context).getFragmentManager().beginTransaction().addToBackStack(null)
											.replace(R.id.fragment_container_sensor, rtsp).commit();
								}
								// Closes the menu. The dialog argument is always the menu,
								// whatever settingDialog holds by now.
								dialog.dismiss();
							}

							// Shows a waiting dialog for five seconds, then opens the plain
							// include dialog. The dismiss listener cancels the timer, so closing
							// the waiting dialog early stops the include dialog from opening.
							// After onFinish the cancel has no effect.
							public void showIncludeChangemodeDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.dialog_title_setting);
								builder.setMessage(R.string.dialog_msg_setting);

								settingDialog = builder.create();
								settingDialog.show();
								settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										gIncludeTimer.cancel();
									}
								});
								// Ticks do nothing; only the end of the 5000 ms wait matters.
								gIncludeTimer = new CountDownTimer(5000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										showIncludeDialog();
										settingDialog.dismiss();
									}
								}.start();
							}

							public void showChangemodeDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.dialog_title_setting);
								builder.setMessage(R.string.dialog_msg_setting);
								settingDialog = builder.create();
								settingDialog.show();

								// As with plain include, closing the setting dialog early cancels
								// the timer, so the encryption include dialog does not open.
								settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										gIncludeTimer.cancel();
									}
								});
								// Same 5000 ms wait. Here onFinish closes the waiting dialog
								// before it opens the encryption include dialog.
								gIncludeTimer = new CountDownTimer(5000, 1000) {

									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										settingDialog.dismiss();
										showEncryptionIncludeDialog();
									}
								}.start();
							}

							// Password prompt that guards a full reset.
							public void showResetDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.toast_error_please_input_password);

								// Set up the input
								final EditText input = new EditText(context);
								// Masked text input.
								input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								builder.setView(input);
								builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String typedPassword = input.getText().toString();

										// The input is compared with NetworkManager.password. On a
										// mismatch only a toast shows, and the dialog still
										// closes, since AlertDialog buttons dismiss it.
										if (!typedPassword.equals(NetworkManager.password)) {
											Toast.makeText(context, R.string.toast_error_password_not_correct,
													Toast.LENGTH_LONG).show();
										} else {
											// After the reset the detail area goes blank, and
											// every file in the app's private files directory is
											// deleted, one deleteFile call per name from fileList.
											NetworkManager.doReset(context, ((MainActivity) context).getInterface().uid);

											MainActivity.sensorFragment
													.showSensorDetailFragment(new BlankSensorFragment());
											String[] files = context.fileList();
											for (int i = 0; i < files.length; i++) {
												context.deleteFile(files[i]);
											}
										}
									}
								});
								builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

								builder.show();
							}

							// Exclude session. A non-cancelable dialog counts down 50 seconds
							// while an abort is sent at once and the exclude command two seconds
							// later. The session ends on whichever comes first of the Abort
							// button, the timeout or OnDeviceExcluded. Each of these paths checks
							// that excludeDialog is still showing, so abort and save go out once.
							public void showExcludeDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								View view = LayoutInflater.from(context).inflate(R.layout.loading_indicator, null);
								final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);

								builder.setView(view);
								builder.setMessage(R.string.dialog_list_item_exclude);
								// Not cancelable, so Back or a touch outside cannot close the
								// dialog without running the cleanup calls.
								builder.setCancelable(false);
								builder.setPositiveButton(R.string.text_abort, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (excludeDialog != null && excludeDialog.isShowing()) {
											excludeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
										}
									}
								});
								excludeDialog = builder.create();
								excludeDialog.show();

								// This timer is never cancelled. If the dialog has already closed,
								// the isShowing check makes onFinish do nothing.
								new CountDownTimer(50000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
										// Shows the whole seconds left; for example, 12400 ms
										// shows 12.
										countdownText.setText(String.valueOf(millisUntilFinished / 1000));
									}

									@Override
									public void onFinish() {
										if (excludeDialog != null && excludeDialog.isShowing()) {
											excludeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
										}
									}
								}.start();

								// The abort is sent now and the exclude only after 2000 ms, which
								// keeps the two commands apart in time.
								NetworkManager.doAbort(context, ((MainActivity) context).getInterface().uid);
								new CountDownTimer(2000, 2000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										NetworkManager.doExclude(context, ((MainActivity) context).getInterface().uid);
									}
								}.start();
								((MainActivity) context).setOnDeviceExcluded(new MainActivity.OnDeviceExcluded() {
					
									@Override
									public void onExcluded() {
										// Same guard as the Abort button, so a callback arriving
										// after the timeout sends nothing.
										if (excludeDialog != null && excludeDialog.isShowing()) {
											excludeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
										}
									}
								});
							}

							// Same session as showIncludeDialog: an abort now, doInclude after
							// 1000 ms and a 50-second countdown. The Abort button and the timeout
							// also send the include command again with flag 0; the
							// OnDeviceIncluded ending only aborts and saves.
							public void showEncryptionIncludeDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								View view = LayoutInflater.from(context).inflate(R.layout.loading_indicator, null);
								final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);

								builder.setView(view);
								builder.setMessage(R.string.dialog_list_item_encryptioninclude);
								builder.setCancelable(false);
								builder.setPositiveButton(R.string.text_abort, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
											NetworkManager.sendIncludeCommandToDevice("zwnosecure",
													((MainActivity) context).getInterface().uid, 0);
										}
									}
								});
								includeDialog = builder.create();
								includeDialog.show();

								new CountDownTimer(50000, 1000) {

									@Override
									public void onTick(long millisUntilFinished) {
										countdownText.setText(String.valueOf(millisUntilFinished / 1000));
									}

									@Override
									public void onFinish() {
										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
											NetworkManager.sendIncludeCommandToDevice("zwnosecure",
													((MainActivity) context).getInterface().uid, 0);
										}
									}
								}.start();
								// The abort goes out now and doInclude follows one second later.
								NetworkManager.doAbort(context, ((MainActivity) context).getInterface().uid);
								new CountDownTimer(1000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										NetworkManager.doInclude(context, ((MainActivity) context).getInterface().uid);
									}
								}.start();
								((MainActivity) context).setOnDeviceAdded(new MainActivity.OnDeviceIncluded() {
									
									@Override
									public void onIncluded() {

										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
										}
									}
								});
							}

							// Plain include session, opened five seconds after the flag-1 include
							// command.
							public void showIncludeDialog() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								View view = LayoutInflater.from(context).inflate(R.layout.loading_indicator, null);
								final TextView countdownText = (TextView) view.findViewById(R.id.countdown_text);

								builder.setView(view);
								builder.setMessage(R.string.dialog_list_item_include);
								builder.setCancelable(false);
								builder.setPositiveButton(R.string.text_abort, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
											NetworkManager.sendIncludeCommandToDevice("zwnosecure",
													((MainActivity) context).getInterface().uid, 0);
										}
									}
								});
								includeDialog = builder.create();
								includeDialog.show();

								// Counts down 50 seconds, as in the other sessions.
								new CountDownTimer(50000, 1000) {

									@Override
									public void onTick(long millisUntilFinished) {
										countdownText.setText(String.valueOf(millisUntilFinished / 1000));
									}

									@Override
									public void onFinish() {
										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
											NetworkManager.sendIncludeCommandToDevice("zwnosecure",
													((MainActivity) context).getInterface().uid, 0);
										}
									}
								}.start();
								NetworkManager.doAbort(context, ((MainActivity) context).getInterface().uid);
								new CountDownTimer(1000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										NetworkManager.doInclude(context, ((MainActivity) context).getInterface().uid);
									}
								}.start();
								((MainActivity) context).setOnDeviceAdded(new MainActivity.OnDeviceIncluded() {
					
									@Override
									public void onIncluded() {
										if (includeDialog != null && includeDialog.isShowing()) {
											includeDialog.dismiss();
											NetworkManager.doAbort(context,
													((MainActivity) context).getInterface().uid);
											NetworkManager.doSave(context, ((MainActivity) context).getInterface().uid);
										}
									}
								});
							}

							// Builds the add-camera dialog only when addCamDialog is null;
							// otherwise it shows the cached dialog again with its earlier text.
							public void showAddCameraDialog() {
								if (addCamDialog == null)
								{
									// Inflated once for each cached dialog, so these views are
									// reused until a successful add clears addCamDialog.
									View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_camera, null);
									uidInput = (EditText) view.findViewById(R.id.editText1);
									EditText passwordInput = (EditText) view.findViewById(R.id.editText2);
									EditText dispalyInput = (EditText) view.findViewById(R.id.editText3);

									Button qrcode = (Button) view.findViewById(R.id.button1);
									Button searchLan = (Button) view.findViewById(R.id.button2);

									uidInput.setText("");
									passwordInput.setText("");

									qrcode.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Starts a QR scan from the activity. setQRcodeResult
											// writes the result into uidInput only while this
											// dialog is showing.
											IntentIntegrator integrator = new IntentIntegrator((Activity) context);
											integrator.setTitle("SensorListFragment");
											integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
											// MainActivity.mShouldFinish is cleared before the
											// scanner activity takes over.
											MainActivity.mShouldFinish = false;
										}
									});

									searchLan.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The search waits on the network, so it runs off the UI thread.
											new AsyncTask<Void, Void, st_LanSearchInfo[]>() {
												@Override
												protected st_LanSearchInfo[] doInBackground(Void... params) {
													// Runs on a background thread; the array it returns
													// is handed to onPostExecute on the UI thread.
													return Camera.SearchLAN();
												}

												@Override
												protected void onPostExecute(st_LanSearchInfo[] arrResp) {
													if (arrResp != null && arrResp.length > 0) {
														final LinkedList<String> uids = new LinkedList<String>();
														for (st_LanSearchInfo resp : arrResp) {
															// trim drops leading and trailing characters at or
															// below a space, which also removes zero padding.
															uids.add(new String(resp.UID).trim());
														}

														AlertDialog.Builder searchLanReslutBuilder = new AlertDialog.Builder(
																context);
														searchLanReslutBuilder.setTitle(R.string.ui_search_lan);
														searchLanReslutBuilder.setSingleChoiceItems(
																uids.toArray(new String[uids.size()]), -1,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		// A pick fills the UID box only if the add dialog is
																		// still open.
																		if (addCamDialog.isShowing() == true)
																			uidInput.setText(uids.get(which));
																		searchLanCameraDialog.dismiss();
																	}
																});
														searchLanCameraDialog = searchLanReslutBuilder.create();
														searchLanCameraDialog.show();
													} else {
														// A null or empty result gives a not-found toast.
														Toast.makeText(context, R.string.toast_error_not_found,
																Toast.LENGTH_SHORT).show();
													}
												}
											}.execute();
										}
									});

									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setView(view);
									builder.setPositiveButton(R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String uid = uidInput.getText().toString();
													String password = passwordInput.getText().toString();
													String name = dispalyInput.getText().toString();

													// Each empty field stops the add with the same
													// toast. The dialog still closes, and the cached
													// dialog keeps whatever was typed.
													if (uid.isEmpty()) {
														Toast.makeText(context, R.string.toast_error_cant_empty,
																Toast.LENGTH_SHORT).show();
														return;
													}
													if (password.isEmpty()) {
														Toast.makeText(context, R.string.toast_error_cant_empty,
																Toast.LENGTH_SHORT).show();
														return;
													}
													if (name.isEmpty()) {
														Toast.makeText(context, R.string.toast_error_cant_empty,
																Toast.LENGTH_SHORT).show();
														return;
													}

													// At CAMERA_LIMIT cameras the duplicate check still
													// runs, but the inner size check below adds nothing.
													// With 3 cameras the new one is added (count becomes
													// 4). With 4, OK closes the dialog with a toast.
													if (MainActivity.sCameraDevices.size() <= CAMERA_LIMIT) {
														for (CameraDevice cameraDevice : MainActivity.sCameraDevices) {
															if (cameraDevice.uid.equals(uid)) {
																Toast.makeText(context,
																		R.string.toast_error_duplicate_uid,
																		Toast.LENGTH_SHORT).show();
																return;
															}
														}
														// The user name is fixed to "admin". The camera
														// object is built before the limit check but is kept
														// only while under the limit.
														CameraDevice cameraDevice = new CameraDevice(context, name, uid,
																"admin", password);
														if (MainActivity.sCameraDevices.size() < CAMERA_LIMIT) {
															MainActivity.sCameraDevices.add(cameraDevice);
															// Starts the camera, refreshes the pager through
															// MainActivity and shows it. Clearing the cached
															// dialog makes the next add start with empty fields.
															cameraDevice.start(null);
															((MainActivity) context).updateCamera();
															pagerLayout.setVisibility(View.VISIBLE);
															addCamDialog = null;

															try {

																// The payload holds only this camera:
																// {"cameras":[{"display":name,"uid":uid,"password":password}]}.
																// A JSON error is logged, and the camera stays in
																// sCameraDevices.
																JSONObject camera = new JSONObject();
																camera.put("display", name);
																camera.put("uid", uid);
																camera.put("password", password);
																JSONArray cameras = new JSONArray();
																cameras.put(camera);

																JSONObject val = new JSONObject();
																val.put("cameras", cameras);
																NetworkManager.JsonSetAll(val);
															} catch (Exception e) {

																Log.e("showAddCameraDialog", "Error: " + e.getMessage());
															}
														} else {
															Toast.makeText(context, R.string.toast_error_camera_limit,
																	Toast.LENGTH_SHORT).show();
														}
													}
												}
											});
									// Cancel has no listener; the dialog just closes and stays
									// cached.
									builder.setNegativeButton(R.string.dialog_cancel, null);
									addCamDialog = builder.create();
								}
								addCamDialog.show();
							}

							// Waiting step for exclude. An abort is sent right away, and the
							// exclude dialog opens after five seconds. A local settingDialog is
							// used here, so the settingDialog field keeps the menu dialog.
							public void showExcludeChangemodeDialog() {
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.dialog_title_setting);
								builder.setMessage(R.string.dialog_msg_setting);
								final AlertDialog settingDialog = builder.create();
								settingDialog.show();

								NetworkManager.doAbort(context, ((MainActivity) context).getInterface().uid);
								settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// Closing the waiting dialog early cancels the pending
										// exclude dialog.
										gExcludeTimer.cancel();
									}
								});

								gExcludeTimer = new CountDownTimer(5000, 1000) {

									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										showExcludeDialog();
										settingDialog.dismiss();
									}
								}.start();
							}

							public void ShowCameraChose() {
								showAddCameraDialog();
							}

						});
				// Stored in settingDialog; the include flows overwrite it while their waiting
				// dialog is open.
				settingDialog = builder.create();
				settingDialog.show();
			}
		});
	}

	/**
	 * Fills the UID box only when the add dialog exists and is showing; otherwise the result is
	 * dropped.
	 */
	public void setQRcodeResult(String contents) {
		if (addCamDialog != null && addCamDialog.isShowing()) {
			uidInput.setText(contents);
		}
	}

	public void startDetectDeviceAndPauseRecieveEvent() {
		listener.startGetDevice();
	}

	public void stopDetectDeviceAndRestartRecieveEvent() {
		listener.stopGetDevice();
	}

	/**
	 * Starts an endless pulse. fadeIn (alpha 0.1 to 1.0 over 500 ms) starts fadeOut when it ends,
	 * and fadeOut starts fadeIn again, giving one full breath per second. isBreathing stops a
	 * second call from starting another chain and setting the green image again.
	 */
	public void startBreathDevice(Context ctx) {
		if (!isBreathing) {
			breathImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_breath_green));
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
					breathImg.startAnimation(fadeOut);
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
					breathImg.startAnimation(fadeIn);
				}
			});
			breathImg.startAnimation(fadeIn);
			isBreathing = true;
		}
	}

	/**
	 * Clears the running animation, resets alpha to 1 and shows the red image. Does nothing when
	 * not breathing.
	 */
	public void stopBreathDevice() {
		if (isBreathing) {
			breathImg.clearAnimation();
			breathImg.setAlpha(1.0f);
			breathImg.setImageResource(R.drawable.ic_breath_red);
			isBreathing = false;
		}
	}

	/**
	 * Rebuilds sensors in place, walking interfaces, then devices, then channels, in that order.
	 */
	public void updateSensors(Context ctx, LinkedList<Interface> interfaces) {
		// The shared observer list is emptied before any new Sensor objects are built.
		SensorObservable.observers.clear();
		sensors.clear();
		// If interfaces is null, the list stays empty, without even the leading context-only
		// Sensor.
		if (interfaces != null) {
			// This Sensor takes index 0, which getFirstFragment and the adapter's hidden-row case
			// both look at.
			sensors.add(new Sensor(ctx));
			for (Interface currentInterface : interfaces) {
				for (Device device : currentInterface.devices) {
					LinkedList<Channel> channels = device.getChannels();
					for (Channel channel : channels) {
						// In effect a channel is skipped whenever its functype and ctrltype are
						// both 0, whatever its chid or the channel count. For example, a device
						// with channels (chid 0, functype 0, ctrltype 0) and (chid 1, 5, 2) adds
						// only the second.
						if ((channels.size() > 1 && channel.chid == 0 && channel.functype == 0 && channel.ctrltype == 0)
								|| (channel.functype == 0 && channel.ctrltype == 0)) {
							continue;
						}
						sensors.add(new Sensor(ctx, currentInterface, channel, device));
					}
				}
			}
		}
		// Passes the same list object back and notifies the adapter, so the grid redraws.
		listAdapter.updateSensors(sensors);
		Log.e("ice", "Device Updated");
	}

	/**
	 * Applies a reply for one device: the first element of its "device" array replaces the device
	 * with the given uid in the current interface.
	 */
	public void UpdateSensorInfo(Context ctx, int uid, String resp) {
		Device newdevice = null;

		JSONObject jsonObj;
		JSONArray deviceJSON;
		try {
			jsonObj = new JSONObject(resp);
			deviceJSON = jsonObj.getJSONArray("device");
			newdevice = new Device(deviceJSON.getJSONObject(0));
		} catch (Exception e) {
			Log.e("UpdateSensorInfo", "Error: " + e.getMessage());
			return;
		}

		// Only the interface at MainActivity.currentIface is searched. If no device matches,
		// nothing changes and no dialog opens.
		for (int i = 0; i < MainActivity.interfaces.get(MainActivity.currentIface).devices.size(); i++) {
			Device device = MainActivity.interfaces.get(MainActivity.currentIface).devices.get(i);
			if (device.uid == uid) {
				MainActivity.interfaces.get(MainActivity.currentIface).devices.set(i, newdevice);
				// Every sensor with this device uid is updated. Only mainscene, lowbattnotify and
				// tampernotify are copied, matched by chid.
				for (int j = 0; j < sensors.size(); j++) {
					if (sensors.get(j).getDevice().uid == newdevice.uid) {
						for (int k = 0; k < newdevice.channels.size(); k++) {
							if (sensors.get(j).getChannel().chid == newdevice.channels.get(k).chid) {
								sensors.get(j).getChannel().mainscene = newdevice.channels.get(k).mainscene;
								sensors.get(j).getChannel().lowbattnotify = newdevice.channels.get(k).lowbattnotify;
								sensors.get(j).getChannel().tampernotify = newdevice.channels.get(k).tampernotify;
							}
						}
					}
				}

				// Each matching device then opens a dialog: the security dialog when gIsSecurity
				// is set, otherwise the notification dialog.
				if (MainActivity.gIsSecurity == true) {
					SetSecurity(ctx);
				} else {
					SetNotification(ctx);
				}
			}
		}
	}

	/**
	 * Every PIR sensor gets the same value; other sensors are left as they are.
	 */
	public void setPirValue(int pirValue) {
		for (Sensor sensor : sensors) {
			if (sensor.getChannel().functype == Sensor.PIR) {
				sensor.getChannel().sensorvalue = pirValue;
			}
		}
	}

	public Sensor getDraggedSensor() {
		return draggedSensor;
	}

	public Sensor getClickedSensor() {
		return clickedSensor;
	}

	/**
	 * Enabling adds long-press drag to the camera pages only. Disabling clears the long-press
	 * listeners from every sensor view and every camera page.
	 */
	public void setDragEnable(boolean dragEnable) {
		if (dragEnable) {
			for (final CameraDevice.CameraSensorView cameraSensorView : mCameraSensorViews) {
				cameraSensorView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// A long press switches the page back to its snapshot, shows the drag
						// shadow and attaches a new SensorDragListener, which records this camera
						// device as the dragged sensor once the drag starts.
						cameraSensorView.changeToSnapshot();
						Sensor.showShadow(getContext(), view);
						view.setOnDragListener(new SensorDragListener(cameraSensorView.getCameraDevice()));
						return true;
					}
				});
			}
		} else {
			for (Sensor sensor : sensors) {
				Sensor.SensorView sensorView = sensor.getSensorView();
				sensorView.setOnLongClickListener(null);
			}
			for (final CameraDevice.CameraSensorView cameraSensorView : mCameraSensorViews) {
				cameraSensorView.setOnLongClickListener(null);
			}
		}
	}

	/**
	 * While enabled, each sensor view follows the finger by laying itself out again. Returning
	 * true consumes every event, so the views' click listeners do not fire.
	 */
	public void setTouchEnable(boolean touchEmable) {
		if (touchEmable) {
			for (Sensor sensor : sensors) {
				Sensor.SensorView sensorView = sensor.getSensorView();
				sensorView.setOnTouchListener(new View.OnTouchListener() {
					private float x, y;
					private float rowx, rowy;
					private int mx, my;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: // 觸控開始(按下螢幕)
							rowx = event.getRawX(); // 取得按下桌面時座標
							rowy = event.getRawY();
							// x and y are raw X and Y minus the view's left and top. For example,
							// top 200 and a press at raw Y 260 give y = 60. A move to raw Y 300
							// then places the top at 240.
							x = rowx - v.getLeft();
							y = rowy - v.getTop();
							break;
						case MotionEvent.ACTION_MOVE: // 移動畫面時呼叫的方法
							mx = (int) (event.getRawX() - x);
							my = (int) (event.getRawY() - y);
							v.layout(mx, my, mx + v.getWidth(), my + v.getHeight());
							break;
						}
						return true;
					}
				});
			}
		} else {
			for (Sensor sensor : sensors) {
				Sensor.SensorView sensorView = sensor.getSensorView();
				sensorView.setOnTouchListener(null);
			}
		}
	}

	/**
	 * Rebuilds the camera pages into the existing adapter when cameras exist; with none it only
	 * hides the pager.
	 */
	public void updateCameraAdapter() {
		if (MainActivity.sCameraDevices.size() == 0) {
			pagerLayout.setVisibility(GONE);
		} else {
			pagerLayout.setVisibility(VISIBLE);
			mCameraSensorViews = CameraDevice.composeCameraPages(MainActivity.sCameraDevices);
			viewAdapter.updateCameraDevices(mCameraSensorViews);
		}
	}

	/**
	 * Kept as fields so SaveDoorPhone can read the dialog's four inputs.
	 */
	EditText doorPhone1;
	EditText doorPhone2;
	EditText doorPhone3;
	EditText doorPhone4;

	/**
	 * Opens the door phone dialog, prefilled from LoginActivity.globalVariable.
	 */
	private void ShowDoorPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.door_phone, null);

		doorPhone1 = (EditText) view.findViewById(R.id.text_door_phone_1);
		doorPhone2 = (EditText) view.findViewById(R.id.text_door_phone_2);
		doorPhone3 = (EditText) view.findViewById(R.id.text_door_phone_3);
		doorPhone4 = (EditText) view.findViewById(R.id.text_door_phone_4);

		doorPhone1.setText(LoginActivity.globalVariable.DoorPhone1);
		doorPhone2.setText(LoginActivity.globalVariable.DoorPhone2);
		doorPhone3.setText(LoginActivity.globalVariable.DoorPhone3);
		doorPhone4.setText(LoginActivity.globalVariable.DoorPhone4);

		builder.setView(view);
		builder.setTitle("Door phone");
		builder.setPositiveButton(R.string.dialog_list_item_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SaveDoorPhone();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// The per-entry buttons are wired after show. They belong to the inflated view, so the
		// lookup works either way.
		builder.create().show();

		Button btnDoorPhone1 = (Button) view.findViewById(R.id.btn_door_phone_1);
		Button btnDoorPhone2 = (Button) view.findViewById(R.id.btn_door_phone_2);
		Button btnDoorPhone3 = (Button) view.findViewById(R.id.btn_door_phone_3);
		Button btnDoorPhone4 = (Button) view.findViewById(R.id.btn_door_phone_4);

		// Each connect button first saves all four entries, then launches the app with its own
		// entry's text.
		btnDoorPhone1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SaveDoorPhone();
				ConnectDoorPhone(doorPhone1.getText().toString());
			}
		});

		btnDoorPhone2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveDoorPhone();
				ConnectDoorPhone(doorPhone2.getText().toString());
			}
		});

		btnDoorPhone3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveDoorPhone();
				ConnectDoorPhone(doorPhone3.getText().toString());
			}
		});

		btnDoorPhone4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveDoorPhone();
				ConnectDoorPhone(doorPhone4.getText().toString());
			}
		});
	}

	private void ConnectDoorPhone(String value) {
		Intent intent = new Intent();
		String doorPhonePackage = "com.avadesign.vbell";
		Log.e("ice", "Door Phone MAC:" + value);
		PackageInfo packageInfo = null;
		try {
			// If the door phone app is missing, getPackageInfo throws NameNotFoundException,
			// packageInfo stays null and the app's store page opens instead.
			packageInfo = context.getPackageManager().getPackageInfo(doorPhonePackage, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if (packageInfo == null) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + doorPhonePackage));
			context.startActivity(intent);
		} else {
			// Spaces are removed from the value, so "00 1A 2B" becomes "001A2B". The result is
			// passed as the "mac" extra to the app's launcher activity.
			intent.putExtra("mac", value.replaceAll(" ", ""));
			intent.setClassName("com.avadesign.vbell", "org.linphone.LinphoneLauncherActivity");
			context.startActivity(intent);
		}

	}

	/**
	 * Writes all four entries both to the in-memory globals and to LocalStorageManager.
	 */
	private void SaveDoorPhone() {
		Log.e("ice", "save");
		LoginActivity.globalVariable.DoorPhone1 = doorPhone1.getText().toString();
		LoginActivity.globalVariable.DoorPhone2 = doorPhone2.getText().toString();
		LoginActivity.globalVariable.DoorPhone3 = doorPhone3.getText().toString();
		LoginActivity.globalVariable.DoorPhone4 = doorPhone4.getText().toString();
		LocalStorageManager.setDoorPhone1(context, doorPhone1.getText().toString());
		LocalStorageManager.setDoorPhone2(context, doorPhone2.getText().toString());
		LocalStorageManager.setDoorPhone3(context, doorPhone3.getText().toString());
		LocalStorageManager.setDoorPhone4(context, doorPhone4.getText().toString());
	}

	/**
	 * Bulk notification settings for every device in the current interface. The clear buttons
	 * store 1 and the set buttons store 0, both on the gateway and on each device's channel 0. 0
	 * is the value that SetNotification shows as a checked box.
	 */
	private void ShowNotification() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_notification, null);
		Button clear_temper = (Button) view.findViewById(R.id.clear_temper);
		Button clear_battery = (Button) view.findViewById(R.id.clear_battery);

		Button set_temper = (Button) view.findViewById(R.id.set_temper);
		Button set_battery = (Button) view.findViewById(R.id.set_battery);

		Button btn_close = (Button) view.findViewById(R.id.btn_close);
		builder.setView(view);
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationDialog.dismiss();
			}
		});
		clear_temper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < MainActivity.interfaces.get(MainActivity.currentIface).devices.size(); i++) {
					Device device = MainActivity.interfaces.get(MainActivity.currentIface).devices.get(i);
					NetworkManager.SetTamperNotify(context, device.uid, 1, 0);
					// Expects every device to have at least one channel; get(0) throws on an empty
					// list.
					device.channels.get(0).tampernotify = 1;
				}
			}
		});

		clear_battery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < MainActivity.interfaces.get(MainActivity.currentIface).devices.size(); i++) {
					Device device = MainActivity.interfaces.get(MainActivity.currentIface).devices.get(i);
					NetworkManager.SetLowBatNotify(context, device.uid, 1, 0);
					device.channels.get(0).lowbattnotify = 1;
				}
			}
		});

		set_temper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < MainActivity.interfaces.get(MainActivity.currentIface).devices.size(); i++) {
					Device device = MainActivity.interfaces.get(MainActivity.currentIface).devices.get(i);
					NetworkManager.SetTamperNotify(context, device.uid, 0, 0);
					device.channels.get(0).tampernotify = 0;
				}
			}
		});

		set_battery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < MainActivity.interfaces.get(MainActivity.currentIface).devices.size(); i++) {
					Device device = MainActivity.interfaces.get(MainActivity.currentIface).devices.get(i);
					NetworkManager.SetLowBatNotify(context, device.uid, 0, 0);
					device.channels.get(0).lowbattnotify = 0;
				}
			}
		});
		// Stored before show so that the close button can reach it.
		setNotificationDialog = builder.create();
		setNotificationDialog.show();
	}

	/**
	 * Shows the security prompt for each sensor whose chid equals MainActivity.gDeviceChid and
	 * whose device uid equals gDeviceUid, after cancelling any BasicSensorFragment.gSecurityMSG.
	 */
	public void SetSecurity(Context ctx) {
		if (BasicSensorFragment.gSecurityMSG != null) {
			BasicSensorFragment.gSecurityMSG.cancel();
		}
		for (int i = 0; i < sensors.size(); i++) {
			final Sensor sensor = sensors.get(i);
			if (sensor.getChannel().chid == MainActivity.gDeviceChid && sensor.getDevice().uid == MainActivity.gDeviceUid) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_wake_up_msg, null);
				LinearLayout list = (LinearLayout) view.findViewById(R.id.msg);
				CheckBox show = (CheckBox) view.findViewById(R.id.checkbox_show);

				// Remote sensors get the remote wording; every other type gets the door/PIR
				// wording.
				if (sensor.getChannel().functype == Sensor.Remote) {
					show.setText("Allow PSR03 to turn home security alarm on/off.");
				} else {
					show.setText("Allow Door/PIR sensor to trigger home security alarm.");
				}
				// Checked means mainscene 0, and unchecked means 1.
				if (sensors.get(i).getChannel().mainscene == 0) {
					show.setChecked(true);
				} else {
					show.setChecked(false);
				}
				list.setVisibility(View.GONE);
				builder.setView(view);
				builder.setTitle("Info");
				// Toggling writes mainscene at once. Cancel restores it; only OK sends it to the
				// gateway.
				final int mainscene = sensor.getChannel().mainscene;
				show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sensor.getChannel().mainscene = 0;
						} else {
							sensor.getChannel().mainscene = 1;
						}
					}
				});
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK sends the current value, which already includes any toggling.
						NetworkManager.SetMainScene(ctx, sensor.getDevice().uid, sensor.getChannel().mainscene,
								sensor.getChannel().chid);
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sensor.getChannel().mainscene = mainscene;
						builder.create().dismiss();
					}
				});
				// Set to mark that a prompt is showing, just before it opens.
				MainActivity.gIsMSGShow = true;
				builder.create().show();
			}
		}
	}

	/**
	 * Same flow for the low-battery and tamper flags. These live on channel 0 of the sensor's
	 * Device, so every sensor of one device shares them.
	 */
	public void SetNotification(Context ctx) {
		if (BasicSensorFragment.gNotifyMSG != null) {
			BasicSensorFragment.gNotifyMSG.cancel();
		}

		for (int i = 0; i < sensors.size(); i++) {
			final Sensor sensor = sensors.get(i);
			if (sensor.getChannel().chid == MainActivity.gDeviceChid && sensor.getDevice().uid == MainActivity.gDeviceUid) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_notification_checkbox, null);
				CheckBox checkbox_lowbat = (CheckBox) view.findViewById(R.id.checkbox_low_bat);
				CheckBox checkbox_tamper = (CheckBox) view.findViewById(R.id.checkbox_tamper);
				builder.setView(view);
				builder.setTitle("Info");
				// Sirens hide the low-battery box, and Remote, SmartButton and DoorLock hide the
				// tamper box. OK still sends both flags.
				if (sensor.getChannel().functype == Sensor.Siren) {
					checkbox_lowbat.setVisibility(CheckBox.GONE);
				}
				if (sensor.getChannel().functype == Sensor.Remote || sensor.getChannel().functype == Sensor.SmartButton
						|| sensor.getChannel().functype == Sensor.DoorLock) {
					checkbox_tamper.setVisibility(CheckBox.GONE);
				}
				// Checked means 0, as in SetSecurity.
				if (sensor.getDevice().channels.get(0).lowbattnotify == 0) {
					checkbox_lowbat.setChecked(true);
				} else {
					checkbox_lowbat.setChecked(false);
				}
				if (sensor.getDevice().channels.get(0).tampernotify == 0) {
					checkbox_tamper.setChecked(true);
				} else {
					checkbox_tamper.setChecked(false);
				}

				// Saved so that Cancel can undo the writes the checkboxes make at once.
				final int lowbattnotify = sensor.getDevice().channels.get(0).lowbattnotify;
				final int tampernotify = sensor.getDevice().channels.get(0).tampernotify;
				checkbox_lowbat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sensor.getDevice().channels.get(0).lowbattnotify = 0;
						} else {
							sensor.getDevice().channels.get(0).lowbattnotify = 1;
						}
					}
				});
				checkbox_tamper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							sensor.getDevice().channels.get(0).tampernotify = 0;
						} else {
							sensor.getDevice().channels.get(0).tampernotify = 1;
						}
					}
				});
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both flags are sent with 0 as the last argument, including the one whose
						// box is hidden.
						NetworkManager.SetLowBatNotify(ctx, sensor.getDevice().uid,
								sensor.getDevice().channels.get(0).lowbattnotify, 0);
						NetworkManager.SetTamperNotify(ctx, sensor.getDevice().uid,
								sensor.getDevice().channels.get(0).tampernotify, 0);
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sensor.getDevice().channels.get(0).lowbattnotify = lowbattnotify;
						sensor.getDevice().channels.get(0).tampernotify = tampernotify;
						builder.create().dismiss();
					}
				});
				MainActivity.gIsMSGShow = true;
				builder.create().show();
			}
		}
	}

	/**
	 * Records which sensor is being dragged, so a drop target can read it through
	 * getDraggedSensor.
	 */
	public class SensorDragListener implements View.OnDragListener {

		private Sensor sensor;

		public SensorDragListener(Sensor sensor) {
			this.sensor = sensor;
		}

		@Override
		public boolean onDrag(View view, DragEvent event) {
			boolean result = true;
			final int action = event.getAction();
			switch (action) {
			// Returning true for DRAG_STARTED keeps this listener receiving the rest of the drag's
			// events.
			case DragEvent.ACTION_DRAG_STARTED:
				draggedSensor = sensor;
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				break;
			case DragEvent.ACTION_DROP:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Removed at the end so that the next long press attaches a new listener.
				view.setOnDragListener(null);
				break;
			default:
				// Unknown actions return false.
				result = false;
				break;
			}
			return result;
		}
	}

	/**
	 * Draws each Sensor's own view and never uses the recycled view argument, so per-position
	 * listeners and layout params stay on that sensor's view.
	 */
	class SensorListAdapter extends BaseAdapter {
		private Context ctx;
		private List<Sensor> sensors;

		/**
		 * Replaces the list reference and redraws. SensorListView passes in the same list it
		 * already holds.
		 */
		public void updateSensors(List<Sensor> sensors) {
			Log.e("dean", "updateSensors");
			this.sensors = sensors;
			notifyDataSetChanged();
		}

		public SensorListAdapter(Context ctx, List<Sensor> sensors) {
			this.ctx = ctx;
			this.sensors = sensors;
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int i) {
			// Always returns null; items are reached through the sensors list.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * The first matching mode wins, in this order: hidden siren row, room, scene, macro event,
		 * macro sensor, schedule, associate, then browsing. In every pick mode the row is 110 dp
		 * tall with bg_sensor2 and a click listener; rows that may not be picked get bg_sensor and
		 * no listener.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			View v = sensors.get(position).getSensorView();
			final Sensor sensor = sensors.get(position);
			// Only position 0 can be hidden. A GatewaySiren there gets a row 1 px high while
			// checkBoxInfo.siren is 0, and no click listener is set.
			if (CheckBoxFragment.checkBoxInfo.siren == 0 && position == 0 && sensor.getChannel().functype == Sensor.GatewaySiren) {
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				v.setLayoutParams(layoutParams);
			} else if (MainActivity.gRoomAddSensorFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						listener.SensorListViewAddToRoom(MainActivity.gRoomGridViewAdapter, MainActivity.gRoomInfo);
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				// A sensor already in any room gets bg_sensor, no click listener and a visible
				// room icon. A GatewaySiren row also loses its listener.
				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							layout.setBackgroundResource(R.drawable.bg_sensor);
							v.setOnClickListener(null);
							roomIcon.setVisibility(ImageView.VISIBLE);
							break;
						}
					}
					if (sensor.getChannel().functype == Sensor.GatewaySiren) {
						layout.setBackgroundResource(R.drawable.bg_sensor);
						v.setOnClickListener(null);
					}
				}
			} else if (MainActivity.gSceneAddSensorFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						listener.SensorListViewAddToScene(MainActivity.gSceneGridViewAdapter, MainActivity.gSceneInfo);
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				List<SceneInfo> sceneList = SceneFragment.getSceneInfoInfos();
				// A sensor can be picked only if its functype is in BaseFragment.LEGAL_SENSOR and
				// it is not already in MainActivity.gSceneInfo; RemoteControl sensors can be
				// picked even when already there.
				for (SceneInfo r : sceneList) {
					Boolean LEGAL_sensor = false;
					for (int functionType : BaseFragment.LEGAL_SENSOR) {
						if (sensor.getChannel().functype == functionType) {
							LEGAL_sensor = true;
							break;
						}
					}
					for (SensorComps s : MainActivity.gSceneInfo.sensorComps) {
						if (s.sensor.isTheSameSensor(sensor) && sensor.getChannel().functype != Sensor.RemoteControl) {
							LEGAL_sensor = false;
							break;
						}
					}
					if (LEGAL_sensor == false) {
						layout.setBackgroundResource(R.drawable.bg_sensor);
						v.setOnClickListener(null);
					}
				}

				// Outside room mode the room icon only marks membership; it does not stop a sensor
				// being picked.
				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							roomIcon.setVisibility(ImageView.VISIBLE);
						}
					}
				}
			} else if (MainActivity.gMacroAddEventFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						listener.SensorListViewAddMacroEvent(MainActivity.gMacroEventLayout, MainActivity.gMacroInfo);
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				List<MacroInfo> macroList = MacroFragment.getMacroInfos();
				// Macro events accept only functypes in LEGAL_MACRO_EVENT_SENSOR; whether the
				// sensor is already in the macro is not checked.
				for (MacroInfo r : macroList) {
					Boolean LEGAL_Macro_Event_Sensor = false;
					for (int functionType : BaseFragment.LEGAL_MACRO_EVENT_SENSOR) {
						if (sensor.getChannel().functype == functionType) {
							LEGAL_Macro_Event_Sensor = true;
							break;
						}
					}
					if (LEGAL_Macro_Event_Sensor == false) {
						layout.setBackgroundResource(R.drawable.bg_sensor);
						v.setOnClickListener(null);
					}
				}

				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							roomIcon.setVisibility(ImageView.VISIBLE);
						}
					}
				}
			} else if (MainActivity.gMacroAddSensorFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						listener.SensorListViewAddMacroSensor(MainActivity.gMacroGridViewAdapter, MainActivity.gMacroInfo);
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				List<MacroInfo> macroList = MacroFragment.getMacroInfos();
				for (MacroInfo r : macroList) {
					Boolean LEGAL_Macro_Sensor = false;
					for (int functionType : BaseFragment.LEGAL_SENSOR) {
						if (sensor.getChannel().functype == functionType) {
							LEGAL_Macro_Sensor = true;
							break;
						}
					}
					// Same duplicate rule as for scenes, checked against the current macro's
					// scene.
					for (SensorComps s : MainActivity.gMacroInfo.sceneInfo.sensorComps) {
						if (s.sensor.isTheSameSensor(sensor) && sensor.getChannel().functype != Sensor.RemoteControl) {
							LEGAL_Macro_Sensor = false;
							break;
						}
					}
					if (LEGAL_Macro_Sensor == false) {
						layout.setBackgroundResource(R.drawable.bg_sensor);
						v.setOnClickListener(null);
					}
				}

				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							roomIcon.setVisibility(ImageView.VISIBLE);
						}
					}
				}
			} else if (MainActivity.gScheduleAddSensorFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						listener.SensorListViewAddScheduleSensor(MainActivity.gScheduleGridViewAdapter,
								MainActivity.gScheduleInfo);
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				// For schedules, the scene rule is applied once, against the scene of
				// gScheduleInfo's macro.
				Boolean LEGAL_Schedule_SENSOR = false;
				for (int functionType : BaseFragment.LEGAL_SENSOR) {
					if (sensor.getChannel().functype == functionType) {
						LEGAL_Schedule_SENSOR = true;
						break;
					}
				}
				for (SensorComps sensorComps : MainActivity.gScheduleInfo.macroInfo.sceneInfo.sensorComps) {
					if (sensorComps.sensor.isTheSameSensor(sensor) && sensor.getChannel().functype != Sensor.RemoteControl) {
						LEGAL_Schedule_SENSOR = false;
						break;
					}
				}
				if (LEGAL_Schedule_SENSOR == false) {
					layout.setBackgroundResource(R.drawable.bg_sensor);
					v.setOnClickListener(null);
				}
				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							roomIcon.setVisibility(ImageView.VISIBLE);
						}
					}
				}

			} else if (MainActivity.gAssociateAddSensorFlag == true) {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedSensor = sensors.get(position);
						// When the source's mutichannelassociation is 0 the plain call is used;
						// otherwise the target's chid is sent too.
						if (MainActivity.gAssociateSensor.getChannel().mutichannelassociation == 0) {
							NetworkManager.SetAssociate(getContext(), MainActivity.gAssociateSensor.getDevice().uid,
									MainActivity.gAssociateGroup, clickedSensor.getDevice().uid);
						} else {
							NetworkManager.SetMultiAssociate(getContext(), MainActivity.gAssociateSensor.getDevice().uid,
									MainActivity.gAssociateGroup, clickedSensor.getDevice().uid, sensor.getChannel().chid);
						}
						// After the gateway call, the target joins the shared group list. A
						// wake-up hint shows when the source is a battery sensor and
						// gShowAssociateWakeUpMsg is set, then the group is refreshed and
						// MainActivity.AddSensorEnd runs.
						AssociateFragment.gAssociateSensor.add(clickedSensor);
						AssociateFragment.gAdapter.notifyDataSetChanged();
						for (int functionType : BaseFragment.BATTERY_SENSOR) {
							if (MainActivity.gAssociateSensor.getChannel().functype == functionType
									&& MainActivity.gShowAssociateWakeUpMsg) {
								AssociateFragment.ShowWakeUpMessage(getContext());
							}
						}
						AssociateFragment.UpdateAssociateGroup(getContext());
						// Redraws the grid so that the new member shows as taken.
						listAdapter.updateSensors(sensors);
						MainActivity.AddSensorEnd(getContext());
					}
				});

				ViewGroup layout = (ViewGroup) v.findViewById(R.id.relativeLayout1);
				float dp = 110f;// 設定欲轉換的dp值
				float px = RoomFragment.convertDpToPixel(dp, getContext());
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						Math.round(px));
				v.setLayoutParams(layoutParams);
				layout.setBackgroundResource(R.drawable.bg_sensor2);
				// Matching is by device uid, so every channel of an already associated device, and
				// of the source device itself, shows as taken.
				Boolean LEGAL_Associate_SENSOR = true;
				for (Sensor associated : AssociateFragment.gAssociateSensor) {
					if (associated.getDevice().uid == sensor.getDevice().uid) {
						LEGAL_Associate_SENSOR = false;
						break;
					}
				}
				if (sensor.getDevice().uid == MainActivity.gAssociateSensor.getDevice().uid) {
					LEGAL_Associate_SENSOR = false;
				}
				if (LEGAL_Associate_SENSOR == false) {
					layout.setBackgroundResource(R.drawable.bg_sensor);
					v.setOnClickListener(null);
				}
			} else {
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Browsing mode: a click sets gJumpFragment and opens the sensor's detail
						// fragment through the host.
						MainActivity.gJumpFragment = true;
						listener.showSensorDetailFragment(Sensor.getSensorFragment(sensors.get(position)));
					}
				});

				List<RoomInfo> roomList = RoomFragment.getRoomInfos();
				for (RoomInfo r : roomList) {
					ImageView roomIcon = (ImageView) v.findViewById(R.id.imageView2);
					for (Sensor s : r.sensors) {
						if (s.isTheSameSensor(sensor)) {
							roomIcon.setVisibility(ImageView.VISIBLE);
						}
					}
				}
			}
			return v;
		}
	}
}
