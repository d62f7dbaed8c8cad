/*
 * Presents each macro as one page of a ViewPager, followed by a final page for adding a macro, and
 * turns each edit on a page into a change of the in-memory MacroInfo plus a small JSON patch sent
 * through NetworkManager. Edits cover the title, icon, event trigger and its duration, linked
 * scene and its components, macro duration, notification toggle and on/off switch. The JsonSetAll
 * and JsonDelete patches name the macro by its title inside a "macros" array, while JsonRename
 * takes the old and new title. Pages are rebuilt from the static macroInfos list whenever the
 * pager adapter is notified, because the adapter reports every page as changed. Most handlers
 * first end any add mode recorded in MainActivity's static flags, stop when
 * CheckBoxFragment.checkBoxInfo.pro_macro is 1, and hand work that needs the sensor list to the
 * host activity through CallbackListener, while StartPlaySensorTask plays a scene by sending one
 * HTTP GET per component on a background thread.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RemoteKey;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.GridInScrollView;
import com.ralmevex.me.view.IconSelectPopup;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment holding the macro pages. The host activity must implement CallbackListener, because
 * onActivityCreated casts it to that type and the page handlers call it for adding and removing
 * events and scene components.
 */
public class MacroFragment extends BaseFragment {
	private ViewPager coverFlow;
	/**
	 * Shared, static list of macros that the pager reads directly for its page count and page
	 * contents. updateMacroInfos replaces it, the add dialog appends to it and the delete icon
	 * removes from it; each change is followed by notifyDataSetChanged so the pages match the list
	 * again.
	 */
	public static List<MacroInfo> macroInfos = new ArrayList<MacroInfo>();
	/**
	 * Set in onActivityCreated and captured by nearly every page listener, which calls
	 * notifyDataSetChanged on it to rebuild the pages after an edit.
	 */
	private PagerAdapter coverflowAdapter;
	private CallbackListener listener;
	/**
	 * True while a component of a macro's own scene grid is being dragged. It is set when that
	 * drag starts and cleared when it ends. The grid's drop handler ignores such drags so a
	 * component is not added to its own grid, and the discard icon acts only on them.
	 */
	private boolean isMacroSensorDragged = false;
	/**
	 * The sensor of the scene component currently being dragged, recorded when its drag starts and
	 * read by the discard icon's drop handler to know which component to remove.
	 */
	private Sensor draggedSensor;
	/**
	 * Ordered map from a temperature label to whole degrees Celsius, filled once in the static
	 * block. LinkedHashMap keeps insertion order, so the thermostat picker's index i maps to 15 +
	 * i degrees.
	 */
	private static Map<String, Integer> items = new LinkedHashMap<String, Integer>();
	/**
	 * Text keys of the remote-control dialog. They are static and are rebound by SetRemoteView
	 * each time the dialog opens, so they always refer to the dialog opened last.
	 */
	public static Button HDMI1, HDMI2, HDMI3, HDMI4, one, two, three, four, five, six, seven, eight, nine, zero, mute, TV_VCR, hotkey;
	/**
	 * Image keys of the remote-control dialog, rebound by SetRemoteView like the text keys.
	 * SetOriginalImage swaps each of them back to its normal image, so it must only run after
	 * SetRemoteView has bound them.
	 */
	public static ImageButton power, ok, minus, plus, rewind, play, pause, stop, fast_forward, left, right;
	/**
	 * Shared by MacroAddModeEnd, which resets its background when event add mode ends.
	 */
	public static RelativeLayout eventContentLayout;
	/**
	 * Starts at -1. StartPlaySensorTask stores the value of a ThermostatMode component here and
	 * reuses it as the mode sent before a later ThermostatTemperature component. Being an instance
	 * field, it keeps the last mode across later plays.
	 */
	public int gThermostatMode = -1;
	/**
	 * Scratch values shared by the thermostat popups: temperature is in tenths of a degree
	 * Celsius, fan and mode are picker indexes, each set when a popup opens and when its wheel
	 * moves, then read by its OK button. gCompsValue holds the remote key stored in a component
	 * when the remote dialog opened.
	 */
	private int temperature, mode, fan, dataunit, gCompsValue = 0;
	/**
	 * The macro icon popup offers the same icon set as the room pages.
	 */
	private static final String[] MACRO_ICONS = RoomFragment.ROOM_ICONS;
	/**
	 * SetRemoteView sets this to the image key whose stored code is highlighted when the remote
	 * dialog opens.
	 */
	public ImageButton gImageButton;
	/**
	 * The list is static and refilled in SetRemoteView. It holds the buttons of the remote dialog
	 * opened last, and SetOriginalImage resets all of them.
	 */
	public static ArrayList<Button> gButtonobject = new ArrayList<Button>();
	static {
		// Builds 16 labels, one per whole degree from 15 to 30 °C inclusive.
		for (int i = 15; i <= 30; i++) {
			// Integer arithmetic truncates: for 21 °C, 21 * 9 = 189, 189 / 5 = 37, plus 32 gives
			// 69, so the label reads "21°C/69°F" and maps to 21.
			int f = (i * 9 / 5) + 32;
			items.put(String.format("%d°C/%d°F", i, f), i);
		}
	}

	/**
	 * Returns the live static list itself, so callers see and share later additions and removals.
	 */
	static public List<MacroInfo> getMacroInfos() {
		return macroInfos;
	}

	/**
	 * Besides the base reset, turns the pager back to the first macro page if another page is
	 * showing.
	 */
	@Override
	public void reset() {
		super.reset();
		if (coverFlow.getCurrentItem() != 0) {
			coverFlow.setCurrentItem(0);
		}
	}

	/**
	 * Inflates the layout without a parent and only looks up the pager; the adapter and page
	 * indicator are attached later in onActivityCreated, once the activity is available.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_macro, null);

		coverFlow = (ViewPager) view.findViewById(R.id.coverFlow);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Throws ClassCastException if the host activity does not implement CallbackListener.
		listener = (CallbackListener) getActivity();
		coverflowAdapter = new CoverFlowAdapter(getActivity());
		coverFlow.setAdapter(coverflowAdapter);
		// The indicator draws one dot per page of the pager, add page included.
		CirclePageIndicator titleIndicator = (CirclePageIndicator) getView()
				.findViewById(R.id.titles);
		titleIndicator.setViewPager(coverFlow);
		// The listener is given to the indicator, which is bound to the pager just above and
		// passes page events on to it.
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Turning to another page ends any add-event or add-sensor mode that was begun on
				// the page being left.
				if (MainActivity.gMacroAddSensorFlag || MainActivity.gMacroAddEventFlag) {
					MacroAddModeEnd(getActivity());
				}
			}
		});
	}

	/**
	 * Each time the fragment becomes visible the pages are rebuilt, so changes made to macroInfos
	 * elsewhere show up.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			Log.d("MacrosFragment", "MacrosFragment is visible.");
			coverflowAdapter.notifyDataSetChanged();
		} else {
			Log.d("MacrosFragment", "MacrosFragment is not visible.");
		}
	}

	/**
	 * Replaces the whole macro list and returns to the first page. The list is only stored when
	 * the pager view exists; if this runs before onCreateView, the new list is not kept, though
	 * the log line still runs.
	 */
	public void updateMacroInfos(LinkedList<MacroInfo> newMacroInfos) {

		if (coverFlow != null) {
			macroInfos = newMacroInfos;
			// Rebuilds every page, since getItemPosition reports each one as changed.
			coverflowAdapter.notifyDataSetChanged();
			coverFlow.setCurrentItem(0);
		}
		Log.e("ice", "Macro Updated");
	}

	public Sensor getDraggedSensor() {
		return draggedSensor;
	}

