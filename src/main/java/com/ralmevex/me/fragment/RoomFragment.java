/*
 * Shows the home's rooms as swipeable pages, each with a title, an icon, a delete button, a camera
 * preview or background image, and a grid of the room's sensors, followed by a page for adding a
 * room. Edits (add, rename, icon change, delete, camera binding) first change the shared RoomInfo
 * list and the views, then send a JSON request through NetworkManager that names the room by its
 * title. The pager adapter rebuilds every page on each notifyDataSetChanged, so code that changes
 * rooms ends with that call. Drag listeners on each page share isRoomSensorDragged and
 * draggedSensor, which a drag from a room grid cell sets; this lets the drop targets tell those
 * drags from drags out of the activity's sensor list. Most listeners first leave the activity-wide
 * add-sensor mode, and edits are skipped when CheckBoxFragment's pro_room is 1.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.IconSelectPopup;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the room pager and its indicator. The static fields are shared by every instance of this
 * class, so a second instance would read and overwrite the same list and adapters.
 */
public class RoomFragment extends BaseFragment {
    /**
     * Drawable resource names offered by the icon popup. The chosen name is stored as
     * RoomInfo.iconName and turned back into a resource id through Util.getIconResId when a page
     * is built. New rooms are sent with ic_room_57 from this list as their icon_name.
     */
    public static final String[] ROOM_ICONS = { "ic_room_1", "ic_room_2",
            "ic_room_3", "ic_room_4", "ic_room_5", "ic_room_6", "ic_room_7",
            "ic_room_8", "ic_room_9", "ic_room_10", "ic_room_11",
            "ic_room_12", "ic_room_13", "ic_room_14", "ic_room_15",
            "ic_room_16", "ic_room_17", "ic_room_18", "ic_room_19",
            "ic_room_20", "ic_room_21", "ic_room_22", "ic_room_23",
            "ic_room_24", "ic_room_25", "ic_room_26", "ic_room_27",
            "ic_room_28", "ic_room_29", "ic_room_30", "ic_room_31",
            "ic_room_32", "ic_room_33", "ic_room_34", "ic_room_35",
            "ic_room_36", "ic_room_37", "ic_room_38", "ic_room_39",
            "ic_room_40", "ic_room_41", "ic_room_42", "ic_room_43",
            "ic_room_44", "ic_room_45", "ic_room_46", "ic_room_47",
            "ic_room_48", "ic_room_49", "ic_room_50", "ic_room_51",
            "ic_room_52", "ic_room_53", "ic_room_54", "ic_room_55",
            "ic_room_56", "ic_room_57", "ic_room_58", "ic_room_59",
            "ic_room_60", "ic_room_61", "ic_room_62", "ic_room_63",
            "ic_room_64", "ic_room_65", "ic_room_66", "ic_room_67",
            "ic_room_68", "ic_room_69", "ic_room_70", "ic_room_71",
            "ic_room_72", "ic_room_73", "ic_room_74", "ic_room_75",
            "ic_room_76", "ic_room_77", "ic_room_78", "ic_room_79",
            "ic_room_80", "ic_room_81", "ic_room_82", "ic_room_83",
            "ic_room_84", "ic_room_85", "ic_room_86", "ic_room_87",
            "ic_room_88", "ic_room_89", "ic_room_90", "ic_room_91",
            "ic_room_92", "ic_room_93", "ic_room_94", "ic_room_95",
            "ic_room_96", "ic_room_97", "ic_room_98", "ic_room_99" };

    /**
     * Pager with one page per room plus, unless pro_room is 1, a trailing add page. It is found in
     * onCreateView and gets its adapter in onActivityCreated.
     */
    private ViewPager coverFlow;
    /**
     * Rooms the pages are built from, shared by all instances. updateRoomInfos replaces the
     * reference rather than copying, while add and delete edit the list in place before their
     * server request.
     */
    public static List<RoomInfo> roomInfos = new ArrayList<RoomInfo>();
    /**
     * Reassigned each time initializeRoomInfoView builds a page, so it holds the adapter of the
     * most recently built page, which need not be the one on screen.
     */
    public static MyGridViewAdapter roomgridViewAdapter;
    /**
     * Set when a room grid cell's drag starts and never cleared here, so after the drag it still
     * names the last sensor dragged out of a room grid.
     */
    private Sensor draggedSensor;
    /**
     * True from a room grid cell's DRAG_STARTED until its DRAG_ENDED or a discard drop. The page's
     * drop targets read it to tell a drag out of a room grid from one out of the sensor list.
     */
    private boolean isRoomSensorDragged;
    /**
     * Host activity as cast in onActivityCreated. Pages and grids send it add, remove and detail
     * requests.
     */
    private CallbackListener listener;
    /**
     * Pager adapter shared by all instances. Each call to notifyDataSetChanged rebuilds every live
     * page, because getItemPosition answers POSITION_NONE.
     */
    public static PagerAdapter coverflowAdapter;

