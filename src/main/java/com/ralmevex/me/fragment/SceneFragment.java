/*
 * Runs the scene screen: a ViewPager whose first page shows a grid of scenes, the alarm controls
 * and a camera or background image, then one page per scene listing its device actions, then a
 * last page for adding a scene. Scenes live in the static sceneInfos list and alarm settings in
 * the static alarmInfo. Each edit changes those objects in place and then sends a small JSON
 * change through NetworkManager (JsonSetAll, JsonDelete or JsonRename). Adding and removing
 * devices goes through the hosting activity as CallbackListener, together with static flags on
 * MainActivity. When CheckBoxFragment.checkBoxInfo.pro_scene is 1, only the home page is shown and
 * edits are blocked; running a scene is an HTTP GET made in StartPlaySensorTask.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.RemoteKey;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.CameraViewPager;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SceneFragment extends BaseFragment {
	/**
	 * Implemented by the hosting activity, which onActivityCreated casts to this type.
	 * addSensorItem returns false when the dragged device may not join a scene; the grid's drop
	 * handler then shows a toast instead of refreshing. The adapter passed in is the scene page's
	 * grid adapter, so the activity can update that grid directly.
	 */
	public interface CallbackListener {
		public boolean addSensorItem(MyGridViewAdapter adapter, SceneInfo sceneInfo);

		public void removeSensorItem(MyGridViewAdapter adapter, SceneInfo sceneInfo, int position);
		
		public void updateSensorInfoInOneSensorFragment(String sceneTitle, Sensor sensor);
		
		public void setSceneHomepage(ImageView imgView);
		
		public void SceneAddSensorMode(MyGridViewAdapter adapter, SceneInfo sceneInfo);
	}
		
	
	private FrameLayout FL;
	/**
	 * When true, tapping the camera pager on the home page offers to pick a background image. When
	 * false, the frame's background is cleared each time the home page is built.
	 */
	public static boolean gNoCamera=true;
	public ImageButton gImageButton;
	
	/**
	 * Set just before a scene is started from the home grid. gDoSceneTitle also feeds the "is
	 * Doing Now" toast shown while another scene is running.
	 */
	public static View gDoSceneView;
	public static String gDoSceneTitle="";
	
	/**
	 * Holds the text-style keys of the most recent remote-control dialog, so SetOriginalImage can
	 * reset all their backgrounds in one loop.
	 */
	public static ArrayList<Button>gButtonobject=new ArrayList<Button>();
	

	
	/**
	 * Labels for the thermostat set-point picker, mapped to whole degrees Celsius. LinkedHashMap
	 * keeps insertion order, so keySet() lists 15 to 30 in ascending order and a picker index maps
	 * straight to its label.
	 */
	private static Map<String, Integer> items = new LinkedHashMap<String, Integer>();		
    static {
		for(int i = 15; i <= 30; i++) {
			// Integer arithmetic truncates: 15 gives 135/5+32 = 59, but 16 gives 144/5 = 28, plus
			// 32 = 60, although the exact value is 60.8.
			int f = i * 9 / 5 + 32;
			items.put(String.format ("%d°C/%d°F", i, f), i);
		}
    }
    
	/**
	 * Scenes offer the same icon set as rooms.
	 */
	public static final String[] SCENE_ICONS = RoomFragment.ROOM_ICONS;

	/**
	 * Shared alarm settings. The home page reads them to fill its controls and writes them back
	 * when the user edits those controls.
	 */
	public static AlarmInfo alarmInfo = new AlarmInfo();
	/**
	 * Shared scene list, replaced whole by updateSceneInfos and edited in place by the add,
	 * delete, rename and icon handlers. Scene index i is shown on pager page i+1.
	 */
	public static List<SceneInfo> sceneInfos = new ArrayList<SceneInfo>();
	
	private ImageView sirenTone;
	private ToggleButton mToggle;
	private EditText timeTrigger;
	private EditText timeDuration;
	private ImageView mLock;

	private ViewPager mPager;
	private ViewPagerAdapter mPagerAdapter;
	public static CameraViewPager mCameraViewPager;
	
	/**
	 * Pager index of the page the last edit touched: the scene index plus one, since page 0 is the
	 * home page.
	 */
	private int mCurrentIndex = 0;
	
	/**
	 * Set when a drag of a tile inside a scene grid starts. isSceneSensorDragged tells the scene's
	 * drop targets to treat the drag as a removal, not an addition.
	 */
	private Sensor draggedSensor;
	private boolean isSceneSensorDragged;

	private CallbackListener listener;

	
	public static List<SceneInfo> getSceneInfoInfos() {
		return sceneInfos;
	}

	
	/**
	 * Also returns the pager to the home page, skipping the call when it is already there.
	 */
	public void reset() {
		super.reset();
		if(mPager.getCurrentItem() != 0)mPager.setCurrentItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the pager is looked up here; the adapter and indicator are attached in
		// onActivityCreated, when the activity can be cast to CallbackListener.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scene, container, false);

		mPager = (ViewPager) view.findViewById(R.id.pager);

		return view;


	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the hosting activity does not implement CallbackListener.
		listener = (CallbackListener) getActivity();
		
		mPagerAdapter = new ViewPagerAdapter(getActivity());
		mPager.setAdapter(mPagerAdapter);

		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) getView().findViewById(R.id.titles);
		circlePageIndicator.setViewPager(mPager);
		
		// Page changes are heard through the indicator the pager was handed to.
		circlePageIndicator.setOnPageChangeListener(new OnPageChangeListener()  {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Moving to another page ends any add-sensor mode that is active, so a pending add
				// cannot land on a scene the user has left.
				if(MainActivity.gSceneAddSensorFlag){
					SceneFragment.SceneAddSensorModeEnd(getActivity());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.d("SceneFragment", "SceneFragment is visible.");
			updateSceneAdapter();
			
			if(CheckBoxFragment.checkBoxInfo.pro_scene != 1 )
			{
				if (mToggle != null ) {
					mToggle.setEnabled(true);
					mLock.setEnabled(true);
					sirenTone.setEnabled(true);
					setEditTextReadOnly(timeTrigger,false);
					setEditTextReadOnly(timeDuration,false);
				}
			}
			else
			{
				if (mToggle != null ) {
					mToggle.setEnabled(false);
					mLock.setEnabled(false);
					sirenTone.setEnabled(false);
					setEditTextReadOnly(timeTrigger,true);
					setEditTextReadOnly(timeDuration,true);
				}
			}
		} else {
			Log.d("SceneFragment", "SceneFragment is not visible.");

		}
	}
	
	/**
	 * Only EditText instances are changed. Passing true hides the cursor and removes focus, so the
	 * keyboard cannot open; false restores both. The text itself is left as it is.
	 */
	public static void setEditTextReadOnly(TextView editText,boolean value)
	{
		if (editText instanceof EditText) 
		{
			editText.setCursorVisible(!value);
			editText.setFocusable(!value);
			editText.setFocusableInTouchMode(!value);
		}

	}

	/**
	 * Swaps in a new list for every reader of sceneInfos and rebuilds the pages from it.
	 */
	public void updateSceneInfos(LinkedList<SceneInfo> sceneLinkedList) {
		sceneInfos = sceneLinkedList;
		mCurrentIndex = 0;
		updateSceneAdapter();
		Log.e("nova", "Scene Updated");
	}

	public void updateSceneAdapter() {
		// mPager is null before onCreateView; mPagerAdapter is also set by then, since
		// onActivityCreated runs after onCreateView.
		if (mPager != null) {
			// Together with getItemPosition returning POSITION_NONE, this makes the pager drop and
			// re-create every page, not only the changed one.
			mPagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A fresh adapter rebuilds the home page too, so initializeSceneFirstPageView runs again and
	 * picks up the new CameraViewPager.
	 */
	public void updateCamera() {
		if (mPager != null) {
			mPagerAdapter = new ViewPagerAdapter(getActivity());
			mPager.setAdapter(mPagerAdapter);
		}
	}
	
	public void updateSceneFragment(){
	}

	/**
	 * mLock and mToggle are set together in initializeSceneFirstPageView, so checking mLock covers
	 * both. setChecked here does not send anything, because the toggle listener only acts on
	 * pressed buttons.
	 */
	public void updateAlarmUI(boolean alarm) {
		if (mLock != null) {
			mLock.setBackgroundResource(alarm ? R.drawable.ic_scenehomepage_alarm_lock
					: R.drawable.ic_scenehomepage_alarm_unlock);
			mToggle.setChecked(alarm);
		}
	}
	
	public Sensor getDraggedSensor() {
		return draggedSensor;
	}
	
	public void disableIPCAM(){
		if(mCameraViewPager != null )
			mCameraViewPager.detachAllMonitor();
	}
	
	public void enableIPCAM(){
		if(mCameraViewPager != null )
			mCameraViewPager.attachCamera(getActivity());
	}
	
	/**
	 * Page index minus one gives the scene index: on page 2 this returns sceneInfos.get(1). It is
	 * meant to be called while a scene page is showing.
	 */
	private SceneInfo getCurrentSceneInfo() {
		return sceneInfos.get(mPager.getCurrentItem() - 1);
	}
	
	/**
	 * Page 0 is the home page, pages 1 to n are the n scenes, and page n+1 is the add-scene page.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private static final int POSITION_HOME = 0;

		private static final int TYPE_HOME = 1000;
		private static final int TYPE_ITEM = 2000;
		private static final int TYPE_ADD_NEW_ITEM = 3000;

		private Context ctx;

		public ViewPagerAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			// With 3 scenes this gives 5 pages: 0 home, 1 to 3 scenes, 4 add. When pro_scene is 1
			// only the home page remains.
			int returnValue = sceneInfos.size() + 2;
			if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
			{
				returnValue = 1;
			}
			return returnValue;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so notifyDataSetChanged destroys and re-instantiates
			// all pages, picking up any scene that was added, removed or edited.
			return PagerAdapter.POSITION_NONE;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View reusableView = null;
			switch (getItemViewType(position)) {
			case TYPE_HOME:
				View firstPage = LayoutInflater.from(getActivity()).inflate(R.layout.view_scene_first_page, null);
				SceneFragment.this.initializeSceneFirstPageView(firstPage, sceneInfos);
				reusableView = firstPage;
				break;
			case TYPE_ITEM:
				reusableView = LayoutInflater.from(getActivity()).inflate(R.layout.view_scene_info, container, false);
				// Returning false leaves the touch unconsumed, so children and the pager still see
				// every gesture.
				reusableView.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				// Shifts from page index to scene index; the same index is passed on as position
				// and later used to update mCurrentIndex.
				initializeSceneInfoView(reusableView, sceneInfos.get(position-1), position-1);
				break;
			case TYPE_ADD_NEW_ITEM:
				reusableView = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_schdule_info, null);

				ImageView bgImg = (ImageView) reusableView.findViewById(R.id.imageView1);
				// MyOnTouchListener turns touches into onClick calls here; tapping the background
				// image opens the add-scene dialog.
				bgImg.setOnTouchListener(new MyOnTouchListener() {

					@Override
					public void onClick() {
						showAddNewSceneInfo();
					}
				});
				break;
			}
			container.addView(reusableView);
			return reusableView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view is both the added child and the key object, as isViewFromObject
			// expects.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Home is checked first, so with a count of 1 (locked) page 0 is the home page, not the
		 * add page. With 5 pages, page 4 is the add page and pages 1 to 3 are items.
		 */
		public int getItemViewType(int position) {
			return position == POSITION_HOME ? TYPE_HOME : (position == getCount() - 1) ? TYPE_ADD_NEW_ITEM : TYPE_ITEM;
		}

	}

	/**
	 * Keeps the list it was given; instantiateItem passes the shared sceneInfos, so list edits
	 * show after the grid redraws.
	 */
	class FirstPageGridViewAdapter extends BaseAdapter {
		private List<SceneInfo> sceneInfos;

		public FirstPageGridViewAdapter(List<SceneInfo> sceneInfos) {
			this.sceneInfos = sceneInfos;
		}

		@Override
		public int getCount() {
			return sceneInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return sceneInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every cell; convertView is not reused.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_scene_first_icon, parent, false);

			ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
			TextView name = (TextView) view.findViewById(R.id.textView1);

			final SceneInfo sceneInfo = sceneInfos.get(position);

			icon.setImageResource(Util.getIconResId(getActivity(), sceneInfo.iconName));
			name.setText(sceneInfo.title);

			view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the scene only when MainActivity.gSceneDoFlag is 0 and the scene has
					// at least one device; a scene with no devices only shows a toast.
					if (MainActivity.gSceneDoFlag == 0) {			
						if(sceneInfo.sensorComps.size() == 0){
							Toast.makeText(getActivity(), getString(R.string.text_no_device_in_secne), Toast.LENGTH_SHORT).show();
						}else{
							SceneFragment.gDoSceneTitle = sceneInfo.title;
							SceneFragment.gDoSceneView = v;
							new StartPlaySensorTask().execute(sceneInfo);
						}
					} else 
					{
						// When the flag is not 0, nothing is sent; the empty background step only
						// leads to onPostExecute showing which scene is named in gDoSceneTitle.
						new AsyncTask<Void, Void, Void> () {

							@Override
							protected Void doInBackground(Void... params) {
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								Toast.makeText(getActivity(), "Scene "+ SceneFragment.gDoSceneTitle + " is Doing Now" , Toast.LENGTH_SHORT).show();
							}
						}.execute();
					}
				}
			});

			return view;
		}

	}

	/**
	 * Builds the home page: scene grid, alarm toggle, lock icon, siren chooser, the two time
	 * fields and the camera area. It also stores those views in fields, so setUserVisibleHint and
	 * updateAlarmUI can reach them later.
	 */
	private void initializeSceneFirstPageView(View view, List<SceneInfo> sceneInfos) {
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		mCameraViewPager = (CameraViewPager) view.findViewById(R.id.cameraViewPager);
		FL =((FrameLayout) view.findViewById(R.id.framelayout));
		FirstPageGridViewAdapter gridAdapter = new FirstPageGridViewAdapter(sceneInfos);
		gridView.setAdapter(gridAdapter);

		mToggle = (ToggleButton) view.findViewById(R.id.alarm_toggle);
		mLock = (ImageView) view.findViewById(R.id.ic_lock);
		sirenTone = (ImageView) view.findViewById(R.id.siren_tone);
		timeTrigger = (EditText) view.findViewById(R.id.time_trigger);
		timeDuration = (EditText) view.findViewById(R.id.time_duration);
		// A rebuilt home page keeps the programming lock, as setUserVisibleHint sets it.
		boolean locked = CheckBoxFragment.checkBoxInfo.pro_scene == 1;
		mToggle.setEnabled(!locked);
		mLock.setEnabled(!locked);
		sirenTone.setEnabled(!locked);
		setEditTextReadOnly(timeTrigger, locked);
		setEditTextReadOnly(timeDuration, locked);
		
		
		// The background image path is stored per user under the key "IMG_URI" plus
		// MainActivity.mUid; ImageChooserListener writes the same key after a pick.
		File imgFile = new  File(LocalStorageManager.getImageUri(getActivity(), "IMG_URI"+MainActivity.mUid));
		
		// The saved picture is shown only if its file still exists; otherwise the layout's own
		// background stays.
		if(imgFile.exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			Drawable drawable = new BitmapDrawable(getResources(), myBitmap);
		    FL.setBackground(drawable);
		}
		// With a camera present the frame's background is removed, so the saved picture never
		// shows behind a live camera.
		if(SceneFragment.gNoCamera==false)
		{
		    FL.setBackgroundResource(0);

		}

		
		// alarmInfo.enabled uses 1 for on; any other value shows the unlocked state.
		updateAlarmUI(alarmInfo.enabled ==1);

		mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// isPressed() separates user taps from setChecked calls made by updateAlarmUI, so
				// only real taps send a request.
				if (compoundButton.isPressed()) {
					alarmInfo.enabled = b ? 1 : 0;
					// A siren_type of 0 is set to 1 and both times to 0 in alarmInfo. Only
					// "enabled" is put in this request, as {"alarm":{"enabled":1}}.
					if(alarmInfo.siren_type == 0)
					{
						alarmInfo.siren_type = 1;
						alarmInfo.trigger_duration = 0;
						alarmInfo.duration = 0;
					}
					mLock.setBackgroundResource(b ? R.drawable.ic_scenehomepage_alarm_lock
							: R.drawable.ic_scenehomepage_alarm_unlock);
					try {
						JSONObject alarm = new JSONObject();
						alarm.put("enabled", alarmInfo.enabled);

						JSONObject val = new JSONObject();
						val.put("alarm", alarm);
						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("mToggle", "Error: " + e.getMessage());
					}
				}
			}
		});

		// siren_type is 1-based and getSirenIcon 0-based: type 3 shows the third icon, and type 0
		// gives -1, which getSirenIcon clamps to the first icon.
		sirenTone.setBackgroundResource(getSirenIcon(alarmInfo.siren_type - 1));

		sirenTone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The six labels line up with the six siren icons; the dialog's which, 0 to 5, is
				// handed to chooseSiren unchanged.
				final String[] images = { "1", "2", "3", "4", "5", "6" };
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.dialog_tittle_choose));
				builder.setItems(images, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						chooseSiren(which, sirenTone);
					}
				});
				builder.setNegativeButton(getString(R.string.dialog_cancel), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// The field shows the stored value as a plain integer; it is parsed back only when the
		// user presses Done.
		timeDuration.setText(String.valueOf(alarmInfo.duration));

		timeDuration.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action saves. Returning false lets the IME's default handling of
				// the action run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					try {
						// Integer.valueOf throws on text that is not a whole number or is beyond
						// int range, which sends control to the catch below.
						alarmInfo.duration = Integer.valueOf(timeDuration.getText().toString());
						JSONObject alarm = new JSONObject();
						alarm.put("duration", alarmInfo.duration);

						JSONObject val = new JSONObject();
						val.put("alarm", alarm);
						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("timeDuration", "Error: " + e.getMessage());
						// An empty or too long entry sends nothing and shows the kept time again.
						timeDuration.setText(String.valueOf(alarmInfo.duration));
					}
				}
				return false;
			}
		});

		// Same flow as the duration field, but for trigger_duration.
		timeTrigger.setText(String.valueOf(alarmInfo.trigger_duration));

		timeTrigger.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					try {
						alarmInfo.trigger_duration = Integer.valueOf(timeTrigger.getText().toString());
						JSONObject alarm = new JSONObject();
						alarm.put("trigger_duration", alarmInfo.trigger_duration);

						JSONObject val = new JSONObject();
						val.put("alarm", alarm);
						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("timeTrigger", "Error: " + e.getMessage());
						// An empty or too long entry sends nothing and shows the kept time again.
						timeTrigger.setText(String.valueOf(alarmInfo.trigger_duration));
					}
				}
				return false;
			}
		});
		
		// Tapping the camera area offers the background choices only while gNoCamera is true; with
		// a camera the tap does nothing.
		mCameraViewPager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(SceneFragment.gNoCamera==true)
				{

					final String[] image_option={getActivity().getString(R.string.dialog_list_item_from_library),
							getActivity().getString(R.string.dialog_list_item_from_camera),
							getActivity().getString(R.string.dialog_list_item_default)	
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getString(R.string.dialog_tittle_change_image)).setItems(
							image_option, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									
									MainActivity.mShouldFinish=false;
									MainActivity.gSceneCamImage = true;
									
									// The listener gets the frame so a chosen image can become its
									// background, and it saves the path for the next build of this
									// page.
									final ImageChooserListener lis=new ImageChooserListener(getActivity(),FL);
									switch (which) {
									case 0:
										try {
											// The manager is kept in a field, as the chooser's
											// result comes back after the activity returns from
											// the picker.
											imageChooserManager = new ImageChooserManager(getActivity(), ChooserType.REQUEST_PICK_PICTURE);
											imageChooserManager.setImageChooserListener(lis);
											imageChooserManager.choose();
										
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										break;
									case 1:
										try {
											imageChooserManager = new ImageChooserManager(getActivity(), ChooserType.REQUEST_CAPTURE_PICTURE);
											imageChooserManager.setImageChooserListener(lis);
											imageChooserManager.choose();
										
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										break;

									case 2:
										try {
											// Choosing the default writes a one-space path under
											// the same key and puts back the stock preview
											// drawable.
											LocalStorageManager.setImageUri(getActivity(), "IMG_URI"+MainActivity.mUid," ");
											FL.setBackground(getResources().getDrawable(R.drawable.room_ipcam_preview));
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										break;

									}

								}
							});
					builder.show();
				}
				

			}
		});

	}

	/**
	 * Maps the dialog's 0-based choice to the 1-based siren_type: choosing the third row (which 2)
	 * stores 3 and shows the third icon. Only siren_type is sent, as {"alarm":{"siren_type":3}}.
	 */
	private void chooseSiren(int which, ImageView sirenTone) {
		sirenTone.setBackgroundResource(getSirenIcon(which));
		alarmInfo.siren_type = which + 1;

		try {
			JSONObject alarm = new JSONObject();
			alarm.put("siren_type", alarmInfo.siren_type);

			JSONObject val = new JSONObject();
			val.put("alarm", alarm);
			NetworkManager.JsonSetAll(val);
		} catch (Exception e) {
			Log.e("chooseSiren", "Error: " + e.getMessage());
		}
	}

	private int getSirenIcon(int which) {
		int[] images = { R.drawable.ic_siren_1_white, R.drawable.ic_siren_2_white, R.drawable.ic_siren_3_white,
				R.drawable.ic_siren_4_white, R.drawable.ic_siren_5_white, R.drawable.ic_siren_6_white };
		// Negative input is clamped to 0; values above 5 are not clamped, so callers keep which
		// within 0 to 5.
		return images[which < 0 ? 0 : which];
	}

	/**
	 * Builds one scene page. position is the scene's index in sceneInfos, so this page's pager
	 * index is position+1, the value stored in mCurrentIndex after edits.
	 */
	private void initializeSceneInfoView(View view, final SceneInfo sceneInfo, final int position) {
		final View titleView = view.findViewById(R.id.scene_info_title);

		final TextView titleText = (TextView) titleView.findViewById(R.id.textView1);
		final ImageView iconImg = (ImageView) titleView.findViewById(R.id.imageView3);
		final ImageView deleteImg = (ImageView) titleView.findViewById(R.id.imageView1);
		final GridView gridView = (GridView) view.findViewById(R.id.gridview);
		final ImageView discardImg = (ImageView) view.findViewById(R.id.content_discard);
		final ImageView discardImg_2 = (ImageView) view.findViewById(R.id.content_discard_2);
		final ImageView palyImg = (ImageView) view.findViewById(R.id.content_play);

		titleText.setText(sceneInfo.title);
		titleText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// Each control on the page first ends any add-sensor mode, so a pending add is not
				// left running behind a dialog.
				if(MainActivity.gSceneAddSensorFlag){
					SceneFragment.SceneAddSensorModeEnd(getActivity());
				}
				
				if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
				{
				}
				else
				{
					showEditSceneInfoTitle(titleText, sceneInfo, position);
				}
			}
		});


		// A Base64 icon wins over a named drawable. A decode failure is swallowed and the layout's
		// default image stays.
		if(!sceneInfo.icon.isEmpty()){
			try {
				byte[] encodeByte = Base64.decode(sceneInfo.icon, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
				iconImg.setImageBitmap(bitmap);
			} catch (Exception e) {
			}
		}else if( !sceneInfo.iconName.isEmpty()){
			// The icon name is looked up as a drawable in the app package at run time; a name with
			// no match returns resource id 0.
			iconImg.setImageResource(getActivity().getResources().getIdentifier(sceneInfo.iconName, "drawable", getActivity().getPackageName()));
		}
		
		iconImg.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if(MainActivity.gSceneAddSensorFlag){
					SceneFragment.SceneAddSensorModeEnd(getActivity());
				}
				
				 showChangeIconDialog(iconImg, sceneInfo, position);
			}
		});

		
	
		// One adapter serves this grid; the drag handlers below pass it to the listener so the
		// activity can change the grid's list directly.
		final MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(getActivity(), sceneInfo);
		gridView.setAdapter( gridViewAdapter );
		
		
		gridView.setOnDragListener(new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// While locked, returning false stops this grid from receiving any more events of
				// the current drag.
				if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
					return false;
				switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
					
				case DragEvent.ACTION_DRAG_STARTED:
					break;
					
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
					
				case DragEvent.ACTION_DRAG_EXITED:
					break;
					
				// Returning false on ENDED is harmless; the drag is already over.
				case DragEvent.ACTION_DRAG_ENDED:
					return false;

				case DragEvent.ACTION_DROP:
					// A drop from a tile of this same grid is ignored, so reordering or moving
					// toward the bin never adds the device again.
					if(isSceneSensorDragged)break;
					boolean checkSiren=false;
					// The activity decides whether the dragged device may be added and adds it; a
					// true result refreshes the pages so the new tile shows.
					checkSiren=listener.addSensorItem(gridViewAdapter, sceneInfo);
					if(checkSiren==true)
					{
						mCurrentIndex = position + 1;
						updateSceneAdapter();
					}
					else
					{
						Toast.makeText(getActivity(),getString(R.string.toast_only_add_siren_meter_switch_to_scene), Toast.LENGTH_SHORT).show();
					}
				}
				
				return true;
			}
		});
		
		gridView.setAdapter(gridViewAdapter);
		
		// The bin icon only reacts to drags that began on a tile of a scene grid. Entering it
		// swaps in the highlighted bin image, and leaving it puts the normal image back.
		discardImg.setOnDragListener(new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
					return false;
				switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:
					if(isSceneSensorDragged){
						discardImg.setVisibility(View.INVISIBLE);
						discardImg_2.setVisibility(View.VISIBLE);
					}
					break;
					
				case DragEvent.ACTION_DRAG_EXITED:
					discardImg.setVisibility(View.VISIBLE);
					discardImg_2.setVisibility(View.INVISIBLE);
					break;
					
				case DragEvent.ACTION_DRAG_ENDED:
					return false;
					
				case DragEvent.ACTION_DROP:
					if(isSceneSensorDragged){
						// The activity removes the dragged device from this scene; setting the
						// adapter again redraws the grid from its list.
						listener.removeSensorItem(gridViewAdapter, sceneInfo, position);
						mCurrentIndex = position + 1;
						gridView.setAdapter( gridViewAdapter );

						// getCount is devices plus the add tile, so 1 means the last device just
						// left. The whole page set is then rebuilt and the drag flag cleared here.
						if(gridViewAdapter.getCount() == 1){
							updateSceneAdapter();
							isSceneSensorDragged = false;
						}
						discardImg.setVisibility(View.VISIBLE);
						discardImg_2.setVisibility(View.INVISIBLE);
					}
				}

				return true;
			}
		});

		
		// Deletes the whole scene. The local list loses the scene before the request is sent, so
		// the rebuilt pages no longer show it even if sending fails.
		deleteImg.setOnTouchListener(new MyOnTouchListener() {

			@Override
			public void onClick() {
				if(MainActivity.gSceneAddSensorFlag){
					SceneFragment.SceneAddSensorModeEnd(getActivity());
				}
				
				if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
				{
				}
				else
				{
					try {
						JSONObject scene = new JSONObject();
						// The server finds the scene by title alone, in the shape
						// {"scenes":[{"title":...}]}.
						scene.put("title", sceneInfo.title);

						JSONArray scenes = new JSONArray();
						scenes.put(scene);

						JSONObject val = new JSONObject();
						val.put("scenes", scenes);
						
						sceneInfos.remove(sceneInfo);
						NetworkManager.JsonDelete(val);
					} catch (Exception e) {
						Log.e("deleteImg", "Error: " + e.getMessage());
					}
					// After removal, sceneInfos.size() is the last remaining scene's page index,
					// or 0 (home) when none is left.
					mCurrentIndex = sceneInfos.size();
					updateSceneAdapter();
					deleteImg.setOnClickListener(null);
				}
			}
		});

		// Runs this page's scene with the same rules as the home grid. It reads the scene fresh
		// from sceneInfos by index, not from the captured sceneInfo.
		palyImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(MainActivity.gSceneAddSensorFlag){
					SceneFragment.SceneAddSensorModeEnd(getActivity());
				}
				
				if (MainActivity.gSceneDoFlag == 0) {

					if(sceneInfos.get(position).sensorComps.size() == 0){
						Toast.makeText(getActivity(), getString(R.string.text_no_device_in_secne), Toast.LENGTH_SHORT).show();
					}else{
						SceneFragment.gDoSceneTitle = sceneInfos.get(position).title;
						new StartPlaySensorTask().execute(sceneInfos.get(position));
					}
				} else {
					new AsyncTask<Void, Void, Void> () {

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							Toast.makeText(getActivity(), "Scene "+ SceneFragment.gDoSceneTitle + " is Doing Now" , Toast.LENGTH_SHORT).show();
						}
					}.execute();
			
				}

			}
		});
	}

	/**
	 * Renames a scene. A title already present in sceneInfos is refused with a toast, and nothing
	 * changes.
	 */
	private void showEditSceneInfoTitle(final TextView titleText, final SceneInfo sceneInfo,final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);

		final EditText titleEdit = (EditText) view.findViewById(R.id.editText1);
		CharSequence text = titleText.getText();
		titleEdit.setText(text);
		titleEdit.setSelection(text.length());

		builder.setTitle(getString(R.string.dialog_tittle_new_scene_name));
		builder.setView(view);

		builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newTitle = titleEdit.getText().toString();
				
				if (SceneInfo.isSceneExisted(sceneInfos, newTitle)) {
					Toast.makeText(getActivity(), R.string.toast_error_duplicate_title, Toast.LENGTH_LONG).show();
				} else {
					// The rename request is a flat array of the collection name, the old title and
					// the new title; the old title is read before sceneInfo.title is overwritten.
					JSONArray val = new JSONArray();
					val.put("scenes");
					val.put(sceneInfo.title);
					val.put(newTitle);
					sceneInfo.title = newTitle;
					titleText.setText(newTitle);
					NetworkManager.JsonRename(val);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		builder.create().show();
	}

	/**
	 * Changing the icon is blocked while locked. Otherwise the popup lists SCENE_ICONS and reports
	 * the chosen name and drawable id.
	 */
	private void showChangeIconDialog(final ImageView iconImg, final SceneInfo sceneInfo,final int position) {
		if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
		{
		}
		else
		{
			IconSelectPopup popup = new IconSelectPopup(getActivity(), SCENE_ICONS, new IconSelectPopup.OnClick() {

				@Override
				public void onClick(String iconName, int iconId) {
					// Clearing the Base64 icon matters: initializeSceneInfoView prefers it over
					// iconName, so leaving it would hide the new choice after a rebuild.
					sceneInfo.icon = "";
					sceneInfo.iconName = iconName;
					iconImg.setImageResource(iconId);
					
					try {
						JSONObject scene = new JSONObject();
						scene.put("title", sceneInfo.title);
						scene.put("icon_name", sceneInfo.iconName);
						
						JSONArray scenes = new JSONArray();
						scenes.put(scene);
						JSONObject val = new JSONObject();
						val.put("scenes", scenes);
						
						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("showChangeIconDialog", "Error: " + e.getMessage());
					}
				}
			});
			popup.show(iconImg);
		}
		
	}


	/**
	 * Adds a scene with no devices. It is appended locally first, then sent with an empty comps
	 * list, an empty icon and the default icon name.
	 */
	private void showAddNewSceneInfo() {
		if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
		{
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);

			final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);

			builder.setTitle(getString(R.string.dialog_tittle_add_new_scene));
			builder.setView(view);

			builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = nameEdit.getText().toString();

					// A title that duplicates an existing scene is refused with a toast and
					// nothing is sent.
					SceneInfo sceneInfo = new SceneInfo(name);
					if (SceneInfo.isSceneExisted(sceneInfos, sceneInfo)) {
						Toast.makeText(getActivity(), R.string.toast_error_duplicate_title, Toast.LENGTH_LONG).show();
					} else {
						sceneInfos.add(sceneInfo);
						
						try {
							JSONObject scene = new JSONObject();
							scene.put("comps", new JSONArray());
							scene.put("icon", "");
							scene.put("icon_name", "ic_room_57");
							scene.put("title", name);
							
							JSONArray scenes = new JSONArray();
							scenes.put(scene);
							JSONObject val = new JSONObject();
							val.put("scenes", scenes);
							
							NetworkManager.JsonSetAll(val);
						} catch (Exception e) {
							Log.e("showAddNewSceneInfo", "Error: " + e.getMessage());
						}
						
						// The new scene is the last in the list, so its page index equals the new
						// size: with 2 scenes, adding one gives size 3, and page 3 is the new
						// scene, before the add page at 4.
						mCurrentIndex = sceneInfos.size();
						updateSceneAdapter();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.dialog_cancel), null);
			builder.create().show();
		}
	}
	
	/**
	 * Grid of one scene's device actions. Each cell is the device's own sensor view with a status
	 * line, and one extra cell at the end adds devices. Tapping a cell opens an editor chosen by
	 * the channel's functype, writes the new value into the SensorComps entry and sends that
	 * single entry to the server.
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		private Context ctx;
		private SceneInfo sceneInfo;
		private List<SensorComps> sensorComps;
		/**
		 * The adapter keeps a reference to itself so the anonymous listeners below can hand the
		 * adapter, not themselves, to the callback.
		 */
		private MyGridViewAdapter instance;
		
 		public MyGridViewAdapter(Context ctx, SceneInfo sceneInfo) {
			this.ctx = ctx;
			this.sceneInfo = sceneInfo;
			// Starts out sharing the scene's own comps list, so changes the activity makes to that
			// list show on the next redraw.
			this.sensorComps = sceneInfo.sensorComps;
			instance = this;
		}
 		
 		class ViewHolder {
			RelativeLayout bg;
			ImageView icon;
			TextView title;
			TextView status;
 		}

 		/**
 		 * Called from SceneAddSensorModeEnd through MainActivity.gSceneGridViewAdapter to point
 		 * the grid at a new list and redraw.
 		 */
 		public void updateSensorList(List<SensorComps> list){
 			sensorComps = list;
 			notifyDataSetChanged();
 		}
 		
		@Override
		public int getCount() {
			// The extra cell is the add tile at index sensorComps.size().
			return sensorComps.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Only valid for device cells; the add tile has no SensorComps entry.
			return sensorComps.get(position).sensor.getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, final ViewGroup viewGroup) {
			if(position < sensorComps.size()){
				// convertView is always replaced by the sensor's own view, so recycled views are
				// not reused for device cells.
				convertView = sensorComps.get(position).sensor.getSensorView();
				final Channel channel = sensorComps.get(position).sensor.getChannel();
				final TextView statusText = (TextView) convertView.findViewById(R.id.textView2);
				
				// functype: 25 siren value, 1 built-in siren, 24/26 percent level,
				// 32 fan, 33 thermostat mode, 34 temperature set point, 35 remote control
				if (channel.functype==Sensor.Siren)
				{
					// Value 0 reads as mute; any other value n shows the siren label followed by
					// n.
					switch (sensorComps.get(position).value) {
					case 0:
						statusText.setText(ctx.getString(R.string.sensor_siren_status_mute));
						statusText.setTextColor(Color.BLUE);
						break;
					default:
						statusText.setText(ctx.getString(R.string.sensor_siren)+ String.valueOf(sensorComps.get(position).value));
						statusText.setTextColor(Color.RED);
					}
				}
				else if(channel.functype==Sensor.GatewaySiren)
				{
					// The built-in siren takes its number from the scene's siren settings, not
					// from the comp's value.
					switch (sceneInfo.siren.siren_type) {
					case 0:
						statusText.setText(ctx.getString(R.string.sensor_siren_status_mute));
						statusText.setTextColor(Color.BLUE);
						break;
					default:
						statusText.setText(ctx.getString(R.string.sensor_siren)+ String.valueOf(sceneInfo.siren.siren_type));
						statusText.setTextColor(Color.RED);
					}
				}
				else if(channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer)
				{
					// Level devices show their value as a percent, so 40 shows "40%".
					statusText.setText(String.valueOf(sensorComps.get(position).value)+ "%");
					statusText.setTextColor(Color.WHITE);
				}
				else if (channel.functype == Sensor.ThermostatFan )
				{
					// Values outside 0 to 4 leave the status text as the view already had it.
					switch(sensorComps.get(position).value) {
					case 0:
						statusText.setText("OFF");
						break;
					case 1:
						statusText.setText("Auto/Auto Low");
						break;
					case 2:
						statusText.setText("Low");
						break;
					case 3:
						statusText.setText("Auto High");
						break;
					case 4:
						statusText.setText("High");
						break;
					}
					
				}
				else if(channel.functype == Sensor.ThermostatMode)
				{
					switch(sensorComps.get(position).value) {
					case 0:
						statusText.setText("OFF");
						break;
					case 1:
						statusText.setText("Heat");
						break;
					case 2:
						statusText.setText("Cool");
						break;
					case 3:
						statusText.setText("Auto");
						break;
					}
					
				}
				else if(channel.functype == Sensor.ThermostatTemperature )
				{
					
					// The value holds tenths of a degree Celsius: 235 gives 23.5 °C, and
					// 23.5/5*9+32 = 74.3 °F.
					float valuec = sensorComps.get(position).value / 10f;
					float valuef = (valuec / 5) * 9 + 32;
					
					statusText.setText(String.format ("%.1f ℃ / %.1f °F", valuec, valuef));
				}
				else if(channel.functype == Sensor.RemoteControl )
				{
					// Remote-control key codes are shown by name; any code not listed shows "Not
					// Used".
					switch(sensorComps.get(position).value) {
					case 1:
						statusText.setText("mute");
						break;
					case 2:
						statusText.setText("vol_down");
						break;
					case 3:
						statusText.setText("vol_up");
						break;
					case 4:
						statusText.setText("ch_up");
						break;
					case 5:
						statusText.setText("ch_down");
						break;
					case 6:
						statusText.setText("0");
						break;
					case 7:
						statusText.setText("1");
						break;
					case 8:
						statusText.setText("2");
						break;
					case 9:
						statusText.setText("3");
						break;
					case 10:
						statusText.setText("4");
						break;
					case 11:
						statusText.setText("5");
						break;
					case 12:
						statusText.setText("6");
						break;
					case 13:
						statusText.setText("7");
						break;
					case 14:
						statusText.setText("8");
						break;
					case 15:
						statusText.setText("9");
						break;
					case 16:
						statusText.setText("prev chan");
						break;
					case 17:
						statusText.setText("info");
						break;
					case 19:
						statusText.setText("play");
						break;
					case 20:
						statusText.setText("stop");
						break;
					case 21:
						statusText.setText("pause");
						break;
					case 22:
						statusText.setText("fast forward");
						break;
					case 23:
						statusText.setText("rewind");
						break;
					case 25:
						statusText.setText("record");
						break;
					case 28:
						statusText.setText("guide");
						break;
					case 29:
						statusText.setText("menu");
						break;
					case 30:
						statusText.setText("arrow up");
						break;
					case 32:
						statusText.setText("arrow left");
						break;
					case 33:
						statusText.setText("arrow right");
						break;
					case 35:
						statusText.setText("arrow down");
						break;
					case 36:
						statusText.setText("menu ok");
						break;
					case 37:
						statusText.setText("quit");
						break;
					case 38:
						statusText.setText("TV VCR");
						break;
					case 39:
						statusText.setText("power");
						break;
					case 40:
						statusText.setText("enter");
						break;
					case 103:
						statusText.setText("subtitle");
						break;
					case 241:
						statusText.setText("pip");
						break;
					case 244:
						statusText.setText("toggle");
						break;
					case 283:
						statusText.setText("chap up");
						break;
					case 284:
						statusText.setText("chap down");
						break;
					case 285:
						statusText.setText("sleep");
						break;
					case 404:
						statusText.setText("standby");
						break;
					case 407:
						statusText.setText("HDMI1");
						break;
					case 408:
						statusText.setText("HDMI2");
						break;
					case 409:
						statusText.setText("HDMI3");
						break;
					case 410:
						statusText.setText("HDMI4");
						break;
					default:
						statusText.setText("Not Used");
					}
				}
				else
				{
					// All other device types count as switches: 0 is off, and any non-zero value
					// is on.
					if (sensorComps.get(position).value == 0) {
						statusText.setText(ctx.getString(R.string.sensor_status_off));
						statusText.setTextColor(Color.BLUE);
					} else {
						statusText.setText(ctx.getString(R.string.sensor_status_on));
						statusText.setTextColor(Color.RED);
					}
				}
				
				// The cast requires every sensor view to be a Sensor.SensorView; it is used to ask
				// whether the device is unknown.
				final Sensor.SensorView sensorView = (Sensor.SensorView) convertView;
				final View finalConvertView = convertView;
			
				convertView.setOnClickListener(new OnClickListener() {
					// Lives on the click listener, so the seek bar and its OK button share the
					// level chosen in the same popup.
					public int mProgressValue;

					@Override
					public void onClick(final View view) {
						if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
							return;
						
						if( MainActivity.gSceneAddSensorFlag){
							SceneFragment.SceneAddSensorModeEnd(getActivity());
						}
						
						// A device that cannot be identified gets no editor, only a prompt to
						// remove it from the scene.
						if(!sensorView.isUnknowDevice())
						{
							// Both siren kinds share one popup with six numbered icons and a mute
							// button.
							if (channel.functype==Sensor.Siren||channel.functype==Sensor.GatewaySiren)
							{
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",R.layout.dialog_scene_switch_siren);
								View sirenView = chromeHelpPopup.getView();
								final int[] RES_ID = new int[] { 
										R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4,R.id.icon5,R.id.icon6 
								};
								
								final int[] RES_DRAWABLE_W = new int[] { 
										R.drawable.ic_siren_1_white, R.drawable.ic_siren_2_white, R.drawable.ic_siren_3_white, R.drawable.ic_siren_4_white,R.drawable.ic_siren_5_white
										,R.drawable.ic_siren_6_white 
								};
								final int[] RES_DRAWABLE_R = new int[] { 
										R.drawable.ic_siren_1_red, R.drawable.ic_siren_2_red, R.drawable.ic_siren_3_red, R.drawable.ic_siren_4_red,R.drawable.ic_siren_5_red
										,R.drawable.ic_siren_6_red 
								};
							
								// pos is 1-based to match the stored value: icon index 2 stands
								// for siren 3. The icon for the current number is drawn red, the
								// rest white.
								for (int i = 0; i < RES_ID.length; i++) 
								{ 
									final int pos=i+1;
									int id = RES_ID[i];
									ImageView icon = (ImageView) sirenView.findViewById(id);
									if((channel.functype == Sensor.GatewaySiren ? sceneInfo.siren.siren_type : sensorComps.get(position).value) == i+1){
										icon.setImageResource(RES_DRAWABLE_R[i]); 
									}else{
										icon.setImageResource(RES_DRAWABLE_W[i]);
									}

									icon.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v){
											// A device siren stores its number in the comp and
											// sends the whole target (dev, if, ch) with the value;
											// the built-in siren stores it in the scene's siren
											// and sends it under "buildinSiren".
											if(sensorComps.get(position).sensor.getChannel().functype!=Sensor.GatewaySiren)
											{
												sensorComps.get(position).value = pos;
												try{
													JSONArray compsobj = new JSONArray();
													
													JSONObject target = new JSONObject();
													target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
													target.put("if",sensorComps.get(position).sensor.getInterface().uid);
													target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
													
													JSONObject comp = new JSONObject();
													comp.put("target", target);
													comp.put("value", sensorComps.get(position).value);
													
													compsobj.put(comp);
													
													JSONObject scene = new JSONObject();
													scene.put("comps",compsobj);
													scene.put("title",sceneInfo.title);
													
													JSONArray scenes = new JSONArray();
													scenes.put(scene);
													
													JSONObject val = new JSONObject();
													val.put("scenes", scenes);
	
													NetworkManager.JsonSetAll(val);
												}catch (Exception e) {
													Log.e("icon", "Error: " + e.getMessage());
												}
											}
											else
											{
												sceneInfo.siren.siren_type = pos;
												try{
													JSONObject buildinSiren=new JSONObject();
													buildinSiren.put("siren_type", sceneInfo.siren.siren_type);
													JSONObject scene = new JSONObject();
													scene.put("buildinSiren",buildinSiren);
													scene.put("title",sceneInfo.title);
													
													JSONArray scenes = new JSONArray();
													scenes.put(scene);
													
													JSONObject val = new JSONObject();
													val.put("scenes", scenes);
	
													NetworkManager.JsonSetAll(val);
												}catch (Exception e) {
													Log.e("icon", "Error: " + e.getMessage());
												}
											}
											
											// The status line is updated at once, without waiting
											// for the server, and the popup closes.
											statusText.setText(getString(R.string.sensor_siren)+ String.valueOf(pos));
											statusText.setTextColor(Color.RED);
											chromeHelpPopup.dismiss();
									
										}
										
									});
								
								} 
								
								
								// Mute stores 0 in the same place the number would go, so the grid
								// later reads it back as mute.
								View mute = sirenView.findViewById(R.id.mute);
								mute.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if(sensorComps.get(position).sensor.getChannel().functype!=Sensor.GatewaySiren)
										{
											sensorComps.get(position).value = 0;
											try{
												JSONArray compsobj = new JSONArray();
												
												JSONObject target = new JSONObject();
												target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
												target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
												
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", sensorComps.get(position).value);
												
												compsobj.put(comp);
												
												JSONObject scene = new JSONObject();
												scene.put("comps",compsobj);
												scene.put("title",sceneInfo.title);
												
												JSONArray scenes = new JSONArray();
												scenes.put(scene);
												
												JSONObject val = new JSONObject();
												val.put("scenes", scenes);

												NetworkManager.JsonSetAll(val);
											}catch (Exception e) {
												Log.e("sirenView", "Error: " + e.getMessage());
											}
										}
										else
										{
											sceneInfo.siren.siren_type = 0;
											try{
												JSONObject buildinSiren=new JSONObject();
												buildinSiren.put("siren_type", sceneInfo.siren.siren_type);
												JSONObject scene = new JSONObject();
												scene.put("buildinSiren",buildinSiren);
												scene.put("title",sceneInfo.title);
												
												JSONArray scenes = new JSONArray();
												scenes.put(scene);
												
												JSONObject val = new JSONObject();
												val.put("scenes", scenes);

												NetworkManager.JsonSetAll(val);
											}catch (Exception e) {
												Log.e("sirenView", "Error: " + e.getMessage());
											}
										}
										
										statusText.setText(getString(R.string.sensor_siren_status_mute));
										statusText.setTextColor(Color.BLUE);
										chromeHelpPopup.dismiss();
									}
								});
								chromeHelpPopup.show(view);
							}
							else if (channel.functype != Sensor.Currtain && channel.functype != Sensor.Dimmer && channel.functype != Sensor.RemoteControl
									&& channel.functype != Sensor.ThermostatFan && channel.functype != Sensor.ThermostatMode && channel.functype != Sensor.ThermostatTemperature)
							{
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",R.layout.dialog_scene_switch);
								View switchView = chromeHelpPopup.getView();
								Switch switchComp = (Switch) switchView.findViewById(R.id.switch1);
								// The switch opens checked for any value above 0.
								switchComp.setChecked(sensorComps.get(position).value > 0);
								switchComp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										// On is saved as 0xFF (255) and off as 0; the status line,
										// the request and the popup all follow the same toggle.
										sensorComps.get(position).value = isChecked ? 0xFF : 0;
										if (sensorComps.get(position).value == 0) {
											statusText.setText(getString(R.string.sensor_status_off));
											statusText.setTextColor(Color.BLUE);
										} else {
											statusText.setText(getString(R.string.sensor_status_on));
											statusText.setTextColor(Color.RED);
										}
										try{
											JSONArray compsobj = new JSONArray();
											
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											comp.put("value", sensorComps.get(position).value);
											
											compsobj.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps",compsobj);
											scene.put("title",sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);
	
											NetworkManager.JsonSetAll(val);
										}catch (Exception e) {
											Log.e("switchComp", "Error: " + e.getMessage());
										}
										
										chromeHelpPopup.dismiss();
									}
								});
								chromeHelpPopup.show(view);
	
							}
							else if( channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer )
							{
								// Curtains and dimmers get a 0 to 100 percent seek bar that opens
								// on the stored level.
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",R.layout.dialog_choose_sensor_seeker);
								View switchView = chromeHelpPopup.getView();
								
								final TextView valueTextView = (TextView) switchView.findViewById(R.id.value);
								SeekBar numberSeeker = (SeekBar) switchView.findViewById(R.id.seek);
								
								mProgressValue = sensorComps.get(position).value;
								valueTextView.setText(mProgressValue + "%");
								numberSeeker.setProgress(mProgressValue);
								
								numberSeeker.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
										// mProgressValue changes only when a drag ends, while
										// onProgressChanged updates just the label, so OK saves
										// the level shown when the finger was lifted.
										int progress = seekBar.getProgress();
										mProgressValue = progress;
										valueTextView.setText(mProgressValue + "%");
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {

									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										valueTextView.setText(progress + "%");
									}
								});

								switchView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// OK copies the chosen level into the comp, updates the
										// status line and sends the single entry.
										sensorComps.get(position).value = mProgressValue;
										statusText.setText(mProgressValue + "%");
										try{
											JSONArray compsobj = new JSONArray();
											
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											comp.put("value", sensorComps.get(position).value);
											
											compsobj.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps",compsobj);
											scene.put("title",sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);
	
											NetworkManager.JsonSetAll(val);
										}catch (Exception e) {
											Log.e("switchView", "Error: " + e.getMessage());
										}
										chromeHelpPopup.dismiss();
									}
								});
								chromeHelpPopup.show(finalConvertView);
							}
							else if(channel.functype == Sensor.RemoteControl)
							{
								// Remote keys use an AlertDialog holding the full remote layout;
								// SetRemoteView wires each key to write into the comp as it is
								// pressed.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

								View remote_view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_remotecontrol, null);
								
								// The remote dialog edits sensorComps.value directly; Cancel
								// and Back restore the previous key.
								SetRemoteView(remote_view, sensorComps.get(position));
								
								builder.setPositiveButton(ctx.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										// OK first asks the server to delete this device's entry
										// from the scene. Its "if" field holds the interface uid
										// when the value saved at dialog open (gCompsValue) was 0,
										// and that saved value otherwise.
										try {
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											if(gCompsValue==0)
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											else
												target.put("if", gCompsValue);
											
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
												
											JSONArray comps = new JSONArray();
											comps.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps", comps);
											scene.put("title", sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);
											
											NetworkManager.JsonDelete(val);
										} catch (Exception e) {
											Log.e("addSensorItem", "Error: " + e.getMessage());
										}
										
										// 500 ms later (the 100 ms ticks do nothing) onFinish
										// sends the entry again through JsonSetAll, now with the
										// new key value in both "if" and "value". The delete is
										// always sent before this set.
										new CountDownTimer(500, 100) {
											
											@Override
											public void onTick(long millisUntilFinished) {
												
											}
											
											@Override
											public void onFinish() {
												try{
													JSONArray compsobj = new JSONArray();
													
													JSONObject target = new JSONObject();
													target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
													target.put("if",sensorComps.get(position).value);
													target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
													
													JSONObject comp = new JSONObject();
													comp.put("target", target);
													comp.put("value", sensorComps.get(position).value);
													
													compsobj.put(comp);
													
													JSONObject scene = new JSONObject();
													scene.put("comps",compsobj);
													scene.put("title",sceneInfo.title);
													
													JSONArray scenes = new JSONArray();
													scenes.put(scene);
													
													JSONObject val = new JSONObject();
													val.put("scenes", scenes);

													NetworkManager.JsonSetAll(val);
												}catch (Exception e) {
													Log.e("Sensor.RemoteControl", "Error: " + e.getMessage());
												}
											}
										}.start();
										
										// The pages are rebuilt right away, before the timer
										// fires, from comps that already hold the new key.
										mPagerAdapter.notifyDataSetChanged();
									}
								});
								
								builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Cancel puts back the value saved when the dialog opened,
										// undoing any key presses made in it.
										sensorComps.get(position).value = gCompsValue;
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										sensorComps.get(position).value = gCompsValue;
									}
								});
								
								builder.setView(remote_view);
							
								builder.create().show();
							}
							else if (channel.functype == Sensor.ThermostatFan )
							{
								// The fan popup uses only the first of the layout's three pickers;
								// its five labels match the status names used in getView.
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",R.layout.dialog_choose_tirgger_sensor_value);
								View thermostat=chromeHelpPopup.getView();
								final NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
								final NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
								final NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
								Button okBtn = (Button) thermostat.findViewById(R.id.ok);
								Button cancelBtn = (Button) thermostat.findViewById(R.id.cancel);
								numberPicker1.setMinValue(0);
								numberPicker1.setMaxValue(4);
								numberPicker1.setFocusable(false);
								numberPicker1.setWrapSelectorWheel(false);
								numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								final String []itemArray1=new String[]{"OFF","Auto/Auto Low","Low","Auto High","High"};
								numberPicker1.setDisplayedValues(itemArray1);
								// fan takes the picker's value before any change. The picker is
								// not preset from the stored value, so pressing OK at once saves
								// whatever it shows on opening.
								fan = numberPicker1.getValue();
								numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										// Each picker index is copied to fan unchanged; a change
										// is kept only until OK is pressed or another popup resets
										// it.
										switch(newVal){
											case 0:
												fan=0;
												break;
											case 1:
												fan=1;
												break;
											case 2:
												fan=2;
												break;
											case 3:
												fan=3;
												break;
											case 4:
												fan=4;
												break;
										}
									  }
								});
								numberPicker2.setVisibility(View.GONE);
	
								numberPicker3.setVisibility(View.GONE);
	
								
								
								cancelBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										chromeHelpPopup.dismiss();
									}
								});
								okBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// OK saves fan into the comp, sends the entry and sets the
										// status line with the same names getView uses.
										sensorComps.get(position).value = fan;
										try{
											JSONArray compsobj = new JSONArray();
											
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											comp.put("value", sensorComps.get(position).value);
											
											compsobj.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps",compsobj);
											scene.put("title", sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);

											NetworkManager.JsonSetAll(val);
										}catch (Exception e) {
											Log.e("ThermostatFan", "Error: " + e.getMessage());
										}
										Log.e("fan value", "" + fan);
										switch(fan) {
										case 0:
											statusText.setText("OFF");
											break;
										case 1:
											statusText.setText("Auto/Auto Low");
											break;
										case 2:
											statusText.setText("Low");
											break;
										case 3:
											statusText.setText("Auto High");
											break;
										case 4:
											statusText.setText("High");
											break;
										}
										chromeHelpPopup.dismiss();
									}
								});
	
								chromeHelpPopup.show(finalConvertView);
							}
							else if(channel.functype == Sensor.ThermostatMode)
							{
								// The mode popup uses only the middle picker, with four modes
								// numbered 0 to 3.
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",R.layout.dialog_choose_tirgger_sensor_value);
								View thermostat=chromeHelpPopup.getView();
								final NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
								final NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
								final NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
								Button okBtn = (Button) thermostat.findViewById(R.id.ok);
								Button cancelBtn = (Button) thermostat.findViewById(R.id.cancel);
								numberPicker1.setVisibility(View.GONE);
	
								numberPicker2.setMinValue(0);
								numberPicker2.setMaxValue(3);
								// Always opens on OFF, whatever mode the scene stores.
								numberPicker2.setValue(0);
								numberPicker2.setFocusable(false);
								numberPicker2.setWrapSelectorWheel(false);
								numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								final String []itemArray2={"OFF","Heat","Cool","Auto"};
								numberPicker2.setDisplayedValues(itemArray2);
								mode = numberPicker2.getValue();
								numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										switch(newVal){
											case 0:
												mode=0;
												break;
											case 1:
												mode=1;
												break;
											case 2:
												mode=2;
												break;
											case 3:
												mode=3;
												break;
										}
									  }
								});
	
								numberPicker3.setVisibility(View.GONE);
	
								
								
								cancelBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										chromeHelpPopup.dismiss();
									}
								});
								okBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// OK saves mode, sends the entry and shows the matching
										// mode name.
										sensorComps.get(position).value = mode;
										try{
											JSONArray compsobj = new JSONArray();
											
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											comp.put("value", sensorComps.get(position).value);
											
											compsobj.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps",compsobj);
											scene.put("title", sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);
	
											NetworkManager.JsonSetAll(val);
										}catch (Exception e) {
											Log.e("ThermostatMode", "Error: " + e.getMessage());
										}
										Log.e("mode value", "" + mode);
										switch(mode) {
										case 0:
											statusText.setText("OFF");
											break;
										case 1:
											statusText.setText("Heat");
											break;
										case 2:
											statusText.setText("Cool");
											break;
										case 3:
											statusText.setText("Auto");
											break;
										}
										chromeHelpPopup.dismiss();
									}
								});
	
								chromeHelpPopup.show(finalConvertView);
							}
							else if(channel.functype == Sensor.ThermostatTemperature)
							{
								// The temperature popup uses only the third picker, listing the 16
								// entries of items.
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",R.layout.dialog_choose_tirgger_sensor_value);
								View thermostat=chromeHelpPopup.getView();
								final NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
								final NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
								final NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
								Button okBtn = (Button) thermostat.findViewById(R.id.ok);
								Button cancelBtn = (Button) thermostat.findViewById(R.id.cancel);
								numberPicker1.setVisibility(View.GONE);
	
								numberPicker2.setVisibility(View.GONE);
								
	
								numberPicker3.setMinValue(0);
								// items holds 16 entries, 15 to 30 °C, so the picker's range is 0
								// to 15.
								numberPicker3.setMaxValue(items.size() - 1);
								numberPicker3.setValue(0);
								numberPicker3.setFocusable(false);
								numberPicker3.setWrapSelectorWheel(false);
								numberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
								Set<String> keys = items.keySet();  
								final String[] itemArray3 = keys.toArray(new String[keys.size()]);
								numberPicker3.setDisplayedValues(itemArray3);
								// The chosen whole degree is scaled to tenths to match the stored
								// format: the first entry, 15°C/59°F, gives 150.
								temperature = items.get(itemArray3[numberPicker3.getValue()]) * 10;
								
								numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
									@Override
									public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
										temperature =items.get( itemArray3[newVal]) * 10;
									}
								});
								
								
								cancelBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										chromeHelpPopup.dismiss();
									}
								});
								okBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// OK saves the tenths value and redraws the status with
										// the same conversion as getView: 220 shows 22.0 ℃ / 71.6
										// °F.
										sensorComps.get(position).value = temperature;
										try{
											JSONArray compsobj = new JSONArray();
											
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											comp.put("value", sensorComps.get(position).value);
											
											compsobj.put(comp);
											
											JSONObject scene = new JSONObject();
											scene.put("comps",compsobj);
											scene.put("title", sceneInfo.title);
											
											JSONArray scenes = new JSONArray();
											scenes.put(scene);
											
											JSONObject val = new JSONObject();
											val.put("scenes", scenes);
	
											NetworkManager.JsonSetAll(val);
										}catch (Exception e) {
											Log.e("ThermostatTemperature", "Error: " + e.getMessage());
										}
										float valuec = sensorComps.get(position).value / 10f;
										float valuef = (valuec / 5) * 9 + 32;
										statusText.setText(String.format ("%.1f ℃ / %.1f °F", valuec, valuef));
										chromeHelpPopup.dismiss();
									}
								});
	
								chromeHelpPopup.show(finalConvertView);
							}
						}else{
							// Removing an unknown device goes through the activity callback, with
							// this adapter and the cell's index.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(ctx.getString(R.string.dialog_tittle_confirm));
							builder.setMessage(ctx.getString(R.string.dialog_msg_delete_this_device));
							builder.setPositiveButton(ctx.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									listener.removeSensorItem(instance, sceneInfo, position);
								}
							});
							builder.setNegativeButton(getString(R.string.dialog_cancel), null);
							builder.create().show();
						}
						
						
						// Runs right after the popup or dialog is opened, not after the user
						// confirms. It tells the activity which device of the showing scene was
						// tapped.
						String sceneTitle = getCurrentSceneInfo().title;
						listener.updateSensorInfoInOneSensorFragment(sceneTitle, sensorComps.get(position).sensor);
				
					}
				});

				// A long press starts moving a tile; while locked it returns false and nothing
				// happens.
				convertView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						if(MainActivity.gSceneAddSensorFlag){
							SceneFragment.SceneAddSensorModeEnd(getActivity());
						}
						
						if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
							return false;
						
						Sensor.showShadow(getActivity(), finalConvertView);
						
						// The drag listener is attached to the pressed tile only for this drag and
						// removed again when the drag ends.
						view.setOnDragListener(new OnDragListener() {
							@Override
							public boolean onDrag(View v, DragEvent event) {
								if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
									return false;
								switch (event.getAction()) {
								// Returning true from ACTION_DRAG_STARTED keeps this view
								// receiving the drag's later events. Setting the flag here makes
								// the grid ignore the drop and lets the bin remove the device.
								case DragEvent.ACTION_DRAG_STARTED:
									draggedSensor = sensorComps.get(position).sensor;
									isSceneSensorDragged = true;
									return true;
									
								case DragEvent.ACTION_DRAG_ENTERED:
									return true;
									
								case DragEvent.ACTION_DRAG_LOCATION:
									return true;
									
								case DragEvent.ACTION_DRAG_EXITED:
									return true;
									
								// The flag is cleared at the end of every drag, whether or not the
								// device was dropped on the bin.
								case DragEvent.ACTION_DRAG_ENDED:
									view.setOnDragListener(null);
									isSceneSensorDragged = false;
									break;
								case DragEvent.ACTION_DROP:
									return true;
								}
								return false;
							}
						});
						
						return true;
					}
				});
			}
			
			// The add tile is a stripped item_sensor view 110 dp tall; its background shows
			// whether add-sensor mode is on.
			if(position == sensorComps.size()){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_sensor, null);
				final ViewGroup layout = (ViewGroup) convertView.findViewById(R.id.relativeLayout1);
				layout.removeAllViews();
				
				float dp = 110;
				// The dp height is converted to pixels for the current screen density before it is
				// used in the layout params.
				float px = RoomFragment.convertDpToPixel(dp, getActivity());
				final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(px));
				convertView.setLayoutParams(params);
				
				if(!MainActivity.gSceneAddSensorFlag){ 
				    layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
				}else{
					layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
				}
				
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(CheckBoxFragment.checkBoxInfo.pro_scene == 1)
							return;
						
						// The tap flips the tile's background to the other state and lets the
						// activity switch add-sensor mode for this scene.
						if( MainActivity.gSceneAddSensorFlag ){
							layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
						}else{
							layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
						}

						listener.SceneAddSensorMode(instance, sceneInfo);
					}
				});
				
			}
			
			return convertView;
		}
	}

	/**
	 * Turns off every add mode the app has, not only the scene one. It then refreshes the shared
	 * sensor list and the scene grid held by MainActivity.
	 */
	public static void SceneAddSensorModeEnd(Context ctx){
		MainActivity.gRoomAddSensorFlag = false;
		MainActivity.gSceneAddSensorFlag = false;
		MainActivity.gMacroAddEventFlag = false;
		MainActivity.gMacroAddSensorFlag = false;
		MainActivity.gScheduleAddSensorFlag = false;
		MainActivity.gAssociateAddSensorFlag = false;
		
		MainActivity.sensorListView.updateSensors(ctx, MainActivity.interfaces);
		MainActivity.gSceneGridViewAdapter.updateSensorList(MainActivity.gSceneInfo.sensorComps);
	}
	

	/**
	 * Starts one scene on the gateway. The title is sent as the doscene query value of a GET to
	 * network.cgi at NetworkManager.ip.
	 */
	class StartPlaySensorTask extends AsyncTask<SceneInfo, Void, String> {
		
		private SceneInfo sceneInfo;
		
		@Override
		protected String doInBackground( SceneInfo... params) {
			
			sceneInfo = params[0];
			
			
			String host = "http://" + NetworkManager.ip + "/network.cgi";
			try {
				// The title is URI-encoded so spaces and other reserved characters survive in the
				// query.
				String url = host + "?doscene=" + Uri.encode(sceneInfo.title, "UTF-8");
				DefaultHttpClient httpClient = NetworkManager.getDefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);
				// The response body is only logged; any reply without an IOException counts as
				// success.
				Log.d("moru", "doscene result = " +EntityUtils.toString(response.getEntity(), "UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException returns its text, which onPostExecute treats as a failure. A null
				// result means the request went through.
				return e.toString();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {

		}

		/**
		 * getActivity() is null once the fragment is detached, so no toast is attempted then.
		 */
		@Override
		protected void onPostExecute(String result) {
			// A failed request is told to the user; the scene did not start.
			if (result != null && getActivity() != null)
				Toast.makeText(getActivity(), getString(R.string.toast_error_server_disconnected), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Set by the camera-area dialog each time the user chooses library or camera.
	 */
	public ImageChooserManager imageChooserManager;
	
	/**
	 * Static, so it holds no reference to the fragment; the activity and frame it needs are passed
	 * in.
	 */
	static class ImageChooserListener implements 
			com.kbeanie.imagechooser.api.ImageChooserListener {
		private Activity mContext;
		private FrameLayout frameLayout;

		ImageChooserListener(Context context, FrameLayout _frameLayout) {
			this.mContext = (Activity) context;
			this.frameLayout = _frameLayout;
		}
		
		@Override
		public void onImageChosen(final ChosenImage image) {
			// The callback switches to the UI thread before changing the frame's background.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					if(image!=null){
						// The thumbnail file is used as the background and saved as the path for
						// the next home-page build; if the file is missing nothing changes.
						File imagePath= new File(image.getFileThumbnail());
						
						if(imagePath.exists()){
							Bitmap myBitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
							Drawable drawable = new BitmapDrawable(mContext.getResources(), myBitmap);
							Log.e("ravi","set FL!!");
							frameLayout.setBackground(drawable);
							// Saved under the same per-user key that initializeSceneFirstPageView
							// reads.
							LocalStorageManager.setImageUri(mContext, "IMG_URI"+MainActivity.mUid, imagePath.toString());
					  	}
					}
				}
			});
		}

		@Override
		public void onError(String s) {
			Log.d("moru", "imageChooserManager error: " + s);
		}
	}

	/**
	 * Clears every highlight in the remote dialog: text keys get the plain background and icon
	 * keys their normal images. Each key handler calls it before highlighting itself, so only one
	 * key is ever marked.
	 */
	private void SetOriginalImage()
	{
		// One Drawable instance is set as the background of all the text keys.
		Drawable buttonBg = getResources().getDrawable(R.drawable.remote_control_button_bg);
		
		for(int i=0;i<gButtonobject.size();i++)
		{
			gButtonobject.get(i).setBackground(buttonBg);
		}
		
		power.setImageResource(R.drawable.remote_control_power);
		ok.setImageResource(R.drawable.remote_control_ok);
		left.setImageResource(R.drawable.remote_control_left);
		right.setImageResource(R.drawable.remote_control_right);
		plus.setImageResource(R.drawable.remote_control_plus);
		minus.setImageResource(R.drawable.remote_control_minus);
		rewind.setImageResource(R.drawable.remote_control_rewind);
		play.setImageResource(R.drawable.remote_control_play);
		pause.setImageResource(R.drawable.remote_control_pause);
		stop.setImageResource(R.drawable.remote_control_stop);
		fast_forward.setImageResource(R.drawable.remote_control_fast_forward);
		
	}
	
	/**
	 * Static references to the keys of the most recent remote dialog; SetRemoteView rebinds them
	 * each time, so SetOriginalImage always acts on the dialog now open.
	 */
	public static ImageButton minus;
	public static ImageButton power;
	public static ImageButton plus;
	public static ImageButton left;
	public static ImageButton right;
	public static ImageButton ok;
	public static ImageButton rewind;
	public static ImageButton play;
	public static ImageButton stop;
	public static ImageButton pause;
	public static ImageButton fast_forward;
	public static Button hotkey;
	public static Button HDMI1;
	public static Button HDMI2;
	public static Button HDMI3;
	public static Button HDMI4;
	public static Button one;
	public static Button two;
	public static Button three;
	public static Button four;
	public static Button five;
	public static Button six;
	public static Button seven;
	public static Button eight;
	public static Button nine;
	public static Button zero;
	public static Button mute;
	public static Button TV_VCR;
	/**
	 * mode, fan and temperature hold the picker choice between a change and the OK tap. Each
	 * thermostat popup starts them at the value its picker shows.
	 */
	private int mode;
	private int fan;
	private int temperature;
	
	/**
	 * The comp's value when the remote dialog opened; Cancel restores it and OK uses it to address
	 * the delete request.
	 */
	private int gCompsValue=0;
	
	/**
	 * Wires the remote-control layout to one SensorComps entry. Each key press writes a RemoteKey
	 * code straight into sensorComps.value and highlights that key, so the entry always holds the
	 * last key pressed. The dialog's OK, Cancel and Back buttons then keep or restore that value.
	 */
	private void SetRemoteView(final View view, final SensorComps sensorComps)
	{
		// Saved before any key can change the value.
		gCompsValue = sensorComps.value;
		
		minus =(ImageButton) view.findViewById(R.id.minus);
		power =(ImageButton) view.findViewById(R.id.power);
		plus =(ImageButton) view.findViewById(R.id.plus);
		left =(ImageButton) view.findViewById(R.id.left);
		right =(ImageButton) view.findViewById(R.id.right);
		ok =(ImageButton) view.findViewById(R.id.ok);
		rewind =(ImageButton) view.findViewById(R.id.rewind);
		play =(ImageButton) view.findViewById(R.id.play);
		stop =(ImageButton) view.findViewById(R.id.stop);
		pause =(ImageButton) view.findViewById(R.id.pause);
		fast_forward =(ImageButton) view.findViewById(R.id.fast_forward);
		Button learn =(Button)view.findViewById(R.id.learn);
						
		HDMI1 =(Button)view.findViewById(R.id.HDMI1);
		HDMI2 =(Button)view.findViewById(R.id.HDMI2);
		HDMI3 =(Button)view.findViewById(R.id.HDMI3);
		HDMI4 =(Button)view.findViewById(R.id.HDMI4);
		one =(Button)view.findViewById(R.id.one);
		two =(Button)view.findViewById(R.id.two);
		three =(Button)view.findViewById(R.id.three);
		four =(Button)view.findViewById(R.id.four);
		five =(Button)view.findViewById(R.id.five);
		six =(Button)view.findViewById(R.id.six);
		seven =(Button)view.findViewById(R.id.seven);
		eight =(Button)view.findViewById(R.id.eight);
		nine =(Button)view.findViewById(R.id.nine);
		zero =(Button)view.findViewById(R.id.zero);
		mute =(Button)view.findViewById(R.id.remote_mute);
		TV_VCR =(Button)view.findViewById(R.id.TV_VCR);
		
		
		
		// Collects the text-style keys so SetOriginalImage can reset their backgrounds together;
		// the keys of an earlier dialog are dropped first.
		gButtonobject.clear();
		gButtonobject.add(HDMI1);
		gButtonobject.add(HDMI2);
		gButtonobject.add(HDMI3);
		gButtonobject.add(HDMI4);
		
		gButtonobject.add(one);
		gButtonobject.add(two);
		gButtonobject.add(three);
		gButtonobject.add(four);
		gButtonobject.add(five);
		gButtonobject.add(six);
		gButtonobject.add(seven);
		gButtonobject.add(eight);
		gButtonobject.add(nine);
		gButtonobject.add(zero);
		gButtonobject.add(mute);
		gButtonobject.add(TV_VCR);
		
		
		// One highlight Drawable is shared by every text key; SetOriginalImage always clears any
		// other before one is set.
		final Drawable highlightBg= getResources().getDrawable(R.drawable.remote_control_button_bg_learn);
		
		// Highlight the key currently stored in the scene
		switch(sensorComps.value) {
		case 1:
			mute.setBackground(highlightBg);
			break;
		case 2:
			// Icon keys are highlighted by swapping in their _learn image; gImageButton records
			// which icon key that is.
			gImageButton=minus;
			minus.setImageResource(R.drawable.remote_control_minus_learn);
			break;
		case 3:
			gImageButton=plus;
			plus.setImageResource(R.drawable.remote_control_plus_learn);
			break;
		case 4:
			gImageButton=right;
			right.setImageResource(R.drawable.remote_control_right_learn);
			break;
		case 5:
			gImageButton=left;
			left.setImageResource(R.drawable.remote_control_left_learn);
			break;
		case 6:
			zero.setBackground(highlightBg);
			break;
		case 7:
			one.setBackground(highlightBg);
			break;
		case 8:
			two.setBackground(highlightBg);
			break;
		case 9:
			three.setBackground(highlightBg);
			break;
		case 10:
			four.setBackground(highlightBg);
			break;
		case 11:
			five.setBackground(highlightBg);
			break;
		case 12:
			six.setBackground(highlightBg);
			break;
		case 13:
			seven.setBackground(highlightBg);
			break;
		case 14:
			eight.setBackground(highlightBg);
			break;
		case 15:
			nine.setBackground(highlightBg);
			break;
		case 19:
			gImageButton=play;
			play.setImageResource(R.drawable.remote_control_play_learn);
			break;
		case 20:
			gImageButton=stop;
			stop.setImageResource(R.drawable.remote_control_stop_learn);
			break;
		case 21:
			gImageButton=pause;
			pause.setImageResource(R.drawable.remote_control_pause_learn);
			break;
		case 22:
			gImageButton=fast_forward;
			fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
			break;
		case 23:
			gImageButton=rewind;
			rewind.setImageResource(R.drawable.remote_control_rewind_learn);
			break;
		case 38:
			TV_VCR.setBackground(highlightBg);
			
			break;
		case 39:
			gImageButton=power;
			power.setImageResource(R.drawable.remote_control_power_learn);
			break;
		case 40:
			gImageButton=ok;
			ok.setImageResource(R.drawable.remote_control_ok_learn);
			break;
		case 407:
			HDMI1.setBackground(highlightBg);
			break;
		case 408:
			HDMI2.setBackground(highlightBg);
			break;
		case 409:
			HDMI3.setBackground(highlightBg);
			break;
		case 410:
			HDMI4.setBackground(highlightBg);
			break;
		default:
			break;
		}
		
		// The learn button stays hidden because this dialog only picks keys.
		learn.setVisibility(View.INVISIBLE);
		
		// Icon keys react on ACTION_DOWN and return false, so the touch still goes on to normal
		// press and click handling.
		power.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "power press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.POWER;
					power.setImageResource(R.drawable.remote_control_power_learn);
				}
				return false;
			}
		});
		
		ok.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "ok press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.ENTER;
					ok.setImageResource(R.drawable.remote_control_ok_learn);
				}
				return false;
			}
		});
		minus.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "down press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.VOL_DOWN;
					minus.setImageResource(R.drawable.remote_control_minus_learn);
				}
				return false;
			}
		});
		plus.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "plus press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.VOL_UP;
					plus.setImageResource(R.drawable.remote_control_plus_learn);
				}
				return false;
			}
		});
		left.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "left press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.CH_DOWN;
					left.setImageResource(R.drawable.remote_control_left_learn);
				}
				return false;
			}
		});
		right.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "right press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.CH_UP;
					right.setImageResource(R.drawable.remote_control_right_learn);
				}
				return false;
			}
		});
		rewind.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "rewind press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.REW;
					rewind.setImageResource(R.drawable.remote_control_rewind_learn);
				}
				return false;
			}
		});
		play.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "play press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.PLAY;
					play.setImageResource(R.drawable.remote_control_play_learn);
				}
				return false;
			}
		});
		stop.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "stop press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.STOP;
					stop.setImageResource(R.drawable.remote_control_stop_learn);
				}
				return false;
			}
		});
		pause.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "pause press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.PAUSE;
					pause.setImageResource(R.drawable.remote_control_pause_learn);
				}
				return false;
			}
		});
		fast_forward.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_DOWN)
				{
					Log.e("nova", "fast forward press");
					SetOriginalImage();
					sensorComps.value=RemoteKey.FF;
					fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
				}
				return false;
			}
		});
		
		// Text keys use plain click listeners with the same reset-store-highlight order as the
		// icon keys.
		HDMI1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "HDMI1 press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.HDMI1;
				HDMI1.setBackground(highlightBg);
			}
		});
		HDMI2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "HDMI2 press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.HDMI2;
				HDMI2.setBackground(highlightBg);
			}
		});
		HDMI3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "HDMI3 press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.HDMI3;
				HDMI3.setBackground(highlightBg);
			}
		});
		HDMI4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "HDMI4 press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.HDMI4;
				HDMI4.setBackground(highlightBg);
			}
		});
		one.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "one press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_ONE;
				one.setBackground(highlightBg);
			}
		});
		two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "two press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_TWO;
				two.setBackground(highlightBg);
			}
		});
		three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "three press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_THREE;
				three.setBackground(highlightBg);
			}
		});
		four.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "four press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_FOUR;
				four.setBackground(highlightBg);
			}
		});
		five.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "five press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_FIVE;
				five.setBackground(highlightBg);
			}
		});
		six.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "six press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_SIX;
				six.setBackground(highlightBg);
			}
		});
		seven.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "seven press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_SEVEN;
				seven.setBackground(highlightBg);
			}
		});
		eight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "eight press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_EIGHT;
				eight.setBackground(highlightBg);
			}
		});
		nine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "nine press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.DIGIT_NINE;
				nine.setBackground(highlightBg);
			}
		});
		zero.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "zero press");
				SetOriginalImage(); 
				sensorComps.value=RemoteKey.DIGIT_ZERO;
				zero.setBackground(highlightBg);
			}
		});
		mute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "mute press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.MUTE;
				mute.setBackground(highlightBg);
			}
		});
		TV_VCR.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "TV VCR press");
				SetOriginalImage();
				sensorComps.value=RemoteKey.TV_VCR;
				TV_VCR.setBackground(highlightBg);
			}
		});
		
		hotkey =(Button)view.findViewById(R.id.hotkey);
		// Keys not on the layout are chosen from a list; each row index maps to one RemoteKey
		// constant in the switch below.
		hotkey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("nova", "hotkey press");
				
				final String[] items = {"REC","MENU","STANDBY","PREV_CHAN","CHAP_DOWN","CHAP_UP","GUIDE",
						"PIP","TOGGLE","INFO","SUBTITLE","HOLD","EP_RD","SMT","SLEEP","BR_DOWN",
						"BR_UP","QUIT","ARROW_LEFT","ARROW_UP","ARROW_RIGHT","MENU_OK","ARROW_DOWN"};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(items, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int which) {
						        	   	// Every previous highlight is cleared, and no key is
						        	   	// highlighted for these choices, since they have no button
						        	   	// of their own.
						        	   	SetOriginalImage();
				                        switch(which) {
				                        case 0:
				                     	   Log.e("nova", "rec press");
				                     	   sensorComps.value=RemoteKey.REC;
				                     	   break;
				                        case 1:
				                     	   Log.e("nova", "menu press");
				                     	   sensorComps.value=RemoteKey.MENU;
				                     	   break;
				                        case 2:
				                     	   Log.e("nova", "standby press");
				                     	   sensorComps.value=RemoteKey.STANDBY;
				                     	   break;
				                        case 3:
				                     	   Log.e("nova", "prev chan press");
				                     	   sensorComps.value=RemoteKey.PREV_CHAN;
				                     	   break;
				                        case 4:
				                     	   Log.e("nova", "chap down press");
				                     	   sensorComps.value=RemoteKey.CHAP_DOWN;
				                     	   break;
				                        case 5:
				                     	   Log.e("nova", "chap up press");
				                     	   sensorComps.value=RemoteKey.CHAP_UP;
				                     	   break;
				                        case 6:
					                 	   Log.e("nova", "guide press");
					                 	   sensorComps.value=RemoteKey.GUIDE;
					                 	   break;
				                        case 7:
						                   Log.e("nova", "PIP press");
						                   sensorComps.value=RemoteKey.PIP;
					                 	   break;
				                        case 8:
						                   Log.e("nova", "toggle press");
						                   sensorComps.value=RemoteKey.TOGGLE;
					                 	   break;
				                        case 9:
					                 	   Log.e("nova", "info press");
					                 	   sensorComps.value=RemoteKey.INFO;
					                 	   break;
				                        case 10:
					                 	   Log.e("nova", "subtitle press");
					                 	   sensorComps.value=RemoteKey.SUBTITLE;
					                 	   break;
				                        case 11:
					                 	   Log.e("nova", "hold press");
					                 	   sensorComps.value=RemoteKey.HOLD;
					                 	   break;
				                        case 12:
					                 	   Log.e("nova", "ep rd press");
					                 	   sensorComps.value=RemoteKey.EP_RD;
					                 	   break;
				                        case 13:
					                 	   Log.e("nova", "smt press");
					                 	   sensorComps.value=RemoteKey.SMT;
					                 	   break;
				                        case 14:
					                 	   Log.e("nova", "sleep press");
					                 	   sensorComps.value=RemoteKey.SLEEP;
					                 	   break;
				                        case 15:
					                 	   Log.e("nova", "br down press");
					                 	   sensorComps.value=RemoteKey.BR_DOWN;
					                 	   break;
				                        case 16:
					                 	   Log.e("nova", "br up press");
					                 	   sensorComps.value=RemoteKey.BR_UP;
					                 	   break;
				                        case 17:
					                 	   Log.e("nova", "quit press");
					                 	   sensorComps.value=RemoteKey.QUIT;
					                 	   break;
				                        case 18:
					                 	   Log.e("nova", "arrow left press");
					                 	   sensorComps.value=RemoteKey.ARROW_LEFT;
					                 	   break;
				                        case 19:
					                 	   Log.e("nova", "arrow up press");
					                 	   sensorComps.value=RemoteKey.ARROW_UP;
					                 	   break;
				                        case 20:
					                 	   Log.e("nova", "arrow right press");
					                 	   sensorComps.value=RemoteKey.ARROW_RIGHT;
					                 	   break;
				                        case 21:
					                 	   Log.e("nova", "menu ok press");
					                 	   sensorComps.value=RemoteKey.MENU_OK;
					                 	   break;
				                        case 22:
					                 	   Log.e("nova", "arrow down press");
					                 	   sensorComps.value=RemoteKey.ARROW_DOWN;
					                 	   break;
				                           default:
				                        	   break;
				                        }
				           }
				    });
				builder.create().show();
			}
		});
	}
	
}