	/**
	 * Binds one macro page. Every listener created here closes over macroInfo and the position it
	 * had in macroInfos when the page was built; after most edits the pages are rebuilt, so a
	 * fresh set of listeners replaces these ones.
	 */
	private void initializeMacroInfoView(View rootView, final MacroInfo macroInfo,
			final int position) {

		View vMacroInfoTitle = rootView.findViewById(R.id.macro_info_title);
		final TextView tvMacroInfoTitle = (TextView) vMacroInfoTitle
				.findViewById(R.id.textView1);
		final ImageView ivMacroInfoIcon = (ImageView) vMacroInfoTitle
				.findViewById(R.id.imageView3);
		ImageView ivMacroInfoDelete = (ImageView) vMacroInfoTitle
				.findViewById(R.id.imageView1);
		GridInScrollView gvMacroInfoScene = (GridInScrollView) rootView
				.findViewById(R.id.gridview2);
		final ImageView ivMacroInfoDiscard = (ImageView) rootView
				.findViewById(R.id.content_discard);
		final ImageView ivMacroInfoDiscard_2 = (ImageView) rootView
				.findViewById(R.id.content_discard_2);
		final ImageView ivMacroInfoPlay = (ImageView) rootView
				.findViewById(R.id.content_play);

		View vEvent = rootView.findViewById(R.id.event);
		final TextView tvEvent = (TextView) vEvent.findViewById(R.id.textView1);
		final TextView tvEventAdd = (TextView) vEvent
				.findViewById(R.id.textView2);
		// eventContentLayout is static and is reassigned each time a page is built. The pager also
		// builds neighbouring pages, so it points at the last page built, which need not be the
		// visible one. MacroAddModeEnd uses this field; the event-box click acts on the box tapped.
		eventContentLayout = (RelativeLayout) vEvent
				.findViewById(R.id.iconViews);
		// Each build starts the event box with the plain add background; taps and drops change it
		// later.
		vEvent.findViewById(R.id.iconViews).setBackgroundResource(R.drawable.bg_add_sensorlist);
		tvEvent.setText(R.string.macro_event);

		View vTime = rootView.findViewById(R.id.time);
		final TextView tvTime = (TextView) vTime.findViewById(R.id.textView1);
		final TextView tvTimeAdd = (TextView) vTime.findViewById(R.id.textView2);
		// The duration box opens a picker when tapped, so its add label is hidden and the value
		// text shown instead.
		tvTimeAdd.setVisibility(View.GONE);
		final RelativeLayout vTimeContent = (RelativeLayout) vTime
				.findViewById(R.id.iconViews);
		final TextView tvTimeContent = (TextView) vTimeContent
				.findViewById(R.id.showtimetext);
		vTimeContent.setBackgroundResource(R.drawable.bg_marco_durtion_dark);
		tvTimeContent.setVisibility(View.VISIBLE);
		tvTime.setText(R.string.macro_duration);

		// The add-device area opens the list of scenes that can be linked to this macro.
		View vAddDevice = rootView.findViewById(R.id.add_device_layout);
		final View ivAddDevice = vAddDevice
				.findViewById(R.id.imageView1);

		// Second duration box, for the macro's own duration (macroInfo.duration), while the box
		// above edits the trigger's duration (macroInfo.trigger.duration).
		View vCountTime = rootView.findViewById(R.id.count_time_layout);
		final TextView tvCountTime = (TextView) vCountTime
				.findViewById(R.id.textView1);
		final TextView tvCountTimeAdd = (TextView) vCountTime
				.findViewById(R.id.textView2);
		tvCountTimeAdd.setVisibility(View.GONE);
		final RelativeLayout vCountTimeContent = (RelativeLayout) vCountTime
				.findViewById(R.id.iconViews);
		final TextView tvCountTimeContent = (TextView) vCountTimeContent
				.findViewById(R.id.showtimetext);
		View tvCountTimeContentIcon = vCountTimeContent.findViewById(R.id.icon);
		tvCountTimeContentIcon.setVisibility(View.VISIBLE);
		vCountTimeContent.setBackgroundResource(R.drawable.bg_marco_durtion_dark);
		tvCountTimeContent.setVisibility(View.VISIBLE);
		tvCountTime.setText(R.string.macro_duration);

		final ImageView ivSwitch = (ImageView) rootView
				.findViewById(R.id.switch_bt);

		final ToggleButton pushMsgToggle = (ToggleButton) rootView
				.findViewById(R.id.notification_toggle);
		// Checked only when the first enabled notification is "pns"; an empty list or any other
		// first entry leaves it unchecked. The state is set before the listener is attached, so
		// building the page sends nothing.
		if (macroInfo.enabled_notifications.size() == 0) {
			pushMsgToggle.setChecked(false);
		} else if (macroInfo.enabled_notifications.get(0).equals("pns")) {
			pushMsgToggle.setChecked(true);
		} else {
			pushMsgToggle.setChecked(false);
		}

		pushMsgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				// In read-only mode the toggle has already flipped on screen but nothing is stored
				// or sent; the next page rebuild shows the stored state again.
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				if (isChecked) {
					macroInfo.enabled_notifications.add("pns");
					try {
						// Patch shape: {"macros":[{"title":<macro
						// title>,"enabled_notifications":["pns"]}]}.
						JSONObject m = new JSONObject();
						m.put("title", macroInfo.title);
						JSONArray notis = new JSONArray();
						notis.put("pns");
						m.put("enabled_notifications", notis);
						JSONArray macros = new JSONArray();
						macros.put(m);
						JSONObject val = new JSONObject();
						val.put("macros", macros);

						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("pushMsgToggle", "Error: " + e.getMessage());
					}
				} else {
					// Turning notifications off clears the local list and sends an array holding
					// one empty string.
					macroInfo.enabled_notifications.clear();
					try {
						JSONObject m = new JSONObject();
						m.put("title", macroInfo.title);
						JSONArray notis = new JSONArray();
						notis.put("");
						m.put("enabled_notifications", notis);
						JSONArray macros = new JSONArray();
						macros.put(m);
						JSONObject val = new JSONObject();
						val.put("macros", macros);

						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("pushMsgToggle", "Error: " + e.getMessage());
					}
				}
			}
		});

		tvMacroInfoTitle.setText(macroInfo.title);
		// A tap on the title opens the rename dialog, after ending any add mode.
		tvMacroInfoTitle.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				showEditMacroInfoTitle(tvMacroInfoTitle, macroInfo, position);
			}
		});

		// A base64 bitmap in icon takes precedence over iconName. A decode failure is ignored;
		// BitmapFactory returns null for unreadable image data, which leaves no bitmap in the
		// view.
		if (!macroInfo.icon.isEmpty()) {
			try {
				// Decoding String to Bitmap
				byte[] encodeByte = Base64.decode(macroInfo.icon, Base64.DEFAULT);
				Bitmap image = BitmapFactory.decodeByteArray(encodeByte, 0,
						encodeByte.length);
				ivMacroInfoIcon.setImageBitmap(image);
			} catch (Exception e) {
			}
		} else if (!macroInfo.iconName.isEmpty()) {
			ivMacroInfoIcon.setImageResource(Util
					.getIconResId(getActivity(), macroInfo.iconName));
		}

		// No read-only check here, but showChangeIconDialog returns at once when pro_macro is 1.
		ivMacroInfoIcon.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				showChangeIconDialog(ivMacroInfoIcon, macroInfo, position);
			}
		});

		// Deletes the whole macro: the patch carries only the title, the local entry is removed
		// first and the pages are rebuilt afterwards even if building the patch failed.
		ivMacroInfoDelete.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				try {
					JSONObject m = new JSONObject();
					m.put("title", macroInfo.title);
					JSONArray macros = new JSONArray();
					macros.put(m);
					JSONObject val = new JSONObject();
					val.put("macros", macros);

					macroInfos.remove(macroInfo);
					NetworkManager.JsonDelete(val);
				} catch (Exception e) {
					Log.e("deleteImg", "Error: " + e.getMessage());
				}
				coverflowAdapter.notifyDataSetChanged();
			}
		});

		// The add label of the event box removes the current trigger; the host activity does the
		// work and is given the adapter to refresh.
		tvEventAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				listener.MacroDelEventItem(macroInfo, coverflowAdapter);
			}
		});

		// A trigger with a sensor is drawn inside the event box as a sensor view whose status text
		// and colour describe the condition; a non-zero trigger duration also highlights the
		// duration box.
		if (macroInfo.trigger != null && macroInfo.trigger.getSensor() != null) {
			if (macroInfo.trigger.duration != 0)
				vTimeContent.setBackgroundResource(R.drawable.bg_sensor_touch);

			eventContentLayout.removeAllViews();
			// A new Sensor is built around the trigger's sensor only to create the view shown in
			// the box.
			Sensor sensor = new Sensor(getActivity(),
					macroInfo.trigger.getSensor());
			Sensor.SensorView view = sensor.createSensorView();
			// White with an empty status is kept for any function type not listed below.
			int c = Color.WHITE;
			String status = "";
			switch (macroInfo.trigger.getSensor().getChannel().functype) {
			case Sensor.Temperature:
				// Threshold is in tenths of a degree and is truncated twice: 255 gives 25 °C, then
				// 25 * 9 / 5 + 32 = 77, so with op ">" the status reads "> 25°C/77°F".
				int f = (macroInfo.trigger.threshold / 10) * 9 / 5 + 32;
				status = macroInfo.trigger.op + " "
						+ (macroInfo.trigger.threshold / 10) + "°C/" + f + "°F";
				break;
			case Sensor.Illumination:
			case Sensor.Humidity:
				status = macroInfo.trigger.op + " "
						+ macroInfo.trigger.threshold + "%";
				break;
			// Shown as closed, in blue, only for op "=" with threshold 0; any other op or
			// threshold shows open, in red.
			case Sensor.DoorWindow:
				if (macroInfo.trigger.op.equals("=")
						&& macroInfo.trigger.threshold == 0) {
					status = getString(R.string.macro_status_close);
					c = Color.BLUE;
				} else {
					status = getString(R.string.macro_status_open);
					c = Color.RED;
				}
				break;
			// These sensors show a fixed "trigger" text in red, whatever their threshold.
			case Sensor.PIR:
			case Sensor.GPIO:
			case Sensor.Smoke:
			case Sensor.CO:
			case Sensor.Flood:
			case Sensor.Glass:
				status = getString(R.string.macro_status_trigger);
				c = Color.RED;
				break;
			case Sensor.CO2: {
				status = macroInfo.trigger.op + " "
						+ macroInfo.trigger.threshold + " ppm";
				break;
			}
			// Power threshold is in tenths of a watt, truncated: 1234 shows as "1234 / 10 = 123 W"
			// after the op.
			case Sensor.Meter:
				status = macroInfo.trigger.op + " "
						+ (macroInfo.trigger.threshold / 10) + " W";
				break;
			// Shows the remote button label followed by the threshold number.
			case Sensor.Remote:
				status = getString(R.string.sensor_remote_button)
						+ macroInfo.trigger.threshold;
				break;
			case Sensor.SmartButton:
				// A threshold of -1 marks the actuator case, which the drop handler below sets for
				// SmartButton sensors.
				if (macroInfo.trigger.threshold == -1) {
					status = "= Actuator";
					break;
				}
				status = macroInfo.trigger.op + " "
						+ macroInfo.trigger.threshold;
				break;
			case Sensor.Meter2:
				status = macroInfo.trigger.op + " "
						+ (macroInfo.trigger.threshold / 10) + " W";
				break;
			case Sensor.AirSensor:
				status = macroInfo.trigger.op + " "
						+ macroInfo.trigger.threshold + " ppbv";
				break;
			default:
				break;
			}
			view.setStatusColor(c);
			view.setStatusText(status);
			eventContentLayout.addView(view);
		}

		// Tapping the event box starts event add mode when no sensor is set, or opens the
		// trigger's own dialog to edit an existing one. macroInfo.trigger is used here and when
		// building the page without a null check, so each MacroInfo must carry a trigger object,
		// with a null sensor when no event is set.
		eventContentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				// Only a pending sensor add mode is ended here; an event add mode is left for
				// MacroAddEventMode to handle.
				if (MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				// The tap flips the box between the plain and the confirm background, depending on
				// whether event add mode was already on.
				if (MainActivity.gMacroAddEventFlag) {
					v.setBackgroundResource(R.drawable.bg_add_sensorlist);
				} else {
					v.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
				}
				if (macroInfo.trigger.getSensor() == null) {
					listener.MacroAddEventMode((RelativeLayout) v, macroInfo,
							coverflowAdapter);
				} else {
					macroInfo.trigger.showChooseDialog(getActivity(),
							coverflowAdapter, v, macroInfo);
				}
			}
		});

		// Receives a sensor dragged onto the event box. On drop the old trigger is deleted on the
		// gateway, the host activity installs the new sensor, type defaults are applied and the
		// full trigger is sent. Returning true from ACTION_DRAG_STARTED is what makes Android
		// deliver the later events of the drag, the drop included.
		eventContentLayout.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean result = false;
				// Runs for every drag event, including each location update, so any pending add
				// mode ends as soon as a drag starts.
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				// In read-only mode even ACTION_DRAG_STARTED returns false, so this box receives
				// no further events of that drag and no drop.
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return result;
				}
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					// An existing trigger is removed first; the delete patch names only its target
					// by channel, device and interface.
					if (macroInfo.trigger != null
							&& macroInfo.trigger.getSensor() != null) {
						try {
							JSONObject target = new JSONObject();
							target.put("ch", macroInfo.trigger.getSensor()
									.getChannel().chid);
							target.put("dev", macroInfo.trigger.getSensor()
									.getDevice().uid);
							target.put("if", macroInfo.trigger.getSensor()
									.getInterface().uid);

							JSONObject trigger = new JSONObject();
							trigger.put("target", target);

							JSONArray triggers = new JSONArray();
							triggers.put(trigger);

							JSONObject m = new JSONObject();
							m.put("title", macroInfo.title);
							m.put("triggers", triggers);

							JSONArray macros = new JSONArray();
							macros.put(m);

							JSONObject val = new JSONObject();
							val.put("macros", macros);

							NetworkManager.JsonDelete(val);
						} catch (Exception e) {
							Log.e("eventContentLayout", "Error: "
									+ e.getMessage());
						}
					}
					// When the host activity accepts the item, the code goes on to read
					// macroInfo.trigger.getSensor() without a null check, so returning true means
					// the trigger now has a sensor.
					if (listener.addMacroEventItem(eventContentLayout,
							macroInfo)) {
						eventContentLayout
								.setBackgroundResource(R.drawable.bg_sensor_red);

						// Type defaults: SmartButton gets -1 (actuator), CO2 gets "> 200" and
						// AirSensor gets "> 20"; other types keep the threshold and op already in
						// the trigger.
						if (macroInfo.trigger.getSensor().getChannel().functype == Sensor.SmartButton) {
							macroInfo.trigger.threshold = -1;
						} else if (macroInfo.trigger.getSensor().getChannel().functype == Sensor.CO2) {
							macroInfo.trigger.threshold = 200;
							macroInfo.trigger.op = ">";
						} else if (macroInfo.trigger.getSensor().getChannel().functype == Sensor.AirSensor) {
							macroInfo.trigger.threshold = 20;
							macroInfo.trigger.op = ">";
						}

						try {
							// for device target
							JSONObject target = new JSONObject();
							target.put("ch", macroInfo.trigger.getSensor()
									.getChannel().chid);
							target.put("dev", macroInfo.trigger.getSensor()
									.getDevice().uid);
							target.put("if", macroInfo.trigger.getSensor()
									.getInterface().uid);

							// for trigger
							JSONObject trigger = new JSONObject();
							trigger.put("threshold", macroInfo.trigger.threshold);
							trigger.put("duration", macroInfo.trigger.duration);
							trigger.put("op", macroInfo.trigger.op);
							// dataunit is 1 for temperature triggers and 0 for the rest.
							if (macroInfo.trigger.getSensor().getChannel().functype == Sensor.Temperature) {
								trigger.put("dataunit", 1);
							} else {
								trigger.put("dataunit", 0);
							}
							trigger.put("target", target);

							JSONArray triggers = new JSONArray();
							triggers.put(trigger);

							// for macro
							JSONObject m = new JSONObject();
							m.put("title", macroInfo.title);
							m.put("triggers", triggers);

							// for complete val
							JSONArray macros = new JSONArray();
							macros.put(m);

							JSONObject val = new JSONObject();
							val.put("macros", macros);

							NetworkManager.JsonSetAll(val);
						} catch (Exception e) {
							Log.e("eventContentLayout", "Error: "
									+ e.getMessage());
						}
						// Rebuilds the pages so the event box shows the new sensor with its
						// status.
						coverflowAdapter.notifyDataSetChanged();
					}
					// The drop is reported as handled even when the host activity rejected the
					// item.
					result = true;
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					result = true;
					break;
				}
				return result;
			}
		});

		// One adapter per page, over the components of this macro's scene plus a trailing add
		// cell.
		final MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(
				getActivity(), macroInfo);
		gvMacroInfoScene.setAdapter(gridViewAdapter);

		// Receives drags onto the scene grid. A drop coming from outside the grid adds the dragged
		// sensor as a component through the host activity, unless the macro is linked to a whole
		// scene, which is reported with a toast instead.
		gvMacroInfoScene.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean result = false;
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return result;
				}
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					// A drag of one of the grid's own components is ignored here and the drop
					// result stays false.
					if (!isMacroSensorDragged) {
						if (macroInfo.isUsedScene) {
							Toast.makeText(
									getActivity(),
									getString(R.string.toast_sensor_added_in_macro),
									Toast.LENGTH_SHORT).show();
						} else {
							listener.addMacroSceneSensorItem(gridViewAdapter,
									macroInfo);
							coverflowAdapter.notifyDataSetChanged();
						}
						result = true;
					}
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					result = true;
					break;
				}
				return result;
			}
		});

		// The discard icon removes a component dragged out of this macro's grid. Entering swaps to
		// the highlighted icon and leaving swaps back; drags from elsewhere do nothing.
		ivMacroInfoDiscard.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean result = false;

				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return result;
				}
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					if (isMacroSensorDragged) {
						// Components of a linked scene cannot be removed one by one, so only a
						// toast is shown.
						if (macroInfo.isUsedScene) {
							Toast.makeText(
									getActivity(),
									getString(R.string.toast_sensor_cant_remove_from_macro),
									Toast.LENGTH_SHORT).show();
						} else {
							listener.removeMacroSceneSensorItem(
									gridViewAdapter, macroInfo,
									getDraggedSensor());
						}
						// A view that receives a drop gets no exit event for it, so the normal
						// icon is restored here.
						ivMacroInfoDiscard.setVisibility(View.VISIBLE);
						ivMacroInfoDiscard_2.setVisibility(View.INVISIBLE);

					}
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					if (isMacroSensorDragged) {
						ivMacroInfoDiscard.setVisibility(View.INVISIBLE);
						ivMacroInfoDiscard_2.setVisibility(View.VISIBLE);
					}
					result = true;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					ivMacroInfoDiscard.setVisibility(View.VISIBLE);
					ivMacroInfoDiscard_2.setVisibility(View.INVISIBLE);
					result = true;
					break;
				}
				return result;
			}
		});

		// Plays the linked scene on a background task. The entry is looked up by the position
		// captured when the page was built; it matches macroInfo as long as the pages are rebuilt
		// after each list change.
		ivMacroInfoPlay.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				if (macroInfos.get(position).sceneInfo != null) {
					new StartPlaySensorTask().execute(macroInfos
							.get(position).sceneInfo.sensorComps);
				}
			}
		});

		// Shown in seconds whatever unit was chosen in the picker.
		tvTimeContent.setText(String.valueOf(macroInfo.trigger.duration)
				+ getString(R.string.unit_second));
		// Sets the trigger duration: a number from 0 to 100 and a unit of seconds, minutes or
		// hours.
		vTimeContent.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				View durationView = inflater.inflate(
						R.layout.view_number_picker, null);
				final NumberPicker np = (NumberPicker) durationView
						.findViewById(R.id.numberPicker);
				final NumberPicker npUnit = (NumberPicker) durationView
						.findViewById(R.id.numberPickerTimeUnit);
				np.setMinValue(0);
				np.setMaxValue(100);
				npUnit.setMinValue(0);
				npUnit.setMaxValue(2);
				String[] ITEMS = { getString(R.string.dialog_list_item_secs),
						getString(R.string.dialog_list_item_mins),
						getString(R.string.dialog_list_item_hours) };
				npUnit.setDisplayedValues(ITEMS);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.ui_duration));
				builder.setView(durationView);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Converts to seconds: 5 with the minutes unit gives 5 * 60 = 300, and the
						// largest value, 100 hours, gives 360000.
						switch (npUnit.getValue()) {
						case 0:
							macroInfo.trigger.duration = np.getValue();
							break;
						case 1:
							macroInfo.trigger.duration = np.getValue() * 60;
							break;
						case 2:
							macroInfo.trigger.duration = np.getValue() * 3600;
							break;
						}
						// Pages are rebuilt before the patch is sent, so the new duration shows
						// even if sending fails.
						coverflowAdapter.notifyDataSetChanged();
						try {
							// for device target
							JSONObject target = new JSONObject();
							target.put("ch", macroInfo.trigger.getSensor(
									).getChannel().chid);
							target.put("dev", macroInfo.trigger.getSensor(
									).getDevice().uid);
							target.put("if", macroInfo.trigger.getSensor(
									).getInterface().uid);

							// for trigger
							JSONObject trigger = new JSONObject();
							// The whole trigger is resent with the new duration, using the
							// threshold and op already stored.
							trigger.put("threshold", macroInfo.trigger.threshold);
							trigger.put("duration", macroInfo.trigger.duration);
							trigger.put("op", macroInfo.trigger.op);
							trigger.put("target", target);

							JSONArray triggers = new JSONArray();
							triggers.put(trigger);

							// for macro
							JSONObject m = new JSONObject();
							m.put("title", macroInfo.title);
							m.put("triggers", triggers);

							// for complete val
							JSONArray macros = new JSONArray();
							macros.put(m);

							JSONObject val = new JSONObject();
							val.put("macros", macros);

							NetworkManager.JsonSetAll(val);
						} catch (Exception e) {
							Log.e("timeContentLayout", "Error: "
									+ e.getMessage());
						}
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});

		// Opens a popup listing the scenes that can be linked to this macro, plus a remove entry
		// when one is linked. Choosing one deletes the current link, then sets the new one after a
		// short delay.
		ivAddDevice.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
						getActivity(), "", R.layout.dialog_schedule_choose_scene);

				ViewGroup itemContainer = (ViewGroup) chromePopup.getView()
						.findViewById(R.id.item_container);

				// 10 dp converted to pixels, passed to getItemTextView as the text size of each
				// entry.
				float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

				// Reads SceneFragment's scene list, so only scenes known there are offered.
				for (int i = 0; i < SceneFragment.getSceneInfoInfos().size(); i++) {
					final SceneInfo sceneInfo = SceneFragment.getSceneInfoInfos().get(i);
					// scenes without components are not listed
					if (sceneInfo.sensorComps.size() == 0) {
						continue;
					}

					TextView item = getItemTextView(fontSize);
					itemContainer.addView(item);
					item.setText(sceneInfo.title);

					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject m = new JSONObject();
								// Uses macroInfo.sceneInfo.title, so sceneInfo must not be null;
								// the grid adapter's constructor relies on that as well.
								m.put("title",  macroInfo.sceneInfo.title);
								JSONObject s = new JSONObject();
								s.put("title", macroInfo.title);
								s.put("scene", m);
								JSONArray ms = new JSONArray();
								ms.put(s);
								JSONObject val = new JSONObject();
								val.put("macros", ms);
								// The link to the old scene is deleted first.
								NetworkManager.JsonDelete(val);
								// CountDownTimer serves as a one-shot delay: onTick is empty and
								// onFinish runs on the main thread after about 500 ms, well after
								// the delete request has been sent.
								new CountDownTimer(500, 100) {
									@Override
									public void onFinish() {
										try {
										// The macro now uses the whole scene, which blocks adding
										// or removing single components on this page.
										macroInfo.isUsedScene = true;
										macroInfo.sceneInfo = sceneInfo;
										coverflowAdapter.notifyDataSetChanged();
										chromePopup.dismiss();
										JSONArray comps = new JSONArray();
											for (SensorComps c : sceneInfo.sensorComps) {
												JSONObject target = new JSONObject();
												target.put("dev", c.sensor.getDevice().uid);
												// For remote-control components the stored key code
												// is sent as "if" in place of the interface uid, the
												// same shape the remote dialog's OK handler sends.
												if (c.sensor.getChannel().functype == Sensor.RemoteControl) {
													target.put("if", c.value);
												}else {
													target.put("if", c.sensor
														.getInterface().uid);
												}
												target.put("ch",
														c.sensor.getChannel().chid);
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", c.value);
												// Components on the device with uid 1 are left out
												// of comps.
												if (c.sensor.getDevice().uid != 1)
												comps.put(comp);
											}
											JSONObject buildinSiren = new JSONObject();
											JSONObject s = new JSONObject();
											// The scene's built-in siren, when present, is sent
											// separately under buildinSiren with its siren type.
											if (sceneInfo.siren!=null) {
												buildinSiren.put("siren_type", sceneInfo.siren.siren_type);
												s.put("buildinSiren", buildinSiren);
											}
											s.put("comps", comps);
											s.put("icon", "");
											s.put("icon_name", sceneInfo.iconName);
											s.put("title",sceneInfo.title);
											
											JSONObject macro = new JSONObject();
											macro.put("title", macroInfo.title);
											macro.put("scene", s);
											JSONArray ms = new JSONArray();
											ms.put(macro);
											JSONObject val = new JSONObject();
											val.put("macros", ms);
											NetworkManager.JsonSetAll(val);
										} catch (Exception e) {
											Log.e("addDeviceImg", "Error: " + e.getMessage());
										}
									}
									@Override
									public void onTick(long millisUntilFinished) {
									}
								}.start();
							} catch (Exception e) {
								Log.e("addDeviceImg", "Error: " + e.getMessage());
							}
						}
					});
				}
				// The remove entry unlinks the scene the same way: delete, wait 500 ms, then send
				// an empty scene.
				if (macroInfo.isUsedScene) {
					final TextView item = getItemTextView(fontSize);
					item.setText(R.string.text_remove_scene);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject m = new JSONObject();
								m.put("title",  macroInfo.sceneInfo.title);
								JSONObject s = new JSONObject();
								s.put("title", macroInfo.title);
								s.put("scene", m);
								JSONArray ms = new JSONArray();
								ms.put(s);
								JSONObject val = new JSONObject();
								val.put("macros", ms);
								NetworkManager.JsonDelete(val);
								new CountDownTimer(500, 100) {
									@Override
									public void onFinish() {
										try {
										macroInfo.isUsedScene = false;
										// An empty SceneInfo replaces the old one instead of null,
										// so later reads of sceneInfo fields still find an object.
										macroInfo.sceneInfo = new SceneInfo();
										coverflowAdapter.notifyDataSetChanged();
										chromePopup.dismiss();
										JSONArray comps = new JSONArray();
										JSONObject s = new JSONObject();
										s.put("comps", comps);
										s.put("icon", "");
										s.put("icon_name", "");
										s.put("title", "");
								
										JSONObject macro = new JSONObject();
										macro.put("title", macroInfo.title);
										macro.put("scene", s);
										JSONArray ms = new JSONArray();
										ms.put(macro);
										JSONObject val = new JSONObject();
										val.put("macros", ms);
										NetworkManager.JsonSetAll(val);
									} catch (Exception e) {
										Log.e("addDeviceImg", "Error: " + e.getMessage());
									}
								}
								@Override
								public void onTick(long millisUntilFinished) {
								}
								}.start();
							} catch (Exception e) {
								Log.e("addDeviceImg", "Error: " + e.getMessage());
							}
						}
					});
					itemContainer.addView(item);
				}
				// Anchored to the add-device view that was tapped.
				chromePopup.show(ivAddDevice);
			}
		});

		// Sets the macro's own duration with the same picker and unit conversion as the trigger
		// duration; the patch carries only title and duration.
		vCountTimeContent.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddSensorFlag 
						|| MainActivity.gMacroAddEventFlag) {
					MacroAddModeEnd(getActivity());
				}
				if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
					return;
				}
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				View durationView = inflater.inflate(
						R.layout.view_number_picker, null);
				final NumberPicker np = (NumberPicker) durationView
						.findViewById(R.id.numberPicker);
				final NumberPicker npUnit = (NumberPicker) durationView
						.findViewById(R.id.numberPickerTimeUnit);
				np.setMinValue(0);
				np.setMaxValue(100);
				npUnit.setMinValue(0);
				npUnit.setMaxValue(2);
				String[] ITEMS = { getString(R.string.dialog_list_item_secs),
						getString(R.string.dialog_list_item_mins),
						getString(R.string.dialog_list_item_hours) };
				npUnit.setDisplayedValues(ITEMS);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.ui_duration);
				builder.setView(durationView);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (npUnit.getValue()) {
						case 0:
							macroInfo.duration = np.getValue();
							break;
						case 1:
							macroInfo.duration = np.getValue() * 60;
							break;
						case 2:
							macroInfo.duration = np.getValue() * 3600;
							break;
						}
						coverflowAdapter.notifyDataSetChanged();
						try {
							JSONObject m = new JSONObject();
							m.put("title", macroInfo.title);
							m.put("duration", macroInfo.duration);

							JSONArray macros = new JSONArray();
							macros.put(m);

							JSONObject val = new JSONObject();
							val.put("macros", macros);

							NetworkManager.JsonSetAll(val);
						} catch (Exception e) {
							Log.e("counttimeLayout", "Error: "
									+ e.getMessage());
						}
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});

		// The box is highlighted only for a positive macro duration.
		if (macroInfo.duration > 0)
			vCountTimeContent.setBackgroundResource(R.drawable.bg_sensor_touch);
		tvCountTimeContent.setText(String.valueOf(macroInfo.duration)
				+ getString(R.string.unit_second));

		//For enable/disable macro
		if(macroInfo.enabled == 1){
			ivSwitch.setImageResource(R.drawable.bt_on);
		}else{
			ivSwitch.setImageResource(R.drawable.bt_off);
		}
		// Toggles the macro on or off and sends the new state. Unlike most handlers on this page
		// it has no pro_macro check.
		ivSwitch.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				if (MainActivity.gMacroAddEventFlag 
						|| MainActivity.gMacroAddSensorFlag) {
					MacroAddModeEnd(getActivity());
				}
				// Only 1 counts as on; any other value is treated as off and becomes 1.
				if(macroInfo.enabled == 1){
					ivSwitch.setImageResource(R.drawable.bt_off);
					macroInfo.enabled = 0;
				}else{
					ivSwitch.setImageResource(R.drawable.bt_on);
					macroInfo.enabled = 1;
				}
				// Pages are rebuilt right after the switch changes, so the icon set just above is
				// replaced by the rebuilt page.
				coverflowAdapter.notifyDataSetChanged();
				try {
					JSONObject m = new JSONObject();
					m.put("title", macroInfo.title);
					m.put("enabled", macroInfo.enabled);
					JSONArray macros = new JSONArray();
					macros.put(m);
					JSONObject val = new JSONObject();
					val.put("macros", macros);

					NetworkManager.JsonSetAll(val);
				} catch (Exception e) {
					Log.e("switchBtn", "Error: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Opens a dialog prefilled with the shown title, cursor at the end. A title found in
	 * macroInfos is refused with a toast; otherwise the gateway is asked to rename and the local
	 * title and label follow.
	 */
	private void showEditMacroInfoTitle(final TextView tvMacroInfoTitle,
			final MacroInfo macroInfo, final int position) {
		if (CheckBoxFragment.checkBoxInfo.pro_macro == 1)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_single_edit, null);
		final EditText titleEdit = (EditText) view
				.findViewById(R.id.editText1);
		// The text comes from the label, which is the macro title at the time the page was built
		// or last renamed.
		CharSequence titleText = tvMacroInfoTitle.getText();
		titleEdit.setText(titleText);
		titleEdit.setSelection(titleText.length());

		builder.setTitle(R.string.dialog_tittle_new_macro_name);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newTitle = titleEdit.getText().toString();

				if (MacroInfo.isMacroExisted(macroInfos,
						newTitle)) {
					Toast.makeText(getActivity(),
							R.string.toast_error_duplicate_title,
							Toast.LENGTH_LONG).show();
				} else {
					// Rename payload is ["macros", old title, new title]; it must be built before
					// macroInfo.title is overwritten, since it carries the old title.
					JSONArray array = new JSONArray();
					array.put("macros");
					array.put(macroInfo.title);
					array.put(newTitle);

					macroInfo.title = newTitle;
					tvMacroInfoTitle.setText(newTitle);
					NetworkManager.JsonRename(array);
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	/**
	 * Lets the user pick one of the room icons. The local base64 icon is cleared so iconName takes
	 * effect on the next rebuild, and only icon_name is sent.
	 */
	private void showChangeIconDialog(final ImageView ivMacroInfo,
			final MacroInfo macroInfo, int position) {
		if (CheckBoxFragment.checkBoxInfo.pro_macro == 1)
			return;
		final IconSelectPopup iconSelectPopup = new IconSelectPopup(
				getActivity(), MACRO_ICONS, new IconSelectPopup.OnClick() {
			@Override
			public void onClick(String iconName, int resId) {
				macroInfo.icon = "";
				macroInfo.iconName = iconName;
				ivMacroInfo.setImageResource(resId);
				try {
					JSONObject m = new JSONObject();
					m.put("title", macroInfo.title);
					m.put("icon_name", macroInfo.iconName);
					JSONArray macros = new JSONArray();
					macros.put(m);
					JSONObject val = new JSONObject();
					val.put("macros", macros);

					NetworkManager.JsonSetAll(val);
				} catch (Exception e) {
					Log.e("showChangeIconDialog", "Error: " + e.getMessage());
				}
			}
		});
		iconSelectPopup.show(ivMacroInfo);
	}

	/**
	 * Asks for a name, refuses a name already in use, appends a new MacroInfo and sends a full
	 * default record for it, then rebuilds the pages so the new macro appears before the add page.
	 */
	private void showAddNewMacroInfo() {
		if (CheckBoxFragment.checkBoxInfo.pro_macro == 1)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_single_edit, null);
		final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);

		builder.setTitle(R.string.dialog_tittle_add_new_macro);
		builder.setView(view);

		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEdit.getText().toString();
				MacroInfo macroInfo = new MacroInfo(name);

				if (MacroInfo.isMacroExisted(macroInfos, macroInfo)) {
					Toast.makeText(getActivity(),
							R.string.toast_error_duplicate_title,
							Toast.LENGTH_LONG).show();
				} else {
					macroInfos.add(macroInfo);
					try {
						// The new macro starts with an empty scene: no comps, empty icon, icon
						// name and title.
						JSONObject s = new JSONObject();
						s.put("comps", new JSONArray());
						s.put("icon", "");
						s.put("icon_name", "");
						s.put("title", "");
						
						// Defaults sent for a new macro: disabled, duration 0, icon_name
						// "ic_room_57", priority 0 and an empty notification message.
						JSONObject m = new JSONObject();
						m.put("icon", "");
						m.put("enabled", 0);
						m.put("title", macroInfo.title);
						m.put("duration", 0);
						m.put("icon_name", "ic_room_57");
						m.put("priority", 0);
						m.put("scene", s);
						m.put("user_notification_message", "");
						JSONArray notis = new JSONArray();
						notis.put("");
						m.put("enabled_notifications", notis);
						JSONArray macros = new JSONArray();
						macros.put(m);
						
						JSONObject val = new JSONObject();
						val.put("macros", macros);

						NetworkManager.JsonSetAll(val);
					} catch (Exception e) {
						Log.e("showAddNewMacroInfo", "Error: " + e.getMessage());
					}
					coverflowAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	class StartPlaySensorTask extends AsyncTask<List<SensorComps>, Void, String> {

		private List<SensorComps> sensorComps;

		@SafeVarargs
		@Override
		protected final String doInBackground(List<SensorComps>... params) {
			String url = null;

			sensorComps = params[0];
			String baseUrl;

			for (SensorComps sensorComp : params[0]) {
				// NetworkManager.ip is read again for each component.
				baseUrl = "http://" + NetworkManager.ip + "/sdk.cgi";
				int dev = sensorComp.sensor.getDevice().uid;
				int ch = sensorComp.sensor.getChannel().chid;
				int value = sensorComp.value;
				if (sensorComp.sensor.getChannel().functype == Sensor.RemoteControl) {
					// Remote-control components send a simpleAVcontrol command with the stored key
					// code as the value.
					url = baseUrl + "?" + "json" + "=" + NetworkManager.RemoteControlUrlEncode("simpleAVcontrol", dev, ch, value);
				}else if (sensorComp.sensor.getChannel().functype == Sensor.ThermostatFan) {
					// Thermostat commands get a random number appended as the rand parameter.
					url = baseUrl + "?" + "json" + "="	
							+ NetworkManager.thermostatsendUrlEncode("thermostatfan", sensorComp.sensor.getDevice(), ch , value)
							+ "&rand=" + Math.abs(new Random().nextInt());
				} else if (sensorComp.sensor.getChannel().functype == Sensor.ThermostatMode) {
						url = baseUrl + "?" + "json" + "="	
								+ NetworkManager.thermostatsendUrlEncode("thermostatmode", sensorComp.sensor.getDevice(), ch , value)
								+ "&rand=" + Math.abs(new Random().nextInt());
						// Remembered so that a later ThermostatTemperature component in the same
						// or a later play reuses this mode.
						gThermostatMode = value;
				} else if (sensorComp.sensor.getChannel().functype == Sensor.ThermostatTemperature) {
						// A temperature component is sent as two requests: first a thermostatmode
						// command on channel ch - 1, then the temperature itself. The mode is the
						// remembered one, else the sensorvalue of the device channel whose chid is
						// 33; if neither exists the component's own value is used.
						if (gThermostatMode != -1) {
							value = gThermostatMode;
						} else {
						for (int i=0;i < sensorComp.sensor.getDevice().getChannels().size();i++) {
							if (sensorComp.sensor.getDevice().getChannels().get(i).chid == 33){
								value = sensorComp.sensor.getDevice().getChannels().get(i).sensorvalue;
								}
							}
						}
						url = baseUrl + "?" + "json" + "="	
								+ NetworkManager.thermostatsendUrlEncode("thermostatmode", sensorComp.sensor.getDevice(), ch - 1, value)
								+ "&rand=" + Math.abs(new Random().nextInt());
						// The mode request is sent here directly, with the same timeouts as below;
						// its response is not read and errors are only printed.
						try {
							int timeoutConnection = 20000;
							HttpParams httpParameters = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
							int timeoutSocket = 30000;
							HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
							DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
							HttpGet httpGet = new HttpGet(url);
							httpClient.execute(httpGet);
							httpClient.getConnectionManager().shutdown();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Stored in tenths, sent in whole degrees: 235 becomes 235 / 10 = 23.
						value = sensorComp.value /10;
						url = baseUrl + "?" + "json" + "="	
								+ NetworkManager.thermostatsendUrlEncode("thermostattemp", sensorComp.sensor.getDevice(), ch , value)
								+ "&rand=" + Math.abs(new Random().nextInt());
				} else {
					// Every other function type gets a switch command carrying device, channel and
					// the component value.
					url = baseUrl + "?" + "json" + "=" + NetworkManager.sendUrlEncode("switch", sensorComp.sensor.getDevice(),
							sensorComp.sensor.getChannel(), sensorComp.value);
				}

				// functype 1 is the built-in siren
				if (sensorComp.sensor.getChannel().functype != Sensor.GatewaySiren) {
					// Connection timeout is 20 s and read timeout 30 s. The response body is read
					// and discarded, then the client is shut down and the thread sleeps 2 s, so
					// three components take at least 6 s.
					try {
						int timeoutConnection = 20000;
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
						int timeoutSocket = 30000;
						HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

						DefaultHttpClient httpClient =  new DefaultHttpClient(httpParameters);

						HttpGet httpGet = new HttpGet(url);

						// get result
						HttpResponse response = httpClient.execute(httpGet);
						EntityUtils.toString(response.getEntity(), "UTF-8");
						httpClient.getConnectionManager().shutdown();
						try {
							Thread.sleep(2000);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// For the gateway siren the URL built above is not sent; the component's value
					// goes to SendInnerSirenAlarm.
					NetworkManager.SendInnerSirenAlarm(value);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Supplies one page per macro plus a trailing add page. Because every page is reported as
	 * changed, each notifyDataSetChanged rebuilds all live pages from the current MacroInfo
	 * objects.
	 */
	public class CoverFlowAdapter extends PagerAdapter {
		private Context ctx;

		public CoverFlowAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			// With three macros the pager has four pages and index 3 is the add page; in read-only
			// mode the add page is left out, giving three.
			int returnValue =  macroInfos.size() + 1;
			if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
				returnValue = macroInfos.size();
			}
			return returnValue;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh view is inflated for every page; no view is reused.
			final View rootView = getCoverFlowItem(position, null, container);

			container.addView(rootView);

			return rootView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		/**
		 * POSITION_NONE makes the pager destroy and re-create every live page on each
		 * notifyDataSetChanged, which is how edits on one page show up at once.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public View getCoverFlowItem(int position, View reusableView, final ViewGroup parent) {
			View rootView;
			// Any position at or past the end of macroInfos gets the add page.
			if (position >= macroInfos.size()) {
				rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_schdule_info, null);
				ImageView ivAddScheduleInfo = (ImageView) rootView
						.findViewById(R.id.imageView1);
				// In read-only mode the add button is hidden and gets no listener.
				if(CheckBoxFragment.checkBoxInfo.pro_macro == 1){
					ivAddScheduleInfo.setVisibility(View.GONE);
				}
				else {
					ivAddScheduleInfo.setOnTouchListener(new MyOnTouchListener() {
						@Override
						public void onClick() {
							showAddNewMacroInfo();
						}
					});
				}

			} else {
				rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_macro_info, null);
				// Returns false, so touches on the page background are not consumed and go on
				// being handled as usual.
				rootView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

				initializeMacroInfoView(rootView, macroInfos.get(position),
						position);
			}

			return rootView;
		}
	}

	/**
	 * Operations the fragment hands to its host activity. MacroAddEventMode and MacroAddSensorMode
	 * receive the box or adapter and the macro being edited, and the adapter is passed along so
	 * the activity can refresh the pages.
	 */
	public interface CallbackListener {
		public boolean addMacroEventItem(final RelativeLayout eventLayout,
				MacroInfo macroInfo);
		public void removeMacroEventItem(final RelativeLayout eventLayout,
				final MacroInfo macroInfo);
		public void addMacroSceneSensorItem(
				final MyGridViewAdapter sensorListAdapter, MacroInfo macroInfo);
		public void removeMacroSceneSensorItem(
				final MyGridViewAdapter sensorListAdapter, MacroInfo macroInfo,
				final Sensor sensor);
		public void MacroAddEventMode(final RelativeLayout eventLayout,
				final MacroInfo macro, final PagerAdapter adapter );
		public void MacroAddSensorMode(final MyGridViewAdapter sensorListAdapter, MacroInfo macroInfo);
		public void MacroDelEventItem(final MacroInfo macro, final PagerAdapter adapter );
		
	}

	/**
	 * Grid of one macro's scene components followed by an add cell. It starts on the scene's own
	 * component list, and updateSensorList can swap in another list, as MacroAddModeEnd does.
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		private Context ctx;
		private List<SensorComps> sensorComps;
		private MacroInfo macroInfo;
		/**
		 * Kept so listeners created inside getView can hand this adapter to the host activity.
		 */
		private MyGridViewAdapter instance;

		public MyGridViewAdapter(Context ctx, MacroInfo macroInfo) {
			this.ctx = ctx;
			this.macroInfo = macroInfo;
			this.sensorComps = macroInfo.sceneInfo.sensorComps;
			this.instance = this;
		}

		public void updateSensorList(List<SensorComps> sensorComps) {
			this.sensorComps = sensorComps;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One cell per component plus the add cell at the end; an empty scene shows just the
			// add cell.
			return sensorComps.size() + 1;
		}

		/**
		 * Builds a new sensor view on each call, and null for the add cell.
		 */
		@Override
		public Object getItem(int position) {
			return position < sensorComps.size() ?
					sensorComps.get(position).sensor.createSensorView() : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			View view;
			// The add cell sits at index sensorComps.size().
			if (position == sensorComps.size()) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_sensor, parent, false);
				final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
				layout.removeAllViews();
				// The add cell's look reflects whether sensor add mode is on when the grid is
				// built.
				if (!MainActivity.gMacroAddSensorFlag) {
					layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
				} else {
					layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);					
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
							return;
						}
						// Each tap flips the add cell's look and, unless the macro uses a whole
						// scene, asks the host activity to start sensor add mode for this grid and
						// macro.
						if (MainActivity.gMacroAddSensorFlag) {
							layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
						} else {
							layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
						}
						if (MainActivity.gMacroAddEventFlag) {
							MacroAddModeEnd(getActivity());
						}
						if (macroInfo.isUsedScene) {
							Toast.makeText(
									getActivity(),
									getString(R.string.toast_sensor_added_in_macro),
									Toast.LENGTH_SHORT).show();
						} else {
							listener.MacroAddSensorMode(instance, macroInfo);
						}
					}
				});
			} else if (position < sensorComps.size()) {
				// Each component cell gets a new sensor view; convertView is not reused.
				view = sensorComps.get(position).sensor.createSensorView();
				final Channel channel = sensorComps.get(position).sensor
						.getChannel();
				final TextView statusText = (TextView) view.findViewById(R.id.textView2);
				// Plain sirens show mute in blue for 0, otherwise "siren" plus the tone number in
				// red.
				if (channel.functype == Sensor.Siren) {
					switch (sensorComps.get(position).value) {
					case 0:
						statusText
						.setText(R.string.sensor_siren_status_mute);
						statusText.setTextColor(Color.BLUE);
						break;
					default:
						statusText.setText(getString(R.string.sensor_siren)
								+ String.valueOf(sensorComps.get(position).value));
						statusText.setTextColor(Color.RED);
						break;
					}
				} else if (channel.functype == Sensor.GatewaySiren) {
					// The gateway siren's status comes from sceneInfo.siren.siren_type, not from
					// the component value, so the scene must carry a siren object.
					switch (macroInfo.sceneInfo.siren.siren_type) {
					case 0:
						statusText
						.setText(R.string.sensor_siren_status_mute);
						statusText.setTextColor(Color.BLUE);
						break;
					default:
						statusText.setText(getString(R.string.sensor_siren)
								+ String.valueOf(macroInfo.sceneInfo.siren.siren_type));
						statusText.setTextColor(Color.RED);
						break;
					}
				} else if (channel.functype == Sensor.Currtain
						|| channel.functype == Sensor.Dimmer) {
					statusText.setText(String.valueOf(sensorComps.get(position).value) + "%");
					statusText.setTextColor(Color.WHITE);
				} else if (channel.functype == Sensor.ThermostatFan) {
					 // Fan codes 0 to 4 have labels; any other value leaves the text from the
					 // sensor view.
					 switch(sensorComps.get(position).value) {
					 case 0: statusText.setText("OFF"); break;
					 case 1: statusText.setText("Auto/Auto Low"); break;
					 case 2: statusText.setText("Low"); break;
					 case 3: statusText.setText("Auto High"); break;
					 case 4: statusText.setText("High"); break;
					 }					
				} else if (channel.functype == Sensor.ThermostatMode) {
					 switch(sensorComps.get(position).value) {
					 case 0: statusText.setText("OFF"); break;
					 case 1: statusText.setText("Heat"); break;
					 case 2: statusText.setText("Cool"); break;
					 case 3: statusText.setText("Auto"); break;
					 }					
				} else if (channel.functype == Sensor.ThermostatTemperature) {
					// The value is in tenths and is divided as an int before becoming float: 235
					// gives 23.0 ℃ and 23.0 / 5 * 9 + 32 = 73.4 °F.
					float valuec = sensorComps.get(position).value / 10;
					float valuef = (valuec / 5 * 9) + 32;
					statusText.setText(String.format("%.1f ℃ / %.1f °F", valuec, valuef));
				} else if (channel.functype == Sensor.RemoteControl) {
					// Key codes are mapped to short labels; codes without a case, including those
					// only reachable from the hotkey list such as HOLD, show "Not Used".
					switch(sensorComps.get(position).value) {
					case 1: statusText.setText("mute"); break;
					case 2: statusText.setText("vol_down"); break;
					case 3: statusText.setText("vol_up"); break;
					case 4: statusText.setText("ch_up"); break;
					case 5: statusText.setText("ch_down"); break;
					case 6: statusText.setText("0"); break;
					case 7: statusText.setText("1"); break;
					case 8: statusText.setText("2"); break;
					case 9: statusText.setText("3"); break;
					case 10: statusText.setText("4"); break;
					case 11: statusText.setText("5"); break;
					case 12: statusText.setText("6"); break;
					case 13: statusText.setText("7"); break;
					case 14: statusText.setText("8"); break;
					case 15: statusText.setText("9"); break;
					case 16: statusText.setText("prev chan"); break;
					case 17: statusText.setText("info"); break;
					case 19: statusText.setText("play"); break;
					case 20: statusText.setText("stop"); break;
					case 21: statusText.setText("pause"); break;
					case 22: statusText.setText("fast forward"); break;
					case 23: statusText.setText("rewind"); break;
					case 25: statusText.setText("record"); break;
					case 28: statusText.setText("guide"); break;
					case 29: statusText.setText("menu"); break;
					case 30: statusText.setText("arrow up"); break;
					case 32: statusText.setText("arrow left"); break;
					case 33: statusText.setText("arrow right"); break;
					case 35: statusText.setText("arrow down"); break;
					case 36: statusText.setText("menu ok"); break;
					case 37: statusText.setText("quit"); break;
					case 38: statusText.setText("TV VCR"); break;
					case 39: statusText.setText("power"); break;
					case 40: statusText.setText("enter"); break;
					case 103: statusText.setText("subtitle"); break;
					case 241: statusText.setText("pip"); break;
					case 244: statusText.setText("toggle"); break;
					case 283: statusText.setText("chap up"); break;
					case 284: statusText.setText("chap down"); break;
					case 285: statusText.setText("sleep"); break;
					case 404: statusText.setText("standby"); break;
					case 407: statusText.setText("HDMI1"); break;
					case 408: statusText.setText("HDMI2"); break;
					case 409: statusText.setText("HDMI3"); break;
					case 410: statusText.setText("HDMI4"); break;
					default: statusText.setText("Not Used"); break;
					}
				} else {
					// Remaining types are on or off: 0 is off in blue, anything else is on in red.
					if (sensorComps.get(position).value == 0) {
						statusText.setText(R.string.sensor_status_off);
						statusText.setTextColor(Color.BLUE);
					} else {
						statusText.setText(R.string.sensor_status_on);
						statusText.setTextColor(Color.RED);
					}
				}

				final Sensor.SensorView sensorView = (Sensor.SensorView) view;
				view.setOnClickListener(new View.OnClickListener() {
					// Per-listener copy of the seek bar value, set when the dimmer popup opens and
					// updated when a drag on the bar ends; OK stores it.
					int mProgressValue;
					@Override
					public void onClick(final View view) {
						if (MainActivity.gMacroAddSensorFlag 
								|| MainActivity.gMacroAddEventFlag) {
							MacroAddModeEnd(getActivity());
						}
						if (CheckBoxFragment.checkBoxInfo.pro_macro == 1)
							return;
						// Known devices open an editor that fits their type; an unknown device
						// only offers to remove the component.
						if (!sensorView.isUnknowDevice()) {
							if (channel.functype == Sensor.Siren
									|| channel.functype == Sensor.GatewaySiren) {
								MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
										getActivity(), "",
										R.layout.dialog_scene_switch_siren);
								View sirenView = chromePopup.getView();

								// Six tones; icon i is drawn red when the component's value is i +
								// 1, so a value of 0 leaves all six white.
								int RES_ID[] = new int[] { R.id.icon1,
										R.id.icon2, R.id.icon3, R.id.icon4,
										R.id.icon5, R.id.icon6 };
								int RES_DRAWABLE_W[] = new int[] {
										R.drawable.ic_siren_1_white,
										R.drawable.ic_siren_2_white,
										R.drawable.ic_siren_3_white,
										R.drawable.ic_siren_4_white,
										R.drawable.ic_siren_5_white,
										R.drawable.ic_siren_6_white };
								int RES_DRAWABLE_R[] = new int[] {
										R.drawable.ic_siren_1_red,
										R.drawable.ic_siren_2_red,
										R.drawable.ic_siren_3_red,
										R.drawable.ic_siren_4_red,
										R.drawable.ic_siren_5_red,
										R.drawable.ic_siren_6_red };

								final SensorComps comps = sensorComps
										.get(position);
								for (int i = 0; i < RES_ID.length; i++) {
									// This position is the tone number 1 to 6 and hides the grid
									// index inside the icon listeners; the mute handler below is
									// outside the loop and uses the grid index.
									final int position = i + 1;
									int resId = RES_ID[i];
									ImageView icon = (ImageView) sirenView
											.findViewById(resId);

									if (comps.value == i + 1) {
										icon.setImageResource(RES_DRAWABLE_R[i]);
									} else {
										icon.setImageResource(RES_DRAWABLE_W[i]);
									}
									icon.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// A plain siren sends its tone as the component value;
											// the gateway siren stores it as siren_type and sends
											// it under buildinSiren.
											if (comps.sensor.getChannel().functype != Sensor.GatewaySiren) {
												comps.value = position;
												try {
													// for comp
													JSONArray compsobj = new JSONArray();
													JSONObject target = new JSONObject();
													target.put("dev", comps.sensor.getDevice().uid);
													target.put("if", comps.sensor
															.getInterface().uid);
													target.put("ch",
															comps.sensor.getChannel().chid);
													
													JSONObject comp = new JSONObject();
													comp.put("target", target);
													comp.put("value", comps.value);
													compsobj.put(comp);
													JSONObject s = new JSONObject();
													s.put("comps", compsobj);
													s.put("icon", "");
													s.put("icon_name", macroInfo.sceneInfo.iconName);
													s.put("title",macroInfo.sceneInfo.title);
													
													JSONObject m = new JSONObject();
													m.put("title", macroInfo.title);
													m.put("scene", s);
													JSONArray ms = new JSONArray();
													ms.put(m);
													JSONObject val = new JSONObject();
													val.put("macros", ms);
													NetworkManager.JsonSetAll(val);
												} catch (Exception e) {
													Log.e("icon", "Error: " + e.getMessage());
												}
											} else {
												macroInfo.sceneInfo.siren.siren_type = position;
												comps.value = position;
												try {
													JSONObject buildinSiren = new JSONObject();
													buildinSiren.put("siren_type", macroInfo.sceneInfo.siren.siren_type);

													JSONObject s = new JSONObject();
													s.put("buildinSiren", buildinSiren);
													s.put("title",macroInfo.sceneInfo.title);
													
													JSONObject m = new JSONObject();
													m.put("title", macroInfo.title);
													m.put("scene", s);
													JSONArray ms = new JSONArray();
													ms.put(m);
													JSONObject val = new JSONObject();
													val.put("macros", ms);
													NetworkManager.JsonSetAll(val);
												} catch (Exception e) {
													Log.e("icon", "Error: " + e.getMessage());
												}
											}
											// The label is updated directly; the pages are not
											// rebuilt here.
											statusText.setText(getString(R.string.sensor_siren)
															+ String.valueOf(position));
											statusText.setTextColor(Color.RED);

											chromePopup.dismiss();
										}
									});
								}

								// Mute stores 0 and sends it the same two ways as a tone.
								sirenView.findViewById(R.id.mute)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (sensorComps.get(position).sensor.getChannel().functype != Sensor.GatewaySiren) {
											sensorComps.get(position).value = 0;
											try {
												// for comp
												JSONArray compsobj = new JSONArray();
												JSONObject target = new JSONObject();
												target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
												target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", sensorComps.get(position).value);
												compsobj.put(comp);
												JSONObject s = new JSONObject();
												s.put("comps", compsobj);
												s.put("icon", "");
												s.put("icon_name", macroInfo.sceneInfo.iconName);
												s.put("title", macroInfo.sceneInfo.title);
												
												JSONObject m = new JSONObject();
												m.put("title", macroInfo.title);
												m.put("scene", s);
												JSONArray ms = new JSONArray();
												ms.put(m);
												JSONObject val = new JSONObject();
												val.put("macros", ms);
												NetworkManager.JsonSetAll(val);
											} catch (Exception e) {
												Log.e("sirenView", "Error: " + e.getMessage());
											}
										} else {
											macroInfo.sceneInfo.siren.siren_type = 0;
											sensorComps.get(position).value = 0;
											try {
												JSONObject buildinSiren = new JSONObject();
												buildinSiren.put("siren_type", macroInfo.sceneInfo.siren.siren_type);

												JSONObject s = new JSONObject();
												s.put("buildinSiren", buildinSiren);
												s.put("title",macroInfo.sceneInfo.title);
												
												JSONObject m = new JSONObject();
												m.put("title", macroInfo.title);
												m.put("scene", s);
												JSONArray ms = new JSONArray();
												ms.put(m);
												JSONObject val = new JSONObject();
												val.put("macros", ms);
												NetworkManager.JsonSetAll(val);
											} catch (Exception e) {
												Log.e("sirenView", "Error: " + e.getMessage());
											}
										}
										statusText.setText(R.string.sensor_siren_status_mute);
										statusText.setTextColor(Color.BLUE);
										chromePopup.dismiss();
									}
								});
								chromePopup.show(view);
							} else {
								// Temperature editor: only the third wheel is shown, with the 16
								// labels from items. It always starts at index 0, 15 °C, not at
								// the stored value.
								if (channel.functype == Sensor.ThermostatTemperature) {
									final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
											ctx, "",
											R.layout.dialog_choose_tirgger_sensor_value);
									View thermostat = chromePopup.getView();
									NumberPicker numberPicker1 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker1);
									NumberPicker numberPicker2 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker2);
									NumberPicker numberPicker3 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker3);
									Button btnOK = (Button) thermostat
											.findViewById(R.id.ok);
									Button btnCancel = (Button) thermostat
											.findViewById(R.id.cancel);

									numberPicker3.setMinValue(0);
									numberPicker3.setMaxValue(items.size() - 1);
									numberPicker3.setValue(0);
									numberPicker3.setFocusable(false);
									numberPicker3.setWrapSelectorWheel(false);
									numberPicker3
									.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
									Set<String> keys = items.keySet();
									final String itemArray[] = keys
											.toArray(new String[keys.size()]);
									numberPicker3.setDisplayedValues(itemArray);
									// Initial value so that OK without moving the wheel stores
									// 150. Choosing index 6 maps to 21 and stores 210.
									temperature = items.get(itemArray[numberPicker3.getValue()]) * 10;
									numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
										@Override
										public void onValueChange(NumberPicker picker, int oldVal,
												int newVal) {
											temperature = items.get(itemArray[newVal]) * 10;
										}
									});
									numberPicker1.setVisibility(View.GONE);
									numberPicker2.setVisibility(View.GONE);

									btnCancel.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											chromePopup.dismiss();
										}
									});
									btnOK.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											// temperature is a fragment field that the opening
											// of the popup and the wheel's change listener set. The
											// same holds for fan and mode in the pickers below.
											sensorComps.get(position).value = temperature;
											Log.e("Temperature", "" + temperature);
											// Integer division first: 210 / 10 = 21, shown as 21.0
											// ℃ and 21.0 / 5 * 9 + 32 = 69.8 °F.
											float c = temperature / 10;
											float f = (c / 5 * 9) + 32;
											statusText.setText(String.format("%.1f ℃ / %.1f °F", c, f));
											try {
												// for comp
												JSONArray compsobj = new JSONArray();
												JSONObject target = new JSONObject();
												target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
												target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", sensorComps.get(position).value);
												compsobj.put(comp);
												JSONObject s = new JSONObject();
												s.put("comps", compsobj);
												s.put("icon", "");
												s.put("icon_name", macroInfo.sceneInfo.iconName);
												s.put("title", macroInfo.sceneInfo.title);
									
												JSONObject m = new JSONObject();
												m.put("title", macroInfo.title);
												m.put("scene", s);
												JSONArray ms = new JSONArray();
												ms.put(m);
												JSONObject val = new JSONObject();
												val.put("macros", ms);
												NetworkManager.JsonSetAll(val);
											} catch (Exception e) {
												Log.e("ThermostatTemperature", "Error: " + e.getMessage());
											}
											chromePopup.dismiss();
									}});
									chromePopup.show(view);
								} else if (channel.functype == Sensor.ThermostatFan) {
									final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
											ctx, "",
											R.layout.dialog_choose_tirgger_sensor_value);
									View thermostat = chromePopup.getView();
									NumberPicker numberPicker1 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker1);
									NumberPicker numberPicker2 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker2);
									NumberPicker numberPicker3 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker3);
									Button btnOK = (Button) thermostat
											.findViewById(R.id.ok);
									Button btnCancel = (Button) thermostat
											.findViewById(R.id.cancel);

									// Fan editor: only the first wheel is shown, with five fan
									// settings; its index is stored directly as the fan code.
									numberPicker1.setMinValue(0);
									numberPicker1.setMaxValue(4);
									numberPicker1.setFocusable(false);
									numberPicker1.setWrapSelectorWheel(false);
									numberPicker1
									.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
									numberPicker1.setDisplayedValues(new String[]{"OFF", "Auto/Auto Low", "Low", "Auto High", "High"});
									// Read once here, so OK without moving the wheel stores the
									// wheel's start value.
									fan = numberPicker1.getValue();
									numberPicker1
											.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
												@Override
												public void onValueChange(
														NumberPicker picker,
														int oldVal, int newVal) {
													switch(newVal){
													case 0:
														fan = 0;
														break;
													case 1:
														fan = 1;
														break;
													case 2:
														fan = 2;
														break;
													case 3:
														fan = 3;
														break;
													case 4:
														fan = 4;
														break;
													}
												}
											});

									numberPicker2.setVisibility(View.GONE);
									numberPicker3.setVisibility(View.GONE);

									btnCancel
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											chromePopup.dismiss();
										}
									});

									btnOK.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											sensorComps.get(position).value = fan;
											try {
												// for comp
												JSONArray compsobj = new JSONArray();
												JSONObject target = new JSONObject();
												target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
												target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", sensorComps.get(position).value);
												compsobj.put(comp);
												JSONObject s = new JSONObject();
												s.put("comps", compsobj);
												s.put("icon", "");
												s.put("icon_name", macroInfo.sceneInfo.iconName);
												s.put("title", macroInfo.sceneInfo.title);
									
												JSONObject m = new JSONObject();
												m.put("title", macroInfo.title);
												m.put("scene", s);
												JSONArray ms = new JSONArray();
												ms.put(m);
												JSONObject val = new JSONObject();
												val.put("macros", ms);
												NetworkManager.JsonSetAll(val);
											} catch (Exception e) {
												Log.e("ThermostatFan", "Error: " + e.getMessage());
											}
											// The label is set from fan after the patch, matching
											// the labels used when the cell is built.
											Log.e("fan value", ""+fan);
											switch(fan){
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
											chromePopup.dismiss();
										}
									});
									chromePopup.show(view);
								} else if (channel.functype == Sensor.ThermostatMode) {
									final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
											ctx, "",
											R.layout.dialog_choose_tirgger_sensor_value);
									View thermostat = chromePopup.getView();
									NumberPicker numberPicker1 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker1);
									NumberPicker numberPicker2 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker2);
									NumberPicker numberPicker3 = (NumberPicker) thermostat
											.findViewById(R.id.numberPicker3);
									Button btnOK = (Button) thermostat
											.findViewById(R.id.ok);
									Button btnCancel = (Button) thermostat
											.findViewById(R.id.cancel);

									// Mode editor: only the second wheel is shown, starting at 0
									// (OFF), with four modes whose index is the stored code.
									numberPicker2.setMinValue(0);
									numberPicker2.setMaxValue(3);
									numberPicker2.setValue(0);
									numberPicker2.setFocusable(false);
									numberPicker2.setWrapSelectorWheel(false);
									numberPicker2
									.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
									numberPicker2.setDisplayedValues(new String[]{"OFF", "Heat", "Cool", "Auto"});
									mode = numberPicker2.getValue();
									numberPicker2
											.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
												@Override
												public void onValueChange(
														NumberPicker picker,
														int oldVal, int newVal) {
													switch(newVal){
													case 0:
														mode = 0;
														break;
													case 1:
														mode = 1;
														break;
													case 2:
														mode = 2;
														break;
													case 3:
														mode = 3;
														break;
													}
												}
											});

									numberPicker1.setVisibility(View.GONE);
									numberPicker3.setVisibility(View.GONE);

									btnCancel
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											chromePopup.dismiss();
										}
									});

									btnOK.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											sensorComps.get(position).value = mode;
											try {
												// for comp
												JSONArray compsobj = new JSONArray();
												JSONObject target = new JSONObject();
												target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
												target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
												JSONObject comp = new JSONObject();
												comp.put("target", target);
												comp.put("value", sensorComps.get(position).value);
												compsobj.put(comp);
												JSONObject s = new JSONObject();
												s.put("comps", compsobj);
												s.put("icon", "");
												s.put("icon_name", macroInfo.sceneInfo.iconName);
												s.put("title", macroInfo.sceneInfo.title);
								
												JSONObject m = new JSONObject();
												m.put("title", macroInfo.title);
												m.put("scene", s);
												JSONArray ms = new JSONArray();
												ms.put(m);
												JSONObject val = new JSONObject();
												val.put("macros", ms);
												NetworkManager.JsonSetAll(val);
											} catch (Exception e) {
												Log.e("ThermostatMode", "Error: " + e.getMessage());
											}
											// As with the fan, the label follows the stored mode.
											Log.e("mode value", ""+mode);
											switch(mode){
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
											chromePopup.dismiss();
										}
									});
									chromePopup.show(view);
								} else if (channel.functype == Sensor.Currtain
										|| channel.functype == Sensor.Dimmer) {
									// Dimmer and curtain editor: a seek bar seeded with the
									// current percentage. The label follows the bar while it
									// moves, but the stored value only changes when a drag ends
									// and OK is tapped.
									final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
											ctx, "",
											R.layout.dialog_choose_sensor_seeker);
									View chooseSeeker = chromePopup.getView();

									final TextView valueTextView = (TextView) chooseSeeker
											.findViewById(R.id.value);
									final SeekBar numberSeeker = (SeekBar) chooseSeeker
											.findViewById(R.id.seek);

									mProgressValue = sensorComps.get(position).value;
									valueTextView.setText(mProgressValue + "%");
									numberSeeker.setProgress(mProgressValue);

									numberSeeker
											.setOnSeekBarChangeListener(
													new SeekBar.OnSeekBarChangeListener() {

														@Override
														public void onStopTrackingTouch(
																SeekBar seekBar) {
															mProgressValue = seekBar.getProgress();
														}

														@Override
														public void onStartTrackingTouch(
																SeekBar seekBar) {
														}

														@Override
														public void onProgressChanged(
																SeekBar seekBar,
																int progress,
																boolean fromUser) {
															valueTextView.setText(progress + "%");
														}
													});
									chooseSeeker.findViewById(R.id.ok)
											.setOnClickListener(
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															(sensorComps
																	.get(position)).value = mProgressValue;

															// Unlike the other editors this one rebuilds the
															// pages instead of updating the label.
															coverflowAdapter
																	.notifyDataSetChanged();
															try {
																// for comp
																JSONArray c = new JSONArray();
																JSONObject t = new JSONObject();
																t.put("dev",sensorComps.get(position).sensor.getDevice().uid);
																t.put("if",sensorComps.get(position).sensor.getInterface().uid);
																t.put("ch",sensorComps.get(position).sensor.getChannel().chid);
																JSONObject s = new JSONObject();
																s.put("target", t);
																s.put("value", sensorComps.get(position).value);
																c.put(s);
																JSONObject m = new JSONObject();
																m.put("comps", c);
																m.put("icon", "");
																m.put("icon_name", macroInfo.sceneInfo.iconName);
																m.put("title",macroInfo.sceneInfo.title);
												
																// s is reused: first the component, then the macro
																// wrapping the scene.
																s = new JSONObject();
																s.put("title", macroInfo.title);
																s.put("scene", m);
																JSONArray ms = new JSONArray();
																ms.put(s);
																JSONObject val = new JSONObject();
																val.put("macros", ms);
																NetworkManager.JsonSetAll(val);
															} catch (Exception e) {
																Log.e("switchView", "Error: " + e.getMessage());
															}
															chromePopup.dismiss();
														}
													});
									chromePopup.show(view);
								} else if (channel.functype == Sensor.RemoteControl){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									View remote_view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_remotecontrol, null);
									// Key presses in this dialog write
									// sensorComps.get(position).value straight away, before OK.
									// Cancel and Back restore the previous key.
									SetRemoteView(remote_view,sensorComps.get(position));
									builder.setPositiveButton(ctx.getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											JSONObject target = new JSONObject();
											target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
											target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
											// The old component is addressed the way it was sent:
											// with its key code as "if", or with the interface uid
											// when the old key was 0. For example, changing from
											// key 39 to key 19 deletes the target with "if" 39 and
											// then sets one with "if" 19 and value 19.
											if (gCompsValue == 0) {
												target.put("if",sensorComps.get(position).sensor.getInterface().uid);
											}else {
											    target.put("if", gCompsValue);
											}
											JSONObject comp = new JSONObject();
											comp.put("target", target);
											
											JSONArray comps = new JSONArray();
											comps.put(comp);
											JSONObject scene = new JSONObject();
											scene.put("comps", comps);		
											scene.put("title", macroInfo.sceneInfo.title);
											
											JSONObject s = new JSONObject();
											s.put("title", macroInfo.title);
											s.put("scene", scene);
											JSONArray scs = new JSONArray();
											scs.put(s);
											JSONObject val = new JSONObject();
											val.put("macros", scs);
											NetworkManager.JsonDelete(val);
										} catch (Exception e) {
											Log.e("Sensor.RemoteControl", "Error: " + e.getMessage());
										}
										// Same 500 ms delay as the scene link, so the set is sent
										// after the delete.
										new CountDownTimer(500, 100) {
											@Override
											public void onFinish() {
												try {
												    JSONArray comps = new JSONArray();
													JSONObject target = new JSONObject();
													target.put("dev",sensorComps.get(position).sensor.getDevice().uid);
													target.put("if",sensorComps.get(position).value);
													target.put("ch",sensorComps.get(position).sensor.getChannel().chid);
													JSONObject comp = new JSONObject();
													comp.put("target", target);
													comp.put("value", sensorComps.get(position).value);
													comps.put(comp);
													JSONObject scene = new JSONObject();
													scene.put("comps", comps);
													scene.put("icon", "");
													scene.put("icon_name", macroInfo.sceneInfo.iconName);
													scene.put("title",macroInfo.sceneInfo.title);
													
													JSONObject s = new JSONObject();
													s.put("title", macroInfo.title);
													s.put("scene", scene);
													JSONArray scs = new JSONArray();
													scs.put(s);
													JSONObject val = new JSONObject();
													val.put("macros", scs);
													NetworkManager.JsonSetAll(val);
												} catch (Exception e) {
													Log.e("Sensor.RemoteControl", "Error: " + e.getMessage());
												}
											}
											@Override
											public void onTick(long millisUntilFinished) {
											}
										}.start();
										// Runs straight away, before the delayed set is sent.
										coverflowAdapter.notifyDataSetChanged();
									}
									});
									  builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
										  @Override
										  public void onClick(DialogInterface dialog, int id) {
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
								} else {
									// Default editor: an on/off switch starting on for any value
									// above 0. A toggle stores 0xFF (255) or 0, updates the label,
									// sends the component and closes the popup.
									final MyChromeHelpPopup chromePopup = new MyChromeHelpPopup(
											getActivity(), "",
											R.layout.dialog_scene_switch);
									View switchView = chromePopup.getView();

									final Switch switchComp = (Switch) switchView
											.findViewById(R.id.switch1);

									switchComp.setChecked(sensorComps.get(position).value > 0);
									switchComp
											.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														CompoundButton buttonView,
														boolean isChecked) {

													sensorComps
															.get(position).value = isChecked ? 0xFF
																	: 0;

															if (sensorComps.get(position).value == 0) {
																statusText.setText(R.string.sensor_status_off);
																statusText.setTextColor(Color.BLUE);
															} else {
																statusText.setText(R.string.sensor_status_on);
																statusText.setTextColor(Color.RED);
															}

															try {
																// for comp
																JSONArray c = new JSONArray();
																JSONObject t = new JSONObject();
																t.put("dev",sensorComps.get(position).sensor.getDevice().uid);
																t.put("if",sensorComps.get(position).sensor.getInterface().uid);
																t.put("ch",sensorComps.get(position).sensor.getChannel().chid);
																JSONObject s = new JSONObject();
																s.put("target", t);
																s.put("value", sensorComps.get(position).value);
																c.put(s);
																JSONObject m = new JSONObject();
																m.put("comps", c);
																m.put("icon", "");
																m.put("icon_name", macroInfo.sceneInfo.iconName);
																m.put("title",macroInfo.sceneInfo.title);
												
																s = new JSONObject();
																s.put("title", macroInfo.title);
																s.put("scene", m);
																JSONArray ms = new JSONArray();
																ms.put(s);
																JSONObject val = new JSONObject();
																val.put("macros", ms);
																NetworkManager.JsonSetAll(val);
															} catch (Exception e) {
																Log.e("switchComp", "Error: " + e.getMessage());
															}
															chromePopup.dismiss();
														}
											});
									chromePopup.show(view);
								}
							}
						} else {
							// Unknown devices can only be removed, after confirmation, through the
							// host activity.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.dialog_tittle_confirm);
							builder.setMessage(R.string.dialog_msg_delete_this_device);
							builder.setPositiveButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											listener.removeMacroSceneSensorItem(
													instance, macroInfo,
													sensorComps.get(position).sensor);
										}
									});
							builder.setNegativeButton(R.string.dialog_cancel, null);
							builder.create().show();
						}
					}
				});

				// A long press starts dragging the component. A drag listener is attached to the
				// cell itself to record which sensor is dragged and set the drag flag, and it
				// removes itself and clears the flag when the drag ends. Returning true consumes
				// the long press so no click follows.
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						if (MainActivity.gMacroAddEventFlag || MainActivity.gMacroAddSensorFlag) {
							MacroAddModeEnd(getActivity());
						}
						// In read-only mode the long press is not consumed and no drag starts.
						if (CheckBoxFragment.checkBoxInfo.pro_macro == 1)
							return false;
						Sensor.showShadow(getActivity(), view);
						view.setOnDragListener(new View.OnDragListener() {
							@Override
							public boolean onDrag(View v, DragEvent event) {
								boolean result = false;
								switch (event.getAction()) {
								case DragEvent.ACTION_DRAG_STARTED:
									draggedSensor = sensorComps.get(position).sensor;
									isMacroSensorDragged = true;
									result = true;
									break;
								case DragEvent.ACTION_DRAG_LOCATION:
									result = true;
									break;
								case DragEvent.ACTION_DRAG_ENTERED:
									result = true;
									break;
								case DragEvent.ACTION_DRAG_EXITED:
									result = true;
									break;
								case DragEvent.ACTION_DROP:
									result = true;
									break;
								case DragEvent.ACTION_DRAG_ENDED:
									view.setOnDragListener(null);
									isMacroSensorDragged = false;
									result = true;
									break;
								}
								return result;
							}
						});
						return true;
					}
				});
			} else {
				// Not reached for positions below getCount; kept for any other position.
				view = convertView;
			}
			return view;
		}
	}

	/**
	 * Builds a centred, padded entry for the scene popup with the given text size.
	 */
	private TextView getItemTextView(float fontSize) {
		TextView txt = new TextView(getActivity());
		txt.setGravity(Gravity.CENTER);
		txt.setTextSize(fontSize);
		txt.setPadding(5, 5, 5, 5);
		return txt;
	}

	/**
	 * Ends whichever add mode is active. A sensor add mode resets the grid of the macro being
	 * edited to that macro's components; an event add mode resets the event box background and
	 * rebuilds the pages. Only then are all six add flags cleared and the activity's sensor list
	 * refreshed. The flag checks must run before the flags are cleared.
	 */
	public static void MacroAddModeEnd(Context ctx) {
		if (MainActivity.gMacroAddSensorFlag) {
			MainActivity.gMacroGridViewAdapter.updateSensorList(MainActivity.gMacroInfo.sceneInfo.sensorComps);					
		}
		if (MainActivity.gMacroAddEventFlag) {
			// Uses the static event box, which points at the page built last.
			MacroFragment.eventContentLayout.setBackgroundResource(R.drawable.bg_add_sensorlist);
			MainActivity.MacroCoverflowAdapter.notifyDataSetChanged();
		}
		MainActivity.gRoomAddSensorFlag = false;
		MainActivity.gSceneAddSensorFlag = false;
		MainActivity.gMacroAddEventFlag = false;
		MainActivity.gMacroAddSensorFlag = false;
		MainActivity.gScheduleAddSensorFlag = false;
		MainActivity.gAssociateAddSensorFlag = false;
		MainActivity.sensorListView.updateSensors(ctx, MainActivity.interfaces);
	}

	/**
	 * Prepares the remote dialog: saves the current key in gCompsValue before any press can change
	 * it, binds the static key fields, lists the text keys for resetting, highlights the stored
	 * key, hides the learn button and attaches one handler per key. Every handler clears all
	 * highlights, writes its RemoteKey code into the component and highlights itself.
	 */
	private void SetRemoteView(View remote_view, final SensorComps sensorComps) {
		gCompsValue = sensorComps.value;
		minus = (ImageButton) remote_view.findViewById(R.id.minus);
		power = (ImageButton) remote_view.findViewById(R.id.power);
		plus = (ImageButton) remote_view.findViewById(R.id.plus);
		left = (ImageButton) remote_view.findViewById(R.id.left);
		right = (ImageButton) remote_view.findViewById(R.id.right);
		ok = (ImageButton) remote_view.findViewById(R.id.ok);
		rewind = (ImageButton) remote_view.findViewById(R.id.rewind);
		play = (ImageButton) remote_view.findViewById(R.id.play);
		stop = (ImageButton) remote_view.findViewById(R.id.stop);
		pause = (ImageButton) remote_view.findViewById(R.id.pause);
		fast_forward = (ImageButton) remote_view.findViewById(R.id.fast_forward);
		Button learn = (Button) remote_view.findViewById(R.id.learn);
		HDMI1 = (Button) remote_view.findViewById(R.id.HDMI1);
		HDMI2 = (Button) remote_view.findViewById(R.id.HDMI2);
		HDMI3 = (Button) remote_view.findViewById(R.id.HDMI3);
		HDMI4 = (Button) remote_view.findViewById(R.id.HDMI4);
		one = (Button) remote_view.findViewById(R.id.one);
		two = (Button) remote_view.findViewById(R.id.two);
		three = (Button) remote_view.findViewById(R.id.three);
		four = (Button) remote_view.findViewById(R.id.four);
		five = (Button) remote_view.findViewById(R.id.five);
		six = (Button) remote_view.findViewById(R.id.six);
		seven = (Button) remote_view.findViewById(R.id.seven);
		eight = (Button) remote_view.findViewById(R.id.eight);
		nine = (Button) remote_view.findViewById(R.id.nine);
		zero = (Button) remote_view.findViewById(R.id.zero);
		mute = (Button) remote_view.findViewById(R.id.remote_mute);
		TV_VCR = (Button) remote_view.findViewById(R.id.TV_VCR);
		hotkey = (Button) remote_view.findViewById(R.id.hotkey);

		// The hotkey button is left out of this list, so SetOriginalImage never resets its
		// background.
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

		// One drawable is shared by every highlighted text key; only one key is highlighted at a
		// time.
		final Drawable highlightBg = getResources().getDrawable(R.drawable.remote_control_button_bg_learn);
		// highlight the key currently stored in the component
		switch(sensorComps.value) {
		// Text keys are highlighted by their background, image keys by swapping to their learn
		// image. Codes chosen from the hotkey list, such as menu or guide, highlight nothing.
		case 1: mute.setBackground(highlightBg); break;
		case 2: gImageButton = minus; minus.setImageResource(R.drawable.remote_control_minus_learn); break;
		case 3: gImageButton = plus; plus.setImageResource(R.drawable.remote_control_plus_learn); break;
		case 4: gImageButton = right; right.setImageResource(R.drawable.remote_control_right_learn); break;
		case 5: gImageButton = left; left.setImageResource(R.drawable.remote_control_left_learn); break;
		case 6: zero.setBackground(highlightBg); break;
		case 7: one.setBackground(highlightBg); break;
		case 8: two.setBackground(highlightBg); break;
		case 9: three.setBackground(highlightBg); break;
		case 10: four.setBackground(highlightBg); break;
		case 11: five.setBackground(highlightBg); break;
		case 12: six.setBackground(highlightBg); break;
		case 13: seven.setBackground(highlightBg); break;
		case 14: eight.setBackground(highlightBg); break;
		case 15: nine.setBackground(highlightBg); break;
		case 19: gImageButton = play; play.setImageResource(R.drawable.remote_control_play_learn); break;
		case 20: gImageButton = stop; stop.setImageResource(R.drawable.remote_control_stop_learn); break;
		case 21: gImageButton = pause; pause.setImageResource(R.drawable.remote_control_pause_learn); break;
		case 22: gImageButton = fast_forward; fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn); break;
		case 23: gImageButton = rewind; rewind.setImageResource(R.drawable.remote_control_rewind_learn); break;
		case 38: TV_VCR.setBackground(highlightBg); break;
		case 39: gImageButton = power; power.setImageResource(R.drawable.remote_control_power_learn); break;
		case 40: gImageButton = ok; ok.setImageResource(R.drawable.remote_control_ok_learn); break;
		case 407: HDMI1.setBackground(highlightBg); break;
		case 408: HDMI2.setBackground(highlightBg); break;
		case 409: HDMI3.setBackground(highlightBg); break;
		case 410: HDMI4.setBackground(highlightBg); break;
		}

		// The learn button of the shared remote layout is not used in this dialog and is hidden.
		learn.setVisibility(View.INVISIBLE);
		// Image keys react on touch-down rather than click, so the key is chosen as soon as it is
		// pressed.
		power.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				// The key is chosen on press. Returning false lets the touch continue to the
				// button.
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "power press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.POWER;
					power.setImageResource(R.drawable.remote_control_power_learn);
					break;
				}
				return false;}});
		ok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "ok press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.ENTER;
					ok.setImageResource(R.drawable.remote_control_ok_learn);
					break;}
				return false;}});
		minus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "down press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.VOL_DOWN;
					minus.setImageResource(R.drawable.remote_control_minus_learn);
					break;}
				return false;}});
		plus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "plus press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.VOL_UP;
					plus.setImageResource(R.drawable.remote_control_plus_learn);
					break;}
				return false;}});
		left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "left press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.CH_DOWN;
					left.setImageResource(R.drawable.remote_control_left_learn);
					break;}
				return false;}});
		right.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "right press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.CH_UP;
					right.setImageResource(R.drawable.remote_control_right_learn);
					break;}
				return false;}});
		rewind.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "rewind press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.REW;
					rewind.setImageResource(R.drawable.remote_control_rewind_learn);
					break;}
				return false;}});
		play.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "play press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.PLAY;
					play.setImageResource(R.drawable.remote_control_play_learn);
					break;}
				return false;}});
		stop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "stop press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.STOP;
					stop.setImageResource(R.drawable.remote_control_stop_learn);
					break;}
				return false;}});
		pause.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "pause press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.PAUSE;
					pause.setImageResource(R.drawable.remote_control_pause_learn);
					break;}
				return false;}});
		fast_forward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("ice", "fast forward press");
					SetOriginalImage();
					sensorComps.value = RemoteKey.FF;
					fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
					break;}
				return false;}});
		// Text keys use ordinary click listeners, so the key is chosen when the click completes.
		HDMI1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "HDMI1 press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.HDMI1;
				HDMI1.setBackground(highlightBg);}});
		HDMI2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "HDMI2 press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.HDMI2;
				HDMI2.setBackground(highlightBg);}});
		HDMI3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "HDMI3 press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.HDMI3;
				HDMI3.setBackground(highlightBg);}});
		HDMI4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "HDMI4 press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.HDMI4;
				HDMI4.setBackground(highlightBg);}});
		one.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "one press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_ONE;
				one.setBackground(highlightBg);}});
		two.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "two press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_TWO;
				two.setBackground(highlightBg);}});
		three.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "three press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_THREE;
				three.setBackground(highlightBg);}});
		four.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "four press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_FOUR;
				four.setBackground(highlightBg);}});
		five.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "five press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_FIVE;
				five.setBackground(highlightBg);}});
		six.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "six press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_SIX;
				six.setBackground(highlightBg);}});
		seven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "seven press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_SEVEN;
				seven.setBackground(highlightBg);}});
		eight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "eight press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_EIGHT;
				eight.setBackground(highlightBg);}});
		nine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "nine press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_NINE;
				nine.setBackground(highlightBg);}});
		zero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "zero press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.DIGIT_ZERO;
				zero.setBackground(highlightBg);}});
		mute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "mute press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.MUTE;
				mute.setBackground(highlightBg);}});
		TV_VCR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "TV VCR press");
				SetOriginalImage();
				sensorComps.value = RemoteKey.TV_VCR;
				TV_VCR.setBackground(highlightBg);}});		
		// Hotkey opens a list of 23 further keys; the chosen index maps in order to a RemoteKey
		// code. This local items array hides the static temperature map inside the handler.
		hotkey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("ice", "hotkey press");
				String[] items = new String[]{
					"REC", "MENU", "STANDBY", "PREV_CHAN", "CHAP_DOWN", "CHAP_UP", "GUIDE", "PIP", "TOGGLE", "INFO",
					"SUBTITLE", "HOLD", "EP_RD", "SMT", "SLEEP", "BR_DOWN", "BR_UP", "QUIT", "ARROW_LEFT",
					"ARROW_UP", "ARROW_RIGHT", "MENU_OK", "ARROW_DOWN"
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// All highlights are cleared and none is set, since these keys have no
						// button of their own.
						SetOriginalImage();
						switch(which) {
						case 0: Log.e("ice", "rec press"); sensorComps.value = RemoteKey.REC; break;
						case 1: Log.e("ice", "menu press"); sensorComps.value = RemoteKey.MENU; break;
						case 2: Log.e("ice", "standby press"); sensorComps.value = RemoteKey.STANDBY; break;
						case 3: Log.e("ice", "prev chan press"); sensorComps.value = RemoteKey.PREV_CHAN; break;
						case 4: Log.e("ice", "chap down press"); sensorComps.value = RemoteKey.CHAP_DOWN; break;
						case 5: Log.e("ice", "chap up press"); sensorComps.value = RemoteKey.CHAP_UP; break;
						case 6: Log.e("ice", "guide press"); sensorComps.value = RemoteKey.GUIDE; break;
						case 7: Log.e("ice", "PIP press"); sensorComps.value = RemoteKey.PIP; break;
						case 8: Log.e("ice", "toggle press"); sensorComps.value = RemoteKey.TOGGLE; break;
						case 9: Log.e("ice", "info press"); sensorComps.value = RemoteKey.INFO; break;
						case 10: Log.e("ice", "subtitle press"); sensorComps.value = RemoteKey.SUBTITLE; break;
						case 11: Log.e("ice", "hold press"); sensorComps.value = RemoteKey.HOLD; break;
						case 12: Log.e("ice", "ep rd press"); sensorComps.value = RemoteKey.EP_RD; break;
						case 13: Log.e("ice", "smt press"); sensorComps.value = RemoteKey.SMT; break;
						case 14: Log.e("ice", "sleep press"); sensorComps.value = RemoteKey.SLEEP; break;
						case 15: Log.e("ice", "br down press"); sensorComps.value = RemoteKey.BR_DOWN; break;
						case 16: Log.e("ice", "br up press"); sensorComps.value = RemoteKey.BR_UP; break;
						case 17: Log.e("ice", "quit press"); sensorComps.value = RemoteKey.QUIT; break;
						case 18: Log.e("ice", "arrow left press"); sensorComps.value = RemoteKey.ARROW_LEFT; break;
						case 19: Log.e("ice", "arrow up press"); sensorComps.value = RemoteKey.ARROW_UP; break;
						case 20: Log.e("ice", "arrow right press"); sensorComps.value = RemoteKey.ARROW_RIGHT; break;
						case 21: Log.e("ice", "menu ok press"); sensorComps.value = RemoteKey.MENU_OK; break;
						case 22: Log.e("ice", "arrow down press"); sensorComps.value = RemoteKey.ARROW_DOWN; break;
						}}
				});
				builder.create().show();
			}});
	}

	/**
	 * Clears every highlight in the remote dialog: resets the background of the 16 listed text
	 * keys and swaps the 11 image keys back to their normal images. It uses the static fields
	 * bound by SetRemoteView, so it must only be called after that method has run.
	 */
	private void SetOriginalImage(){
		Drawable icon = getResources().getDrawable(R.drawable.remote_control_button_bg);
		for (int i=0;i <gButtonobject.size();i++) {
			gButtonobject.get(i).setBackground(icon);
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

}
