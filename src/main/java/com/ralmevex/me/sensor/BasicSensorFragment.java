/*
 * Builds the detail screen for one sensor channel. When the activity exists, it adds a clear
 * button above the log list and puts settings and back buttons into the enclosing parent; tapping
 * the title opens a rename dialog. The settings menu offers entries chosen by
 * MainActivity.gGatewayVersion and the channel's functype, and each entry opens its own dialog:
 * raw config read/write over HTTP, group association, a user-code keypad, a security toggle,
 * notification toggles or device removal. Almost all device changes go through static
 * NetworkManager calls, and state is shared through static fields here and on MainActivity.
 * setSensor must be called before the view is created, because nearly every method dereferences
 * getSensor().
 */
package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.fragment.AssociateFragment;
import com.ralmevex.me.fragment.BaseFragment;
import com.ralmevex.me.fragment.CheckBoxFragment;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasicSensorFragment extends Fragment {

    /**
     * Container of this fragment's root view. The settings and back buttons are added to it, and
     * hiding it together with the root closes the screen. It stays null if onActivityCreated
     * returns early.
     */
    ViewGroup parent;
    protected TextView titleText;

    /**
     * Set to true once removal is confirmed with the right password and never reset here. It is
     * static, so code outside the fragment can read it.
     */
    public static boolean gRemoveDeviceFlag = false;
    /**
     * Cleared when Get is pressed and set again by the 3-second timer just before the second
     * GetUserCode request.
     */
    public static boolean gUserCodeGet=false;
    /**
     * Static, so it always points at the code button of the most recently built keypad dialog;
     * each InitialUserCodeButton call replaces it.
     */
    public static Button usercode;
    /**
     * Both flags are reset to false each time the settings menu opens and turn true only when the
     * matching menu entry is added.
     */
    public static boolean gUsercode=false;
    public static boolean gSecurity=false;
    /**
     * Decides which field keypad digits go to. When both are false, InputNumber picks the field
     * from what has already been typed.
     */
    public boolean gFocusUserID = false;
    public boolean gFocusUserCode = false;
    /**
     * Hold the latest 2-second timers started from the settings menu; a new choice replaces the
     * reference without cancelling the old timer.
     */
    public static CountDownTimer gNotifyMSG = null;
    public static CountDownTimer gSecurityMSG = null;
    Button userid,remove,get,set;
    Button zero,one,two,three,four,five,six,seven,eight,nine;
    /**
     * Digit buttons in order zero to nine, so a list index equals the digit it enters;
     * SetNumberClick and the alpha reset rely on this.
     */
    ArrayList<Button> btnlist=new ArrayList<Button>();

    private Sensor sensor;

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a title view in the layout, the method returns here, so no clear, settings or
        // back buttons are added and parent stays null.
        super.onActivityCreated(savedInstanceState);

        titleText = (TextView) getView().findViewById(R.id.title);
        if (titleText == null) {
            return;
        }

        // Throws if setSensor was not called first, since the channel is read straight from the
        // sensor.
        titleText.setText(getSensor().getChannel().name);
        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTitleName(titleText);
            }
        });


        final LoggerListView listView = (LoggerListView) getView().findViewById(R.id.listView1);
        ImageView btnClear = getClearButton();

        final ViewGroup viewGroup = (ViewGroup)getView();
        // Inserting at the list's own index pushes the list down one slot, so the clear button
        // sits directly above it. Its LinearLayout params take effect when the root is a
        // LinearLayout.
        int index = viewGroup.indexOfChild(listView);
        viewGroup.addView(btnClear, index);

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the logger's entries and then refreshes it so the empty state is drawn.
                listView.clear();
                listView.updateLogger();
            }
        });


        // The settings and back buttons are placed outside the fragment's root so they overlay it
        // from the parent container.
        parent = (ViewGroup) viewGroup.getParent();

        ImageView btnSetting = getSettingButton();
        btnSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSettingChose();
            }
        });
        parent.addView(btnSetting);

        Button btnBack = getBackButton();
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the back button itself and the parent, which closes the whole sensor
                // screen without popping any fragment.
                v.setVisibility(View.GONE);
                parent.setVisibility(View.GONE);
            }
        });
        parent.addView(btnBack);
        // The association group count is requested only when the gateway version is not 2 and the
        // device uid is not 1.
        if (MainActivity.gGatewayVersion != 2 && getSensor().getDevice().uid != 1) {
            NetworkManager.GetAssociateGroupNumber(getActivity(), getSensor().getDevice().uid);
        }

    }

    /**
     * Builds a 45dp square clear icon with a 20dp end margin and end gravity. For example, at
     * density 2.0 the button is 90px and the margin 40px; float results are truncated by the int
     * cast.
     */
    public ImageView getClearButton() {
        ImageView btnClear = new ImageView(getActivity());
        btnClear.setImageResource(R.drawable.ic_clear);

        final Resources r = this.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(px, px);
        layoutParams.setMargins(0, 0, padding, 0);
        layoutParams.gravity = Gravity.END;

        btnClear.setLayoutParams(layoutParams);
        return btnClear;
    }

    /**
     * Builds a 45dp square settings icon with 45dp top and end margins, so it sits near the
     * top-end corner of a FrameLayout parent.
     */
    public ImageView getSettingButton() {
        ImageView btnSetting = new ImageView(getActivity());
        btnSetting.setImageResource(R.drawable.ic_setting_grey);

        final Resources r = this.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(px, px);
        layoutParams.setMargins(0, padding, padding, 0);
        layoutParams.gravity = Gravity.END;

        btnSetting.setLayoutParams(layoutParams);
        return btnSetting;
    }

    /**
     * Builds a 45dp square back button with a 30dp left margin and a 45dp top margin. For example,
     * at density 1.5 these are 67px (67.5 truncated), 45px and 67px.
     */
    public Button getBackButton() {
        Button button = new Button(getActivity());
        button.setBackgroundResource(R.drawable.backward);

        final Resources r = this.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int paddingHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int paddingWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(px, px);
        layoutParams.setMargins(paddingWidth, paddingHeight, 0, 0);
        layoutParams.gravity = Gravity.LEFT;

        button.setLayoutParams(layoutParams);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested again on every resume so that the root view's key listener keeps
        // receiving the back key.
        getFocus();
    }

    /**
     * Opens a rename dialog prefilled with the current title and with the cursor at the end. The
     * new name goes to the title view, to MainActivity.targetNames, to sensor observers and to the
     * gateway through JsonSetAll.
     */
    public void changeTitleName(TextView titleText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater. inflate(R.layout.dialog_sensor_change_name, null);
        final EditText titleEdit = (EditText) view.findViewById(R.id.editText1);
        CharSequence text = titleText. getText();

        titleEdit. setText(text);
        titleEdit. setSelection(text.length());
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                String value = titleEdit.getText().toString();
                // Only a fully empty string is rejected: a name of spaces passes. The toast
                // appears, but the dialog still closes because it is a positive button.
                if (value. equals("")) {
                    Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
                } else {
                    titleText. setText(value);
                    // The key combines interface uid, device uid and channel id, so each channel
                    // has its own name entry.
                    MainActivity.targetNames.put(NetworkManager.composeTargetName(
                            sensor.getInterface().uid,
                            sensor.getDevice().uid,
                            sensor.getChannel().chid),
                            value);

                    // Runs after the map update so that observers refreshing names see the new
                    // value.
                    SensorObservable.sSensorObservable.changeAllSensorName();

                    JSONObject jTargetNames = new JSONObject();
                    try{
                        jTargetNames.put(NetworkManager.composeTargetName(
                                        sensor.getInterface().uid,
                                        sensor.getDevice().uid,
                                        sensor.getChannel().chid),
                                value);

                        JSONObject jSet = new JSONObject();
                        jSet.put("targetNames", jTargetNames);

                        // Sends {"targetNames":{key:name}}. A failure here is only logged, and the
                        // local rename stays in place.
                        NetworkManager.JsonSetAll(jSet);
                    } catch (Exception e) {
                        Log.e("changeTitleName","Error: "+e.getMessage());
                    }

                }
            }});

        builder.setNegativeButton(R.string.dialog_cancel,null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog with key and value fields: Read fills the value from the device, Write sends
     * the pair and Done closes. The dialog is created before the listeners are wired so that Done
     * can dismiss it.
     */
    public void Config()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_sensor_setting, null);
        final EditText param = (EditText) view.findViewById(R.id.param);
        final EditText value = (EditText) view.findViewById(R.id.value);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        view.findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_read).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only keys send nothing.
                if (TextUtils.getTrimmedLength(param.getText()) == 0) {
                    return;
                }

                // Sends a GET to sdk.cgi with a URL-encoded json query parameter of the form
                // {"control":{"cmd":"getconfig","uid":..,"chid":..,"datas":[{"key":..}]}}, plus a
                // random rand value so each request URL differs.
                String host = "http://" + NetworkManager.ip + "/sdk.cgi";
                JSONObject j = new JSONObject();
                try {
                    JSONObject jControl = new JSONObject();
                    jControl.put("cmd","getconfig");
                    jControl.put("uid",getSensor().getDevice().uid);
                    jControl.put("chid",getSensor().getChannel().chid);

                    JSONObject jData = new JSONObject();
                    jData.put("key", param.getText().toString());

                    JSONArray jDatas = new JSONArray();
                    jDatas.put(jData);
                    jControl.put("datas",jDatas);

                    j.put("control", jControl);
                } catch (JSONException e) {
                    // On a JSON error the stack trace is printed and the request is still sent
                    // with whatever was built.
                    e.printStackTrace();
                }

                String encodeJson = Uri.encode(j.toString());
                final String url = host + "?json=" + encodeJson + "&rand=" + Math.abs(new Random().nextInt());

                // The HTTP call runs on a background thread, and onPostExecute writes the result
                // back on the UI thread.
                new AsyncTask<Void, Void, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        String val = "";
                        try{
                            HttpClient httpClient = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = httpClient.execute(httpGet);
                            String responseS = EntityUtils.toString(response.getEntity());

                            // Expects {"control":{"datas":[{"val":..}]}} and reads the first
                            // entry. A network error, a missing key or an empty array all return
                            // an empty string.
                            JSONObject json = new JSONObject(responseS);
                            JSONObject control = json.getJSONObject("control");
                            JSONArray datas = control.getJSONArray("datas");
                            JSONObject data = datas.getJSONObject(0);
                            val = data.getString("val");
                        } catch (Exception e){
                            e.printStackTrace();
                            val = "";
                        }
                        return val;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // On failure the value field is cleared, because the empty string is
                        // written as is.
                        value.setText(s);
                        //for display Wake Up Msg
                        for (int functionType : BaseFragment.BATTERY_SENSOR) {
                            // The wake-up message opens once for each BATTERY_SENSOR entry equal
                            // to the channel's functype, and only while
                            // MainActivity.gShowConfigWakeUpMsg is true.
                            if ((getSensor().getChannel().functype == functionType) && MainActivity.gShowConfigWakeUpMsg) {
                                ShowWakeUpMessage();
                            }
                        }
                    }
                }.execute();
            }
        });

        view.findViewById(R.id.btn_write).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Write needs both a non-blank key and a non-blank value.
                if ((TextUtils.getTrimmedLength(param.getText()) == 0) ||
                        (TextUtils.getTrimmedLength(value.getText()) == 0)) {
                    return;
                }

                String host = "http://" + NetworkManager.ip + "/sdk.cgi";
                JSONObject j = new JSONObject();
                try {
                    JSONObject jControl = new JSONObject();
                    // Same request shape as Read, but with cmd setconfig and a val beside the key.
                    jControl.put("cmd","setconfig");
                    jControl.put("uid",getSensor().getDevice().uid);
                    jControl.put("chid",getSensor().getChannel().chid);

                    JSONObject jData = new JSONObject();
                    jData.put("key", param.getText().toString());
                    jData.put("val", value.getText().toString());

                    JSONArray jDatas = new JSONArray();
                    jDatas.put(jData);
                    jControl.put("datas",jDatas);

                    j.put("control", jControl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String encodeJson = Uri.encode(j.toString());
                final String url = host + "?json=" + encodeJson + "&rand=" + Math.abs(new Random().nextInt());

                new AsyncTask<Void, Void, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        String val = "";
                        try{

                            HttpClient httpClient = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = httpClient.execute(httpGet);
                            String responseS = EntityUtils.toString(response.getEntity());
                            Log.e("response_dev",responseS);
                            // The raw body is returned, so any non-empty body counts as completed
                            // whatever it contains.
                            val = responseS;

                        } catch (Exception e){
                            e.printStackTrace();
                            val = "";
                        }
                        return val;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // An empty result means the request failed.
                        Toast.makeText(getActivity(), s.length() == 0 ? R.string.toast_error_server_disconnected
                                : R.string.toast_completed, Toast.LENGTH_LONG).show();

                        //for display Wake Up Msg
                        for (int functionType : BaseFragment.BATTERY_SENSOR) {
                            // Same wake-up check as after Read, so battery sensors show the
                            // reminder after a write too.
                            if ((getSensor().getChannel().functype == functionType) && MainActivity.gShowConfigWakeUpMsg) {
                                ShowWakeUpMessage();
                            }
                        }
                    }
                }.execute();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the settings menu. A gateway version other than 1 offers only Config. Version 1 adds
     * Group, Delete when clear_all is 1, and entries by functype. For example, a DoorWindow
     * channel with clear_all 0 gets Config, Group, Security and Set notification.
     */
    public void ShowSettingChose()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Setting");
        final ArrayList<String> items=new ArrayList<String>();
        int functype = getSensor().getChannel().functype;

        gUsercode=false;
        gSecurity=false;
        if (MainActivity.gGatewayVersion != 1) {
            items.add(getContext().getString(R.string.text_config));
        } else {
            items.add(getContext().getString(R.string.text_config));
            items.add(getContext().getString(R.string.text_group));
            if (CheckBoxFragment.checkBoxInfo.clear_all == 1){
                items.add(getContext().getString(R.string.delete));
            }
            if (functype == Sensor.DoorLock) {
                items.add(getContext().getString(R.string.text_set_user_code));
                gUsercode = true;
            }
            // Security is offered only for Remote, PIR and DoorWindow channels.
            if (functype == Sensor.Remote || functype == Sensor.PIR ||functype == Sensor.DoorWindow) {
                items.add(getContext().getString(R.string.text_security));
                gSecurity= true;
            }
            if (functype == Sensor.Temperature || functype == Sensor.Illumination || functype == Sensor.DoorWindow
                    || functype == Sensor.PIR || functype == Sensor.Humidity || functype == Sensor.Smoke
                    || functype == Sensor.Flood || functype == Sensor.Siren || functype == Sensor.Remote
                    || functype == Sensor.SmartButton || functype == Sensor.DoorLock) {
                items.add(getContext().getString(R.string.text_set_notification));
            }
        }


        // -1 means no item starts checked. The chosen item is matched by comparing its label,
        // because the list's contents and positions change with the gateway and the functype.
        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                if(items.get(which).equals(getContext().getString(R.string.text_config))) {
                    Config();
                }else if(items.get(which).equals(getContext().getString(R.string.text_group))) {
                    // Uses the activity's framework fragment manager and adds the swap to the back
                    // stack, so back returns from the association screen.
                    getActivity().getFragmentManager().beginTransaction().addToBackStack(null)
                            .replace(R.id.fragment_container_sensor, AssociateFragment.newInstance(getSensor()))
                            .commit();
                }else if(items.get(which).equals(getContext().getString(R.string.text_set_user_code))) {
                    UserCode();
                }else if(items.get(which).equals(getContext().getString(R.string.text_security))) {
                    // Requests the device and records which uid and channel the reply concerns,
                    // with gIsSecurity true. gIsMSGShow is reset so the timer can tell whether it
                    // has turned true in the meantime.
                    NetworkManager.getDevice(getActivity(), getSensor().getDevice().uid);
                    MainActivity.gDeviceChid = getSensor().getChannel().chid;
                    MainActivity.gDeviceUid = getSensor().getDevice().uid;
                    MainActivity.gIsSecurity = true;
                    MainActivity.gIsMSGShow = false;
                    // After 2000ms, SetSecurity opens only if MainActivity.gIsMSGShow is still
                    // false; the 1000ms ticks do nothing.
                    gSecurityMSG = new CountDownTimer(2000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (!MainActivity.gIsMSGShow) {
                                Log.e("ice", "Show Security");
                                SetSecurity();
                            }

                        }
                    }.start();
                }else if(items.get(which).equals(getContext().getString(R.string.text_set_notification))) {
                    // Same sequence as Security, but with gIsSecurity false, and the timer opens
                    // SetNotification instead.
                    NetworkManager.getDevice(getActivity(), getSensor().getDevice().uid);
                    MainActivity.gDeviceChid = getSensor().getChannel().chid;
                    MainActivity.gDeviceUid = getSensor().getDevice().uid;
                    MainActivity.gIsSecurity = false;
                    MainActivity.gIsMSGShow = false;
                    gNotifyMSG = new CountDownTimer(2000, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            if (!MainActivity.gIsMSGShow) {
                                Log.e("ice", "Show Notification");
                                SetNotification(getActivity());

                            }
                        }
                    }.start();

                }
                else if(items.get(which).equals(getContext().getString(R.string.delete))) {
                    ShowRemoveDeviceCheck();
                }

                // The menu closes after any choice, including the ones that only start a timer.
                dialog.dismiss();

            }
        });
        builder.create().show();
    }



    /**
     * Removal needs two steps: a confirm dialog, then a password dialog. A wrong password only
     * shows a toast; the right one sets gRemoveDeviceFlag, sends RemoveDevice and hides the
     * screen.
     */
    public void ShowRemoveDeviceCheck() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove");
        builder.setMessage("Remove Device");
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder password = new AlertDialog.Builder(getActivity());
                password.setTitle(R.string.toast_error_please_input_password);

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setView(input);

                password.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String m_Text = input.getText().toString();
                        // Compared exactly, case-sensitive and untrimmed, with
                        // NetworkManager.password.
                        if (!m_Text.equals(NetworkManager.password)) {
                            Toast.makeText(getActivity(), R.string.toast_error_password_not_correct, Toast.LENGTH_LONG).show();
                        } else {
                            gRemoveDeviceFlag = true;
                            Toast.makeText(getActivity(), "Device is removing", Toast.LENGTH_LONG).show();
                            NetworkManager.RemoveDevice(getActivity(), getSensor().getDevice().uid);

                            // Hides the root and the parent right away, without waiting for the
                            // removal to complete.
                            getView().setVisibility(View.GONE);
                            parent.setVisibility(View.GONE);
                        }
                    }
                });

                password.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                password.show();
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Makes the root focusable in touch mode and focuses it so its key listener receives the back
     * key, which hides the screen. Other keys return false and pass through.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // The event action is not checked, so both the down and the up event of the back
                // key run this branch.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    v.setVisibility(View.GONE);
                    // parent is null when onActivityCreated returned early for a missing title; in
                    // that case the exception is logged and the key is still consumed.
                    try{
                        parent.setVisibility(View.GONE);
                    }catch(Exception e){
                        Log.e("getFocus","Error: "+e.getMessage());
                    }
                    return true;
                }
                return false;
            }
        } );
    }

    /**
     * Opens the user-code keypad dialog; all its behaviour is wired by InitialUserCodeButton
     * before the dialog is shown.
     */
    private void UserCode()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_user_code, null);

        InitialUserCodeButton(view);

        builder.setView(view);
        builder.setTitle(getString(R.string.text_user_code));
        builder.create().show();
    }


    private void InitialUserCodeButton(View view)
    {
        // These fields are replaced each time the dialog opens, so listeners always act on the
        // current dialog's buttons.
        userid=(Button)view.findViewById(R.id.userid);
        usercode=(Button)view.findViewById(R.id.usercode);
        remove=(Button)view.findViewById(R.id.remove);
        get=(Button)view.findViewById(R.id.get);
        set=(Button)view.findViewById(R.id.set);


        one=(Button)view.findViewById(R.id.one);
        two=(Button)view.findViewById(R.id.two);
        three=(Button)view.findViewById(R.id.three);
        four=(Button)view.findViewById(R.id.four);
        five=(Button)view.findViewById(R.id.five);
        six=(Button)view.findViewById(R.id.six);
        seven=(Button)view.findViewById(R.id.seven);
        eight=(Button)view.findViewById(R.id.eight);
        nine=(Button)view.findViewById(R.id.nine);
        zero=(Button)view.findViewById(R.id.zero);

        // Cleared first so that reopening the dialog does not keep stale buttons; the add order
        // keeps index equal to digit.
        btnlist.clear();
        btnlist.add(zero);
        btnlist.add(one);
        btnlist.add(two);
        btnlist.add(three);
        btnlist.add(four);
        btnlist.add(five);
        btnlist.add(six);
        btnlist.add(seven);
        btnlist.add(eight);
        btnlist.add(nine);

        // Each new dialog starts with no field focused, so the first digit goes where
        // InputNumber's no-focus rules send it.
        gFocusUserID=false;
        gFocusUserCode=false;

        //UserID
        userid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a field clears it and sends the following digits there.
                userid.setText("");
                gFocusUserID=true;
                gFocusUserCode=false;
            }
        });

        //UserCode
        usercode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                usercode.setText("");
                gFocusUserID=false;
                gFocusUserCode=true;
            }
        });

        //Number
        for(int i=0;i<btnlist.size();i++)
        {
            // The loop index is passed as the digit value for that button.
            SetNumberClick(btnlist.get(i),i);
        }


        //Get
        get.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get clears the code display and asks for the user id's code; an empty id is sent
                // as 0. Three seconds later it sets gUserCodeGet and asks again.
                gUserCodeGet=false;
                usercode.setText(null);
                int userID=0;
                if(!userid.getText().toString().equals("")) userID=Integer.parseInt(userid.getText().toString());
                NetworkManager.GetUserCode(getActivity(),getSensor().getDevice().uid,userID);

                // Captured so the delayed request uses the id from when Get was pressed, even if
                // the field changes.
                final int requestedUserID=userID;
                // Count down 3s
                new CountDownTimer(3000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                            gUserCodeGet = true;
                            NetworkManager.GetUserCode(getActivity(), getSensor().getDevice().uid, requestedUserID);
                    }
                }.start();

            }
        });

        //Set
        set.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String code=usercode.getText().toString();
                // Set needs a 4-character code that is not the placeholder "- - - -" and a
                // non-empty user id.
                if (!code.equals("- - - -")
                        && code.length()==4
                        && userid.getText().toString().length()!=0) {
                    int uid = getSensor().getDevice().uid;
                    int userID = Integer.parseInt(userid.getText().toString());
                    // Each char is widened to its character code rather than its digit value: for
                    // example, code "1234" sends 49, 50, 51 and 52.
                    int code1 = code.charAt(0);
                    int code2 = code.charAt(1);
                    int code3 = code.charAt(2);
                    int code4 = code.charAt(3);
                    NetworkManager.SetUserCode(getActivity(),uid,userID,code1,code2,code3,code4);
                }
            }
        });
        //Remove
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int userID=0;
                // As in Get, an empty user id is sent as 0.
                if(!userid.getText().toString().equals("")) userID=Integer.parseInt(userid.getText().toString());
                NetworkManager.RemoveUserCode(getActivity(),getSensor().getDevice().uid,userID);
            }
        });

    }
    /**
     * On a tap, enters the digit, dims that button to alpha 100 of 255, and after 100ms restores
     * all ten buttons. mutate() keeps the alpha change from reaching other views that share the
     * same background drawable.
     */
    public void SetNumberClick(Button btn,final int val)
    {
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputNumber(val);
                switch(val){
                    case 0:
                        zero.getBackground().mutate().setAlpha(100);
                        break;
                    case 1:
                        one.getBackground().mutate().setAlpha(100);
                        break;
                    case 2:
                        two.getBackground().mutate().setAlpha(100);
                        break;
                    case 3:
                        three.getBackground().mutate().setAlpha(100);
                        break;
                    case 4:
                        four.getBackground().mutate().setAlpha(100);
                        break;
                    case 5:
                        five.getBackground().mutate().setAlpha(100);
                        break;
                    case 6:
                        six.getBackground().mutate().setAlpha(100);
                        break;
                    case 7:
                        seven.getBackground().mutate().setAlpha(100);
                        break;
                    case 8:
                        eight.getBackground().mutate().setAlpha(100);
                        break;
                    case 9:
                        nine.getBackground().mutate().setAlpha(100);
                        break;

                }
                // Count down 100ms
                new CountDownTimer(100, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // Resets every digit button, not only the pressed one, so quick taps on
                        // several digits all end fully opaque.
                        for(int i=0;i<btnlist.size();i++) btnlist.get(i).getBackground().mutate().setAlpha(255);
                    }
                }.start();
            }
        });
    }
    /**
     * Builds a user id of at most two digits and a code of at most four. When both fields are
     * empty the focus is dropped. Ids reach at most 1 to 20: only 1 or 2 can start a two-digit id
     * with 0, only 1 can take 1 to 9, and 0 on an empty id does nothing.
     */
    public void InputNumber(int val)
    {
        String useridtext=userid.getText().toString();
        String usercodetext=usercode.getText().toString();
        if(usercodetext.length()==0 && useridtext.length()==0) {
            gFocusUserID=false;
            gFocusUserCode=false;
        }

        switch (val) {
            case 0:
                // In the id field, 0 is appended only after a single 1 or 2, giving 10 or 20.
                // After any other single digit, or after two digits, the code restarts as "0" and
                // focus moves to the code.
                if(gFocusUserID)
                {
                    if(useridtext.length()!=0) {
                        if (useridtext.length() < 2) {
                            if (useridtext.length() == 1) {
                                if (useridtext.charAt(0) == '2' || useridtext.charAt(0) == '1') {
                                    userid.setText(useridtext + val);
                                } else {
                                    if (usercodetext.length() < 4) {
                                        usercode.setText("" + val);
                                        gFocusUserCode = true;
                                        gFocusUserID = false;
                                    }
                                }
                            } else userid.setText(useridtext + val);
                        }
                        else if (usercodetext.length() < 4) {
                            usercode.setText("" + val);
                            gFocusUserCode = true;
                            gFocusUserID = false;
                        }
                    }
                }
                else if(gFocusUserCode){
                    // A focused code field grows by one digit until it has four; further digits
                    // are ignored.
                    if (usercodetext.length() < 4) usercode.setText(usercodetext + val);
                }
                else {
                    // With no focus, an empty id ignores 0. After a single 1 or 2 it makes 10 or
                    // 20, another single digit restarts the code as "0", and after two id digits
                    // the 0 is appended to the code.
                    if(useridtext.length()!=0) {
                        if (useridtext.length() < 2) {
                            if (useridtext.length() == 1) {
                                if (useridtext.charAt(0) == '2' || useridtext.charAt(0) == '1') {
                                    userid.setText(useridtext + val);
                                } else {
                                    if (usercodetext.length() < 4) {
                                        usercode.setText("" + val);
                                        gFocusUserCode = true;
                                        gFocusUserID = false;
                                    }
                                }
                            } else userid.setText(useridtext + val);
                        } else if (usercodetext.length() < 4) usercode.setText(usercodetext + val);

                    }
                }
                break;
            default:
                // In the id field, 1 to 9 is appended only after a single 1, giving 11 to 19. An
                // empty id takes the digit, and in every other case the code restarts with the
                // digit and focus moves to it.
                if(gFocusUserID) {
                    if (useridtext.length() < 2) {
                        if (useridtext.length() == 1) {
                            if (useridtext.charAt(0) == '1') {
                                userid.setText(useridtext + val);
                            } else {
                                if (usercodetext.length() < 4) {
                                    usercode.setText("" + val);
                                    gFocusUserCode = true;
                                    gFocusUserID = false;
                                }
                            }
                        } else userid.setText(useridtext + val);
                    }else {
                        if (usercodetext.length() < 4) {
                            usercode.setText("" + val);
                            gFocusUserCode = true;
                            gFocusUserID = false;
                        }
                    }

                }
                else if(gFocusUserCode){
                    if (usercodetext.length() < 4) usercode.setText(usercodetext + val);
                }
                else{

                    // With no focus: for example, pressing 1, 5, 3 gives id 15 and code 3, while
                    // 2, 5 gives id 2 and code 5 with focus on the code. After a single digit 3 to
                    // 9, the next digit is appended to the code without moving focus.
                    if (useridtext.length() < 2) {
                        if(useridtext.length()==1){
                            if (useridtext.charAt(0) == '2') {
                                if (usercodetext.length() < 4) {
                                    usercode.setText("" + val);
                                    gFocusUserCode = true;
                                    gFocusUserID = false;
                                }
                            } else if (useridtext.charAt(0) == '1') {
                                userid.setText(useridtext + val);
                            } else {
                                if (usercodetext.length() < 4) usercode.setText(usercodetext + val);
                            }
                        } else userid.setText(useridtext + val);
                    }
                    else {
                        if (usercodetext.length() < 4) usercode.setText(usercodetext + val);
                    }

                }
                break;
        }
    }

    /**
     * Shows the wake-up reminder. Any change to its checkbox, checking or unchecking, stores false
     * through LocalStorageManager and clears MainActivity.gShowConfigWakeUpMsg, so Config stops
     * showing the reminder.
     */
    public void ShowWakeUpMessage()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_wake_up_msg, null);
        CheckBox show = (CheckBox) view.findViewById(R.id.checkbox_show);
        builder.setView(view);
        builder.setTitle("Info");

        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new checked state is ignored; any change turns the reminder off.
                LocalStorageManager.setConfigFlag(getActivity(), false);
                MainActivity.gShowConfigWakeUpMsg = false;
            }
        });

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Reuses the wake-up layout with its message block hidden and shows one checkbox for the
     * channel's mainscene. Toggling edits the channel object right away, OK sends the value
     * through SetMainScene, and Cancel restores it.
     */
    private void SetSecurity()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_wake_up_msg, null);
        LinearLayout list=(LinearLayout)view.findViewById(R.id.msg);
        CheckBox show = (CheckBox) view.findViewById(R.id.checkbox_show);

        // The checkbox text depends only on whether the channel is a Remote; PIR and DoorWindow
        // share the other text.
        if(getSensor().getChannel().functype == Sensor.Remote) show.setText("Allow PSR03 to turn home security alarm on/off.");
        else show.setText("Allow Door/PIR sensor to trigger home security alarm.");


        // mainscene 0 shows as checked, and 1 as unchecked. Cancel puts back the value shown first.
        final int mainscene = getSensor().getChannel().mainscene;
        // The initial check state is set before the listener is attached, so setting it does not
        // write mainscene.
        if(getSensor().getChannel().mainscene == 0) show.setChecked(true);
        else show.setChecked(false);

        list.setVisibility(View.GONE);
        builder.setView(view);
        builder.setTitle("Info");

        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) getSensor().getChannel().mainscene = 0;
                else getSensor().getChannel().mainscene = 1;
            }
        });

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends whatever mainscene holds at this moment, which the checkbox listener has
                // already updated.
                NetworkManager.SetMainScene(getActivity(),getSensor().getDevice().uid,getSensor().getChannel().mainscene,getSensor().getChannel().chid);
            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSensor().getChannel().mainscene = mainscene;
                builder.create().dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * Edits the low-battery and tamper settings. Both are read from and written to the device's
     * first channel, not to this channel. The checkboxes change those fields right away, OK sends
     * both, and Cancel restores the values read when the dialog opened.
     */
    private void SetNotification(final Context ctx)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.dialog_notification_checkbox, null);
        CheckBox checkbox_lowbat = (CheckBox) view.findViewById(R.id.checkbox_low_bat);
        CheckBox checkbox_tamper = (CheckBox) view.findViewById(R.id.checkbox_tamper);
        builder.setView(view);
        builder.setTitle("Info");

        // Siren channels hide the low-battery option; Remote, SmartButton and DoorLock channels
        // hide the tamper option.
        if(getSensor().getChannel().functype == Sensor.Siren) checkbox_lowbat.setVisibility(View.GONE);
        if((getSensor().getChannel().functype == Sensor.Remote) || (getSensor().getChannel().functype == Sensor.SmartButton) || (getSensor().getChannel().functype == Sensor.DoorLock))
            checkbox_tamper.setVisibility(View.GONE);

        // For both settings, 0 shows as checked and 1 as unchecked. Cancel puts back the values
        // shown first.
        final int lowbattnotify = getSensor().getDevice().channels.get(0).lowbattnotify;
        final int tampernotify = getSensor().getDevice().channels.get(0).tampernotify;
        // Both check states are set before the listeners are attached, so this setup does not
        // write the fields back.
        if(getSensor().getDevice().channels.get(0).lowbattnotify == 0) checkbox_lowbat.setChecked(true);
        else checkbox_lowbat.setChecked(false);


        if(getSensor().getDevice().channels.get(0).tampernotify == 0) checkbox_tamper.setChecked(true);
        else checkbox_tamper.setChecked(false);


       checkbox_lowbat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) getSensor().getDevice().channels.get(0).lowbattnotify = 0;
                else getSensor().getDevice().channels.get(0).lowbattnotify = 1;
            }
        });


        checkbox_tamper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) getSensor().getDevice().channels.get(0).tampernotify = 0;
                else getSensor().getDevice().channels.get(0).tampernotify = 1;
            }
        });

        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both settings are always sent with a final argument of 0; a hidden checkbox's
                // field is sent unchanged.
                NetworkManager.SetLowBatNotify(ctx,getSensor().getDevice().uid,getSensor().getDevice().channels.get(0).lowbattnotify,0);
                NetworkManager.SetTamperNotify(ctx,getSensor().getDevice().uid,getSensor().getDevice().channels.get(0).tampernotify,0);

            }
        });

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores both fields to their values from when the dialog opened, undoing any
                // toggles made while it was open.
                getSensor().getDevice().channels.get(0).lowbattnotify = lowbattnotify;
                getSensor().getDevice().channels.get(0).tampernotify = tampernotify;
                builder.create().dismiss();
            }
        });

        builder.create().show();

    }
}