    /**
     * Chooser for the most recent library or camera pick. It is replaced on every such choice, and
     * its result goes to an ImageChooserListener bound to the room that was tapped.
     */
    public ImageChooserManager imageChooserManager;

    /**
     * Last detail fragment put in the child container. disableMonitor and enableMonitor act on it
     * only when it is an IPCamSensorFragment.
     */
    public BasicSensorFragment preFragment;

    /**
     * Returns the shared list itself, so a caller's edits reach the pager at its next refresh.
     */
    public static List<RoomInfo> getRoomInfos() {
        return roomInfos;
    }

    /**
     * After the base reset, moves the pager back to the first page. The pager is left alone when
     * it already shows page 0.
     */
    public void reset() {
        super.reset();
        if (coverFlow.getCurrentItem() != 0)
            coverFlow.setCurrentItem(0);
    }

    /**
     * Only inflates the layout and finds the pager. The adapter, the listener cast and the
     * indicator wait for onActivityCreated, where the activity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_room, container,
                false);
        coverFlow = (ViewPager) rootView.findViewById(R.id.coverFlow);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement CallbackListener, or this cast throws
        // ClassCastException.
        listener = (CallbackListener) getActivity();
        // The adapter keeps the activity as its context and casts it to MainActivity when a room
        // is deleted.
        coverflowAdapter = new CoverFlowAdapter(getActivity());
        coverFlow.setAdapter(coverflowAdapter);

        // The indicator is bound to the pager, and the page-change listener is then given to the
        // indicator, which passes the pager's events on to it.
        CirclePageIndicator titleIndicator = (CirclePageIndicator) getView()
                .findViewById(R.id.titles);
        titleIndicator.setViewPager(coverFlow);

        titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                                   int currentPosition = 0;
                                                   boolean idle = true;

                                                   public void onPageScrolled(int position, float positionOffset,
                                                                              int positionOffsetPixels) {
                                                       currentPosition = position;
                                                   }

                                                   public void onPageScrollStateChanged(int state) {
                                                   }

                                                   // Selecting another page ends any add-sensor mode,
                                                   // so a mode started on one room's grid does not
                                                   // carry over to the next room.
                                                   public void onPageSelected(int position) {
                                                       if (MainActivity.gRoomAddSensorFlag == true)
                                                           RoomAddSensorModeEnd(getActivity());
                                                   }
                                               }
        );
    }

    /**
     * Whenever this tab becomes visible, every page is rebuilt from roomInfos to show changes made
     * while the tab was hidden.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.d("RoomsFragment", "RoomsFragment is visible.");
            coverflowAdapter.notifyDataSetChanged();
        } else
            Log.d("RoomsFragment", "RoomsFragment is not visible.");
    }

    /**
     * Implemented by the host activity. The page and grid listeners call it for actions that touch
     * the sensor list or the detail container.
     */
    public interface CallbackListener {
        /**
         * Called from a grid's add cell with that grid's adapter and room.
         */
        public void RoomAddSensorMode(RoomFragment.MyGridViewAdapter adapter,
                RoomInfo info);

        public void showRoomSensorDetailFragment(BasicSensorFragment fragment);

        /**
         * Called when a drag from the sensor list is dropped on a room grid.
         */
        public void addSensorItem(RoomFragment.MyGridViewAdapter adapter,
                RoomInfo info);

        /**
         * Removal by index, called from a drop on the discard area.
         */
        public void removeSensorItem(RoomFragment.MyGridViewAdapter adapter,
                RoomInfo info, int pos);

        /**
         * Removal by sensor object, called after the user confirms deleting an unknown device
         * cell.
         */
        public void removeSensorItem(RoomFragment.MyGridViewAdapter adapter,
                RoomInfo info, Sensor sensor);
    }

    /**
     * Swaps in a new list reference, so later edits to the old list no longer reach the pager.
     * Every page is then rebuilt.
     */
    public void updateRoomInfos(LinkedList<RoomInfo> roomLinkedList) {
        roomInfos = roomLinkedList;
        coverflowAdapter.notifyDataSetChanged();
        Log.e("RoomUpdate", "Room Updated");
    }

