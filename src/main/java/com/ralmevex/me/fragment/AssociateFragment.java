/*
 * Shows and edits the association groups of one sensor channel. onCreateView reads the sensor from
 * the fragment arguments into the static gSensor, enables one label per
 * MainActivity.gAssociateGroupNumber (at most ten) and asks NetworkManager for each group's
 * members. Replies arrive through the static JsonToAssociateSensor, which rebuilds the shared
 * static list gAssociateSensor that the grid adapter draws. Dropping a home-screen sensor on the
 * grid adds it to the selected group gGroup, dropping a grid member on the discard image removes
 * it, and the gateway label adds uid 257. Each change sends a set or remove request, then
 * UpdateAssociateGroup reads the group again after one and five seconds.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static and shared by every instance, so the static handler and timers act on
 * whichever sensor the last onCreateView loaded. The hosting activity must implement
 * CallbackListener, because onActivityCreated casts it to that type.
 */
public class AssociateFragment extends Fragment implements Serializable{


    /**
     * The sensor goes into the arguments bundle under "sensor", where onCreateView reads it back,
     * so Sensor must be Serializable. The static gthisSensor is also written here, at creation
     * time rather than when the view is built.
     */
    public static AssociateFragment newInstance(Sensor associatesensor)
    {
        Bundle args = new Bundle();
        args.putSerializable("sensor", associatesensor);
        AssociateFragment associate = new AssociateFragment();
        associate.setArguments(args);
        gthisSensor = associatesensor;
        return associate;
    }

    /**
     * Static so that JsonToAssociateSensor, which has no instance, can refresh the grid.
     */
    public static AssociateGridViewAdapter gAdapter;
    /**
     * Members of the selected group in display order. It is replaced by each reply, appended to on
     * a grid drop and shrunk on a discard drop.
     */
    public static List<Sensor> gAssociateSensor = new ArrayList<Sensor>();
    /**
     * True between the one-second and five-second finishes in UpdateAssociateGroup. While it is
     * set, replies still rebuild gAssociateSensor but the grid is not redrawn.
     */
    public static boolean gGetAssoicateFlag = false;

    /**
     * Set only while a drag that began on a grid member is in progress. It makes the grid refuse a
     * drop and the discard image accept one.
     */
    public boolean gDragGoupSensor = false;
    public Sensor gDragSensor;
    /**
     * gSensor is the channel whose groups are shown; static methods and timers read it at the
     * moment they run.
     */
    public static Sensor gSensor, gthisSensor;

    TextView group1;
    TextView group2;
    TextView group3;
    TextView group4;
    TextView group5;
    TextView group6;
    TextView group7;
    TextView group8;
    TextView group9;
    TextView group10;
    /**
     * Static so the reply parser can write the group's maximum node count into it.
     */
    public static TextView maxnode;
    TextView adddevice;
    /**
     * Written by the adapter's getView. It is true only when the last item bound was a gateway
     * entry while group 1 was selected, and while it is true the gateway label does nothing.
     */
    public boolean gateway = false;

    /**
     * Selected group number, counted from 1; every get, set and remove request uses it.
     */
    public static int gGroup;

    /**
     * Lets the activity take over adding a sensor to the current group, given the adapter, the
     * sensor and the group.
     */
    public interface CallbackListener {
        void AssociateAddSensorMode(AssociateGridViewAdapter gAdapter, Sensor gSensor,int gGroup);
    }

    private CallbackListener listener;

    /**
     * Index i holds the label for group i + 1.
     */
    ArrayList<TextView> textviewlist = new ArrayList<TextView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int i;

        View view = inflater.inflate(R.layout.fragment_associate, null);
        GridView main_page_gridview = (GridView) view.findViewById(R.id.main_page_gridview);

        group1 = (TextView) view.findViewById(R.id.group1);
        group2 = (TextView) view.findViewById(R.id.group2);
        group3 = (TextView) view.findViewById(R.id.group3);
        group4 = (TextView) view.findViewById(R.id.group4);
        group5 = (TextView) view.findViewById(R.id.group5);
        group6 = (TextView) view.findViewById(R.id.group6);
        group7 = (TextView) view.findViewById(R.id.group7);
        group8 = (TextView) view.findViewById(R.id.group8);
        group9 = (TextView) view.findViewById(R.id.group9);
        group10 = (TextView) view.findViewById(R.id.group10);
        maxnode = (TextView) view.findViewById(R.id.nodenumber);
        adddevice = (TextView) view.findViewById(R.id.add_device);

