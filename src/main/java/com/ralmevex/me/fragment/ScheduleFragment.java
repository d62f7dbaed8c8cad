/*
 * Shows each schedule of the static scheduleInfos list as a ViewPager page, plus a page for adding
 * one while CheckBoxFragment.checkBoxInfo.pro_schedule is 0, the value that unlocks editing
 * throughout. initializeScheduleInfoView wires a page's title, icon, times, weekday mask, enabled
 * flag and attached scene, alarm or macro, and MyGridViewAdapter edits the attached scene's sensor
 * values. Edits change the in-memory ScheduleInfo first, then send a {"schedules":[...]} object
 * through NetworkManager; several attachment changes send a delete and, 500 ms later, a set. The
 * host activity adds and removes sensors through CallbackListener, and StartPlaySensorTask replays
 * a scene over HTTP in the background.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RemoteKey;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.util.Util;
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

public class ScheduleFragment extends BaseFragment {
    /**
     * Pager holding one page per schedule. It is found in onCreateView but receives its adapter
     * only in onActivityCreated, so reset() must not run before onCreateView, or it throws a
     * NullPointerException on this field.
     */
    private ViewPager coverFlow;

    private PagerAdapter coverFlowAdapter;

    /**
     * Static list shared by every instance and handed out by getScheduleInfos. A page's position
     * indexes into it, and the handlers look up scheduleInfos.get(position) when they fire rather
     * than when the page is built, so they see whatever list updateScheduleInfos installed last.
     * Removing an entry shifts the schedules behind it down by one; every page is then rebuilt
     * through notifyDataSetChanged, which keeps page positions and list indexes in step.
     */
    public static List<ScheduleInfo> scheduleInfos = new ArrayList<>();
    /**
     * Keys of the remote control dialog, static and rebound by SetRemoteView each time a
     * RemoteControl tile is opened, so they always point at the dialog bound most recently;
     * SetOriginalImage and the key highlights act on those views.
     */
    public static Button HDMI2,HDMI1,HDMI3,HDMI4,nine,eight,seven,six,five,
            four,three,two,one,mute,zero,TV_VCR, hotkey;
    /**
     * Image keys of the same dialog; pressing one stores its RemoteKey code in the component and
     * swaps in a highlighted image, while text keys get a highlighted background instead.
     */
    public static ImageButton minus,power,plus,left,right,ok,
            rewind,play,stop,pause,fast_forward;
    /**
     * The sixteen text keys whose background SetOriginalImage resets: HDMI1 to HDMI4, the ten
     * digits, mute and TV_VCR. hotkey is left out, since it opens a list and never receives a
     * highlight. Cleared and refilled by every SetRemoteView call, so it never grows past sixteen
     * entries.
     */
    public static ArrayList<Button> gButtonobject = new ArrayList<>();

    /**
     * Schedules choose their icons from the same set of names as rooms; showChangeIconDialog
     * passes this array to IconSelectPopup.
     */
    private static final String[] SCHEDULE_ICONS = RoomFragment.ROOM_ICONS;

    /**
     * Schedule of the page built most recently. ViewPager instantiates neighbouring pages as well,
     * so this is not necessarily the page on screen; initializeScheduleInfoView assigns it and
     * then shadows it with a final local, and every handler inside that method uses the local.
     */
    public ScheduleInfo contantScheduleInfo;

    /**
     * True from the moment a tile of a schedule grid starts being dragged until that drag ends,
     * set by the tile's own drag listener in MyGridViewAdapter. The grid's drop handler uses it to
     * ignore drops of its own tiles and accept only sensors dragged in from elsewhere, and the
     * discard target removes a sensor only while it is true.
     */
    private boolean isSchduleSensorDragged = false;
    /**
     * Sensor of the tile being dragged, set on ACTION_DRAG_STARTED and read through
     * getDraggedSensor when it is dropped on the discard target; it keeps its last value after the
     * drag ends.
     */
    private Sensor draggedSensor;

    /**
     * Host activity, cast in onActivityCreated; an activity that does not implement
     * CallbackListener makes that cast throw ClassCastException. Every add or removal of a
     * schedule's sensors and every start of add mode goes through it.
     */
    private CallbackListener listener;

    /**
     * Image key matching the component's stored code, assigned by SetRemoteView when the dialog
     * opens; codes shown on text keys or absent from its switch leave it at its previous value.
     */
    public ImageButton gImageButton;
    /**
     * Mode last sent by StartPlaySensorTask for a ThermostatMode component, or -1 while none has
     * been sent since the fragment was created. Temperature components send this mode ahead of
     * their temperature; as an instance field it carries over from one run of the task to the
     * next.
     */
    public int gThermostatMode = -1;

    /**
     * Scratch value for the temperature popup, in tenths of a degree Celsius: set from the wheel
     * when the popup opens and on each wheel move, then copied into the component by OK. All grid
     * tiles share it, so it holds whatever the most recently opened popup set.
     */
    private int temperature;
    /**
     * Scratch mode index, 0 to 3 with the wheel labels OFF, Heat, Cool and Auto, shared by the
     * thermostat mode popups in the same way as temperature.
     */
    private int mode;
    /**
     * Scratch fan index, 0 to 4 with the wheel labels OFF to High, shared by the thermostat fan
     * popups in the same way.
     */
    private int fan;

    /**
     * Value the remote control component had when its dialog opened. SetRemoteView saves it
     * because key presses write into the component directly; Cancel and dismissal copy it back,
     * and OK uses it to name the old target in the delete request.
     */
    private int gCompsValue=0;

    /**
     * Temperature choices for the thermostat popup, from label to whole degrees Celsius.
     * LinkedHashMap keeps insertion order, so wheel index n maps to 15 + n degrees: index 0 is 15,
     * index 15 is 30, sixteen entries in all.
     */
    static private Map<String, Integer> items = new LinkedHashMap<String, Integer>();
    static {
        // Temperature labels in Celsius and Fahrenheit, keyed to the Celsius value
        for (int i = 15; i <= 30; i++) {
            // Integer arithmetic truncates: 21 gives 21 * 9 = 189, 189 / 5 = 37, plus 32 makes 69,
            // where the exact value is 69.8; 15 gives 27 + 32 = 59.
            int fahrenheit = (i * 9 / 5) + 32;
            // A label such as "21°C/69°F" maps to 21; the popup multiplies the chosen value by 10
            // before storing it in a component.
            items.put(String.format("%d\u00b0C/%d\u00b0F", i,fahrenheit), i);
        }
    }

    /**
     * Returns the live static list itself, so a caller that changes it changes what this fragment
     * shows on its next page rebuild.
     */
    public static List<ScheduleInfo> getScheduleInfos() {
        return scheduleInfos;
    }

    /**
     * After the base reset, returns the pager to the first schedule; coverFlow must already exist.
     */
    @Override
    public void reset() {
        super.reset();
        if (coverFlow.getCurrentItem() != 0) {
            coverFlow.setCurrentItem(0);
        }
    }

    /**
     * Inflates fragment_schedule without attaching it to the container and only locates the pager;
     * the adapter and indicator are wired in onActivityCreated, once the activity can be cast to
     * the callback listener.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_schedule, container, false);

        coverFlow = (ViewPager) view.findViewById(R.id.coverFlow);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before the adapter is created below, so no page is built while listener is
        // still null.
        listener = (CallbackListener) getActivity();

        // The adapter's page count is the number of schedules plus one for the add page, or just
        // the number of schedules when pro_schedule is 1; see getCount.
        coverFlowAdapter = new CoverFlowAdapter(getActivity());
        coverFlow.setAdapter(coverFlowAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator)getView().findViewById(R.id.titles);
        // The indicator is bound to the pager, and page changes are then observed through the
        // indicator's listener, which the indicator feeds from the pager it is attached to.
        indicator.setViewPager(coverFlow);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages ends sensor add mode, so add mode started on one page does not
                // carry over to another page's grid.
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
            }

        });
    }

    /**
     * Installs the caller's list only when the adapter exists, that is after onActivityCreated;
     * earlier calls are dropped and the old list stays. getItemPosition returns POSITION_NONE, so
     * notifyDataSetChanged rebuilds every page from the new list before the pager jumps back to
     * the first one. The log line runs either way.
     */
    public void updateScheduleInfos(LinkedList<ScheduleInfo> newScheduleInfos) {
        if (coverFlowAdapter != null) {
            scheduleInfos = newScheduleInfos;
            coverFlowAdapter.notifyDataSetChanged();
            // When this actually changes the page, the indicator's listener above also ends add
            // mode.
            coverFlow.setCurrentItem(0);
        }
        Log.e("ice","Schedule Updated");
    }

    /**
     * Refreshes the status text and colour of the sensor views in every schedule that includes the
     * scene titled currentSceneTitle. The sensor views belong to the Sensor objects, so the change
     * shows wherever those views are displayed, and each status is derived from the component's
     * own stored value.
     */
    public void updateSensorInfoFromSceneFragment(String currentSceneTitle, Sensor newSensorInfo) {

        for (ScheduleInfo scheduleInfo : scheduleInfos) {
            // Only schedules whose attachment came from a scene and that still hold a scene are
            // compared; the title comparison is exact and case-sensitive.
            if (scheduleInfo.isIncludeFormScene && scheduleInfo.macroInfo.sceneInfo != null) {
                if (scheduleInfo.macroInfo.sceneInfo.title.equals(currentSceneTitle)) {
                    for (SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
                        // Sirens show the mute text in blue for 0 and the siren label plus the
                        // number otherwise, for example value 3 gives the siren text followed by
                        // "3" in red; every other sensor shows off in blue for 0 and on in red for
                        // any non-zero value.
                        if (sensorComps.sensor.getChannel().functype == Sensor.Siren) {
                            switch (sensorComps.value) {
                                case 0:
                                    sensorComps.sensor.getSensorView().setStatusText(getString(R.string.sensor_siren_status_mute));
                                    sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
                                    break;
                                default:
                                    sensorComps.sensor.getSensorView().setStatusText(getString(R.string.sensor_siren) + String.valueOf(sensorComps.value));
                                    sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
                                    break;
                            }
                        } else {
                            if (sensorComps.value == 0) {
                                sensorComps.sensor.getSensorView().setStatusText(getString(R.string.sensor_status_off));
                                sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
                            } else {
                                sensorComps.sensor.getSensorView().setStatusText(getString(R.string.sensor_status_on));
                                sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
                            }
                        }
                    }
                }
            }
        }
    }

    public Sensor getDraggedSensor() {
        return draggedSensor;
    }

    /**
     * Binds one schedule page to scheduleInfos.get(position), for position 0 to size - 1;
     * CoverFlowAdapter.getCoverFlowItem calls it for every page except the add page. Each widget
     * gets a handler that, unless pro_schedule blocks editing, updates the schedule and sends the
     * change; nearly all of them end sensor add mode first, so add mode never survives a touch
     * elsewhere on the page.
     */
    private void initializeScheduleInfoView(View content, int position) {

        contantScheduleInfo = scheduleInfos.get(position);
        // the handlers below act on this page's schedule, not on the field (the page built last)
        final ScheduleInfo contantScheduleInfo = this.contantScheduleInfo;

        // Views are looked up once here and captured by the handlers; each of the four detail rows
        // item1 to item4 holds its own title view, found inside the row by the same id.
        final View info_view = content.findViewById(R.id.schedule_info_title);
        final TextView titleText = (TextView) info_view.findViewById(R.id.textView1);
        final ImageView iconImg = (ImageView) info_view.findViewById(R.id.imageView3);
        final ImageView deleteImg = (ImageView) info_view.findViewById(R.id.imageView1);
        GridView gridView = (GridView) content.findViewById(R.id.gridview);
        final ImageView discardImg = (ImageView) content.findViewById(R.id.content_discard);
        final ImageView discardImg_2 = (ImageView) content.findViewById(R.id.content_discard_2);
        final ImageView palyImg = (ImageView) content.findViewById(R.id.content_play);

        final View fromDateView = content.findViewById(R.id.item1);
        final TextView fromTitle = (TextView) fromDateView.findViewById(R.id.title);
        fromTitle.setText(getString(R.string.schedule_from));
        final TextView fromDateText = (TextView) fromDateView.findViewById(R.id.content);

        final View toDateView = content.findViewById(R.id.item2);
        final TextView toTitle = (TextView) toDateView.findViewById(R.id.title);
        toTitle.setText(getString(R.string.schedule_to));
        final TextView toDateText = (TextView) toDateView.findViewById(R.id.content);

        final View frequencyView = content.findViewById(R.id.item3);
        final TextView frequencyTitle = (TextView) frequencyView.findViewById(R.id.title);
        frequencyTitle.setText(getString(R.string.schedule_frequency));
        final TextView frequencyText = (TextView) frequencyView.findViewById(R.id.content);

        final View chooseView = content.findViewById(R.id.item4);
        final TextView chooseTitle = (TextView) chooseView.findViewById(R.id.title);
        chooseTitle.setText(getString(R.string.schedule_add));
        final View scene_button = chooseView.findViewById(R.id.scene_btn);
        final View macro_button = chooseView.findViewById(R.id.macro_btn);
        final TextView sceneText = (TextView) chooseView.findViewById(R.id.sence);
        final TextView macroText = (TextView) chooseView.findViewById(R.id.marco);
        final ImageView macroIcon = (ImageView) chooseView.findViewById(R.id.macro_icon);
        final ImageView sceneIcon = (ImageView) chooseView.findViewById(R.id.scene_icon);
        final View btn_cancel_scene = chooseView.findViewById(R.id.btn_cancel_scene);
        final View btn_cancel_macro = chooseView.findViewById(R.id.btn_cancel_macro);

        final ToggleButton enableBtn = (ToggleButton) content.findViewById(R.id.toggle);


        // Title touches open the rename dialog, which receives the TextView so it can show the new
        // name at once.
        titleText.setText(contantScheduleInfo.title);
        titleText.setOnTouchListener(new MyOnTouchListener() {
            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    showEditScheduleInfoTitle(titleText, position);
                }

            }
        });

        // A base64 icon takes precedence over iconName, which is why showChangeIconDialog clears
        // icon when a named icon is chosen. Decode errors are swallowed and leave the layout's
        // default image; bytes that are valid base64 but no image make decodeByteArray return
        // null, which clears the image. With both fields empty nothing is set here.
        if (!contantScheduleInfo.icon.isEmpty()) {
            try {
                // A malformed base64 string makes Base64.decode throw IllegalArgumentException,
                // which the catch below swallows.
                byte[] decodedString = Base64.decode(contantScheduleInfo.icon, Base64.DEFAULT);
                Bitmap img = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                iconImg.setImageBitmap(img);
            } catch (Exception e) {
            }
        } else if (!contantScheduleInfo.iconName.isEmpty()) {
            iconImg.setImageResource(Util.getIconResId(getActivity(), contantScheduleInfo.iconName));
        }
        iconImg.setOnTouchListener(new MyOnTouchListener() {
            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    showChangeIconDialog(iconImg, position);
                }

            }
        });

        fromDateText.setText(contantScheduleInfo.getStartDate());
        // Month and day are captured from the schedule when the page is built, because the dialog
        // below offers only a time picker; OK writes these captured values back unchanged next to
        // the chosen hour and minute.
        fromDateText.setOnTouchListener(new MyOnTouchListener() {
            int datePickerMonth = contantScheduleInfo.start_month;
            int datePickerDay = contantScheduleInfo.start_day;

            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View dateAndTimePickerView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.dialog_date_and_time_picker, null);
                    final TimePicker timePicker = (TimePicker) dateAndTimePickerView.findViewById(R.id.timePicker1);
                    // The time picker starts at the stored start hour and minute.
                    timePicker.setCurrentHour(contantScheduleInfo.start_hour);
                    timePicker.setCurrentMinute(contantScheduleInfo.start_minute);

                    builder.setView(dateAndTimePickerView);
                    builder.setTitle(R.string.dialog_title_choose_time);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list entry is fetched by position at confirmation time and
                            // updated before the request is built, so the page text and the local
                            // data change even when sending fails.
                            scheduleInfos.get(position).start_month = datePickerMonth;
                            scheduleInfos.get(position).start_day = datePickerDay;
                            scheduleInfos.get(position).start_hour = timePicker.getCurrentHour();
                            scheduleInfos.get(position).start_minute = timePicker.getCurrentMinute();
                            fromDateText.setText(scheduleInfos.get(position).getStartDate());

                            try {
                                // Only the changed fields go out, with the title alongside as in
                                // every schedule request in this file. Example:
                                // {"schedules":[{"start_month":3,"start_day":1,"start_hour":7,"start_minute":30,"title":"Morning"}]}.
                                JSONObject scheduleobj = new JSONObject();
                                scheduleobj.put("start_month",
                                        scheduleInfos.get(position).start_month);
                                scheduleobj.put("start_day",
                                        scheduleInfos.get(position).start_day);
                                scheduleobj.put("start_hour",
                                        scheduleInfos.get(position).start_hour);
                                scheduleobj.put("start_minute",
                                        scheduleInfos.get(position).start_minute);
                                scheduleobj.put("title",
                                        scheduleInfos.get(position).title);
                                JSONArray schedulesArray = new JSONArray();
                                schedulesArray.put(scheduleobj);
                                JSONObject schedulesobj = new JSONObject();
                                schedulesobj.put("schedules", schedulesArray);
                                NetworkManager.JsonSetAll(schedulesobj);

                            } catch (Exception e) {
                                Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                            }
                        }
                    });
                    // Cancel only closes the dialog, since nothing is changed before OK.
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.create().show();
                }
            }
        });

        toDateText.setText(contantScheduleInfo.getEndDate());
        toDateText.setOnTouchListener(new MyOnTouchListener() {
            // Same flow as the start time: month and day captured when the page is built, hour and
            // minute from the picker, and only the end fields plus the title sent.
            int datePickerMonth = contantScheduleInfo.end_month;
            int datePickerDay = contantScheduleInfo.end_day;

            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View dateAndTimePickerView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.dialog_date_and_time_picker, null);
                    final TimePicker timePicker = (TimePicker) dateAndTimePickerView.findViewById(R.id.timePicker1);
                    timePicker.setCurrentHour(contantScheduleInfo.end_hour);
                    timePicker.setCurrentMinute(contantScheduleInfo.end_minute);

                    builder.setView(dateAndTimePickerView);
                    builder.setTitle(R.string.dialog_title_choose_time);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scheduleInfos.get(position).end_month = datePickerMonth;
                            scheduleInfos.get(position).end_day = datePickerDay;
                            scheduleInfos.get(position).end_hour = timePicker.getCurrentHour();
                            scheduleInfos.get(position).end_minute = timePicker.getCurrentMinute();

                            toDateText.setText(scheduleInfos.get(position).getEndDate());

                            try {
                                JSONObject scheduleobj = new JSONObject();
                                scheduleobj.put("end_month",
                                        scheduleInfos.get(position).end_month);
                                scheduleobj.put("end_day",
                                        scheduleInfos.get(position).end_day);
                                scheduleobj.put("end_hour",
                                        scheduleInfos.get(position).end_hour);
                                scheduleobj.put("end_minute",
                                        scheduleInfos.get(position).end_minute);
                                scheduleobj.put("title",
                                        scheduleInfos.get(position).title);
                                JSONArray schedulesArray = new JSONArray();
                                schedulesArray.put(scheduleobj);
                                JSONObject schedulesobj = new JSONObject();
                                schedulesobj.put("schedules", schedulesArray);
                                NetworkManager.JsonSetAll(schedulesobj);

                            } catch (Exception e) {
                                Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cancel, null);
                    builder.create().show();
                }

            }
        });


        // The frequency text is derived from the weekday bit mask through getWeekdayString.
        frequencyText.setText(contantScheduleInfo.getWeekdayString(getActivity()));
        frequencyText.setOnTouchListener(new MyOnTouchListener() {
            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    final MyChromeHelpPopup weekPopup = new MyChromeHelpPopup(getActivity(), "",
                            R.layout.dialog_schedule_choose_weekdays);
                    View weekPopupView = weekPopup.getView();

                    // The adapter gets a copy of the int mask, so ticking boxes changes only the
                    // adapter; Cancel just dismisses, and the schedule keeps its old mask.
                    final WeekdayAdapter adapter = new WeekdayAdapter(scheduleInfos.get(position).weekdays);

                    ListView listView = (ListView) weekPopupView.findViewById(R.id.list);
                    listView.setAdapter(adapter);

                    weekPopupView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            weekPopup.dismiss();
                        }
                    });
                    weekPopupView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK copies the adapter's mask back, redraws the frequency text and
                            // sends only "weekdays" with the title; for example Sunday plus
                            // Saturday sends 1 + 64 = 65.
                            scheduleInfos.get(position).weekdays = adapter.getWeekdays();
                            frequencyText.setText(scheduleInfos.get(position).getWeekdayString(getActivity()));

                            try {
                                JSONObject scheduleobj = new JSONObject();
                                scheduleobj.put("weekdays",
                                        scheduleInfos.get(position).weekdays);
                                scheduleobj.put("title",
                                        scheduleInfos.get(position).title);
                                JSONArray schedulesArray = new JSONArray();
                                schedulesArray.put(scheduleobj);
                                JSONObject schedulesobj = new JSONObject();
                                schedulesobj.put("schedules", schedulesArray);
                                NetworkManager.JsonSetAll(schedulesobj);

                            } catch (Exception e) {
                                Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                            }
                            weekPopup.dismiss();
                        }
                    });

                    // The popup is anchored to the frequency text.
                    weekPopup.show(frequencyText);
                }
            }
        });



        // The scene cancel button appears when a scene is attached, meaning macroInfo is present
        // and isIncludeFormScene is set, or when the intruder alarm flag is 1; in both cases the
        // scene row shows the attachment and the macro row only its generic label. Otherwise the
        // button keeps the visibility the layout gives it.
        if ((contantScheduleInfo.macroInfo != null && contantScheduleInfo.isIncludeFormScene) || (contantScheduleInfo.home_security_alarm == 1)) {

            btn_cancel_scene.setVisibility(View.VISIBLE);
            btn_cancel_scene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.gScheduleAddSensorFlag) {
                        ScheduleAddSensorModeEnd(getActivity());
                    }
                    if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                        try {
                            // The delete request names the attachment by the current scene and
                            // macro titles and, only when the alarm flag is set, carries
                            // home_security_alarm 0.
                            JSONObject sceneobj = new JSONObject();
                            sceneobj.put("title",
                                    scheduleInfos.get(position).macroInfo.sceneInfo.title);

                            JSONObject macroobj = new JSONObject();
                            macroobj.put("title",
                                    scheduleInfos.get(position).macroInfo.title);
                            macroobj.put("scene", sceneobj);
                            JSONObject scheduleobj = new JSONObject();
                            scheduleobj.put("macro",
                                    macroobj);
                            scheduleobj.put("title",
                                    scheduleInfos.get(position).title);
                            if (scheduleInfos.get(position).home_security_alarm != 0)
                                scheduleobj.put("home_security_alarm", 0);

                            JSONArray schedulesArray = new JSONArray();
                            schedulesArray.put(scheduleobj);
                            JSONObject schedulesobj = new JSONObject();
                            schedulesobj.put("schedules", schedulesArray);
                            // JsonDelete receives the same {"schedules":[...]} wrapper that
                            // JsonSetAll does.
                            NetworkManager.JsonDelete(schedulesobj);

                            // The reset request follows 500 ms after the delete. CountDownTimer
                            // calls onFinish on the thread that created it, here the main thread,
                            // and its 100 ms ticks do nothing; the delay is the only thing
                            // ordering the two requests, as no response is awaited.
                            new CountDownTimer(500, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    try {
                                        // Local state is cleared only when the timer fires, so the
                                        // page shows the old attachment for those 500 ms;
                                        // notifyDataSetChanged then rebuilds every page, this one
                                        // included.
                                        contantScheduleInfo.isInclude = false;
                                        contantScheduleInfo.isIncludeFormScene = false;
                                        // A new MacroInfo replaces the attached one instead of
                                        // clearing its fields, so any other holder of the old
                                        // object keeps it as it was.
                                        contantScheduleInfo.macroInfo = new MacroInfo();
                                        contantScheduleInfo.home_security_alarm = 0;
                                        coverFlowAdapter.notifyDataSetChanged();

                                        // The set request then stores empty macro and scene titles
                                        // and alarm 0, for example
                                        // {"schedules":[{"macro":{"title":"","scene":{"title":""}},"title":"Morning","home_security_alarm":0}]}.
                                        JSONObject sceneobj = new JSONObject();
                                        sceneobj.put("title",
                                                "");

                                        JSONObject macroobj = new JSONObject();
                                        macroobj.put("title",
                                                "");
                                        macroobj.put("scene", sceneobj);
                                        JSONObject scheduleobj = new JSONObject();
                                        scheduleobj.put("macro",
                                                macroobj);
                                        scheduleobj.put("title",
                                                scheduleInfos.get(position).title);
                                        scheduleobj.put("home_security_alarm", 0);

                                        JSONArray schedulesArray = new JSONArray();
                                        schedulesArray.put(scheduleobj);
                                        JSONObject schedulesobj = new JSONObject();
                                        schedulesobj.put("schedules", schedulesArray);


                                        NetworkManager.JsonSetAll(schedulesobj);
                                    } catch (Exception e) {
                                        Log.e("addDeviceImg", "Error: " + e.getMessage());
                                    }

                                }
                            }.start();

                        } catch (Exception e) {
                            Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                        }
                    }
                }
            });

            // The alarm shows the fixed intruder alarm label and a scene its own title; both take
            // the icon from the scene's iconName.
            if (contantScheduleInfo.home_security_alarm == 1) {
                sceneText.setText(R.string.ui_intruder_alarm);
                sceneIcon.setImageResource(Util.getIconResId(getActivity(),
                        contantScheduleInfo.macroInfo.sceneInfo.iconName));
            } else {
                sceneText.setText(contantScheduleInfo.macroInfo.sceneInfo.title);
                sceneIcon.setImageResource(Util.getIconResId(getActivity(),
                        contantScheduleInfo.macroInfo.sceneInfo.iconName));
            }

            // With a scene or the alarm attached, the macro row shows only the generic macro label
            // and hides its icon.
            macroText.setText(R.string.macro);
            macroIcon.setVisibility(View.INVISIBLE);
        }

        // Opens a popup listing the intruder alarm first and then every scene from SceneFragment;
        // choosing an entry replaces whatever the schedule holds.
        scene_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",
                            R.layout.dialog_schedule_choose_scene);

                    ViewGroup itemContainer = (ViewGroup) chromeHelpPopup.getView().findViewById(
                            R.id.item_container);

                    // Scenes are read when the popup opens, so the list shows the scenes defined
                    // at that moment.
                    List<SceneInfo> sceneInfos = SceneFragment.getSceneInfoInfos();
                    // Row text size is 14 dp converted to pixels for the current screen.
                    float textSize14 = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    // The loop runs sceneInfos.size() + 1 times because row 0 is the alarm: with
                    // three scenes, i = 0 is the alarm and i = 1 to 3 show scenes 0 to 2.
                    for (int i=0; i <= sceneInfos.size(); i++) {
                        TextView textView = getItemTextView(textSize14);
                        itemContainer.addView(textView);
                        if (i == 0) {
                            textView.setText(R.string.ui_intruder_alarm);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Choosing the alarm first deletes the current attachment by
                                    // its scene and macro titles; the local state changes only
                                    // when the timer fires 500 ms later, and the popup stays open
                                    // until then.
                                    try {
                                        JSONObject sceneobj = new JSONObject();
                                        sceneobj.put("title",
                                                scheduleInfos.get(position).macroInfo.sceneInfo.title);

                                        JSONObject macroobj = new JSONObject();
                                        macroobj.put("title",
                                                scheduleInfos.get(position).macroInfo.title);
                                        macroobj.put("scene", sceneobj);
                                        JSONObject scheduleobj = new JSONObject();
                                        scheduleobj.put("macro",
                                                macroobj);
                                        scheduleobj.put("title",
                                                scheduleInfos.get(position).title);

                                        JSONArray schedulesArray = new JSONArray();
                                        schedulesArray.put(scheduleobj);
                                        JSONObject schedulesobj = new JSONObject();
                                        schedulesobj.put("schedules", schedulesArray);
                                        NetworkManager.JsonDelete(schedulesobj);

                                        new CountDownTimer(500, 100) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                            }

                                            public void onFinish() {
                                                try {
                                                    // The alarm is held locally as an included scene
                                                    // whose title is the intruder alarm label and whose
                                                    // icon is ic_room_3, so the scene row and the scene
                                                    // cancel button treat it like any attached scene.
                                                    contantScheduleInfo.isInclude = true;
                                                    contantScheduleInfo.isIncludeFormScene = true;
                                                    contantScheduleInfo.macroInfo = new MacroInfo("");
                                                    contantScheduleInfo.macroInfo.sceneInfo = new SceneInfo(
                                                            getString(R.string.ui_intruder_alarm), "", "ic_room_3");
                                                    coverFlowAdapter.notifyDataSetChanged();
                                                    chromeHelpPopup.dismiss();

                                                    // The set request sends an empty comps array, an
                                                    // empty scene title, the same icon name and
                                                    // home_security_alarm 1; the macro title is read
                                                    // after the local replacement, so it comes from the
                                                    // new MacroInfo.
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps",
                                                            new JSONArray());
                                                    sceneobj.put("title",
                                                            "");
                                                    sceneobj.put("icon_name",
                                                            "ic_room_3");

                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title",
                                                            scheduleInfos.get(position).macroInfo.title);
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("title",
                                                            scheduleInfos.get(position).title);
                                                    scheduleobj.put("home_security_alarm", 1);
                                                    scheduleobj.put("macro",
                                                            macroobj);

                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);

                                                    NetworkManager.JsonSetAll(schedulesobj);
                                                } catch (Exception e) {
                                                    Log.e("sceneButton", "Error: " + e.getMessage());
                                                }
                                            }
                                        }.start();
                                    } catch (Exception e) {
                                        Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                                    }
                                }
                            });
                            // Row 0 is finished; the scene code below runs only for i of 1 and
                            // above.
                            continue;
                        }

                        // Row i shows scene i - 1, captured per row so each listener keeps its own
                        // scene.
                        final SceneInfo sceneInfo = sceneInfos.get(i - 1);
                        textView.setText(sceneInfo.title);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The previous attachment is kept because the delete request must
                                // name the old scene and macro titles, while the schedule switches
                                // to the new scene at once, before any request is sent.
                                final MacroInfo oldMacroInfo = contantScheduleInfo.macroInfo;
                                contantScheduleInfo.isInclude = true;
                                contantScheduleInfo.isIncludeFormScene = true;
                                contantScheduleInfo.macroInfo = new MacroInfo();
                                contantScheduleInfo.macroInfo.sceneInfo = sceneInfo;
                                coverFlowAdapter.notifyDataSetChanged();
                                // This popup closes at once, unlike the alarm entry's popup, which
                                // stays until its timer fires.
                                chromeHelpPopup.dismiss();

                                try {
                                    JSONObject sceneobj = new JSONObject();
                                    sceneobj.put("title",
                                            oldMacroInfo.sceneInfo.title);
                                    sceneobj.put("icon_name",
                                            sceneInfo.iconName);

                                    JSONObject macroobj = new JSONObject();
                                    macroobj.put("title",
                                            oldMacroInfo.title);
                                    macroobj.put("scene", sceneobj);
                                    JSONObject scheduleobj = new JSONObject();
                                    scheduleobj.put("macro",
                                            macroobj);
                                    scheduleobj.put("title",
                                            scheduleInfos.get(position).title);

                                    JSONArray schedulesArray = new JSONArray();
                                    schedulesArray.put(scheduleobj);
                                    JSONObject schedulesobj = new JSONObject();
                                    schedulesobj.put("schedules", schedulesArray);
                                    // Deletes the old attachment; the new scene follows 500 ms
                                    // later.
                                    NetworkManager.JsonDelete(schedulesobj);

                                    new CountDownTimer(500, 100) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            try {
                                                JSONArray compsArray = new JSONArray();
                                                // Every sensor of the chosen scene becomes a comps
                                                // entry such as
                                                // {"target":{"dev":5,"if":2,"ch":1},"value":255},
                                                // with dev, if and ch taken from the sensor's
                                                // device, interface and channel ids.
                                                for (SensorComps sensorComps: sceneInfo.sensorComps) {
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.sensor.getDevice().uid);
                                                    // remote control keys are sent in the "if" field
                                                    if (sensorComps.sensor.getChannel().functype == Sensor.RemoteControl){
                                                        target.put("if", sensorComps.value);
                                                    }else{
                                                        target.put("if", sensorComps.sensor.getInterface().uid);
                                                    }
                                                    target.put("ch", sensorComps.sensor.getChannel().chid);

                                                    JSONObject compsObj = new JSONObject();
                                                    compsObj.put("target", target);
                                                    compsObj.put("value", sensorComps.value);
                                                    // Components whose device uid is 1 are left out of
                                                    // the request.
                                                    if(sensorComps.sensor.getDevice().uid!=1)
                                                        compsArray.put(compsObj);
                                                }
                                                JSONObject buildin_siren = new JSONObject();
                                                JSONObject sceneobj = new JSONObject();
                                                // buildinSiren is sent only when the scene has a
                                                // siren, carrying that siren's type.
                                                if (sceneInfo.siren != null) {
                                                    buildin_siren.put("siren_type", sceneInfo.siren.siren_type);
                                                    sceneobj.put("buildinSiren", buildin_siren);
                                                }
                                                sceneobj.put("comps", compsArray);
                                                sceneobj.put("title", sceneInfo.title);
                                                sceneobj.put("icon_name", sceneInfo.iconName);
                                                JSONObject macroobj = new JSONObject();
                                                // Read inside the timer, so this is the title of the
                                                // MacroInfo created on the click.
                                                macroobj.put("title",contantScheduleInfo.macroInfo.title);
                                                macroobj.put("scene", sceneobj);
                                                JSONObject scheduleobj = new JSONObject();
                                                scheduleobj.put("title",contantScheduleInfo.title);
                                                scheduleobj.put("macro", macroobj);
                                                // The scene request carries home_security_alarm 0,
                                                // where the alarm entry sends 1.
                                                scheduleobj.put("home_security_alarm", 0);

                                                JSONArray schedulesArray = new JSONArray();
                                                schedulesArray.put(scheduleobj);
                                                JSONObject schedulesobj = new JSONObject();
                                                schedulesobj.put("schedules", schedulesArray);
                                                NetworkManager.JsonSetAll(schedulesobj);

                                            } catch (Exception e) {
                                                Log.e("sceneButton", "Error: " + e.getMessage());
                                            }
                                        }
                                    }.start();
                                } catch (Exception e) {
                                    Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                                }
                            }
                        });
                    }
                    chromeHelpPopup.show(sceneText);
                }
            }
        });

        // The macro cancel button appears only for a macro attached directly, that is included but
        // not through a scene; the macro row then shows the macro's title and icon and the scene
        // icon is hidden.
        if (contantScheduleInfo.macroInfo != null && contantScheduleInfo.isInclude && !contantScheduleInfo.isIncludeFormScene) {

            btn_cancel_macro.setVisibility(View.VISIBLE);
            btn_cancel_macro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainActivity.gScheduleAddSensorFlag) {
                        ScheduleAddSensorModeEnd(getActivity());
                    }
                    if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                        try {
                            JSONObject scheduleobj = new JSONObject();
                            // Here "macro" holds the macro's title as a plain string, while the
                            // scene requests send a macro object.
                            scheduleobj.put("macro", scheduleInfos.get(position).macroInfo.title);
                            scheduleobj.put("title",scheduleInfos.get(position).title);

                            JSONArray schedulesArray = new JSONArray();
                            schedulesArray.put(scheduleobj);
                            JSONObject schedulesobj = new JSONObject();
                            schedulesobj.put("schedules", schedulesArray);

                            NetworkManager.JsonDelete(schedulesobj);

                            // As with the scene cancel, local state is cleared and the empty
                            // attachment is sent only after the 500 ms delay.
                            new CountDownTimer(500, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    try {
                                        contantScheduleInfo.isInclude = false;
                                        contantScheduleInfo.isIncludeFormScene = false;
                                        // A new MacroInfo replaces the attached one instead of
                                        // clearing it; a directly attached macro is the macro
                                        // list's own object, so clearing that object would change
                                        // the macro list as well.
                                        contantScheduleInfo.macroInfo = new MacroInfo();
                                        coverFlowAdapter.notifyDataSetChanged();


                                        JSONObject sceneobj = new JSONObject();
                                        sceneobj.put("title",
                                                "");

                                        JSONObject macroobj = new JSONObject();
                                        macroobj.put("title",
                                                "");
                                        macroobj.put("scene", sceneobj);
                                        JSONObject scheduleobj = new JSONObject();
                                        scheduleobj.put("macro",
                                                macroobj);
                                        scheduleobj.put("title",
                                                scheduleInfos.get(position).title);
                                        scheduleobj.put("home_security_alarm", 0);

                                        JSONArray schedulesArray = new JSONArray();
                                        schedulesArray.put(scheduleobj);
                                        JSONObject schedulesobj = new JSONObject();
                                        schedulesobj.put("schedules", schedulesArray);

                                        NetworkManager.JsonSetAll(schedulesobj);
                                    } catch (Exception e) {
                                        Log.e("addDeviceImg", "Error: " + e.getMessage());
                                    }

                                }
                            }.start();

                        } catch (Exception e) {
                            Log.e("btnCancelMacro", "Error: " + e.getMessage());
                        }


                    }
                }
            });

            macroText.setText(contantScheduleInfo.macroInfo.title);
            macroIcon.setImageResource(Util.getIconResId(getActivity(), contantScheduleInfo.macroInfo.iconName));

            sceneIcon.setVisibility(View.INVISIBLE);
        }

        // Opens a popup listing every macro from MacroFragment; choosing one attaches it directly,
        // with no delete request first and no delay.
        macro_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",
                            R.layout.dialog_schedule_choose_scene);

                    ViewGroup itemContainer = (ViewGroup) chromeHelpPopup.getView().findViewById(
                            R.id.item_container);

                    float textSize14 = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    // MacroFragment.getMacroInfos() is read on each pass, so the loop follows that
                    // list's size as it is at each step.
                    for (int i = 0; i < MacroFragment.getMacroInfos().size(); i++) {
                        final MacroInfo macroInfo = MacroFragment.getMacroInfos().get(i);
                        TextView textView = getItemTextView(textSize14);
                        itemContainer.addView(textView);
                        textView.setText(macroInfo.title);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The page labels are set by hand before notifyDataSetChanged
                                // rebuilds every page; the schedule now refers to the macro list's
                                // own MacroInfo object, which is why the rename dialog leaves its
                                // title alone.
                                contantScheduleInfo.isInclude = true;
                                contantScheduleInfo.isIncludeFormScene = false;
                                macroText.setText(macroInfo.title);
                                macroIcon.setImageResource(Util.getIconResId(getActivity(), macroInfo.iconName));
                                sceneText.setText(R.string.scene);
                                sceneIcon.setVisibility(View.INVISIBLE);
                                scheduleInfos.get(position).macroInfo = macroInfo;
                                coverFlowAdapter.notifyDataSetChanged();
                                chromeHelpPopup.dismiss();

                                try {
                                    // The request names the macro by title and sets
                                    // home_security_alarm to 0, for example
                                    // {"schedules":[{"macro":"Evening","title":"Morning","home_security_alarm":0}]}.
                                    JSONObject scheduleobj = new JSONObject();
                                    scheduleobj.put("macro",
                                            macroInfo.title);
                                    scheduleobj.put("title",
                                            scheduleInfos.get(position).title);
                                    scheduleobj.put("home_security_alarm", 0);
                                    JSONArray schedulesArray = new JSONArray();
                                    schedulesArray.put(scheduleobj);
                                    JSONObject schedulesobj = new JSONObject();
                                    schedulesobj.put("schedules", schedulesArray);

                                    NetworkManager.JsonSetAll(schedulesobj);

                                } catch (Exception e) {
                                    Log.e("macroButton", "Error: " + e.getMessage());
                                }
                            }
                        });
                    }

                    chromeHelpPopup.show(macroText);
                }
            }
        });

        // A page counts as included when anything is attached; the grid then ignores taps on its
        // tiles and hides its add tile, so component values can be edited only on a schedule with
        // nothing attached.
        boolean isIncluded = contantScheduleInfo.isIncludeFormScene || contantScheduleInfo.isInclude;
        MyGridViewAdapter myGridViewAdapter = null;
        // Without a macro the grid gets an empty list and no schedule; otherwise it shows the
        // scene's own component list, which the grid edits in place.
        if (contantScheduleInfo.macroInfo == null) {
            myGridViewAdapter = new MyGridViewAdapter(getActivity(), new LinkedList<SensorComps>(), isIncluded, null);
        } else {
            myGridViewAdapter = new MyGridViewAdapter(
                    getActivity(), contantScheduleInfo.macroInfo.sceneInfo.sensorComps, isIncluded, contantScheduleInfo);
        }
        gridView.setAdapter(myGridViewAdapter);
        // Final copy so the drag listeners can pass this page's grid adapter to the host.
        final MyGridViewAdapter instance = myGridViewAdapter;

        // Drop target for sensors dragged onto the grid. Returning true for the start, enter,
        // location and exit events keeps the grid receiving the drag while editing is allowed;
        // when pro_schedule is not 0 every event returns false and the grid takes no part in the
        // drag.
        gridView.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                int action = event.getAction();

                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return true;

                        case DragEvent.ACTION_DRAG_ENTERED:
                            return true;

                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;

                        case DragEvent.ACTION_DRAG_EXITED:
                            return true;

                        case DragEvent.ACTION_DROP:
                            // A drop while isSchduleSensorDragged is set came from one of the
                            // grid's own tiles and is ignored; any other drop adds a sensor, but
                            // only to a schedule with nothing attached, and the schedule title is
                            // copied into the macro title before the host adds the item.
                            if (!isSchduleSensorDragged) {
                                if (!contantScheduleInfo.isInclude && !contantScheduleInfo.isIncludeFormScene) {
                                    contantScheduleInfo.macroInfo.title = contantScheduleInfo.title;
                                    listener.addSchduleSceneSensorItem(instance, contantScheduleInfo);
                                    coverFlowAdapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getActivity(), R.string.toast_sensor_added_in_macro,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            break;

                        default:
                            break;
                    }
                }

                return false;
            }
        });

        // Deletes the schedule. The request is built before the entry is removed because the title
        // is read through position; notifyDataSetChanged then rebuilds every page, so the
        // schedules after it move down one place. The rebuild runs even when building or sending
        // the request fails.
        deleteImg.setOnTouchListener(new MyOnTouchListener() {
            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    try {

                        JSONObject scheduleobj = new JSONObject();
                        scheduleobj.put("title",
                                scheduleInfos.get(position).title);

                        JSONArray schedulesArray = new JSONArray();
                        schedulesArray.put(scheduleobj);
                        JSONObject schedulesobj = new JSONObject();
                        schedulesobj.put("schedules", schedulesArray);

                        scheduleInfos.remove(position);

                        NetworkManager.JsonDelete(schedulesobj);

                    } catch (Exception e) {
                        Log.e("deleteImg", "Error: " + e.getMessage());
                    }
                    coverFlowAdapter.notifyDataSetChanged();
                }
            }
        });

        // Plays the attached scene's values now through StartPlaySensorTask; this handler does not
        // check pro_schedule, and nothing is sent when the macro holds no scene.
        palyImg.setOnTouchListener(new MyOnTouchListener() {
            @Override
            public void onClick() {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                if (contantScheduleInfo.macroInfo.sceneInfo != null) {
                    new StartPlaySensorTask().execute(contantScheduleInfo.macroInfo.sceneInfo.sensorComps);
                }
            }
        });

        // Discard target for tiles dragged off the grid. While a tile of this grid is over it the
        // second image replaces the first, and leaving or dropping restores the first. Each event
        // first ends sensor add mode.
        discardImg.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                int action = event.getAction();

                if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            return true;

                        case DragEvent.ACTION_DRAG_ENTERED:
                            if (isSchduleSensorDragged) {
                                discardImg.setVisibility(View.INVISIBLE);
                                discardImg_2.setVisibility(View.VISIBLE);
                            }
                            return true;

                        case DragEvent.ACTION_DRAG_LOCATION:
                            return true;

                        case DragEvent.ACTION_DRAG_EXITED:
                            discardImg.setVisibility(View.VISIBLE);
                            discardImg_2.setVisibility(View.INVISIBLE);
                            return true;

                        case DragEvent.ACTION_DROP:
                            if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0 && isSchduleSensorDragged) {
                                // A tile is removed only from a schedule whose isInclude is false;
                                // otherwise a toast explains it cannot be removed. After the host
                                // removes the sensor, setting the same adapter again makes the
                                // grid redraw from its list.
                                if (contantScheduleInfo.isInclude) {
                                    Toast.makeText(getActivity(), R.string.toast_sensor_cant_remove_from_schedule,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    listener.removeSchduleSceneSensorItem(instance, contantScheduleInfo, getDraggedSensor());
                                    gridView.setAdapter(instance);
                                }
                                discardImg.setVisibility(View.VISIBLE);
                                discardImg_2.setVisibility(View.INVISIBLE);
                            }

                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            return true;

                        default:
                            break;
                    }
                }

                return false;
            }
        });


        // The checked state is set before the listener is attached, so building the page sends no
        // request.
        enableBtn.setChecked((scheduleInfos.get(position).enabled == 1 ? true : false));
        enableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (MainActivity.gScheduleAddSensorFlag) {
                    ScheduleAddSensorModeEnd(getActivity());
                }
                // The toggle is stored as 1 or 0 and sent with the title; this handler does not
                // check pro_schedule.
                scheduleInfos.get(position).enabled = isChecked ? 1 : 0;

                try {
                    JSONObject scheduleobj = new JSONObject();
                    scheduleobj.put("title",
                            scheduleInfos.get(position).title);
                    scheduleobj.put("enabled",
                            scheduleInfos.get(position).enabled);

                    JSONArray schedulesArray = new JSONArray();
                    schedulesArray.put(scheduleobj);
                    JSONObject schedulesobj = new JSONObject();
                    schedulesobj.put("schedules", schedulesArray);

                    NetworkManager.JsonSetAll(schedulesobj);

                } catch (Exception e) {
                    Log.e("switchBtn", "Error: " + e.getMessage());
                }

            }
        });

    }

    /**
     * Builds one centred popup row with 5 px padding; the size passed in is the pixel value
     * computed from 14 dp.
     */
    private TextView getItemTextView(float textSize) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setPadding(5, 5, 5, 5);
        return textView;
    }

    /**
     * Rename dialog prefilled with the current title and the cursor placed after it. A title for
     * which ScheduleInfo.isScheduleExisted reports a match is refused with a toast, and nothing
     * changes.
     */
    private void showEditScheduleInfoTitle(final TextView titleText, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);

        final EditText nameEdit = (EditText) contentView.findViewById(R.id.editText1);
        CharSequence text = titleText.getText();
        nameEdit.setText(text);
        nameEdit.setSelection(text.length());

        builder.setTitle(R.string.dialog_tittle_new_schedule_name);

        builder.setView(contentView);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newTitle = nameEdit.getText().toString();

                if (ScheduleInfo.isScheduleExisted(scheduleInfos, newTitle)) {
                    Toast.makeText(getActivity(), R.string.toast_error_duplicate_title, Toast.LENGTH_LONG).show();
                } else {
                    JSONArray schedulesArray = new JSONArray();

                    // The rename request is an array of three strings: "schedules", the old title
                    // and the new title, for example ["schedules","Morning","Wake"]. The old title
                    // has to be added before the next line overwrites the field.
                    schedulesArray.put("schedules");
                    schedulesArray.put(scheduleInfos.get(position).title);
                    scheduleInfos.get(position).title = newTitle;
                    // A macro attached by its title is the macro list's own object and keeps its title.
                    if (!scheduleInfos.get(position).isInclude || scheduleInfos.get(position).isIncludeFormScene)
                        scheduleInfos.get(position).macroInfo.title = newTitle;
                    // The visible title is updated directly and the pages are rebuilt before the
                    // request goes out.
                    titleText.setText(newTitle);
                    coverFlowAdapter.notifyDataSetChanged();
                    schedulesArray.put(newTitle);
                    NetworkManager.JsonRename(schedulesArray);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Icon chooser. Picking an icon clears the base64 icon so the name takes effect when the page
     * is rebuilt, shows the chosen resource at once and sends icon_name with the title.
     */
    private void showChangeIconDialog(final ImageView iconImg, final int position) {
        final IconSelectPopup popup = new IconSelectPopup(getActivity(), SCHEDULE_ICONS,
                new IconSelectPopup.OnClick() {
                    @Override
                    public void onClick(String iconName, int iconId) {
                        scheduleInfos.get(position).icon = "";
                        scheduleInfos.get(position).iconName = iconName;
                        iconImg.setImageResource(iconId);

                        try {
                            JSONObject scheduleobj = new JSONObject();
                            scheduleobj.put("title",
                                    scheduleInfos.get(position).title);
                            scheduleobj.put("icon_name",
                                    scheduleInfos.get(position).iconName);

                            JSONArray schedulesArray = new JSONArray();
                            schedulesArray.put(scheduleobj);
                            JSONObject schedulesobj = new JSONObject();
                            schedulesobj.put("schedules", schedulesArray);

                            NetworkManager.JsonSetAll(schedulesobj);

                        } catch (Exception e) {
                            Log.e("showChangeIconDialog", "Error: " + e.getMessage());
                        }

                    }
                });

        popup.show(iconImg);
    }

    /**
     * Leaves add mode: clears six add-mode flags in MainActivity, rebuilds the sensor list from
     * MainActivity.interfaces and refreshes the schedule grid stored in
     * MainActivity.gScheduleGridViewAdapter from MainActivity.gScheduleInfo's scene components.
     * Both statics must be set or the call throws a NullPointerException; every call in this file
     * is made only while gScheduleAddSensorFlag is set.
     */
    public static void ScheduleAddSensorModeEnd(Context ctx) {
        MainActivity.gRoomAddSensorFlag = false;
        MainActivity.gSceneAddSensorFlag = false;
        MainActivity.gMacroAddEventFlag = false;
        MainActivity.gMacroAddSensorFlag = false;
        MainActivity.gScheduleAddSensorFlag = false;
        MainActivity.gAssociateAddSensorFlag = false;
        MainActivity.sensorListView.updateSensors(ctx, MainActivity.interfaces);
        MainActivity.gScheduleGridViewAdapter.updateSensorList(MainActivity.gScheduleInfo.macroInfo.sceneInfo.sensorComps);
    }

    /**
     * Binds a remote control layout to one component: remembers the starting value in gCompsValue,
     * rebinds the static key fields to this layout, highlights the key for the stored code and
     * makes every key write its RemoteKey code straight into sensorComps.value. Since the
     * component changes as keys are pressed, the caller's Cancel handlers restore the saved value.
     */
    private void SetRemoteView(View remote_control_view, SensorComps sensorComps){

        gCompsValue = sensorComps.value;

        minus = (ImageButton) remote_control_view.findViewById(R.id.minus);
        power = (ImageButton) remote_control_view.findViewById(R.id.power);
        plus = (ImageButton) remote_control_view.findViewById(R.id.plus);
        left = (ImageButton) remote_control_view.findViewById(R.id.left);
        right = (ImageButton) remote_control_view.findViewById(R.id.right);
        ok = (ImageButton) remote_control_view.findViewById(R.id.ok);
        rewind = (ImageButton) remote_control_view.findViewById(R.id.rewind);
        play = (ImageButton) remote_control_view.findViewById(R.id.play);
        stop = (ImageButton) remote_control_view.findViewById(R.id.stop);
        pause = (ImageButton) remote_control_view.findViewById(R.id.pause);
        fast_forward = (ImageButton) remote_control_view.findViewById(R.id.fast_forward);
        Button learn = (Button) remote_control_view.findViewById(R.id.learn);
        HDMI1 = (Button) remote_control_view.findViewById(R.id.HDMI1);
        HDMI2 = (Button) remote_control_view.findViewById(R.id.HDMI2);
        HDMI3 = (Button) remote_control_view.findViewById(R.id.HDMI3);
        HDMI4 = (Button) remote_control_view.findViewById(R.id.HDMI4);
        one = (Button) remote_control_view.findViewById(R.id.one);
        two = (Button) remote_control_view.findViewById(R.id.two);
        three = (Button) remote_control_view.findViewById(R.id.three);
        four = (Button) remote_control_view.findViewById(R.id.four);
        five = (Button) remote_control_view.findViewById(R.id.five);
        six = (Button) remote_control_view.findViewById(R.id.six);
        seven = (Button) remote_control_view.findViewById(R.id.seven);
        eight = (Button) remote_control_view.findViewById(R.id.eight);
        nine = (Button) remote_control_view.findViewById(R.id.nine);
        zero = (Button) remote_control_view.findViewById(R.id.zero);
        mute = (Button) remote_control_view.findViewById(R.id.remote_mute);
        TV_VCR = (Button) remote_control_view.findViewById(R.id.TV_VCR);
        hotkey = (Button) remote_control_view.findViewById(R.id.hotkey);


        // The list is rebuilt from the new views, so SetOriginalImage resets this dialog's keys
        // and not those of an earlier one.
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

        // One drawable instance serves as the highlight background for whichever text key is
        // marked; image keys switch to their learn image instead and also become gImageButton.
        final Drawable highlightBg = getResources().getDrawable(R.drawable.remote_control_button_bg_learn);
        // highlight the key currently stored for this component
        switch (sensorComps.value){
            // The switch marks power for 39 and HDMI1 for 407, and so on for each listed code; a
            // value it does not list leaves every key unmarked and gImageButton unchanged.
            case 39:
                gImageButton = power;
                power.setImageResource(R.drawable.remote_control_power_learn);
                break;
            case 40:
                gImageButton = ok;
                ok.setImageResource(R.drawable.remote_control_ok_learn);
                break;
            case 5:
                gImageButton = left;
                left.setImageResource(R.drawable.remote_control_left_learn);
                break;
            case 4:
                gImageButton = right;
                right.setImageResource(R.drawable.remote_control_right_learn);
                break;
            case 2:
                gImageButton = minus;
                minus.setImageResource(R.drawable.remote_control_minus_learn);
                break;
            case 3:
                gImageButton = plus;
                plus.setImageResource(R.drawable.remote_control_plus_learn);
                break;
            case 23:
                gImageButton = rewind;
                rewind.setImageResource(R.drawable.remote_control_rewind_learn);
                break;
            case 20:
                gImageButton = stop;
                stop.setImageResource(R.drawable.remote_control_stop_learn);
                break;
            case 19:
                gImageButton = play;
                play.setImageResource(R.drawable.remote_control_play_learn);
                break;
            case 21:
                gImageButton = pause;
                pause.setImageResource(R.drawable.remote_control_pause_learn);
                break;
            case 22:
                gImageButton = fast_forward;
                fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
                break;
            case 38:
                TV_VCR.setBackground(highlightBg);
                break;
            case 1:
                mute.setBackground(highlightBg);
                break;
            case 6:
                zero.setBackground(highlightBg);
                break;
            case 7:
                one.setBackground(highlightBg);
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
            case 8:
                two.setBackground(highlightBg);
                break;
            case 9:
                three.setBackground(highlightBg);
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
        }

        learn.setVisibility(View.INVISIBLE);

        // Image keys react on ACTION_DOWN and return false, so the event continues to the button's
        // normal handling. Each press clears all highlights with SetOriginalImage before marking
        // itself, which keeps at most one key marked.
        power.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "power press");
                    SetOriginalImage();
                    // The component is the live object from the scene's list, so the new code is
                    // in place before OK or Cancel is pressed.
                    sensorComps.value = RemoteKey.POWER;
                    power.setImageResource(R.drawable.remote_control_power_learn);
                }
                return false;
            }
        });

        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "ok press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.ENTER;
                    ok.setImageResource(R.drawable.remote_control_ok_learn);
                }
                return false;
            }
        });

        minus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "down press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.VOL_DOWN;
                    minus.setImageResource(R.drawable.remote_control_minus_learn);
                }
                return false;
            }
        });

        plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "plus press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.VOL_UP;
                    plus.setImageResource(R.drawable.remote_control_plus_learn);
                }
                return false;
            }
        });

        left.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "left press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.CH_DOWN;
                    left.setImageResource(R.drawable.remote_control_left_learn);
                }
                return false;
            }
        });

        right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "right press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.CH_UP;
                    right.setImageResource(R.drawable.remote_control_right_learn);
                }
                return false;
            }
        });

        rewind.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "rewind press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.REW;
                    rewind.setImageResource(R.drawable.remote_control_rewind_learn);
                }
                return false;
            }
        });

        play.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "play press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.PLAY;
                    play.setImageResource(R.drawable.remote_control_play_learn);
                }
                return false;
            }
        });

        stop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "stop press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.STOP;
                    stop.setImageResource(R.drawable.remote_control_stop_learn);
                }
                return false;
            }
        });

        pause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "pause press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.PAUSE;
                    pause.setImageResource(R.drawable.remote_control_pause_learn);
                }
                return false;
            }
        });

        fast_forward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "fast forward press");
                    SetOriginalImage();
                    sensorComps.value = RemoteKey.FF;
                    fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
                }
                return false;
            }
        });

        // Text keys use click listeners instead, storing their code and taking the shared
        // highlight background.
        HDMI1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "HDMI1 press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.HDMI1;
                HDMI1.setBackground(highlightBg);
            }
        });

        HDMI2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "HDMI2 press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.HDMI2;
                HDMI2.setBackground(highlightBg);
            }
        });

        HDMI3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "HDMI3 press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.HDMI3;
                HDMI3.setBackground(highlightBg);
            }
        });

        HDMI4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "HDMI4 press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.HDMI4;
                HDMI4.setBackground(highlightBg);
            }
        });

        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "one press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_ONE;
                one.setBackground(highlightBg);
            }
        });

        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "two press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_TWO;
                two.setBackground(highlightBg);
            }
        });

        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "three press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_THREE;
                three.setBackground(highlightBg);
            }
        });

        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "four press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_FOUR;
                four.setBackground(highlightBg);
            }
        });

        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "five press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_FIVE;
                five.setBackground(highlightBg);
            }
        });

        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "six press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_SIX;
                six.setBackground(highlightBg);
            }
        });

        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "seven press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_SEVEN;
                seven.setBackground(highlightBg);
            }
        });

        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "eight press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_EIGHT;
                eight.setBackground(highlightBg);
            }
        });

        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "nine press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_NINE;
                nine.setBackground(highlightBg);
            }
        });

        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "zero press");
                SetOriginalImage();
                sensorComps.value = RemoteKey.DIGIT_ZERO;
                zero.setBackground(highlightBg);
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "mute press");

                SetOriginalImage();
                sensorComps.value = RemoteKey.MUTE;
                mute.setBackground(highlightBg);
            }
        });

        TV_VCR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "TV VCR press");

                SetOriginalImage();
                sensorComps.value = RemoteKey.TV_VCR;
                TV_VCR.setBackground(highlightBg);
            }
        });

        hotkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ice", "hotkey press");
                // The hotkey offers 23 further keys as a plain list; the chosen index picks the
                // RemoteKey constant in the switch below, in the same order as these names. This
                // local array shadows the temperature map field inside the handler.
                final String[] items = {"REC","MENU","STANDBY","PREV_CHAN","CHAP_DOWN","CHAP_UP","GUIDE","PIP","TOGGLE","INFO","SUBTITLE","HOLD","EP_RD","SMT","SLEEP","BR_DOWN","BR_UP","QUIT","ARROW_LEFT","ARROW_UP","ARROW_RIGHT","MENU_OK","ARROW_DOWN"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All highlights are cleared, and none is set afterwards, because these
                        // keys have no button of their own to mark.
                        SetOriginalImage();
                        switch (which) {
                            case 0:
                                Log.e("ice", "rec press");
                                sensorComps.value = RemoteKey.REC;
                                break;
                            case 1:
                                Log.e("ice", "menu press");
                                sensorComps.value = RemoteKey.MENU;
                                break;
                            case 2:
                                Log.e("ice", "standby press");
                                sensorComps.value = RemoteKey.STANDBY;
                                break;
                            case 3:
                                Log.e("ice", "prev chan press");
                                sensorComps.value = RemoteKey.PREV_CHAN;
                                break;
                            case 4:
                                Log.e("ice", "chap down press");
                                sensorComps.value = RemoteKey.CHAP_DOWN;
                                break;
                            case 5:
                                Log.e("ice", "chap up press");
                                sensorComps.value = RemoteKey.CHAP_UP;
                                break;
                            case 6:
                                Log.e("ice", "guide press");
                                sensorComps.value = RemoteKey.GUIDE;
                                break;
                            case 7:
                                Log.e("ice", "PIP press");
                                sensorComps.value = RemoteKey.PIP;
                                break;
                            case 8:
                                Log.e("ice", "toggle press");
                                sensorComps.value = RemoteKey.TOGGLE;
                                break;
                            case 9:
                                Log.e("ice", "info press");
                                sensorComps.value = RemoteKey.INFO;
                                break;
                            case 10:
                                Log.e("ice", "subtitle press");
                                sensorComps.value = RemoteKey.SUBTITLE;
                                break;
                            case 11:
                                Log.e("ice", "hold press");
                                sensorComps.value = RemoteKey.HOLD;
                                break;
                            case 12:
                                Log.e("ice", "ep rd press");
                                sensorComps.value = RemoteKey.EP_RD;
                                break;
                            case 13:
                                Log.e("ice", "smt press");
                                sensorComps.value = RemoteKey.SMT;
                                break;
                            case 14:
                                Log.e("ice", "sleep press");
                                sensorComps.value = RemoteKey.SLEEP;
                                break;
                            case 15:
                                Log.e("ice", "br down press");
                                sensorComps.value = RemoteKey.BR_DOWN;
                                break;
                            case 16:
                                Log.e("ice", "br up press");
                                sensorComps.value = RemoteKey.BR_UP;
                                break;
                            case 17:
                                Log.e("ice", "quit press");
                                sensorComps.value = RemoteKey.QUIT;
                                break;
                            case 18:
                                Log.e("ice", "arrow left press");
                                sensorComps.value = RemoteKey.ARROW_LEFT;
                                break;
                            case 19:
                                Log.e("ice", "arrow up press");
                                sensorComps.value = RemoteKey.ARROW_UP;
                                break;
                            case 20:
                                Log.e("ice", "arrow right press");
                                sensorComps.value = RemoteKey.ARROW_RIGHT;
                                break;
                            case 21:
                                Log.e("ice", "menu ok press");
                                sensorComps.value = RemoteKey.MENU_OK;
                                break;
                            case 22:
                                Log.e("ice", "arrow down press");
                                sensorComps.value = RemoteKey.ARROW_DOWN;
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Returns every key of the current dialog to its plain look: text keys get one shared default
     * background drawable, image keys their default images. It works on the static fields, so it
     * only affects the dialog bound by the latest SetRemoteView.
     */
    private void SetOriginalImage(){
        Drawable icon = getResources().getDrawable(R.drawable.remote_control_button_bg);
        for(int i=0;i<gButtonobject.size();i++)
            gButtonobject.get(i).setBackground(icon);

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
     * Adapter for the weekday popup over a working copy of the bit mask. Row 0 is Daily and rows 1
     * to 7 are Sunday to Saturday, with row pos owning bit pos - 1: Sunday 1, Monday 2, and so on
     * up to Saturday 64.
     */
    private class WeekdayAdapter extends BaseAdapter {
        int mWeekdays;

        public WeekdayAdapter(int weekdays) {
            mWeekdays = weekdays;
        }

        public int getWeekdays() {
            return mWeekdays;
        }

        @Override
        public int getCount() {
            // Daily plus the seven days.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each row's
            // checkbox starts with no listener and setting its state below cannot change the mask.
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_weekday, parent, false);

            final String[] strings = {
                    getString(R.string.dialog_list_item_daily),
                    getString(R.string.dialog_list_item_sunday),
                    getString(R.string.dialog_list_item_monday),
                    getString(R.string.dialog_list_item_tuesday),
                    getString(R.string.dialog_list_item_wednsday),
                    getString(R.string.dialog_list_item_thursday),
                    getString(R.string.dialog_list_item_friday),
                    getString(R.string.dialog_list_item_saturday)
            };

            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);

            titleTextView.setText(strings[pos]);
            checkBox.setChecked(false);

            if (pos != 0) {
                // For example mask 5 has bits 0 and 2 set, so Sunday at row 1 and Tuesday at row 3
                // are ticked.
                if ((mWeekdays & (1 << (pos - 1))) != 0) {
                    checkBox.setChecked(true);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Adds or subtracts the row's bit. The listener fires only when the box
                        // changes state, so the bit is absent when adding and present when
                        // subtracting: mask 5 with Monday ticked becomes 5 + 2 = 7, and unticking
                        // returns it to 5. The redraw lets the Daily row follow.
                        int mul = (isChecked ? 1 : -1);
                        mWeekdays += mul * (1 << (pos - 1));
                        notifyDataSetChanged();
                    }
                });
            } else {
                // 127: all seven weekday bits set
                if (mWeekdays == 127) {
                    checkBox.setChecked(true);
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Ticking Daily sets all seven bits and unticking it clears them all;
                            // the redraw then ticks or unticks every day row to match.
                            mWeekdays = 127;
                        } else {
                            mWeekdays = 0;
                        }
                        notifyDataSetChanged();
                    }
                });
            }

            return view;
        }
    }

    /**
     * Pager adapter with one page per schedule and, while editing is allowed, a last page for
     * adding a schedule.
     */
    public class CoverFlowAdapter extends PagerAdapter {
        private Context ctx;

        public CoverFlowAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // Three schedules give four pages, with the add page at index 3; with pro_schedule 1
            // there are three pages and no add page.
            int returnValue = scheduleInfos.size() + 1;
            if (CheckBoxFragment.checkBoxInfo.pro_schedule == 1) {
                returnValue = scheduleInfos.size();
            }
            return returnValue;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page is built new and added to the container; the view itself is the key
            // object that isViewFromObject compares.
            View view = getCoverFlowItem(position, null, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, which
            // is how every edit in this file refreshes the pages; each page, handlers included, is
            // rebuilt from scratch each time.
            return POSITION_NONE;
        }

        public View getCoverFlowItem(int position, View reusableView, ViewGroup parent) {
            View view = null;
            // The page at index size is the add page.
            if (position == scheduleInfos.size()) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_schdule_info, null);
                ImageView content = (ImageView) view.findViewById(R.id.imageView1);

                // Touching the add image asks for a name for a new schedule, only while editing is
                // allowed.
                content.setOnTouchListener(new MyOnTouchListener() {
                    @Override
                    public void onClick() {
                        if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);

                            final EditText nameEdit = (EditText) contentView.findViewById(R.id.editText1);

                            builder.setTitle(R.string.dialog_tittle_add_new_schedule);
                            builder.setView(contentView);

                            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String name = nameEdit.getText().toString();

                                    // A duplicate name is refused with a toast. Otherwise the
                                    // schedule is added locally first and then sent whole, with
                                    // the new ScheduleInfo's defaults for enabled, dates, times,
                                    // weekdays and alarm, repeat_type 2, icon_name ic_room_57 and
                                    // an empty macro holding an empty scene; the page rebuild runs
                                    // even when sending fails.
                                    ScheduleInfo newScheduleInfo = new ScheduleInfo(name);
                                    if (ScheduleInfo.isScheduleExisted(scheduleInfos, newScheduleInfo)) {
                                        Toast.makeText(getActivity(), R.string.toast_error_duplicate_title, Toast.LENGTH_LONG).show();
                                    } else {
                                        scheduleInfos.add(newScheduleInfo);
                                        try {

                                            JSONObject sceneobj = new JSONObject();
                                            sceneobj.put("comps",
                                                    new JSONArray());
                                            sceneobj.put("title",
                                                    "");

                                            JSONObject macroobj = new JSONObject();
                                            macroobj.put("title",
                                                    "");
                                            macroobj.put("scene", sceneobj);
                                            JSONObject scheduleobj = new JSONObject();
                                            scheduleobj.put("enabled",
                                                    newScheduleInfo.enabled);
                                            scheduleobj.put("icon",
                                                    "");
                                            scheduleobj.put("start_month",
                                                    newScheduleInfo.start_month);
                                            scheduleobj.put("end_hour",
                                                    newScheduleInfo.end_hour);
                                            scheduleobj.put("weekdays",
                                                    newScheduleInfo.weekdays);
                                            scheduleobj.put("start_day",
                                                    newScheduleInfo.start_day);
                                            scheduleobj.put("end_month",
                                                    newScheduleInfo.end_month);
                                            scheduleobj.put("macro",
                                                    macroobj);
                                            scheduleobj.put("title",
                                                    name);
                                            scheduleobj.put("repeat_type",
                                                    2);
                                            scheduleobj.put("start_hour",
                                                    newScheduleInfo.start_hour);
                                            scheduleobj.put("icon_name",
                                                    "ic_room_57");
                                            scheduleobj.put("end_minute",
                                                    newScheduleInfo.end_minute);
                                            scheduleobj.put("start_minute",
                                                    newScheduleInfo.start_minute);
                                            scheduleobj.put("end_day",
                                                    newScheduleInfo.end_day);
                                            scheduleobj.put("home_security_alarm",
                                                    newScheduleInfo.home_security_alarm);

                                            JSONArray schedulesArray = new JSONArray();
                                            schedulesArray.put(scheduleobj);
                                            JSONObject schedulesobj = new JSONObject();
                                            schedulesobj.put("schedules", schedulesArray);
                                            NetworkManager.JsonSetAll(schedulesobj);

                                        } catch (Exception e) {
                                            Log.e("getCoverFlowItem", "Error: " + e.getMessage());
                                        }
                                        coverFlowAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.dialog_cancel, null);
                            builder.create().show();
                        }
                    }
                });
            } else {
                // Schedule pages are inflated with the container for layout parameters but not
                // attached; instantiateItem adds them.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_schedule_info, parent,
                        false);
                initializeScheduleInfoView(view, position);
            }
            return view;
        }
    }

    /**
     * Grid of the attached scene's sensor components plus a trailing add tile. Each tile is the
     * sensor's own SensorView, so a change to its status text shows wherever that view appears;
     * tapping a tile opens an editor chosen by the channel's function type.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        private Context ctx;
        private List<SensorComps> sensorComps;
        private boolean isIncluded;
        /**
         * Self reference so the anonymous listeners can hand this adapter to the host activity.
         */
        private MyGridViewAdapter instance;
        /**
         * Schedule the grid edits, or null on a page without a macro.
         */
        private ScheduleInfo scheduleInfo;

        public MyGridViewAdapter(Context ctx, List<SensorComps> sensorComps, boolean isInclude, ScheduleInfo scheduleInfo) {
            isIncluded = isInclude;
            this.ctx = ctx;
            this.sensorComps = sensorComps;
            instance = this;
            this.scheduleInfo = scheduleInfo;

        }

        /**
         * Swaps in another component list and redraws; ScheduleAddSensorModeEnd calls this on the
         * adapter stored in MainActivity.gScheduleGridViewAdapter.
         */
        public void updateSensorList(List<SensorComps> sc) {
            this.sensorComps = sc;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // One tile per component plus the add tile, which sits at index size.
            return sensorComps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return sensorComps.get(position).sensor.getSensorView();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View layout;
            // The add tile is an item_sensor layout emptied of its children and stretched to fill
            // its cell; its background shows whether sensor add mode is on. A tap sets the
            // background getView would show for the opposite flag and then calls the host's
            // ScheduleAddSensorMode with this adapter and schedule.
            if (position == sensorComps.size()) {
                layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_sensor, null);
                final ViewGroup relativeLayout = (ViewGroup) layout
                        .findViewById(R.id.relativeLayout1);
                relativeLayout.removeAllViews();
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);
                if (!MainActivity.gScheduleAddSensorFlag)
                    relativeLayout.setBackgroundResource(R.drawable.bg_add_sensorlist);
                else
                    relativeLayout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is ignored while pro_schedule is 1.
                        if (CheckBoxFragment.checkBoxInfo.pro_schedule != 1) {
                            if (MainActivity.gScheduleAddSensorFlag)
                                relativeLayout.setBackgroundResource(R.drawable.bg_add_sensorlist);
                            else
                                relativeLayout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);

                            listener.ScheduleAddSensorMode(instance, scheduleInfo);
                        }
                    }
                });

                // The add tile disappears when anything is attached, in line with the grid's drop
                // handler, which refuses new sensors then.
                if (scheduleInfo.isInclude || scheduleInfo.isIncludeFormScene) {
                    layout.setVisibility(View.GONE);
                }

            } else{
                // The tile is the sensor's own view, reused as it is; its status text is rewritten
                // from the component's value on every getView.
                layout = sensorComps.get(position).sensor.getSensorView();
                final Channel channel = sensorComps.get(position).sensor.getChannel();
                final TextView statusText = (TextView) layout.findViewById(R.id.textView2);
                final Sensor.SensorView sensorView = (Sensor.SensorView) layout;

                // Siren components show the mute text for 0 and the siren label plus the number
                // otherwise; a gateway siren takes its number from the scene's siren_type instead
                // of the component value.
                if (channel.functype == Sensor.Siren) {
                    switch (sensorComps.get(position).value) {
                        case 0:
                            statusText.setText(R.string.sensor_siren_status_mute);
                            statusText.setTextColor(Color.BLUE);
                            break;
                        default:
                            statusText.setText(getString(R.string.sensor_siren) + String.valueOf(sensorComps.get(position).value));
                            statusText.setTextColor(Color.RED);
                            break;
                    }
                } else if (channel.functype == Sensor.GatewaySiren) {
                    // The gateway siren's number comes from the scene's siren object, which must
                    // be present.
                    switch (scheduleInfo.macroInfo.sceneInfo.siren.siren_type) {
                        case 0:
                            statusText.setText(R.string.sensor_siren_status_mute);
                            statusText.setTextColor(Color.BLUE);
                            break;
                        default:
                            statusText.setText(getString(R.string.sensor_siren) + String.valueOf(scheduleInfo.macroInfo.sceneInfo.siren.siren_type));
                            statusText.setTextColor(Color.RED);
                            break;
                    }
                } else if (channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer) {
                    // Curtains and dimmers show the value as a percentage, for example 40 shows
                    // "40%".
                    statusText.setText(String.valueOf(sensorComps.get(position).value)+"%");
                    statusText.setTextColor(Color.WHITE);
                }else if(channel.functype == Sensor.ThermostatFan){
                    // Fan and mode values outside the listed cases leave the previous text in
                    // place.
                    switch (sensorComps.get(position).value) {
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
                        default:
                            break;
                    }
                }else if(channel.functype == Sensor.ThermostatMode){
                    switch (sensorComps.get(position).value) {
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
                        default:
                            break;
                    }
                }else if(channel.functype == Sensor.ThermostatTemperature){
                    // The value is in tenths of a degree and is divided as an int before widening:
                    // 215 gives 21, shown as 21.0 °C, and 21 / 5 * 9 + 32 = 69.8 °F.
                    float valuec = sensorComps.get(position).value/10;
                    float valuef = ((valuec/5) * 9) + 32;
                    statusText.setText(String.format("%.1f \u2103 / %.1f \u00b0F", valuec,valuef));
                }else if (channel.functype == Sensor.RemoteControl){
                    // Remote codes are shown by name, for example 39 as power and 407 as HDMI1;
                    // any code not listed shows "Not Used".
                    switch (sensorComps.get(position).value){
                        case 39:
                            statusText.setText("power");
                            break;
                        case 5:
                            statusText.setText("ch_down");
                            break;
                        case 4:
                            statusText.setText("ch_up");
                            break;
                        case 40:
                            statusText.setText("enter");
                            break;
                        case 2:
                            statusText.setText("vol_down");
                            break;
                        case 3:
                            statusText.setText("vol_up");
                            break;
                        case 23:
                            statusText.setText("rewind");
                            break;
                        case 20:
                            statusText.setText("stop");
                            break;
                        case 19:
                            statusText.setText("play");
                            break;
                        case 21:
                            statusText.setText("pause");
                            break;
                        case 22:
                            statusText.setText("fast forward");
                            break;
                        case 38:
                            statusText.setText("TV VCR");
                            break;
                        case 1:
                            statusText.setText("mute");
                            break;
                        case 6:
                            statusText.setText("0");
                            break;
                        case 7:
                            statusText.setText("1");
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
                        case 8:
                            statusText.setText("2");
                            break;
                        case 9:
                            statusText.setText("3");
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
                        case 404:
                            statusText.setText("standby");
                            break;
                        case 16:
                            statusText.setText("prev chan");
                            break;
                        case 283:
                            statusText.setText("chap up");
                            break;
                        case 284:
                            statusText.setText("chap down");
                            break;
                        case 28:
                            statusText.setText("guide");
                            break;
                        case 244:
                            statusText.setText("toggle");
                            break;
                        case 17:
                            statusText.setText("info");
                            break;
                        case 103:
                            statusText.setText("subtitle");
                            break;
                        case 285:
                            statusText.setText("sleep");
                            break;
                        case 241:
                            statusText.setText("pip");
                            break;
                        case 25:
                            statusText.setText("record");
                            break;
                        case 29:
                            statusText.setText("menu");
                            break;
                        case 30:
                            statusText.setText("arrow up");
                            break;
                        case 35:
                            statusText.setText("arrow down");
                            break;
                        case 32:
                            statusText.setText("arrow left");
                            break;
                        case 33:
                            statusText.setText("arrow right");
                            break;
                        case 36:
                            statusText.setText("menu ok");
                            break;
                        case 37:
                            statusText.setText("quit");
                            break;
                        default:
                            statusText.setText("Not Used");
                            break;
                    }
                }else{
                    // Every other function type is treated as a switch: 0 is off in blue, any
                    // other value on in red.
                    if (sensorComps.get(position).value == 0) {
                        statusText.setText(R.string.sensor_status_off);
                        statusText.setTextColor(Color.BLUE);
                    } else {
                        statusText.setText(R.string.sensor_status_on);
                        statusText.setTextColor(Color.RED);
                    }
                }

                // Tap handler: edits only while pro_schedule is 0 and nothing is attached. A known
                // device opens the editor for its function type; a tile whose SensorView reports
                // isUnknowDevice() offers removal instead. mProgressValue belongs to this
                // listener, so each tile keeps its own slider value.
                layout.setOnClickListener(new View.OnClickListener() {
                    int mProgressValue;
                    @Override
                    public void onClick(View view) {
                        if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                            if (!isIncluded) {
                                if (!sensorView.isUnknowDevice()) {
                                    if (channel.functype == Sensor.Siren || channel.functype == Sensor.GatewaySiren) {
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",
                                                R.layout.dialog_scene_switch_siren);

                                        View siren_view = chromeHelpPopup.getView();

                                        // Six siren icons: icon i + 1 selects value i + 1 and is
                                        // drawn red when it matches the stored value, white
                                        // otherwise.
                                        final int[] RES_ID = {
                                                R.id.icon1,
                                                R.id.icon2,
                                                R.id.icon3,
                                                R.id.icon4,
                                                R.id.icon5,
                                                R.id.icon6
                                        };

                                        final int[] RES_DRAWABLE_W = {
                                                R.drawable.ic_siren_1_white,
                                                R.drawable.ic_siren_2_white,
                                                R.drawable.ic_siren_3_white,
                                                R.drawable.ic_siren_4_white,
                                                R.drawable.ic_siren_5_white,
                                                R.drawable.ic_siren_6_white
                                        };

                                        final int[] RES_DRAWABLE_R = {
                                                R.drawable.ic_siren_1_red,
                                                R.drawable.ic_siren_2_red,
                                                R.drawable.ic_siren_3_red,
                                                R.drawable.ic_siren_4_red,
                                                R.drawable.ic_siren_5_red,
                                                R.drawable.ic_siren_6_red
                                        };

                                        for (int i = 0; i < RES_ID.length; i++) {
                                            final int pos = i + 1;
                                            int id = RES_ID[i];
                                            final ImageView icon = (ImageView) siren_view.findViewById(id);
                                            if (sensorComps.get(position).value == i + 1) {
                                                icon.setImageResource(RES_DRAWABLE_R[i]);
                                            } else {
                                                icon.setImageResource(RES_DRAWABLE_W[i]);
                                            }
                                            icon.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // A wired siren stores the choice in the component
                                                    // and sends it as one comps entry; the gateway siren
                                                    // also stores it in the scene's siren_type and sends
                                                    // it as buildinSiren instead.
                                                    if (sensorComps.get(position).sensor.getChannel().functype != Sensor.GatewaySiren) {
                                                        sensorComps.get(position).value = pos;
                                                        try {
                                                            JSONArray compsArray = new JSONArray();
                                                            JSONObject target = new JSONObject();
                                                            target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                            target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                            target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                            JSONObject compObj = new JSONObject();
                                                            compObj.put("target", target);
                                                            compObj.put("value", sensorComps.get(position).value);
                                                            compsArray.put(compObj);
                                                            JSONObject sceneobj = new JSONObject();
                                                            sceneobj.put("comps", compsArray);
                                                            // These per-component updates carry empty scene and
                                                            // macro titles; only the schedule title is filled
                                                            // in.
                                                            sceneobj.put("title", "");
                                                            JSONObject macroobj = new JSONObject();
                                                            macroobj.put("title","");
                                                            macroobj.put("scene", sceneobj);
                                                            JSONObject scheduleobj = new JSONObject();
                                                            scheduleobj.put("macro",
                                                                    macroobj);
                                                            scheduleobj.put("title",
                                                                    scheduleInfo.title);
                                                            JSONArray schedulesArray = new JSONArray();
                                                            schedulesArray.put(scheduleobj);
                                                            JSONObject schedulesobj = new JSONObject();
                                                            schedulesobj.put("schedules", schedulesArray);
                                                            NetworkManager.JsonSetAll(schedulesobj);

                                                        } catch (Exception e) {
                                                            Log.e("icon", "Error: " + e.getMessage());
                                                        }
                                                    } else {
                                                        scheduleInfo.macroInfo.sceneInfo.siren.siren_type = pos;
                                                        sensorComps.get(position).value = pos;
                                                        try {
                                                            JSONObject buildinSiren = new JSONObject();
                                                            buildinSiren.put("siren_type",
                                                                    scheduleInfo.macroInfo.sceneInfo.siren.siren_type);
                                                            JSONObject sceneobj = new JSONObject();
                                                            sceneobj.put("buildinSiren",
                                                                    buildinSiren);
                                                            sceneobj.put("title", "");
                                                            JSONObject macroobj = new JSONObject();
                                                            macroobj.put("title","");
                                                            macroobj.put("scene", sceneobj);
                                                            JSONObject scheduleobj = new JSONObject();
                                                            scheduleobj.put("macro",
                                                                    macroobj);
                                                            scheduleobj.put("title",
                                                                    scheduleInfo.title);
                                                            JSONArray schedulesArray = new JSONArray();
                                                            schedulesArray.put(scheduleobj);
                                                            JSONObject schedulesobj = new JSONObject();
                                                            schedulesobj.put("schedules", schedulesArray);
                                                            NetworkManager.JsonSetAll(schedulesobj);

                                                        } catch (Exception e) {
                                                            Log.e("icon", "Error: " + e.getMessage());
                                                        }

                                                    }

                                                    // The status is set by hand instead of by rebuilding
                                                    // the pages, for example choosing icon 4 shows the
                                                    // siren label followed by 4 in red.
                                                    statusText.setText(getString(R.string.sensor_siren) + String.valueOf(pos));
                                                    statusText.setTextColor(Color.RED);
                                                    chromeHelpPopup.dismiss();
                                                }
                                            });
                                        }


                                        // Mute stores 0 through the same two routes and shows the
                                        // mute text in blue.
                                        siren_view.findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (sensorComps.get(position).sensor.getChannel().functype != Sensor.GatewaySiren) {
                                                    sensorComps.get(position).value = 0;
                                                    try {
                                                        JSONArray compsArray = new JSONArray();
                                                        JSONObject target = new JSONObject();
                                                        target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                        target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                        target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                        JSONObject compObj = new JSONObject();
                                                        compObj.put("target", target);
                                                        compObj.put("value", sensorComps.get(position).value);
                                                        compsArray.put(compObj);
                                                        JSONObject sceneobj = new JSONObject();
                                                        sceneobj.put("comps", compsArray);
                                                        sceneobj.put("title", "");
                                                        JSONObject macroobj = new JSONObject();
                                                        macroobj.put("title","");
                                                        macroobj.put("scene", sceneobj);
                                                        JSONObject scheduleobj = new JSONObject();
                                                        scheduleobj.put("macro",
                                                                macroobj);
                                                        scheduleobj.put("title",
                                                                scheduleInfo.title);
                                                        JSONArray schedulesArray = new JSONArray();
                                                        schedulesArray.put(scheduleobj);
                                                        JSONObject schedulesobj = new JSONObject();
                                                        schedulesobj.put("schedules", schedulesArray);
                                                        NetworkManager.JsonSetAll(schedulesobj);

                                                    } catch (Exception e) {
                                                        Log.e("sirenView", "Error: " + e.getMessage());
                                                    }
                                                } else {
                                                    scheduleInfo.macroInfo.sceneInfo.siren.siren_type = 0;
                                                    sensorComps.get(position).value = 0;
                                                    try {

                                                        JSONObject buildinSiren = new JSONObject();
                                                        buildinSiren.put("siren_type",
                                                                scheduleInfo.macroInfo.sceneInfo.siren.siren_type);
                                                        JSONObject sceneobj = new JSONObject();
                                                        sceneobj.put("buildinSiren",
                                                                buildinSiren);
                                                        sceneobj.put("title", "");
                                                        JSONObject macroobj = new JSONObject();
                                                        macroobj.put("title", "");
                                                        macroobj.put("scene", sceneobj);
                                                        JSONObject scheduleobj = new JSONObject();
                                                        scheduleobj.put("macro",
                                                                macroobj);
                                                        scheduleobj.put("title",
                                                                scheduleInfo.title);
                                                        JSONArray schedulesArray = new JSONArray();
                                                        schedulesArray.put(scheduleobj);
                                                        JSONObject schedulesobj = new JSONObject();
                                                        schedulesobj.put("schedules", schedulesArray);
                                                        NetworkManager.JsonSetAll(schedulesobj);

                                                    } catch (Exception e) {
                                                        Log.e("sirenView", "Error: " + e.getMessage());
                                                    }

                                                }
                                                statusText.setText(R.string.sensor_siren_status_mute);
                                                statusText.setTextColor(Color.BLUE);
                                                chromeHelpPopup.dismiss();
                                            }
                                        });

                                        chromeHelpPopup.show(view);
                                    } else if (channel.functype == Sensor.Currtain || channel.functype == Sensor.Dimmer) {
                                        // Slider popup for curtains and dimmers, seeded with the
                                        // stored value; the label follows the thumb while it
                                        // moves, but mProgressValue takes the new value only when
                                        // the touch ends.
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",
                                                R.layout.dialog_choose_sensor_seeker);

                                        View switchView = chromeHelpPopup.getView();

                                        final TextView valueTextView = (TextView) switchView.findViewById(R.id.value);
                                        final SeekBar numberSeeker = (SeekBar) switchView.findViewById(R.id.seek);
                                        mProgressValue = sensorComps.get(position).value;
                                        valueTextView.setText(mProgressValue + "%");
                                        numberSeeker.setProgress(mProgressValue);

                                        numberSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                valueTextView.setText(progress + "%");
                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {
                                            }

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {
                                                mProgressValue = seekBar.getProgress();
                                                valueTextView.setText(mProgressValue + "%");
                                            }
                                        });
                                        switchView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // OK stores the last committed slider value and
                                                // rebuilds the pages, which redraws the percentage,
                                                // then sends the component.
                                                sensorComps.get(position).value = mProgressValue;
                                                coverFlowAdapter.notifyDataSetChanged();
                                                try {
                                                    JSONArray compsArray = new JSONArray();
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);
                                                    compObj.put("value", sensorComps.get(position).value);
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);
                                                    sceneobj.put("title", "");
                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title", "");
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("macro",
                                                            macroobj);
                                                    scheduleobj.put("title",
                                                            scheduleInfo.title);
                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);
                                                    NetworkManager.JsonSetAll(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("switchView", "Error: " + e.getMessage());
                                                }
                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        chromeHelpPopup.show(layout);
                                    } else if (channel.functype == Sensor.ThermostatTemperature) {
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",
                                                R.layout.dialog_choose_tirgger_sensor_value);

                                        View thermostat = chromeHelpPopup.getView();

                                        // Temperature popup: only the third wheel is shown, over
                                        // the sixteen labels of items in order. The wheel opens at
                                        // index 0, so temperature starts as 15 * 10 = 150; index 6
                                        // would give 21 * 10 = 210.
                                        NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
                                        NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
                                        NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
                                        Button ok = (Button) thermostat.findViewById(R.id.ok);
                                        Button cancel = (Button) thermostat.findViewById(R.id.cancel);
                                        numberPicker3.setMinValue(0);
                                        // The wheel range is 0 to items.size() - 1, that is 0 to
                                        // 15.
                                        numberPicker3.setMaxValue(items.size()-1);
                                        numberPicker3.setValue(0);
                                        numberPicker3.setFocusable(false);
                                        numberPicker3.setWrapSelectorWheel(false);
                                        numberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                                        Set<String> keys = items.keySet();
                                        // The key set is copied in map order, so itemArray[n] is
                                        // the label for 15 + n degrees.
                                        final String[] itemArray = keys.toArray(new String[keys.size()]);
                                        numberPicker3.setDisplayedValues(itemArray);
                                        temperature = items.get(itemArray[numberPicker3.getValue()]) * 10;
                                        numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                                // The temperature field is set on opening and when
                                                // the wheel moves. The wheel opens at index 0 (15°C),
                                                // whatever the stored value is.
                                                temperature = items.get(itemArray[newVal])*10;
                                            }
                                        });
                                        numberPicker1.setVisibility(View.GONE);
                                        numberPicker2.setVisibility(View.GONE);

                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // OK writes the temperature field: the entry the
                                                // wheel showed on opening or the last one it reported.
                                                sensorComps.get(position).value = temperature;
                                                // The status is recomputed as in getView: 210 shows
                                                // 21.0 °C / 69.8 °F.
                                                float valuec = sensorComps.get(position).value/10;
                                                float valuef = ((valuec/5) * 9) + 32;
                                                statusText.setText(String.format("%.1f \u2103 / %.1f \u00b0F", valuec,valuef));
                                                try {
                                                    JSONArray compsArray = new JSONArray();
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);
                                                    compObj.put("value", sensorComps.get(position).value);
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);
                                                    sceneobj.put("title", "");
                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title","");
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("macro",
                                                            macroobj);
                                                    scheduleobj.put("title",
                                                            scheduleInfo.title);
                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);
                                                    NetworkManager.JsonSetAll(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("ThermostatTemperature", "Error: " + e.getMessage());
                                                }
                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        chromeHelpPopup.show(layout);
                                    } else if (channel.functype == Sensor.ThermostatFan) {
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",
                                                R.layout.dialog_choose_tirgger_sensor_value);
                                        View thermostat = chromeHelpPopup.getView();
                                        NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
                                        NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
                                        NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
                                        Button ok = (Button) thermostat.findViewById(R.id.ok);
                                        Button cancel = (Button) thermostat.findViewById(R.id.cancel);
                                        // Fan popup: only the first wheel is shown, indices 0 to 4
                                        // labelled OFF to High, and fan starts with the wheel's
                                        // value on opening.
                                        numberPicker1.setMinValue(0);
                                        numberPicker1.setMaxValue(4);
                                        numberPicker1.setFocusable(false);
                                        numberPicker1.setWrapSelectorWheel(false);
                                        numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                                        numberPicker1.setDisplayedValues(new String[]{"OFF","Auto/Auto Low","Low","Auto High","High"});
                                        fan = numberPicker1.getValue();
                                        numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                                // The index is stored as it is; values outside 0 to
                                                // 4 would leave fan unchanged, but the wheel's range
                                                // rules them out.
                                                switch (newVal){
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

                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // OK stores the fan field, which the opening and
                                                // the wheel set.
                                                sensorComps.get(position).value = fan;
                                                try {
                                                    JSONArray compsArray = new JSONArray();
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);
                                                    compObj.put("value", sensorComps.get(position).value);
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);
                                                    sceneobj.put("title", "");
                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title","");
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("macro",
                                                            macroobj);
                                                    scheduleobj.put("title",
                                                            scheduleInfo.title);
                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);
                                                    NetworkManager.JsonSetAll(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("ThermostatFan", "Error: " + e.getMessage());
                                                }
                                                Log.e("fan value",""+fan);
                                                // The status label is redrawn by hand from fan.
                                                switch (fan){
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
                                        chromeHelpPopup.show(layout);
                                    } else if (channel.functype == Sensor.ThermostatMode) {
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",
                                                R.layout.dialog_choose_tirgger_sensor_value);
                                        View thermostat = chromeHelpPopup.getView();
                                        NumberPicker numberPicker1 = (NumberPicker) thermostat.findViewById(R.id.numberPicker1);
                                        NumberPicker numberPicker2 = (NumberPicker) thermostat.findViewById(R.id.numberPicker2);
                                        NumberPicker numberPicker3 = (NumberPicker) thermostat.findViewById(R.id.numberPicker3);
                                        Button ok = (Button) thermostat.findViewById(R.id.ok);
                                        Button cancel = (Button) thermostat.findViewById(R.id.cancel);
                                        // Mode popup: only the second wheel is shown, indices 0 to
                                        // 3 labelled OFF, Heat, Cool and Auto, set to 0, so mode
                                        // starts at 0.
                                        numberPicker2.setMinValue(0);
                                        numberPicker2.setMaxValue(3);
                                        numberPicker2.setValue(0);
                                        numberPicker2.setFocusable(false);
                                        numberPicker2.setWrapSelectorWheel(false);
                                        numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                                        numberPicker2.setDisplayedValues(new String[]{"OFF","Heat","Cool","Auto"});
                                        mode = numberPicker2.getValue();
                                        numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                                switch (newVal){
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

                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // OK stores the mode field, which the opening and
                                                // the wheel set.
                                                sensorComps.get(position).value = mode;
                                                try {
                                                    JSONArray compsArray = new JSONArray();
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);
                                                    compObj.put("value", sensorComps.get(position).value);
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);
                                                    sceneobj.put("title", "");
                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title","");
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("macro",
                                                            macroobj);
                                                    scheduleobj.put("title",
                                                            scheduleInfo.title);
                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);
                                                    NetworkManager.JsonSetAll(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("ThermostatMode", "Error: " + e.getMessage());
                                                }
                                                Log.e("mode value",""+mode);
                                                // The status label is redrawn by hand from mode.
                                                switch (mode){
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
                                        chromeHelpPopup.show(layout);
                                    } else if (channel.functype == Sensor.RemoteControl){
                                        // Remote control editor: a dialog holding the full remote
                                        // layout, bound by SetRemoteView so each key press writes
                                        // its code straight into this component.
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                        View remote_control_view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_remotecontrol, null);

                                        SetRemoteView(remote_control_view,sensorComps.get(position));

                                        builder.setPositiveButton(ctx.getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK first deletes the entry under the old key: the
                                                // target's if is gCompsValue, the value on opening,
                                                // or the interface uid when that value was 0. For
                                                // example a component that held 39 and now holds 40
                                                // is deleted with if 39.
                                                try {
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    if (gCompsValue == 0)
                                                        target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    else
                                                        target.put("if", gCompsValue);

                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);

                                                    JSONArray compsArray = new JSONArray();
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);
                                                    sceneobj.put("title", "");


                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title","");
                                                    macroobj.put("scene",sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("title",scheduleInfo.title);
                                                    scheduleobj.put("macro",macroobj);
                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);

                                                    NetworkManager.JsonDelete(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("addSensorItem", "Error: " + e.getMessage());
                                                }

                                                // 500 ms later the set request adds the entry again
                                                // with both if and value set to the new code, for
                                                // example if 40 and value 40, the same layout the
                                                // scene request uses for remote keys.
                                                new CountDownTimer(500, 100){
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {

                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        try {
                                                            JSONArray compsArray = new JSONArray();
                                                            JSONObject target = new JSONObject();
                                                            target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                            target.put("if", sensorComps.get(position).value);

                                                            target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                            JSONObject compObj = new JSONObject();
                                                            compObj.put("target", target);
                                                            compObj.put("value", sensorComps.get(position).value);
                                                            compsArray.put(compObj);
                                                            JSONObject sceneobj = new JSONObject();
                                                            sceneobj.put("comps", compsArray);
                                                            sceneobj.put("title", "");
                                                            JSONObject macroobj = new JSONObject();
                                                            macroobj.put("title","");
                                                            macroobj.put("scene", sceneobj);
                                                            JSONObject scheduleobj = new JSONObject();
                                                            scheduleobj.put("macro",
                                                                    macroobj);
                                                            scheduleobj.put("title",
                                                                    scheduleInfo.title);
                                                            JSONArray schedulesArray = new JSONArray();
                                                            schedulesArray.put(scheduleobj);
                                                            JSONObject schedulesobj = new JSONObject();
                                                            schedulesobj.put("schedules", schedulesArray);

                                                            NetworkManager.JsonSetAll(schedulesobj);

                                                        } catch (Exception e) {
                                                            Log.e("Sensor.RemoteControl", "Error: " + e.getMessage());
                                                        }
                                                    }
                                                }.start();

                                                // Pages are rebuilt at once, before the delayed set
                                                // is sent, so the tile shows the new key straight
                                                // away.
                                                coverFlowAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        // Both Cancel and cancelling the dialog by back or an
                                        // outside touch copy the saved value back; the negative
                                        // button dismisses the dialog without calling onCancel, so
                                        // both listeners are needed.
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
                                        builder.setView(remote_control_view);
                                        builder.create().show();
                                    } else {
                                        // Default editor for on/off components: a switch seeded
                                        // with value > 0. Toggling stores 255 or 0, redraws the
                                        // status, sends the component and closes the popup.
                                        final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",
                                                R.layout.dialog_scene_switch);

                                        View switchView = chromeHelpPopup.getView();

                                        final Switch switchComp = (Switch) switchView.findViewById(R.id.switch1);
                                        switchComp.setChecked(sensorComps.get(position).value > 0);
                                        switchComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                sensorComps.get(position).value = isChecked ? 255 : 0;
                                                if (sensorComps.get(position).value == 0) {
                                                    statusText.setText(R.string.sensor_status_off);
                                                    statusText.setTextColor(Color.BLUE);
                                                } else {
                                                    statusText.setText(R.string.sensor_status_on);
                                                    statusText.setTextColor(Color.RED);
                                                }
                                                try {

                                                    JSONArray compsArray = new JSONArray();
                                                    JSONObject target = new JSONObject();
                                                    target.put("dev", sensorComps.get(position).sensor.getDevice().uid);
                                                    target.put("if", sensorComps.get(position).sensor.getInterface().uid);
                                                    target.put("ch", sensorComps.get(position).sensor.getChannel().chid);
                                                    JSONObject compObj = new JSONObject();
                                                    compObj.put("target", target);
                                                    compObj.put("value", sensorComps.get(position).value);
                                                    compsArray.put(compObj);
                                                    JSONObject sceneobj = new JSONObject();
                                                    sceneobj.put("comps", compsArray);

                                                    sceneobj.put("icon", "");
                                                    // The scene's icon name goes out with this
                                                    // component, while the other per-component updates
                                                    // send no icon fields.
                                                    sceneobj.put("icon_name",
                                                            scheduleInfo.macroInfo.sceneInfo.iconName);
                                                    sceneobj.put("title", "");
                                                    JSONObject macroobj = new JSONObject();
                                                    macroobj.put("title","");
                                                    macroobj.put("scene", sceneobj);
                                                    JSONObject scheduleobj = new JSONObject();
                                                    scheduleobj.put("macro",
                                                            macroobj);
                                                    scheduleobj.put("title",
                                                            scheduleInfo.title);

                                                    JSONArray schedulesArray = new JSONArray();
                                                    schedulesArray.put(scheduleobj);
                                                    JSONObject schedulesobj = new JSONObject();
                                                    schedulesobj.put("schedules", schedulesArray);

                                                    NetworkManager.JsonSetAll(schedulesobj);

                                                } catch (Exception e) {
                                                    Log.e("switchComp", "Error: " + e.getMessage());
                                                }

                                                chromeHelpPopup.dismiss();
                                            }
                                        });
                                        chromeHelpPopup.show(view);
                                    }
                                } else {
                                    // Unknown devices can only be removed, after confirmation,
                                    // through the host.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.dialog_tittle_confirm);
                                    builder.setMessage(R.string.dialog_msg_delete_this_device);
                                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The sensor comes from the tile at its position when
                                            // OK is pressed.
                                            listener.removeSchduleSceneSensorItem(instance, scheduleInfo, sensorComps.get(position).sensor);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.dialog_cancel, null);
                                    builder.create().show();
                                }
                            }
                        }
                    }
                });

                // Long press starts dragging a tile: add mode ends, Sensor.showShadow is called
                // with the tile, and a drag listener is attached to this tile for the length of
                // the drag. Returning true consumes the long press, so no click follows.
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        if (MainActivity.gScheduleAddSensorFlag) {
                            ScheduleAddSensorModeEnd(getActivity());
                        }
                        if (CheckBoxFragment.checkBoxInfo.pro_schedule == 0) {
                            Sensor.showShadow(getActivity(), view);
                            view.setOnDragListener(new View.OnDragListener() {
                                public boolean onDrag(View v, DragEvent event) {
                                    int action = event.getAction();
                                    // Events other than drag end return true so the tile keeps
                                    // receiving the drag; the end event returns false.
                                    boolean returnValue = false;

                                    switch (action) {
                                        case DragEvent.ACTION_DRAG_STARTED:
                                            // ACTION_DRAG_STARTED reaches every view with a drag
                                            // listener; among the tiles only the long-pressed one
                                            // has this listener, so it records that tile's sensor
                                            // and marks the drag as coming from a grid tile.
                                            draggedSensor = sensorComps.get(position).sensor;
                                            isSchduleSensorDragged = true;
                                            returnValue = true;
                                            break;

                                        case DragEvent.ACTION_DRAG_ENTERED:
                                            returnValue = true;
                                            break;

                                        case DragEvent.ACTION_DRAG_LOCATION:
                                            returnValue = true;
                                            break;

                                        case DragEvent.ACTION_DRAG_EXITED:
                                            returnValue = true;
                                            break;

                                        case DragEvent.ACTION_DROP:
                                            returnValue = true;
                                            break;

                                        case DragEvent.ACTION_DRAG_ENDED:
                                            // The listener removes itself and clears the flag when
                                            // the drag ends, so a later drag from elsewhere is
                                            // treated as an add again.
                                            view.setOnDragListener(null);
                                            isSchduleSensorDragged = false;
                                            break;

                                        default:
                                            break;
                                    }
                                    return returnValue;
                                }
                            });
                        }

                        return true;
                    }
                });
            }
            return layout;

        }

    }

    /**
     * Replays a list of components on a background thread, one HTTP GET to sdk.cgi on
     * NetworkManager.ip per component, in list order, with the component encoded in the json query
     * parameter. Gateway sirens go through NetworkManager.SendInnerSirenAlarm instead. Network
     * errors are printed and the loop continues with the next component.
     */
    class StartPlaySensorTask extends AsyncTask<List<SensorComps>, Void, String> {
        private List<SensorComps> sensorComps;
        @Override
        @SafeVarargs
        protected final String doInBackground(List<SensorComps>... sensorCompses) {
            // Only the first list passed to execute is used.
            sensorComps = sensorCompses[0];
            for (SensorComps sc:sensorComps) {
                int value;
                // The address is built per component from NetworkManager.ip as it is at that
                // moment.
                String host = "http://" + NetworkManager.ip + "/sdk.cgi";
                String url;
                int dev = sc.sensor.getDevice().uid;
                int ch = sc.sensor.getChannel().chid;
                value = sc.value;
                // Remote keys go out as simpleAVcontrol with the key code as value; thermostat fan
                // and mode requests also get a random rand parameter, which varies the URL on
                // every send.
                if (sc.sensor.getChannel().functype == Sensor.RemoteControl){
                    url = host + "?"
                            + "json" + "=" + NetworkManager.RemoteControlUrlEncode("simpleAVcontrol", dev, ch, value);
                } else if (sc.sensor.getChannel().functype == Sensor.ThermostatFan) {
                    url = host + "?"
                            + "json" + "=" + NetworkManager.thermostatsendUrlEncode("thermostatfan", sc.sensor.getDevice(), ch, value)
                            + "&rand=" + Math.abs(new Random().nextInt());
                } else if (sc.sensor.getChannel().functype == Sensor.ThermostatMode) {
                    url = host + "?"
                            + "json" + "=" + NetworkManager.thermostatsendUrlEncode("thermostatmode", sc.sensor.getDevice(), ch, value)
                            + "&rand=" + Math.abs(new Random().nextInt());
                    // A sent mode is remembered for temperature components that come later, in
                    // this run or a later one.
                    gThermostatMode = value;
                } else if (sc.sensor.getChannel().functype == Sensor.ThermostatTemperature) {
                    // the mode is sent first, then the temperature
                    if (gThermostatMode != -1) {
                        // A temperature component first sends a mode request on channel ch - 1:
                        // the remembered mode, or else the sensorvalue of the device channel with
                        // chid 33 if the device has one; with neither, value still holds the
                        // component's own value.
                        value = gThermostatMode;
                    } else {
                        for (int i = 0; i < sc.sensor.getDevice().getChannels().size(); i++) {
                            // If several channels have chid 33, the last one wins.
                            if (sc.sensor.getDevice().getChannels().get(i).chid == 33) {
                                value = sc.sensor.getDevice().getChannels().get(i).sensorvalue;
                            }
                        }
                    }
                    url = host + "?"
                            + "json" + "=" + NetworkManager.thermostatsendUrlEncode("thermostatmode", sc.sensor.getDevice(), (ch - 1), value)
                            + "&rand=" + Math.abs(new Random().nextInt());
                    try {
                        // Connection timeout of 20 s and read timeout of 30 s, so one unreachable
                        // device can hold the loop for tens of seconds.
                        HttpParams httpParameters = new BasicHttpParams();
                        // Set the timeout in milliseconds until a connection is established.
                        int timeoutConnection = 20000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        // Set the default socket timeout (SO_TIMEOUT)
                        // in milliseconds which is the timeout for waiting for data.
                        int timeoutSocket = 30000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                        HttpGet get = new HttpGet(url);
                        httpClient.execute(get);
                        // The mode response is not read before the connection manager is shut
                        // down; failures are printed and the temperature is sent anyway.
                        httpClient.getConnectionManager().shutdown();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The temperature is sent in whole degrees: a stored 210 becomes 21.
                    value = sc.value / 10;
                    url = host + "?"
                            + "json" + "=" + NetworkManager.thermostatsendUrlEncode("thermostattemp", sc.sensor.getDevice(), ch, value)
                            + "&rand=" + Math.abs(new Random().nextInt());
                } else {
                    // Every other type is sent as a switch request with the component's own value.
                    url = host + "?"
                            + "json" + "=" + NetworkManager.sendUrlEncode("switch", sc.sensor.getDevice(), sc.sensor.getChannel(), sc.value);
                }
                // The response body is read and discarded, the connection manager is shut down,
                // and the thread sleeps 2 s before the next component.
                if (sc.sensor.getChannel().functype != Sensor.GatewaySiren) {
                    try {
                        HttpParams httpParameters = new BasicHttpParams();
                        // Set the timeout in milliseconds until a connection is established.
                        int timeoutConnection = 20000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        // Set the default socket timeout (SO_TIMEOUT)
                        // in milliseconds which is the timeout for waiting for data.
                        int timeoutSocket = 30000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                        HttpGet get = new HttpGet(url);
                        HttpResponse response = httpClient.execute(get);
                        // Reading the entity consumes the response before the connection manager
                        // shuts down.
                        EntityUtils.toString(response.getEntity(), "UTF-8");
                        httpClient.getConnectionManager().shutdown();
                        try {
                            // The 2 s pause follows only a request that succeeded; after a failure
                            // the loop goes straight to the next component.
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
                    // value here is the component's value as assigned above.
                    NetworkManager.SendInnerSirenAlarm(value);
                }
            }
            // No result is produced and onPostExecute does nothing, so the page is not told when
            // the replay finishes.
            return null;
        }
        @Override
        protected void onPreExecute() {}
        @Override
        protected void onPostExecute(String result) {
        }
    }




    /**
     * Callbacks the host activity must implement; each receives the page's grid adapter together
     * with its schedule.
     */
    public interface CallbackListener {
        /**
         * Called when a sensor from elsewhere is dropped onto the grid of a schedule with nothing
         * attached, after the schedule title has been copied into its macro title.
         */
        public void addSchduleSceneSensorItem(MyGridViewAdapter instance, ScheduleInfo contantScheduleInfo);

        /**
         * Called from the discard target and from the unknown-device confirmation, with the sensor
         * to remove.
         */
        public void removeSchduleSceneSensorItem(MyGridViewAdapter instance, ScheduleInfo contantScheduleInfo, Sensor sensor);

        /**
         * Called when the add tile is tapped, after its background has been switched.
         */
        public void ScheduleAddSensorMode(MyGridViewAdapter instance, ScheduleInfo scheduleInfo);
    }
}