    /**
     * Rebuilds every page from the current list without replacing it.
     */
    public void updateRoomInfos() {
        coverflowAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the sensor of the last drag started in a room grid. It is null before any such drag.
     */
    public Sensor getDraggedSensor() {
        return draggedSensor;
    }

    /**
     * Adds a room through a name dialog, but only when pro_room is not 1. The name is taken as
     * typed, even if empty or already in use. The title also keys the room's stored background
     * image, so two rooms with one title share that image.
     */
    private void showAddNewRoomInfo() {
        if (CheckBoxFragment.checkBoxInfo.pro_room != 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogViewLayout = inflater.inflate(
                    R.layout.dialog_single_edit, null);
            final EditText nameEdit = (EditText) dialogViewLayout.findViewById(R.id.editText1);
            builder.setTitle(getString(R.string.dialog_tittle_add_new_room));
            builder.setView(dialogViewLayout);
            builder.setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = nameEdit.getText().toString();
                            RoomInfo roomInfo = new RoomInfo(name);
                            // The local list changes and the pages are rebuilt before the request
                            // is built. A failure while building or sending is only logged, and
                            // the new local room stays.
                            roomInfos.add(roomInfo);
                            coverflowAdapter.notifyDataSetChanged();
                            try {
                                // Full room record with empty defaults and an empty targets array,
                                // wrapped as {"rooms": [room]} for JsonSetAll.
                                JSONObject room = new JSONObject();
                                room.put("icon", "");
                                room.put("title", name);
                                room.put("camera_password", "");
                                room.put("icon_name", "ic_room_57");

                                room.put("camera", "");
                                room.put("targets", new JSONArray());
                                JSONArray rooms = new JSONArray();
                                rooms.put(room);
                                JSONObject rootObj = new JSONObject();
                                rootObj.put("rooms", rooms);
                                NetworkManager.JsonSetAll(rootObj);
                            } catch (Exception exp) {
                                Log.e("showAddNewRoomInfo", "Error: "+exp.getMessage());
                            }
                        }
                    });
            builder.setNegativeButton(getString(R.string.dialog_cancel), null);
            builder.create().show();
        }
    }

    /**
     * Renames a room unless pro_room is 1. The edit box starts with the shown title, with the
     * cursor after its last character.
     */
    private void showEditRoomInfoTitle(final TextView titleText,
            final RoomInfo roomInfo, final int position) {

        if (CheckBoxFragment.checkBoxInfo.pro_room != 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogViewLayout = inflater.inflate(
                    R.layout.dialog_single_edit, null);

            final EditText titleEdit = (EditText) dialogViewLayout.findViewById(R.id.editText1);
            CharSequence originText = titleText.getText();
            titleEdit.setText(originText);
            titleEdit.setSelection(originText.length());
            builder.setTitle(getString(R.string.dialog_tittle_new_room_name));
            builder.setView(dialogViewLayout);
            builder.setPositiveButton(getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newTitle = titleEdit.getText().toString();
                            // The rename request is the array ["rooms", old title, new title]. The
                            // old title must be read before roomInfo.title is overwritten below,
                            // because the title is what names the room to the server.
                            JSONArray val = new JSONArray();
                            val.put("rooms");
                            val.put(roomInfo.title); // old title
                            val.put(newTitle); // new title
                            // The model and the shown text change before the request is made.
                            roomInfo.title = newTitle;
                            titleText.setText(newTitle);
                            NetworkManager.JsonRename(val);
                        }
                    });
            builder.setNegativeButton(getString(R.string.dialog_cancel), null);
            builder.create().show();
        }
    }

    /**
     * Lets the user pick one of ROOM_ICONS for this room, unless pro_room is 1.
     */
    private void showChangeIconDialog(final ImageView iconImg,
            final RoomInfo roomInfo) {

        if (CheckBoxFragment.checkBoxInfo.pro_room != 1) {
            IconSelectPopup popup = new IconSelectPopup(getActivity(),
                    RoomFragment.ROOM_ICONS, new IconSelectPopup.OnClick() {

                @Override
                public void onClick(String resName, int resId) {

                    // pro_room is checked again inside the callback, so a lock set while the popup
                    // was open still blocks the change.
                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {

                        // Choosing a built-in icon clears icon and keeps only iconName. The
                        // request carries just title and icon_name, with the title naming the room
                        // to update.
                        roomInfo.icon = "";
                        roomInfo.iconName = resName;
                        iconImg.setImageResource(resId);
                        try {
                            JSONObject room = new JSONObject();
                            room.put("title", roomInfo.title);
                            room.put("icon_name", roomInfo.iconName);
                            JSONArray rooms = new JSONArray();
                            rooms.put(room);
                            JSONObject rootObj = new JSONObject();
                            rootObj.put("rooms", rooms);
                            NetworkManager.JsonSetAll(rootObj);
                        } catch( Exception exp ) {
                            Log.e("showChangeIconDialog", "Error: "+exp.getMessage());
                        }
                    }
                }
            });
            popup.show(iconImg);
        }
    }

    /**
     * Puts a detail fragment in this fragment's child container with a back stack entry, so Back
     * returns to the room page. A null fragment is ignored.
     */
    public void showSensorDetailFragment(BasicSensorFragment fragment) {
        if (fragment != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_right)
                    .addToBackStack(null).replace(R.id.fragment_container, fragment)
                    .commit();

            // Remembered whether or not it is a camera fragment, so the monitor methods below
            // always see the latest one.
            preFragment = fragment;
            // Runs the commit now, so the fragment is attached before enableMonitor is called on
            // it below.
            getChildFragmentManager().executePendingTransactions();

                    // Disable monitor of other tab, stop VideoView
                    if (fragment instanceof IPCamSensorFragment) {
                        ((MainActivity) getActivity()).sensorFragment.disableMonitor();
                        ((MainActivity) getActivity()).sceneFragment.disableIPCAM();
                        ((IPCamSensorFragment) fragment).enableMonitor();
                    }
        }
    }


    /**
     * Stops the monitor of the last shown detail fragment if it is an IP camera fragment. Other
     * fragments, and no fragment, are left as they are.
     */
    public void disableMonitor() {    // disable monitor on room tab
        if( preFragment != null ) {
            if (preFragment instanceof IPCamSensorFragment) {
                ((IPCamSensorFragment) preFragment).disableMonitor();
            }
        }
    }

    /**
     * Counterpart of disableMonitor. It does nothing when no fragment was shown or the last one is
     * not an IP camera fragment.
     */
    public void enableMonitor() {    // enable monitor on room tab
        if( preFragment != null ) {
            if (preFragment instanceof IPCamSensorFragment) {
                ((IPCamSensorFragment) preFragment).enableMonitor();
            }
        }
    }

    /**
     * Builds pager pages as plain inflated views, one per room and then the add page. A page's key
     * object is its own root view.
     */
    public class CoverFlowAdapter extends PagerAdapter {

        private Context mCtx;

        public CoverFlowAdapter(Context ctx) {
            mCtx = ctx;
        }

        @Override
        public int getCount() {
            // Example: 3 rooms give 4 pages, with positions 0 to 2 as rooms and 3 as the add page.
            // With pro_room 1 there are only the 3 room pages, so no room can be added.
            int count=0;
            count = roomInfos.size() + 1;

            if( CheckBoxFragment.checkBoxInfo.pro_room == 1 ) {
                count = roomInfos.size();
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is inflated for every page build; no view is reused.
            View view = getCoverFlowItem(position, null, container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public View getCoverFlowItem(int position, View reusableView,
                final ViewGroup parent) {

            View view;
            // Any position past the last room is the add page. getCount allows one only when
            // pro_room is not 1.
            if (position >= roomInfos.size()) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.view_add_schdule_info, null);
                ImageView bgImg = (ImageView) view
                        .findViewById(R.id.imageView1);
                bgImg.setOnTouchListener(new MyOnTouchListener() {
                    @Override
                    public void onClick() {
                        showAddNewRoomInfo();
                    }
                });
            } else {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.view_room_info, null);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                // Wires the room page for the room at this page index.
                initializeRoomInfoView(view, roomInfos.get(position), position);
            }

            return view;
        }

        /**
         * Fills one room page and attaches its listeners. Each listener closes over this page's
         * roomInfo and views.
         */
        private void initializeRoomInfoView(View view,
                final RoomInfo roomInfo, final int position) {
            Log.e("RoomDebug", "initializeRoomInfoView");

            View titleView = view.findViewById(R.id.room_info_title);
            final TextView titleText = (TextView) titleView
                    .findViewById(R.id.textView1);
            final ImageView iconImg = (ImageView) titleView
                    .findViewById(R.id.imageView3);
            ImageView deleteImg = (ImageView) titleView
                    .findViewById(R.id.imageView1);
            // This page's own views: the pager builds the pages beside the shown one too, so the
            // listeners below must not read views a later page build has set.
            final ImageView cameraImg = (ImageView) view
                    .findViewById(R.id.room_ipcam_preview_img);
            final FrameLayout FL = (FrameLayout) view
                    .findViewById(R.id.framelayout);

            GridView gridView = (GridView) view.findViewById(R.id.gridview);

            final ImageView discardImg = (ImageView) view
                    .findViewById(R.id.content_discard);

            final ImageView discardImg_2 = (ImageView) view
                    .findViewById(R.id.content_discard_2);

            titleText.setText(roomInfo.title);
            // Title, icon and delete taps each end add-sensor mode first, then act only when
            // pro_room is not 1.
            titleText.setOnTouchListener(new MyOnTouchListener() {
                @Override
                public void onClick() {
                    if (MainActivity.gRoomAddSensorFlag == true )
                        RoomAddSensorModeEnd(getActivity());
                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 )
                        showEditRoomInfoTitle(titleText, roomInfo, position);
                }
            });

            iconImg.setImageResource(Util.getIconResId(getActivity(),
                    roomInfo.iconName));
            iconImg.setOnTouchListener(new MyOnTouchListener() {
                @Override
                public void onClick() {
                    if (MainActivity.gRoomAddSensorFlag == true )
                        RoomAddSensorModeEnd(getActivity());
                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 )
                        showChangeIconDialog(iconImg, roomInfo);
                }
            });

            // Delete has no confirmation step. The request names the room by title. The room
            // leaves the local list before the request is sent, and any sensors it held go through
            // hideRoomIcon and removeObserver. The activity's sensor list is then refreshed and
            // the pages rebuilt.
            deleteImg.setOnTouchListener(new MyOnTouchListener() {
                @Override
                public void onClick() {
                    if (MainActivity.gRoomAddSensorFlag == true )
                        RoomAddSensorModeEnd(getActivity());
                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {

                        try {
                            JSONObject room = new JSONObject();
                            room.put("title", roomInfo.title);
                            JSONArray rooms = new JSONArray();
                            rooms.put(room);
                            JSONObject rootObj = new JSONObject();
                            rootObj.put("rooms", rooms);

                            // remove(Object) drops the first element equal to roomInfo.
                            roomInfos.remove(roomInfo);
                            NetworkManager.JsonDelete(rootObj);
                        } catch (Exception exp) {
                            Log.e("deleteImg", "Error: "+exp.getMessage());
                        }
                        for (Sensor sensor : roomInfo.sensors) {
                            SensorObservable.sSensorObservable.hideRoomIcon(mCtx,
                                    sensor);
                            SensorObservable.sSensorObservable.removeObserver(sensor);
                        }
                        MainActivity mainActivity = (MainActivity) mCtx;
                        mainActivity.sensorListView.updateList();
                        coverflowAdapter.notifyDataSetChanged();
                    }
                }
            });

            // A room with a camera shows the camera's snapshot, if there is one, and opens the
            // camera detail fragment on tap. gIpcamShowBack is true only while that call runs.
            if (roomInfo.cameraDevice != null) {

                if (roomInfo.cameraDevice.getSnapShot() != null) {
                    cameraImg.setImageBitmap(roomInfo.cameraDevice
                            .getSnapShot());
                }

                cameraImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainActivity.gRoomAddSensorFlag == true )
                            RoomAddSensorModeEnd(getActivity());
                        if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {

                            if (roomInfo.cameraDevice != null) {
                                MainActivity.gIpcamShowBack = true;
                                IPCamSensorFragment fragment = new IPCamSensorFragment();
                                fragment.setCameraDevice(roomInfo.cameraDevice);
                                listener.showRoomSensorDetailFragment(fragment);
                                MainActivity.gIpcamShowBack = false;
                            }
                        }

                    }
                });
            } else {
                // Without a camera, the page background is an image path stored per room under
                // title + "ROOM_IMG_URI" + mUid. If that file exists, it is decoded into the
                // background and the camera preview is hidden.
                final File imgFile = new File(LocalStorageManager.getImageUri(
                        getActivity(), roomInfo.title + "ROOM_IMG_URI" + MainActivity.mUid ));
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    Drawable background = new BitmapDrawable(getResources(), myBitmap);
                    FL.setBackground(background);
                    cameraImg.setVisibility(View.GONE);
                }

                // Item order matters: 0 picks from the library, 1 captures with the camera and 2
                // restores the default, matching the switch cases below.
                final String[] imageChosenChoice = { mCtx
                        .getString(R.string.dialog_list_item_from_library),
                        mCtx.getString(R.string.dialog_list_item_from_camera),
                        mCtx.getString(R.string.dialog_list_item_default), };

                FL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (MainActivity.gRoomAddSensorFlag == true )
                            RoomAddSensorModeEnd(getActivity());
                        if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getActivity());
                            builder.setTitle(mCtx
                                    .getString(R.string.dialog_tittle_change_image));
                            builder.setItems(imageChosenChoice,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            // Both flags are set for every choice, the default one
                                            // included, before any chooser starts.
                                            MainActivity mainActivity = (MainActivity) getActivity();
                                            mainActivity.mShouldFinish = false;
                                            MainActivity.gRoomCamImage = true;
                                            final ImageChooserListener imageChooserListener = new ImageChooserListener(
                                                    getActivity(), roomInfo);
                                            switch (which) {
                                                case 0:
                                                    try {
                                                        // A new chooser for each pick. Its result goes to
                                                        // imageChooserListener, which stores the path for
                                                        // this room and rebuilds the pages. Exceptions are
                                                        // only printed.
                                                        imageChooserManager = new ImageChooserManager(
                                                                getActivity(),
                                                                ChooserType.REQUEST_PICK_PICTURE);
                                                        imageChooserManager
                                                                .setImageChooserListener(imageChooserListener);
                                                        imageChooserManager
                                                                .choose();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 1:
                                                    try {
                                                        imageChooserManager = new ImageChooserManager(
                                                                getActivity(),
                                                                ChooserType.REQUEST_CAPTURE_PICTURE);
                                                        imageChooserManager
                                                                .setImageChooserListener(imageChooserListener);
                                                        imageChooserManager
                                                                .choose();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                case 2:
                                                    try {
                                                        // Default: the stored path for this room is
                                                        // replaced, the default drawable is shown at once,
                                                        // and the pages are rebuilt from
                                                        // MainActivity.roomInfos, which also becomes this
                                                        // class's list.
                                                        LocalStorageManager.setImageUri(
                                                                getActivity(),
                                                                roomInfo.title + "ROOM_IMG_URI" + MainActivity.mUid, "");
                                                        FL.setBackground(getResources()
                                                                .getDrawable(
                                                                        R.drawable.room_ipcam_preview));
                                                        MainActivity.roomFragment.updateRoomInfos(MainActivity.roomInfos);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                            builder.show();
                        }
                    }
                });

            }

            // Drop target for binding a camera. Returning true on DRAG_STARTED lets this view
            // receive the rest of that drag. A drop of anything but a camera from the sensor list
            // leaves the result false.
            FL.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    boolean isDropEnd = false;
                    final int action = event.getAction();
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            isDropEnd = true;
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            isDropEnd = true;
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            isDropEnd = true;
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            isDropEnd = true;
                            break;
                        case DragEvent.ACTION_DROP:
                            // A sensor dragged out of the room's own grid, or any other than a
                            // camera of the sensor list, is not a camera.
                            if (isRoomSensorDragged || !(MainActivity.sensorListView.getDraggedSensor() instanceof CameraDevice))
                                break;
                            MainActivity mainActivity = (MainActivity) mCtx;
                            // The sensor dragged from the sensor list is a CameraDevice. The drop
                            // stores it as the room camera and rebuilds the pages.
                            CameraDevice cameraDevice = (CameraDevice) MainActivity.sensorListView.getDraggedSensor();
                            // The snapshot is set on this view, then the room keeps the device and
                            // every page is rebuilt showing it.
                            cameraImg.setImageBitmap(cameraDevice.getSnapShot());
                            roomInfo.cameraDevice = cameraDevice;
                            notifyDataSetChanged();

                            try {
                                // The request names the room by title and carries the camera's uid
                                // and password.
                                JSONObject room = new JSONObject();
                                room.put("title", roomInfo.title);
                                room.put("camera", roomInfo.cameraDevice.uid);
                                room.put("camera_password", roomInfo.cameraDevice.password);
                                JSONArray rooms = new JSONArray();
                                rooms.put(room);
                                JSONObject rootObj = new JSONObject();
                                rootObj.put("rooms", rooms);
                                NetworkManager.JsonSetAll(rootObj);
                            } catch( Exception exp ) {
                                Log.e("cameraImg", "Error: "+exp.getMessage());
                            }

                            isDropEnd = true;
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            isDropEnd = true;
                            break;
                        default:
                            break;
                    }
                    return isDropEnd;
                }
            });

            // Each page gets a new adapter over its own room's sensors, stored in the shared
            // static field.
            roomgridViewAdapter = new MyGridViewAdapter(getActivity(), roomInfo);
            gridView.setAdapter(roomgridViewAdapter);
            // The grid takes part in drags only when pro_room is not 1; otherwise every event
            // returns false. A drop from the sensor list calls addSensorItem for this room and
            // rebuilds the pages. A drop from a room grid is consumed with no change.
            gridView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    boolean isDropEnd = false;

                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {
                        int action = event.getAction();
                        switch (action) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                isDropEnd = true;
                                break;
                            case DragEvent.ACTION_DRAG_LOCATION:
                                isDropEnd = true;
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                isDropEnd = true;
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                isDropEnd = true;
                                break;
                            case DragEvent.ACTION_DROP:
                                if (isRoomSensorDragged){
                                    isDropEnd = true;
                                    break;
                                }
                                listener.addSensorItem(
                                        roomgridViewAdapter, roomInfo);
                                coverflowAdapter.notifyDataSetChanged();

                                break;

                            case DragEvent.ACTION_DRAG_ENDED:
                                isDropEnd = true;
                                break;
                            default:
                                break;
                        }
                    }
                    return isDropEnd;
                }
            });

            // Discard area for sensors dragged out of a room grid. Entering swaps to the second
            // image only for such drags, and leaving always swaps back. A drop calls
            // removeSensorItem, rebuilds the pages and restores the first image.
            discardImg.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    boolean isDropEnd = false;

                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {
                        int action = event.getAction();
                        switch (action) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                isDropEnd = true;
                                break;
                            case DragEvent.ACTION_DRAG_LOCATION:
                                isDropEnd = true;
                                break;

                            case DragEvent.ACTION_DRAG_ENTERED:
                                isDropEnd = true;
                                if (!isRoomSensorDragged) break;
                                discardImg.setVisibility(View.INVISIBLE);
                                discardImg_2.setVisibility(View.VISIBLE);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                isDropEnd = true;
                                discardImg.setVisibility(View.VISIBLE);
                                discardImg_2.setVisibility(View.INVISIBLE);
                                break;
                            case DragEvent.ACTION_DROP:
                                if (!isRoomSensorDragged)
                                {
                                    break;
                                }
                                // The drag flag is cleared here as well as at the cell's
                                // DRAG_ENDED.
                                isRoomSensorDragged = false;
                                listener.removeSensorItem(
                                        roomgridViewAdapter, roomInfo, position + 1);
                                coverflowAdapter.notifyDataSetChanged();

                                discardImg.setVisibility(View.VISIBLE);
                                discardImg_2.setVisibility(View.INVISIBLE);
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                isDropEnd = true;
                                break;
                            default:
                                break;
                        }
                    }
                    return isDropEnd;
                }

            });

        }
    }

    /**
     * Grid adapter over one room's sensors, one cell per sensor followed by one add cell.
     * updateSensorList can point it at another list.
     */
    public class MyGridViewAdapter extends BaseAdapter {

        private Context ctx;
        private RoomInfo roomInfo;
        /**
         * Starts as the room's own list, not a copy, so edits to roomInfo.sensors show after the
         * next notifyDataSetChanged.
         */
        private LinkedList<Sensor> sensors;
        /**
         * Self reference that the anonymous listeners below pass to the host.
         */
        private MyGridViewAdapter instance;

        public MyGridViewAdapter(Context ctx, RoomInfo roomInfo) {
            this.ctx = ctx;
            this.roomInfo = roomInfo;
            this.sensors = roomInfo.sensors;
            instance = this;
        }

        public void updateSensorList(LinkedList<Sensor> sensors) {
            this.sensors = sensors;
            notifyDataSetChanged();
        }

        /**
         * Example: two sensors give three cells, 0 and 1 for the sensors and 2 for the add cell.
         * An empty room shows only the add cell.
         */
        @Override
        public int getCount() {
            // one extra cell for the "add sensor" item
            return sensors.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Valid only for sensor positions. The add cell's position equals sensors.size(), past
            // the list's end, so get would throw there.
            return sensors.get(position).getSensorView();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // For sensor cells, convertView is ignored and the sensor's getSensorView result is
            // returned in its place.
            if( position < sensors.size() ) {

                convertView = sensors.get(position).getSensorView();
                final Sensor.SensorView sensorView = (Sensor.SensorView) convertView;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (MainActivity.gRoomAddSensorFlag == true )
                            RoomAddSensorModeEnd(getActivity());

                        // Known devices open their detail fragment. Unknown ones offer deletion
                        // instead, removed by object after OK.
                        if( !sensorView.isUnknowDevice() ) {
                            listener.showRoomSensorDetailFragment(Sensor
                                    .getSensorFragment(sensors.get(position)));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.dialog_tittle_confirm);
                            builder.setMessage(R.string.dialog_msg_delete_this_device);
                            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.removeSensorItem(
                                            instance, roomInfo, sensors.get(position));
                                }
                            });
                            builder.setNegativeButton(R.string.dialog_cancel, null);
                            builder.create().show();
                        }

                    }
                });

                // A long press shows the shadow and installs a drag listener on this cell for this
                // drag only. Every view with a drag listener receives DRAG_STARTED for any drag,
                // so adding the listener here and removing it at DRAG_ENDED keeps other drags from
                // setting draggedSensor. With pro_room 1 the long press returns false, unconsumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        boolean isDropEnd = true;

                        if (MainActivity.gRoomAddSensorFlag == true )
                            RoomAddSensorModeEnd(getActivity());

                        if( CheckBoxFragment.checkBoxInfo.pro_room == 1 ) {
                            isDropEnd = false;
                        } else {
                            Sensor.showShadow(getActivity(), view);
                            view.setOnDragListener(new View.OnDragListener() {
                                @Override
                                public boolean onDrag(View v, DragEvent event) {
                                    boolean isDropEnd = false;
                                    if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {
                                        final int action = event.getAction();
                                        switch (action) {
                                            case DragEvent.ACTION_DRAG_STARTED:
                                                // The sensor is read from the list this adapter
                                                // holds when the drag starts.
                                                draggedSensor = sensors.get(position);
                                                isDropEnd = true;
                                                isRoomSensorDragged = true;
                                                break;
                                            case DragEvent.ACTION_DRAG_LOCATION:
                                                isDropEnd = true;
                                                break;
                                            case DragEvent.ACTION_DRAG_ENTERED:
                                                isDropEnd = true;
                                                break;
                                            case DragEvent.ACTION_DRAG_EXITED:
                                                isDropEnd = true;
                                                break;
                                            case DragEvent.ACTION_DROP:
                                                isDropEnd = true;
                                                break;
                                            case DragEvent.ACTION_DRAG_ENDED:
                                                view.setOnDragListener(null);
                                                isDropEnd = true;
                                                isRoomSensorDragged = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return isDropEnd;
                                }
                            });
                        }
                        return isDropEnd;
                    }

                });

            }

            // Add cell: a new item_sensor layout emptied of its children and sized 110 dp high.
            // Its background shows whether add-sensor mode is on.
            if( position == sensors.size() ) {

                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_sensor, null);

                final ViewGroup layout = (ViewGroup) convertView
                        .findViewById(R.id.relativeLayout1);

                layout.removeAllViews();

                // Example: at density 2.0 this is 220 px, and at 1.5 it is 165 px, rounded to
                // whole pixels.
                float px = convertDpToPixel(110, getActivity());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.round(px));
                convertView.setLayoutParams(params);

                if (MainActivity.gRoomAddSensorFlag  == false )
                    layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
                else layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);

                // A tap flips the background according to the current flag and hands this adapter
                // and room to RoomAddSensorMode. The flag itself is not changed here.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( CheckBoxFragment.checkBoxInfo.pro_room != 1 ) {
                            if (MainActivity.gRoomAddSensorFlag  == false )
                                layout.setBackgroundResource(R.drawable.bg_add_sensorlist_ok);
                            else
                                layout.setBackgroundResource(R.drawable.bg_add_sensorlist);
                            listener.RoomAddSensorMode(instance, roomInfo);
                        }
                    }
                });

            }

            return convertView;
        }

    }

    /**
     * Multiplies dp by the display density; for example, 16 dp at density 1.5 gives 24 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * getDensity(context);
    }

    /**
     * Density scale taken from the display metrics of the given context's resources.
     */
    public static float getDensity(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Receives a library or camera pick for one room and stores the picked image's thumbnail path
     * as that room's background image.
     */
    class ImageChooserListener implements
            com.kbeanie.imagechooser.api.ImageChooserListener {

        private final RoomInfo mRoomInfo;
        private Activity mContext;


        ImageChooserListener(Context context, final RoomInfo mRoomInfo) {
            this.mRoomInfo = mRoomInfo;
            mContext = (Activity) context;
        }

        @Override
        public void onImageChosen(final ChosenImage chosenImage) {

            // The work is posted to the activity's UI thread, where the view rebuild must run.
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (chosenImage != null) {
                        // The thumbnail file is used, not the full image. A null result or a
                        // missing file stores nothing.
                        File imgFile = new File(chosenImage.getFileThumbnail());

                        if(imgFile.exists()){

                            LocalStorageManager.setImageUri(mContext,
                                    mRoomInfo.title + "ROOM_IMG_URI" + MainActivity.mUid,
                                    imgFile.toString());
                            // The rebuild makes MainActivity.roomInfos this class's list and
                            // redraws the pages, which then load the new file.
                            MainActivity.roomFragment.updateRoomInfos(MainActivity.roomInfos);
                        }

                    }
                }
            });
        }

        @Override
        public void onError(String s) {
            // Errors are only logged, and the page keeps its current image.
            Log.d("RoomImage", "imageChooserManager error: " + s);
        }
    }

    /**
     * Leaves every add mode (room, scene, macro event, macro sensor, schedule and associate) by
     * clearing all six flags. It then refreshes the activity's sensor list and points the room
     * grid adapter held by MainActivity back at its room's sensors. The context is used only for
     * that refresh.
     */
    public static void RoomAddSensorModeEnd(Context ctx){
        MainActivity.gRoomAddSensorFlag = false;
        MainActivity.gSceneAddSensorFlag = false;
        MainActivity.gMacroAddEventFlag = false;
        MainActivity.gMacroAddSensorFlag = false;
        MainActivity.gScheduleAddSensorFlag = false;
        MainActivity.gAssociateAddSensorFlag = false;

        MainActivity.sensorListView.updateSensors(ctx, MainActivity.interfaces);
        MainActivity.gRoomGridViewAdapter.updateSensorList(MainActivity.gRoomInfo.sensors);
    }

    /**
     * Decodes the file into a background for the given layout and rebuilds the pager's pages. A
     * missing file changes nothing.
     */
    public static void ChangeImage(Context ctx, FrameLayout v, File imgFile, PagerAdapter mCoverflowAdapter ){

        if(imgFile.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            Drawable background = new BitmapDrawable(ctx.getResources(), myBitmap);
            Log.e( "RoomDebug", "ChangeImage!!!!");
            v.setBackground(background);
            mCoverflowAdapter.notifyDataSetChanged();

        }
    }
}