        ImageView discardImg = (ImageView) view.findViewById(R.id.content_discard);
        ImageView discardImg_2 = (ImageView) view.findViewById(R.id.content_discard_2);

        TextView title = (TextView)view.findViewById(R.id.title);

        TextView addgateway = (TextView)view.findViewById(R.id.addgateway);

        // Stored in a static field so that the static parser and timers act on the sensor this
        // view shows.
        gSensor = (Sensor) getArguments().getSerializable("sensor");

        // A view made again (on return from the back stack) lists only its own labels.
        textviewlist.clear();
        textviewlist.add(group1);
        textviewlist.add(group2);
        textviewlist.add(group3);
        textviewlist.add(group4);
        textviewlist.add(group5);
        textviewlist.add(group6);
        textviewlist.add(group7);
        textviewlist.add(group8);
        textviewlist.add(group9);
        textviewlist.add(group10);

        // Every label starts dimmed to alpha 50 of 255; the loop below raises the labels for
        // existing groups to full alpha.
        for(i=0;i<textviewlist.size();i++)
        {
            textviewlist.get(i).getBackground().setAlpha(50);
        }

        // The header copies the bitmap from the sensor's home-screen icon, which requires that
        // icon's drawable to be a BitmapDrawable.
        ImageView sensorIcon = (ImageView) gSensor.getSensorView().findViewById(R.id.imageView1);
        ImageView headerIcon = (ImageView) view.findViewById(R.id.imageView1);

        Bitmap iconBitmap = ((BitmapDrawable) sensorIcon.getDrawable()).getBitmap();
        headerIcon.setImageBitmap(iconBitmap);

        title.setText(gSensor.getChannel().name);

        gAdapter = new AssociateGridViewAdapter();
        main_page_gridview.setAdapter(gAdapter);

        // Clearing first keeps the previous sensor's members off the grid until the first reply
        // arrives.
        gAssociateSensor.clear();
        gAdapter.notifyDataSetChanged();

        // With gAssociateGroupNumber 3, labels 1 to 3 get full alpha, a request and a click
        // handler, and labels 4 to 10 read "None". A count above ten is cut to ten by the size
        // check. The replies from these requests all feed the same list, so the last one to arrive
        // is what the grid shows.
        for (i = 0; i < MainActivity.gAssociateGroupNumber; i++) {
            if (i < textviewlist.size()) {
                textviewlist.get(i).getBackground().setAlpha(255);
                if(gSensor.getChannel().mutichannelassociation == 0)
                {
                    NetworkManager.GetAssociate(getActivity(), gSensor.getDevice().uid, i + 1);
                }else{
                    NetworkManager.GetMultiAssociate(getActivity(), gSensor.getDevice().uid, i + 1);
                }
                SetClick(textviewlist.get(i), i + 1);
            }
        }

        // Group 1 is the group chosen on open, until another label is clicked.
        gGroup = 1;
        group1.setTextColor(Color.parseColor("#0068d9"));

        // Labels past the group count get no click listener, so they cannot be selected.
        for(i=MainActivity.gAssociateGroupNumber;i<textviewlist.size();i++)
        {
            textviewlist.get(i).setText("  None  ");
        }

        SetObserversDrag();
        SetGridViewDragListener(main_page_gridview);
        SetDicardDragListener(discardImg, discardImg_2);

        // The listener is only set in onActivityCreated, which runs after this method, so it is in
        // place by the time a click can arrive.
        adddevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.AssociateAddSensorMode(gAdapter,gSensor,gGroup);

            }
        });


        addgateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Leaves add-sensor mode before the group is changed; the label clicks and the
                // grid long-press do the same.
                if (MainActivity.gAssociateAddSensorFlag) {
                    MainActivity.AddSensorEnd(getActivity());
                }

                // When the gateway is already shown in group 1 the click does nothing, so no
                // second gateway request is sent.
                if(!gateway)
                {
                    if(gSensor.getChannel().mutichannelassociation == 0)
                    {
                        // 257 is the uid the parser turns into the gateway entry; the
                        // multi-channel request sends channel 0 with it.
                        NetworkManager.SetAssociate(getActivity(), gSensor.getDevice().uid, gGroup, 257);
                    }else{
                        NetworkManager.SetMultiAssociate(getActivity(), gSensor.getDevice().uid, gGroup, 257, 0);
                    }

                    // The wake-up dialog appears only for channels whose function type is listed
                    // in BaseFragment.BATTERY_SENSOR, and only while
                    // MainActivity.gShowAssociateWakeUpMsg is still true.
                    for (int functionType : BaseFragment.BATTERY_SENSOR) {
                        if ((gSensor.getChannel().functype == functionType) && (MainActivity.gShowAssociateWakeUpMsg)) {
                            ShowWakeUpMessage(getActivity());
                        }
                    }

                    // The group is not updated locally here; the gateway only appears once the
                    // delayed reads bring it back.
                    UpdateAssociateGroup(getActivity());
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the activity does not implement CallbackListener.
        listener = (CallbackListener) getActivity();
    }

    /**
     * Wires a group label, whose group number counts from 1. A click highlights only that label,
     * makes it gGroup and requests its members; the reply then replaces the grid contents through
     * JsonToAssociateSensor.
     */
    public void SetClick(TextView textview,int group)
    {
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.gAssociateAddSensorFlag) {
                    MainActivity.AddSensorEnd(getActivity());
                }

                ClearTextColor();
                gGroup = group;
                textview.setTextColor(Color.parseColor("#0068d9"));
                if(gSensor.getChannel().mutichannelassociation == 0)
                {
                    NetworkManager.GetAssociate(getActivity(), gSensor.getDevice().uid, group);
                }else{
                    NetworkManager.GetMultiAssociate(getActivity(), gSensor.getDevice().uid, group);
                }

                for (int functionType : BaseFragment.BATTERY_SENSOR) {
                    if ((gSensor.getChannel().functype == functionType) && (MainActivity.gShowAssociateWakeUpMsg)) {
                        ShowWakeUpMessage(getActivity());
                    }
                }

            }

        });
    }

    /**
     * Every entry but the last holds a member's uid and chid. For example, a three-entry array
     * gives two members, and the third only sets maxnode. Each member is looked up in the
     * interfaces in order, and the first interface that returns a sensor wins; entries that no
     * interface knows are dropped. An exception, such as a missing key, stops parsing with the
     * list only partly filled. An empty array leaves the list empty.
     */
    public static void JsonToAssociateSensor(Context ctx, JSONArray jsonarray){

        gAssociateSensor.clear();
        try {

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject json = jsonarray.getJSONObject(i);
                // the last entry carries the group's maximum node count
                if(i != jsonarray.length() - 1)
                {
                    int addDeviceUID = json.getInt("uid");
                    int addDeviceChid = json.getInt("chid");
                    for (Interface inf : MainActivity.interfaces) {
                        Sensor sensor = inf.getSensor(ctx.getApplicationContext(), inf.uid, addDeviceUID, addDeviceChid);
                        // uid 257 stands for the gateway
                        if (addDeviceUID == 257) {
                            gAssociateSensor.add(new Sensor(ctx, new Channel(Sensor.Gateway)));
                            break;
                        } else if (sensor != null) {
                            // A channel whose function type is unknown is replaced by the lookup
                            // by uid alone.
                            if(sensor.getChannel().functype == Sensor.Unknow)
                                sensor = inf.getSensor(ctx.getApplicationContext(),inf.uid,addDeviceUID);
                            gAssociateSensor.add(sensor);
                            break;
                        }
                    }
                }
                else
                {
                    AssociateFragment.maxnode.setText(json.getString("maxnumber"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // During the window of UpdateAssociateGroup the grid keeps the locally edited list. The
        // five-second read clears the flag first, so its reply redraws the grid.
        if(!gGetAssoicateFlag)
            gAdapter.notifyDataSetChanged();
    }

    /**
     * Makes home-screen sensors draggable into the grid. A long-press shows the drag shadow and
     * attaches a one-shot listener to the pressed view. That listener records the sensor in
     * gDragSensor on drag start and removes itself when the drag ends. It leaves gDragGoupSensor
     * false, so the grid accepts the drop and the discard image ignores it.
     */
    public void SetObserversDrag()
    {
        for(final Sensor sensor : SensorObservable.observers)
        {
            // Siren and camera channels get no long-press and so can never be added to a group.
            if((sensor.getChannel().functype != Sensor.GatewaySiren) && (sensor.getChannel().functype != Sensor.CameraSensor)) {
                sensor.getSensorView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Sensor.showShadow(getActivity(), v);
                        v.setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View view, DragEvent dragEvent) {
                                switch (dragEvent.getAction()) {
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                    case DragEvent.ACTION_DRAG_LOCATION:
                                    case DragEvent.ACTION_DROP:
                                    case DragEvent.ACTION_DRAG_EXITED:
                                        return true;
                                    case DragEvent.ACTION_DRAG_STARTED:
                                        gDragSensor = sensor;
                                        return true;
                                    case DragEvent.ACTION_DRAG_ENDED:
                                        view.setOnDragListener(null);
                                        return true;
                                }
                                return false;
                            }
                        });
                        return true;
                    }
                });
            }
        }

    }

    /**
     * Handles drops on the grid. A drop is accepted only when the dragged sensor is on another
     * device and the drag did not start from the grid. A drop from a second channel of the same
     * device, which shares its uid, is refused with a toast.
     */
    public void SetGridViewDragListener(GridView mainpage)
    {
        mainpage.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_LOCATION:
                    case DragEvent.ACTION_DRAG_EXITED:
                        return true;
                    case DragEvent.ACTION_DROP:
                        boolean checkdevice = false;
                        if ((gSensor.getDevice().uid != gDragSensor.getDevice().uid) && (!gDragGoupSensor)) {
                            checkdevice = true;
                        }

                        if (checkdevice) {
                            if(gSensor.getChannel().mutichannelassociation == 0){
                                NetworkManager.SetAssociate(getActivity(), gSensor.getDevice().uid, gGroup,gDragSensor.getDevice().uid);
                            }
                            else{
                                NetworkManager.SetMultiAssociate(getActivity(), gSensor.getDevice().uid, gGroup,gDragSensor.getDevice().uid, gDragSensor.getChannel().chid);
                            }
                            // The sensor is shown at once, before the device confirms the change;
                            // the delayed reads then replace the list with what the device
                            // reports.
                            gAssociateSensor.add(gDragSensor);
                            gAdapter.notifyDataSetChanged();

                            for (int functionType : BaseFragment.BATTERY_SENSOR) {
                                if ((gSensor.getChannel().functype == functionType) && (MainActivity.gShowAssociateWakeUpMsg)) {
                                    ShowWakeUpMessage(getActivity());
                                }
                            }

                            UpdateAssociateGroup(getActivity());

                        } else {
                            Toast.makeText(getActivity(),
                                    "Can't add this device into associate group",
                                    Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                }

                return false;
            }
        });
    }

    /**
     * Handles the discard target, which only reacts to drags that began on a grid member. On enter
     * it swaps to the second image and on exit or drop it swaps back, so the pair works as a
     * highlight. A drop sends the remove request and takes the sensor off the grid at once.
     */
    public void SetDicardDragListener(final ImageView discardImg,final ImageView discardImg_2)
    {
        discardImg.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return true;
                    case DragEvent.ACTION_DROP:
                        if (gDragGoupSensor) {
                            discardImg.setVisibility(View.VISIBLE);
                            discardImg_2.setVisibility(View.INVISIBLE);
                            if(gSensor.getChannel().mutichannelassociation == 0)
                            {
                                NetworkManager.RemoveAssociate(getActivity(), gSensor.getDevice().uid, gGroup, gDragSensor.getDevice().uid);
                            }
                            else
                            {
                                NetworkManager.RemoveMultiAssociate(getActivity(), gSensor.getDevice().uid, gGroup, gDragSensor.getDevice().uid, gDragSensor.getChannel().chid);
                            }

                            // Removes the first entry that equals the dragged sensor.
                            gAssociateSensor.remove(gDragSensor);
                            gAdapter.notifyDataSetChanged();

                            for (int functionType : BaseFragment.BATTERY_SENSOR) {
                                if ((gSensor.getChannel().functype == functionType) && (MainActivity.gShowAssociateWakeUpMsg)) {
                                    ShowWakeUpMessage(getActivity());
                                }
                            }

                            UpdateAssociateGroup(getActivity());
                        }
                        return true;
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (gDragGoupSensor) {
                            discardImg.setVisibility(View.INVISIBLE);
                            discardImg_2.setVisibility(View.VISIBLE);
                        }
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (gDragGoupSensor) {
                            discardImg.setVisibility(View.VISIBLE);
                            discardImg_2.setVisibility(View.INVISIBLE);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Starts two timers at once. At one second the flag is set and the group is read, so that
     * reply updates the list without a redraw. At five seconds the flag is cleared and the group
     * is read again, and that reply redraws the grid. Both read gSensor and gGroup when they
     * finish, not when this is called, so selecting another group within five seconds changes
     * which group is read.
     */
    public static void UpdateAssociateGroup(final Context ctx)
    {
        CountDownTimer oneSecondTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                gGetAssoicateFlag = true;
                if(gSensor.getChannel().mutichannelassociation == 0)
                {
                    NetworkManager.GetAssociate(ctx, gSensor.getDevice().uid, gGroup);
                }
                else
                {
                    NetworkManager.GetMultiAssociate(ctx, gSensor.getDevice().uid, gGroup);
                }
            }
        };
        oneSecondTimer.start();

        final CountDownTimer fiveSecondTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                gGetAssoicateFlag = false;
                if(gSensor.getChannel().mutichannelassociation == 0)
                {
                    NetworkManager.GetAssociate(ctx, gSensor.getDevice().uid, gGroup);
                }
                else
                {
                    NetworkManager.GetMultiAssociate(ctx, gSensor.getDevice().uid, gGroup);
                }
            }
        };
        fiveSecondTimer.start();
    }


    /**
     * Draws gAssociateSensor, so any change to that list needs notifyDataSetChanged to show.
     */
    public class AssociateGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gAssociateSensor.size();
        }

        @Override
        public Object getItem(int position) {
            return gAssociateSensor.get(position).getSensorView();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Sensor.SensorView sensorview;
            // Reset for every item, so the flag reflects the item bound last.
            gateway = false;
            if(gAssociateSensor.get(position).getChannel().functype == Sensor.Gateway)
            {
                // A fresh view is built from a copy of the entry on every call; convertView is not
                // reused.
                sensorview = new Sensor(getActivity(),gAssociateSensor.get(position)).createSensorView();
                if(gGroup == 1)
                    gateway = true;
            }
            else
            {
                sensorview = new Sensor(getActivity(),gAssociateSensor.get(position)).createSensorView();
                // Member tiles hide their second text line; gateway tiles keep it.
                TextView text2 = (TextView)sensorview.findViewById(R.id.textView2);
                text2.setVisibility(View.INVISIBLE);
            }
            // The gateway tile in group 1 gets no drag handler, so it cannot be dragged to the
            // discard image; in other groups it can.
            if (!gateway)
                SetAssociateDeviceDrag(position, sensorview);

            return sensorview;
        }
    }

    /**
     * A long-press on a grid tile leaves add-sensor mode and starts the drag. On drag start it
     * records the member at position and marks the drag as coming from the grid, which the grid
     * drop and the discard image both check. The position is the one captured when the tile was
     * bound.
     */
    public void SetAssociateDeviceDrag(final int position,View sensorview){
        sensorview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (MainActivity.gAssociateAddSensorFlag) {
                    MainActivity.AddSensorEnd(getActivity());
                }

                Sensor.showShadow(getActivity(), v);
                v.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {
                        switch (dragEvent.getAction()) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                gDragSensor = gAssociateSensor.get(position);
                                gDragGoupSensor = true;
                                return true;

                            case DragEvent.ACTION_DRAG_ENTERED:
                            case DragEvent.ACTION_DRAG_LOCATION:
                            case DragEvent.ACTION_DROP:
                            case DragEvent.ACTION_DRAG_EXITED:
                                return true;

                            case DragEvent.ACTION_DRAG_ENDED:
                                // Clearing the mark on drag end lets the next drag from the home
                                // screen be accepted by the grid again.
                                view.setOnDragListener(null);
                                gDragGoupSensor = false;
                                return true;
                        }

                        return false;
                    }


                });

                return true;
            }
        });

    }


    /**
     * Resets all ten labels to black so that only the label clicked next stays highlighted.
     */
    public void ClearTextColor()
    {
        group1.setTextColor(Color.parseColor("#000000"));
        group2.setTextColor(Color.parseColor("#000000"));
        group3.setTextColor(Color.parseColor("#000000"));
        group4.setTextColor(Color.parseColor("#000000"));
        group5.setTextColor(Color.parseColor("#000000"));
        group6.setTextColor(Color.parseColor("#000000"));
        group7.setTextColor(Color.parseColor("#000000"));
        group8.setTextColor(Color.parseColor("#000000"));
        group9.setTextColor(Color.parseColor("#000000"));
        group10.setTextColor(Color.parseColor("#000000"));
    }


    /**
     * Shows the wake-up notice with a checkbox. Any change to the checkbox, checking or
     * unchecking, turns the notice off both in storage and in MainActivity.gShowAssociateWakeUpMsg
     * for this session.
     */
    public static void ShowWakeUpMessage(final Context ctx)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view =  LayoutInflater.from(ctx).inflate(R.layout.dialog_wake_up_msg, null);
        CheckBox show = (CheckBox)view.findViewById(R.id.checkbox_show);

        builder.setView(view);
        builder.setTitle("Info");

        show.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LocalStorageManager.setGroupFlag(ctx,false);
                MainActivity.gShowAssociateWakeUpMsg = false;
            }
        });

        builder.setPositiveButton(R.string.dialog_ok
                , new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        builder.create().dismiss();

                    }
                });

        builder.create().show();
    }
}
