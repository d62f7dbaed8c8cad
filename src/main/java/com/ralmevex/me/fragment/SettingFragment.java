/*
 * Runs the settings screen for a home-automation gateway. It shows app and gateway details,
 * mirrors a shared set of option flags into checkboxes, and changes gateway configuration through
 * plain HTTP GET requests to network.cgi at NetworkManager.ip. Each remote change runs in an
 * AsyncTask: doInBackground sends one or more commands in a fixed order, usually ending with a
 * commit command, and onPostExecute dismisses its progress dialog and updates the screen. Wi-Fi
 * changes go from a mode-choice dialog to an input or SSID-list dialog, then to a set task, then
 * to a delayed refresh through GetWifiModeSSID or a local broadcast handled by wifiReceiver. NTP
 * values are read into fields, edited in a dialog and written back by SettingNTPTask, while
 * checkbox flags live in CheckBoxFragment.checkBoxInfo and are pushed with
 * NetworkManager.SetCheckBox on each user toggle.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.NTP;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.home.automation.pad.BaseActivity;
import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.GlobalVariable;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.home.automation.pad.WebActivity;
import com.belbezo.android.ProgressHUD;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment {
    /**
     * Same string that registerBroadcast uses as the IntentFilter action, so senders can address
     * wifiReceiver with this constant.
     */
    public static final String RECEIVE_TAG = "SettingFragment";
    /**
     * The option checkboxes are static so the static UpdateCheckbox can reach them. They stay null
     * until onCreateView has run, and each new view replaces them.
     */
    private static CheckBox checkBoxUserLock;
    private static CheckBox checkBoxclear;
    private static CheckBox checkBoxmacro;
    private static CheckBox checkBoxroom;
    private static CheckBox checkBoxscene;
    private static CheckBox checkBoxschedule;
    /**
     * Public and static like the other checkboxes, so other classes can reach the siren checkbox
     * that UpdateCheckbox also re-syncs.
     */
    public static CheckBox gatewaysiren;
    private EditText appVersionEditText;
    private View btnPPPOE;
    private ImageView checkFirmwearImg;
    private TextView connectInfoTextView;
    private TextView debugDeviceId;
    private CheckBox dosceneretry;
    private EditText emailEditText;
    private ImageView gatewayNTPTimeImg;
    private AlertDialog gatewaySearchLanListDialog;
    private EditText gatewayTimeEditText;
    private EditText gatewayUIDEditText;
    private EditText gatewayVersionEditText;
    private GlobalVariable globalVariable;
    private EditText languageEditText;
    private RegisteredDevice mRegisterDevice;
    private EditText nameEditText;
    private AlertDialog ntpSettingDialog;
    private EditText passwordEditText;
    private ImageView securityImg;
    private EditText uidInput;
    /**
     * Read by getDataWhenAppOnCreated: when it is null, that method fetches the timezone from the
     * gateway instead of showing a cached text.
     */
    private String updateTime;
    private AlertDialog uuidDialog;
    private EditText wifiModeEditText;
    /**
     * ntpServerName, syncTime and timezoneCode are shared by GetNTPSettingValueTask, which fills
     * them, and showGatewayTimeDialog, which shows and edits them. If a read fails, the dialog
     * shows these defaults or the last values read.
     */
    private String ntpServerName = "";
    private int syncTime = 0;
    private int timezoneCode = 1;
    /**
     * gSsid and gMode are written by the AP and STA set tasks before they send anything, and read
     * by GetWifiModeSSID after its two delays to build the "MODE" text.
     */
    private String gSsid = "";
    private String gMode = "";
    /**
     * Handles local broadcasts on the "SettingFragment" action. Extras of type "mode" either
     * settle the Wi-Fi text or trigger an SSID lookup, and extras of type "ssid" carry the final
     * mode and SSID to show.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry extras with a "type" key. A missing bundle or type would
            // throw here on the main thread.
            final Bundle bundle = intent.getExtras();
            String type = bundle.getString("type");
            if (type.equals("mode")) {
                String mode = bundle.getString("mode");
                // The gateway reports an unset mode as the literal string "(null)", which is
                // treated like "off" for the early return but does not set the OFF text.
                if ((mode.equals("off")) || (mode.equals("(null)"))) {
                    if (mode.equals("off")) {

                        String text = SettingFragment.this.getString(R.string.setting_mode, "OFF", "");
                        SettingFragment.this.wifiModeEditText.setText(text);
                    } else if (MainActivity.gPlatform.equals("PSC03")) {
                        SettingFragment.this.GetWifiModeSSID();
                    }
                    return;
                }
                // For a real mode value the SSID is requested next. The answer arrives later as
                // another broadcast with type "ssid" and is handled by the branch below.
                NetworkManager.GetWifiSSID(SettingFragment.this.getActivity(), mode);
            } else if (type.equals("ssid")) {
                String ssid = bundle.getString("ssid");
                String mode = bundle.getString("mode");
                // Built from the raw extras: mode "sta" with ssid "Home" gives "STA MODE Home".
                String text = mode.toUpperCase() + " MODE " + ssid;
                SettingFragment.this.wifiModeEditText.setText(text);
            }

        }
    };

    /**
     * Binds every view, registers the broadcast receiver and wires the listeners. Each checkbox is
     * given its stored state before its listener is attached, so loading the screen does not send
     * SetCheckBox for boxes that were only restored.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        View root = inflater.inflate(R.layout.fragment_setting, null);
        nameEditText = ((EditText) root.findViewById(R.id.user_name_edit_text));
        emailEditText = ((EditText) root.findViewById(R.id.email_edit_text));
        passwordEditText = ((EditText) root.findViewById(R.id.password_edit_text));
        languageEditText = ((EditText) root.findViewById(R.id.language_edit_text));
        appVersionEditText = ((EditText) root.findViewById(R.id.app_ver_edit_text));
        gatewayVersionEditText = ((EditText) root.findViewById(R.id.gateway_ver_edit_text));
        gatewayTimeEditText = ((EditText) root.findViewById(R.id.gateway_time_edit_text));
        gatewayNTPTimeImg = ((ImageView) root.findViewById(R.id.gateway_time_img));
        checkFirmwearImg = ((ImageView) root.findViewById(R.id.check_firmware_img));
        wifiModeEditText = ((EditText) root.findViewById(R.id.wifi_mode_edit_text));
        connectInfoTextView = ((TextView) root.findViewById(R.id.connect_info_text_view));
        btnPPPOE = root.findViewById(R.id.btn_pppoe);
        gatewaysiren = (CheckBox) root.findViewById(R.id.checkbox_gateway_siren);
        dosceneretry = (CheckBox) root.findViewById(R.id.checkbox_do_retry);
        // Registered once per created view. onDestroyView unregisters it, so the two calls must
        // stay paired.
        registerBroadcast();
        root.findViewById(R.id.btn_reboot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowRebootMessage();
            }
        });
        root.findViewById(R.id.btn_back_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowBackUpDialog();
            }
        });
        root.findViewById(R.id.btn_restore_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowRestoreMessage();
            }
        });
        root.findViewById(R.id.btn_advance_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // MainActivity.mShouldFinish is cleared before the web page fragment is added to
                // the container. addToBackStack with the name "web" lets the back key pop it off
                // again.
                MainActivity.mShouldFinish = false;
                // The address puts the user admin and NetworkManager.password in the URL's
                // authority part ahead of the gateway IP, so the page opens already signed in with
                // those credentials.
                getActivity().getFragmentManager().beginTransaction().addToBackStack("web").add(R.id.container, WebActivity.newInstance("http://admin:" + NetworkManager.password + "@" + NetworkManager.ip), "web").commit();
            }
        });
        CheckBox directentry = ((CheckBox) root.findViewById(R.id.checkbox_orientaion));
        // The orientation checkbox reads and writes local storage rather than checkBoxInfo, so its
        // state is kept on this device and not sent to the gateway.
        directentry.setChecked(LocalStorageManager.getOrientation(getActivity()));
        directentry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LocalStorageManager.setOrientation(SettingFragment.this.getActivity(), isChecked);
                // After saving the flag the screen logs out, which finishes the activity and
                // starts LoginActivity again.
                SettingFragment.this.logout();
            }
        });

        // When LoginActivity.gAutoRun is set, the orientation option is hidden but keeps its
        // stored value.
        if (LoginActivity.gAutoRun) {
            directentry.setVisibility(View.GONE);
        }

        checkBoxUserLock = ((CheckBox) root.findViewById(R.id.checkbox_userlock));
        // Flags in checkBoxInfo use 1 for on and any other value for off. This box and those below
        // are set before their listeners exist, so nothing is sent here.
        if (CheckBoxFragment.checkBoxInfo.user_lock == 1) {
            checkBoxUserLock.setChecked(true);
        } else {
            checkBoxUserLock.setChecked(false);
        }
        checkBoxUserLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.user_lock = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.user_lock = 0;
                }
                // SetCheckBox receives only the activity, so it works from the whole checkBoxInfo
                // object. Each toggle therefore pushes every flag, not just user_lock.
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });
        checkBoxclear = ((CheckBox) root.findViewById(R.id.checkbox_clear_all_devices));
        if (CheckBoxFragment.checkBoxInfo.clear_all == 1) {
            checkBoxclear.setChecked(true);
        } else {
            checkBoxclear.setChecked(false);
        }
        checkBoxclear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.clear_all = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.clear_all = 0;
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });

        // Clear-all is offered only when the gateway version is 1. On any other version the box is
        // hidden and the flag is forced to 0 and pushed at once, so each view creation on such a
        // gateway sends one SetCheckBox.
        if (MainActivity.gGatewayVersion != 1) {
            checkBoxclear.setVisibility(View.GONE);
            CheckBoxFragment.checkBoxInfo.clear_all = 0;
            NetworkManager.SetCheckBox(getActivity());
        }

        // The directentry variable is reused for a second, unrelated checkbox. The orientation
        // listener above was already attached, so reassigning the local does not affect it.
        directentry = (CheckBox) root.findViewById(R.id.checkbox_driect_entry);
        directentry.setChecked(LocalStorageManager.getDirectentry(getActivity()));
        directentry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LocalStorageManager.setDirectentry(SettingFragment.this.getActivity(), isChecked);
                // Besides local storage, the value is copied into the application-wide
                // GlobalVariable, so the running app sees the change without reading storage
                // again.
                SettingFragment.this.globalVariable.DirectEntry = isChecked;
            }
        });
        checkBoxmacro = ((CheckBox) root.findViewById(R.id.checkbox_programming_macros));
        if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
            checkBoxmacro.setChecked(true);
        } else {
            checkBoxmacro.setChecked(false);
        }
        checkBoxmacro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.pro_macro = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.pro_macro = 0;
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });
        checkBoxroom = ((CheckBox) root.findViewById(R.id.checkbox_programming_rooms));
        if (CheckBoxFragment.checkBoxInfo.pro_room == 1) {
            checkBoxroom.setChecked(true);
        } else {
            checkBoxroom.setChecked(false);
        }
        checkBoxroom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.pro_room = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.pro_room = 0;
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });
        checkBoxschedule = ((CheckBox) root.findViewById(R.id.checkbox_programming_schedule));
        if (CheckBoxFragment.checkBoxInfo.pro_schedule == 1) {
            checkBoxschedule.setChecked(true);
        } else {
            checkBoxschedule.setChecked(false);
        }
        checkBoxschedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.pro_schedule = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.pro_schedule = 0;
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });
        checkBoxscene = ((CheckBox) root.findViewById(R.id.checkbox_programming_scenarios));
        if (CheckBoxFragment.checkBoxInfo.pro_scene == 1) {
            checkBoxscene.setChecked(true);
        } else {
            checkBoxscene.setChecked(false);
        }
        checkBoxscene.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.pro_scene = 1;
                } else {
                    CheckBoxFragment.checkBoxInfo.pro_scene = 0;
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });

        // Scene retry mode is kept in MainActivity.gDoSceneMode (1 on, 0 off) rather than in
        // checkBoxInfo, and is sent with its own NetworkManager call.
        if (MainActivity.gDoSceneMode == 1) {
            dosceneretry.setChecked(true);
        } else {
            dosceneretry.setChecked(false);
        }

        dosceneretry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.gDoSceneMode = 1;
                    NetworkManager.SetDoSceneMode(getActivity(), 1);
                } else {
                    MainActivity.gDoSceneMode = 0;
                    NetworkManager.SetDoSceneMode(getActivity(), 0);
                }
            }
        });

        if (CheckBoxFragment.checkBoxInfo.siren == 1) {
            gatewaysiren.setChecked(true);
        } else {
            gatewaysiren.setChecked(false);
        }
        // Besides storing the siren flag, the listener shows or hides every gateway-siren sensor
        // row in the lists that are currently observed.
        gatewaysiren.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CheckBoxFragment.checkBoxInfo.siren = 1;

                    // Walks SensorObservable.observers by index and picks sensors whose channel
                    // functype is Sensor.GatewaySiren. Each match gets a height of 110 dp
                    // converted to pixels, while its current width is kept.
                    for (int i = 0; i < SensorObservable.observers.size(); i++) {
                        Sensor sensor = SensorObservable.observers.get(i);

                        if (sensor.getChannel().functype == Sensor.GatewaySiren) {
                            sensor.getSensorView().setLayoutParams(new AbsListView.LayoutParams(sensor.getSensorView().getWidth(), Math.round(MainActivity.convertDpToPixel(110.0F, SettingFragment.this.getActivity()))));
                        }
                    }
                } else {
                    CheckBoxFragment.checkBoxInfo.siren = 0;
                    for (int i = 0; i < SensorObservable.observers.size(); i++) {
                        Sensor sensor = SensorObservable.observers.get(i);
                        if (sensor.getChannel().functype == Sensor.GatewaySiren) {
                            // A height of 0 collapses the row but leaves it in the list, so
                            // turning the box back on can restore it without rebuilding the
                            // adapter.
                            sensor.getSensorView().setLayoutParams(new AbsListView.LayoutParams(sensor.getSensorView().getWidth(), 0));
                        }
                    }
                }
                NetworkManager.SetCheckBox(SettingFragment.this.getActivity());
            }
        });

        ((TextView) root.findViewById(R.id.gateway_name)).setText(GatewayManager.name);
        // These fields are display-only. Making them non-focusable stops the keyboard, and the
        // language and Wi-Fi fields instead react to clicks set up in onActivityCreated.
        languageEditText.setFocusable(false);
        String appVersion = LocalStorageManager.getAppVersion(getActivity());
        appVersionEditText.setText(appVersion);
        appVersionEditText.setFocusable(false);
        gatewayVersionEditText.setFocusable(false);
        wifiModeEditText.setFocusable(false);

        // The SSID callback may arrive on a non-UI thread, so the view is updated through
        // runOnUiThread.
        NetworkManager.getSsid(new OnSSIDUpdate() {
            @Override
            public void onUpdate(final String ssid, final String mode) {
                SettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Mode "ap" with ssid "Home" fills the setting_mode string with "AP" and
                        // "Home". For mode "off", in any letter case, the SSID slot is left empty.
                        String text = getString(R.string.setting_mode, mode.toUpperCase(), mode.equalsIgnoreCase("off") ? "" : ssid);

                        wifiModeEditText.setText(text);
                    }
                });
            }
        });

        gatewayTimeEditText.setFocusable(false);
        debugDeviceId = (TextView) root.findViewById(R.id.gcm_id);
        // The device ID view is hidden, but readDataFromLocalStorage still fills its text when a
        // registration ID exists.
        debugDeviceId.setVisibility(View.GONE);
        return root;
    }

    /**
     * Callback type with a single reconnectGateway method.
     */
    public interface CallbackListener {
        public void reconnectGateway();
    }

    /**
     * Passed to NetworkManager.getSsid, which reports the gateway's current SSID and Wi-Fi mode
     * through onUpdate.
     */
    public interface OnSSIDUpdate {
        void onUpdate(String ssid, String mode);
    }

    /**
     * Asks the gateway whether new firmware is available, shows a progress HUD while the request
     * runs, then offers the update or shows a toast.
     */
    class CheckTask extends AsyncTask<String, Void, String> {
        private ProgressHUD progressHUD;

        private void showUpDateDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingFragment.this.getActivity());
            builder.setTitle(R.string.dialog_title_new_firmware);
            builder.setMessage(R.string.dialog_msg_new_firmware);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming starts the firmware update through NetworkManager with the
                    // "update_firmware" command. Cancel just closes the dialog.
                    NetworkManager.doFirmwareUpdate(SettingFragment.this.getActivity(), "update_firmware");
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.create().show();
        }


        private void showNoUpDateDialog() {
            Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_no_need_update_firmware, Toast.LENGTH_SHORT).show();
        }

        protected void onPreExecute() {
            progressHUD = ProgressHUD.show(SettingFragment.this.getActivity(), SettingFragment.this.getString(R.string.dialog_msg_checking), false, false, null);
            progressHUD.show();
        }

        /**
         * A null result means the request or body read failed, so the disconnected toast is shown
         * and no update decision is made.
         */
        protected void onPostExecute(String result) {
            progressHUD.dismiss();
            if (result == null) {
                Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_server_disconnected, Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("kukuri", result);
            // Any response containing the character '1' counts as "update available". A body of
            // "1" opens the update dialog, while "0" shows the no-update toast.
            if (result.contains("1")) {
                showUpDateDialog();
            } else {
                showNoUpDateDialog();
            }
        }

        /**
         * Unlike the other tasks, this one builds its own DefaultHttpClient with a 20 s connect
         * timeout and a 30 s socket timeout, so a slow firmware check fails within those limits.
         */
        protected String doInBackground(String... args) {
            String url = "http://" + NetworkManager.ip + "/network.cgi?checkupdate";
            // Stays null when the request fails, so a failure is not taken for "no update".
            String result = null;
            try {
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = client.execute(httpGet);
                Log.e("response", response.toString());
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * Reads the NTP server, sync interval and timezone code from the gateway into the fragment
     * fields, then opens the edit dialog.
     */
    class GetNTPSettingValueTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;

        GetNTPSettingValueTask() {
        }

        protected void onPreExecute() {
            progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                    SettingFragment.this.getString(R.string.dialog_msg_loading));
        }

        public void onPostExecute(String result) {
            if ((progress != null) && (progress.isShowing())) {
                progress.dismiss();
            }
            // The dialog opens whether or not the reads succeeded. In that case it shows the
            // defaults or the values left from an earlier read.
            SettingFragment.this.showGatewayTimeDialog();
        }

        /**
         * Three requests in a fixed order: server name, sync time, timezone. Each splits the body
         * at "<br>" and keeps the first piece. A failure in one step only leaves that field
         * unchanged, and the task always returns null.
         */
        protected String doInBackground(String... args) {
            String[] responseArray = null;
            String cmd = "http://" + NetworkManager.ip + "/network.cgi?getntpserver";
            cmd = cmd.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    responseArray = EntityUtils.toString(this.response.getEntity()).split("<br>");

                    // NTP.getServerName turns the raw server value the gateway returns into the
                    // name shown in the dialog and used as a key of NTP.getServer().
                    ntpServerName = NTP.getServerName(responseArray[0]);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?getntpsynctime";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);

            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    responseArray = EntityUtils.toString(response.getEntity()).split("<br>");
                    // A body such as "60<br>" gives syncTime 60. A non-numeric first piece throws,
                    // the exception is swallowed, and syncTime keeps its previous value.
                    syncTime = Integer.parseInt(responseArray[0]);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    responseArray = EntityUtils.toString(response.getEntity()).split("<br>");
                    // The timezone code is kept as the gateway's number. showGatewayTimeDialog
                    // turns it into a name with NTP.getTimezoneName.
                    timezoneCode = Integer.parseInt(responseArray[0]);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            return null;
        }
    }

    /**
     * Reads the gateway timezone code and shows it as a label in gatewayTimeEditText. It runs on
     * demand and after NTP settings are written.
     */
    public class GetUpdateTimeTask extends AsyncTask<String, Void, String> {
        HttpResponse response;
        /**
         * 52 labels indexed by gateway code minus one, so codes 1 to 52 are valid. Several codes
         * share one offset label, such as codes 5 and 6, which both give "(GMT-07:00)".
         */
        private String[] timezones = {"(GMT-11:00)", "(GMT-10:00)", "(GMT-09:00)", "(GMT-08:00)", "(GMT-07:00)", "(GMT-07:00)", "(GMT-06:00)", "(GMT-06:00)", "(GMT-05:00)", "(GMT-05:00)", "(GMT-04:00)", "(GMT-04:00)", "(GMT-03:00)", "(GMT-03:00)", "(GMT-02:00)", "(GMT-01:00)", "(GMT)", "(GMT)", "(GMT+01:00)", "(GMT+01:00)", "(GMT+01:00)", "(GMT+02:00)", "(GMT+02:00)", "(GMT+03:00)", "(GMT+03:00)", "(GMT+04:00)", "(GMT+05:00)", "(GMT+06:00)", "(GMT+07:00)", "(GMT+08:00)", "(GMT+08:00)", "(GMT+08:00)", "(GMT+08:00)", "(GMT+09:00)", "(GMT+09:00)", "(GMT+10:00)", "(GMT+10:00)", "(GMT+11:00)", "(GMT+12:00)", "(GMT+12:00)", "Indian/Chagos", "Indian/Christmas", "Indian/Cocos", "Indian/Kerguelen", "Indian/Mahe", "Indian/Maldives", "Indian/Mauritius", "Indian/Reunion", "Indian/Antananarivo", "Indian/Comoro", "Indian/Mayotte", "Indian/Kolkata"};

        /**
         * A null result gives an empty text, an empty string gives the first label, and any code
         * that does not parse or falls outside 1 to 52 also gives the first label. For example,
         * "17" gives index 16, "(GMT)", while "0" or "53" gives "(GMT-11:00)".
         */
        private String getTimezoneText(String result) {
            String text;
            if (result == null) {
                text = "";
                return text;
            }
            if (result.isEmpty()) {
                return this.timezones[0];
            }
            try {
                // Gateway timezone codes are 1-based
                return this.timezones[(Integer.parseInt(result) - 1)];
            } catch (Exception e) {
                text = this.timezones[0];
            }
            return text;


        }

        /**
         * On failure the toast appears and the field is cleared, because getTimezoneText maps null
         * to an empty string.
         */
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_server_disconnected, Toast.LENGTH_SHORT).show();
            }
            gatewayTimeEditText.setText(getTimezoneText(result));
        }

        protected String doInBackground(String... args) {
            String result = null;
            String cmd = "http://" + NetworkManager.ip + "/network.cgi?gettimezone";
            cmd = cmd.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    // Only the text before the first "<br>" is kept. A body of "17<br>" yields
                    // "17".
                    result = EntityUtils.toString(this.response.getEntity()).split("<br>")[0];
                } catch (Exception e) {
                }
            }
            return result;
        }
    }

    /**
     * Switches the gateway to access-point mode. args[0] is the SSID and args[1] the password,
     * both already checked by showAPModeDialog.
     */
    class SetSSIDinAPModeTask extends AsyncTask<String, Void, String> {
        String password;
        ProgressDialog progress;
        HttpResponse response;
        String responseString = "Success";
        String ssid;

        SetSSIDinAPModeTask() {
        }

        protected void onPreExecute() {
            this.progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                    SettingFragment.this.getString(R.string.dialog_msg_loading));
        }

        public void onPostExecute(String result) {
            if ((this.progress != null) && (this.progress.isShowing())) {
                this.progress.dismiss();
            }
            // On this one platform string the gateway changes its Wi-Fi right away, so the user
            // gets a notice that ends in logout. Otherwise the new mode is shown after
            // GetWifiModeSSID's delays.
            if (MainActivity.gPlatform.equals("PSC05")) {
                LogoutMessage(SettingFragment.this.getActivity());
            } else
                SettingFragment.this.GetWifiModeSSID();
        }

        protected String doInBackground(String... args) {
            // gSsid and gMode are set before any request, so GetWifiModeSSID shows the requested
            // values even if the gateway rejected them.
            gSsid = args[0];
            gMode = "AP";
            this.ssid = args[0];
            this.password = args[1];
            // The SSID is percent-encoded by encodeQueryValue, so characters such as '&', '+' or
            // spaces cannot break the query string.
            String cmd = "http://" + NetworkManager.ip + "/network.cgi?setapssid=" + encodeQueryValue(this.ssid);
            cmd = cmd.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?setappwd=" + encodeQueryValue(this.password);
            cmd = cmd.replace(" ", "%20");

            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);

            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }
            // The mode is switched only after both credentials have been sent. The body of this
            // step is kept in responseString.
            cmd = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=AP";
            cmd = cmd.replace(" ", "%20");
            Log.e("momo", "url " + cmd);

            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                    this.responseString = responseS;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // wificommit comes last so the gateway applies SSID, password and mode together. This
            // request gets its client from NetworkManager.newDefaultHttpClient instead of
            // getDefaultHttpClient.
            cmd = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.newDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Switches the gateway to station mode with the SSID picked from the scan list and the typed
     * password, using the same set, set, mode, commit order as the AP task.
     */
    class SetSSIDinSTAModeTask extends AsyncTask<String, Void, String> {
        String password;
        ProgressDialog progress;
        HttpResponse response;
        String responseString = "Success";
        String ssid;

        SetSSIDinSTAModeTask() {
        }

        protected void onPreExecute() {
            this.progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                    SettingFragment.this.getString(R.string.dialog_msg_loading));
        }

        public void onPostExecute(String result) {
            if ((this.progress != null) && (this.progress.isShowing())) {
                this.progress.dismiss();
            }
            if (MainActivity.gPlatform.equals("PSC05")) {
                LogoutMessage(SettingFragment.this.getActivity());
            } else
                SettingFragment.this.GetWifiModeSSID();
        }

        protected String doInBackground(String... args) {
            // Recorded first for GetWifiModeSSID, as in the AP task, with mode "STA".
            gSsid = args[0];
            gMode = "STA";
            this.ssid = args[0];
            this.password = args[1];
            String cmd = "http://" + NetworkManager.ip + "/network.cgi?setstassid=" + encodeQueryValue(this.ssid);
            cmd = cmd.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The password is encoded the same way as the SSID, so a password such as "a b+c" is
            // sent as "a%20b%2Bc".
            cmd = "http://" + NetworkManager.ip + "/network.cgi?setstapwd=" + encodeQueryValue(this.password);
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (ParseException e2) {
                } catch (Exception e2) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=STA";
            cmd = cmd.replace(" ", "%20");
            Log.e("momo", "url " + cmd);

            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);

            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                    this.responseString = responseS;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The commit must follow the mode change, and it also uses the client from
            // newDefaultHttpClient.
            cmd = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.newDefaultHttpClient();
            httpGet = new HttpGet(cmd);

            try {
                this.response = client.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Turns the gateway's Wi-Fi off with setwifimode=OFF followed by wificommit.
     */
    class SetWifiOffModeAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;

        SetWifiOffModeAsyncTask() {
        }

        protected void onPreExecute() {
            progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                    SettingFragment.this.getString(R.string.dialog_msg_loading));
        }

        public void onPostExecute(String result) {
            if ((progress != null) && (progress.isShowing())) {
                progress.dismiss();
            }
            // The OFF text and success toast are shown after the task finishes, whatever the
            // responses were.
            String text = getString(R.string.setting_mode, "OFF", "");

            wifiModeEditText.setText(text);
            Toast.makeText(SettingFragment.this.getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
        }

        protected String doInBackground(String... args) {
            String cmd = "http://" + NetworkManager.ip + "/network.cgi?setwifimode=OFF";
            cmd = cmd.replace(" ", "%20");
            Log.e("momo", "url " + cmd);

            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", "" + responseS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?wificommit";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.newDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                response = client.execute(httpGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes NTP server, sync interval and timezone to the gateway, commits them, then queues a
     * fresh timezone read.
     */
    class SettingNTPTask extends AsyncTask<String, Void, String> {
        ProgressDialog progress;
        HttpResponse response;
        String serverValue;
        String syncValue;
        String timezoneValue;

        SettingNTPTask() {
        }

        protected void onPreExecute() {
            progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                    SettingFragment.this.getString(R.string.dialog_msg_loading));
        }

        public void onPostExecute(String result) {
            if ((progress != null) && (progress.isShowing())) {
                progress.dismiss();
            }
            Toast.makeText(SettingFragment.this.getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
        }

        protected String doInBackground(String... args) {
            // Argument order is fixed by showGatewayTimeDialog: server value, sync interval in
            // text form, timezone code in text form.
            this.serverValue = args[0];
            this.syncValue = args[1];
            this.timezoneValue = args[2];
            Log.e("momo", this.serverValue + ", " + this.syncValue + ", " + this.timezoneValue);

            String cmd = "http://" + NetworkManager.ip + "/network.cgi?setntpserver=" + encodeQueryValue(this.serverValue);
            cmd = cmd.replace(" ", "%20");
            HttpClient client = NetworkManager.getDefaultHttpClient();
            HttpGet httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?setntpsynctime=" + encodeQueryValue(this.syncValue);
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);

            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            cmd = "http://" + NetworkManager.ip + "/network.cgi?settimezone=" + encodeQueryValue(this.timezoneValue);
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            // ntpcommit is sent last, after all three settings, so the gateway applies them as one
            // change.
            cmd = "http://" + NetworkManager.ip + "/network.cgi?ntpcommit";
            cmd = cmd.replace(" ", "%20");
            client = NetworkManager.getDefaultHttpClient();
            httpGet = new HttpGet(cmd);
            try {
                this.response = client.execute(httpGet);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (this.response != null) {
                try {
                    String responseS = EntityUtils.toString(this.response.getEntity());
                    Log.e("momo", responseS);
                } catch (ParseException e) {
                } catch (Exception e) {
                }
            }

            // AsyncTask.execute has to be called on the main thread, so the follow-up
            // GetUpdateTimeTask is posted there from this background method.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new SettingFragment.GetUpdateTimeTask().execute(new String[0]);
                }
            });
            return null;
        }
    }

    /**
     * Fills the version and connection labels, then wires the click handlers for logout, PPPoE,
     * language, NTP, firmware check and Wi-Fi mode, which need the view that onCreateView made.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readDataFromLocalStorage(getActivity());
        getView().findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingFragment.this.logout();
            }
        });
        btnPPPOE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Item 0 opens a dialog for PPPoE user name and password. Any other item disables
                // PPPoE at once, with no confirmation.
                final String[] items = new String[]{SettingFragment.this.getString(R.string.dialog_list_item_enable), SettingFragment.this.getString(R.string.dialog_list_item_disable)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    private void showPPPOEEnableDialog() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingFragment.this.getActivity());
                        final View customView = LayoutInflater.from(getActivity()).inflate(R.layout.pppoe_setting, null);
                        builder.setTitle(R.string.dialog_tittle_pppoe);
                        builder.setView(customView);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String username = ((EditText) customView.findViewById(R.id.username)).getText().toString();
                                String password = ((EditText) customView.findViewById(R.id.password)).getText().toString();
                                // The credentials are passed as typed, with no empty check, to
                                // NetworkManager.enablePPPOE.
                                NetworkManager.enablePPPOE(getActivity(), username, password);
                            }
                        });
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }

                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            showPPPOEEnableDialog();
                        } else {
                            NetworkManager.disablePPPOE(getActivity());
                        }
                    }
                });
                builder.show();
            }
        });
        // The order of these labels must match the case numbers in the click switch below and the
        // labels getLocaleString returns.
        final String[] languages = {"繁體中文", "簡體中文", "English", "Japanese", "Spanish"};
        languageEditText.setText(getLocaleString());
        languageEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingFragment.this.getActivity());
                builder.setTitle(R.string.dialog_tittle_change_language);
                builder.setItems(languages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is shown first, although changeLocale then finishes the
                        // activity and opens LoginActivity.
                        SettingFragment.this.languageEditText.setText(languages[which]);
                        // Index 0 maps to zh-TW, 1 to zh-CN, 2 to en, 3 to ja. Case 4 leaves the
                        // switch and falls through to the es call after it, and any other index
                        // returns without a change.
                        switch (which) {
                            default:
                                return;
                            case 0:
                                SettingFragment.this.changeLocale("zh", "TW");
                                return;
                            case 1:
                                SettingFragment.this.changeLocale("zh", "CN");
                                return;
                            case 2:
                                SettingFragment.this.changeLocale("en", "");
                                return;
                            case 3:
                                SettingFragment.this.changeLocale("ja", "");
                                return;
                            case 4:
                        }
                        SettingFragment.this.changeLocale("es", "");
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.create().show();
            }
        });
        gatewayNTPTimeImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SettingFragment.GetNTPSettingValueTask().execute(new String[0]);
            }
        });
        checkFirmwearImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SettingFragment.CheckTask().execute(new String[0]);
            }
        });
        wifiModeEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[] items = new String[]{SettingFragment.this.getString(R.string.dialog_list_item_wifi), SettingFragment.this.getString(R.string.dialog_list_item_sta), SettingFragment.this.getString(R.string.dialog_list_item_off)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_tittle_wifi);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    // Constants match the item order built above: 0 AP, 1 STA, 2 OFF. The OFF case
                    // leaves the switch and reaches showWifiOffDialog after it.
                    final int AP_MODE = 0;
                    final int OFF = 2;
                    final int STA_MODE = 1;

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                return;
                            case AP_MODE:
                                SettingFragment.this.showAPModeDialog();
                                return;
                            case STA_MODE:
                                SettingFragment.this.showSTAModeDialog();
                                return;
                            case OFF:
                        }
                        SettingFragment.this.showWifiOffDialog();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Each pause asks NetworkManager for fresh server data, then saves the account fields if
     * updateUserInfo has found this device.
     */
    public void onPause() {
        super.onPause();
        Log.d("kukuri", "SettingFragment onPause() called");
        NetworkManager.getServerData(getActivity(), "normal");

        // nameEditText is null when no view was created, and mRegisterDevice is null until
        // updateUserInfo finds this device's entry. Either case skips the save.
        if (nameEditText == null) {
            return;
        }

        if (mRegisterDevice == null) {
            return;
        }

        mRegisterDevice.username = nameEditText.getText().toString();
        mRegisterDevice.email = emailEditText.getText().toString();
        mRegisterDevice.password = passwordEditText.getText().toString();
        UpdateRegisterDevice();
    }

    /**
     * Sends this device's record to the gateway as {"registeredDevices":[{...}]} with nine fields.
     * The field values come from mRegisterDevice, so it must be non-null.
     */
    public void UpdateRegisterDevice() {
        try {
            JSONObject jsonRegisteredDevices = new JSONObject();
            jsonRegisteredDevices.put("app_id", mRegisterDevice.app_id);
            jsonRegisteredDevices.put("password", mRegisterDevice.password);
            jsonRegisteredDevices.put("gateway_name", mRegisterDevice.gateway_name);
            jsonRegisteredDevices.put("platform", mRegisterDevice.platform);
            jsonRegisteredDevices.put("ver", mRegisterDevice.ver);
            jsonRegisteredDevices.put("username", mRegisterDevice.username);
            jsonRegisteredDevices.put("email", mRegisterDevice.email);
            jsonRegisteredDevices.put("token", mRegisterDevice.token);
            jsonRegisteredDevices.put("update_ts", mRegisterDevice.update_ts);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonRegisteredDevices);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("registeredDevices", jsonArray);

            // Any JSON or send failure is only logged, so a rejected update leaves the screen
            // unchanged and reports nothing to the user.
            NetworkManager.JsonSetAll(jsonObject);
        } catch (Exception e) {
            Log.e("settingfragment", "Error: " + e.getMessage());
        }
    }

    /**
     * If a timezone text is cached in updateTime it is shown directly. Otherwise GetUpdateTimeTask
     * reads it from the gateway.
     */
    public void getDataWhenAppOnCreated() {
        if (this.updateTime == null) {
            new GetUpdateTimeTask().execute(new String[0]);
            return;
        }
        this.gatewayTimeEditText.setText(this.updateTime);
    }

    /**
     * A scanned code is taken only while uuidDialog exists and is showing. Otherwise the result is
     * dropped.
     */
    public void setQRcodeResult(String contents) {
        if ((this.uuidDialog != null) && (this.uuidDialog.isShowing())) {
            this.uidInput.setText(contents);
        }
    }

    public void readDataFromLocalStorage(Context context) {
        // Shows the gateway firmware version held in MainActivity.gGWVersion, turned into text.
        this.gatewayVersionEditText.setText(String.valueOf(MainActivity.gGWVersion));

        String localUID = GatewayManager.UID;

        // The same GatewayManager.UID value is shown in both cases. Only the label changes, "UID"
        // for a tunnel connection and "IP" otherwise, as GatewayManager.isUsingTunnel decides.
        if (GatewayManager.isUsingTunnel(localUID))
            this.connectInfoTextView.setText(String.format("UID : %s", localUID));
        else {
            this.connectInfoTextView.setText(String.format("IP : %s", localUID));
        }

        if (BaseActivity.registerID != null)
            debugDeviceId.setText("Device ID for GCM: " + BaseActivity.registerID);
    }


    public void updateUserInfo() {
        // Finds this device in MainActivity.sRegisteredDevices by its registration ID. When none
        // matches, the account fields stay empty and onPause will not save them.
        mRegisterDevice = RegisteredDevice.getRegisterDevice(((MainActivity) getActivity()).getRegistrationId(), MainActivity.sRegisteredDevices);

        if (mRegisterDevice != null) {
            nameEditText.setText(mRegisterDevice.username);
            nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Saves as soon as a field loses focus, so edits reach the gateway before
                    // onPause too. Each save sends the whole record.
                    if (!hasFocus) {
                        mRegisterDevice.username = ((EditText) v).getText().toString();
                        UpdateRegisterDevice();
                    }
                }
            });

            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the keyboard action to the default handling of the
                    // EditText.
                    return false;
                }
            });

            emailEditText.setText(mRegisterDevice.email);
            emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.email = ((EditText) v).getText().toString();
                        UpdateRegisterDevice();
                    }
                }
            });


            passwordEditText.setText(mRegisterDevice.password);
            passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mRegisterDevice.password = ((EditText) v).getText().toString();
                        UpdateRegisterDevice();
                    }
                }
            });

            String appVersion = LocalStorageManager.getAppVersion(getActivity());
            this.appVersionEditText.setText(appVersion);
        }
    }

    /**
     * Saves the language and region in the "home.automation" preferences, switches the default
     * locale and resource configuration, then restarts at LoginActivity so new screens load the
     * new strings.
     */
    private void changeLocale(String lang, String region) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("home.automation", Context.MODE_PRIVATE).edit();
        editor.putString("lang", lang).apply();
        editor.putString("region", region).apply();

        // An empty region, as used for en, ja and es, gives a language-only Locale.
        Locale locale = new Locale(lang, region);
        Configuration config = new Configuration();
        Locale.setDefault(locale);
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // finish does not destroy the activity at once, so getActivity is still valid for starting
        // LoginActivity on the next line.
        getActivity().finish();
        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Ends the main screen, resets MainActivity's currentSeq to 0 and starts LoginActivity.
     */
    private void logout() {
        getActivity().finish();
        ((MainActivity) getActivity()).currentSeq = 0;
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Maps the current resource locale to one of the labels in the language list. zh with region
     * TW gives the first label, zh with any other region the second, "es" falls out of the switch
     * to "Spanish", and any other language gives the system_default string.
     */
    private String getLocaleString() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        String region = getResources().getConfiguration().locale.getCountry();
        switch (lang) {
            default:
                return getString(R.string.system_default);
            case "ja":
                return "Japanese";
            case "en":
                return "English";
            case "zh":
                if (region.equals("TW"))
                    return "繁體中文";
                return "簡體中文";

            case "es":
        }
        return "Spanish";
    }

    /**
     * Runs the off-mode task directly, with no confirmation dialog.
     */
    private void showWifiOffDialog() {
        new SetWifiOffModeAsyncTask().execute(new String[0]);
    }

    /**
     * Percent-encodes a query value in UTF-8 and turns URLEncoder's '+' for spaces into %20. For
     * example, "my net+1" gives "my+net%2B1" and then "my%20net%2B1". Null stays null, and the raw
     * value is returned if the charset is not supported.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Asks for an AP SSID and password. Nothing is sent unless the SSID is 1 to 32 characters and
     * the password has at least 8 characters.
     */
    private void showAPModeDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_apmode, null);
        final EditText ssidEdit = (EditText) v.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) v.findViewById(R.id.editText2);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // Checks run in order and only the first failure is reported. SSID "Home" with
                // password "abc" fails the length check and shows the digit-password toast. The OK
                // button closes the dialog in every case, and the keyboard toggle after the checks
                // runs either way.
                if (ssid.isEmpty()) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                } else if (password.length() < 8) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_digit_password, Toast.LENGTH_SHORT).show();
                } else
                    new SettingFragment.SetSSIDinAPModeTask().execute(new String[]{ssid, password});
                ((InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Scans for nearby networks on the gateway and then shows the results as a list of SSIDs to
     * choose from.
     */
    private void showSTAModeDialog() {
        new AsyncTask<String, Void, String>() {
            ProgressDialog progress;
            HttpResponse response;
            // Starts as an empty array, so a failed scan opens a list dialog with no items instead
            // of passing null.
            String[] results = new String[0];

            protected String doInBackground(String... args) {
                String url = "http://" + NetworkManager.ip + "/network.cgi?getssidlist";
                url = url.replace(" ", "%20");
                HttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    this.response = client.execute(httpGet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.response != null) {
                    try {
                        String responseS = EntityUtils.toString(this.response.getEntity());
                        // The list ends with a 16-character trailer that is not part of the SSIDs
                        this.results = responseS.substring(0, responseS.length() - 16).split("<br>");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            protected void onPreExecute() {
                this.progress = ProgressDialog.show(SettingFragment.this.getActivity(), "",
                        SettingFragment.this.getString(R.string.dialog_msg_loading));
            }

            public void onPostExecute(String result) {
                if ((this.progress != null) && (this.progress.isShowing())) {
                    this.progress.dismiss();
                }

                SettingFragment.this.showSTAModeListDialog(this.results);
            }
        }.execute(new String[0]);
    }

    /**
     * Shows the scanned SSIDs. Choosing one briefly shows it in a toast and opens the password
     * dialog with that SSID filled in.
     */
    private void showSTAModeListDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_tittle_choose_ssid);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(SettingFragment.this.getActivity(), items[which], Toast.LENGTH_SHORT).show();
                SettingFragment.this.showSTAModeClientDialog(items[which]);
            }
        });
        builder.create().show();
    }

    /**
     * Same checks as the AP dialog, with the SSID prefilled but still editable. Valid input starts
     * SetSSIDinSTAModeTask.
     */
    private void showSTAModeClientDialog(String ssid) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_modify_stmmode, null);
        final EditText ssidEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText passwordEdit = (EditText) view.findViewById(R.id.editText2);
        ssidEdit.setText(ssid);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                if (ssid.isEmpty()) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_input_ssid, Toast.LENGTH_SHORT).show();
                } else if (ssid.length() > 32) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_length, Toast.LENGTH_SHORT).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_input_password, Toast.LENGTH_SHORT).show();
                } else if (password.length() < 8) {
                    Toast.makeText(SettingFragment.this.getActivity(), R.string.toast_error_please_digit_password, Toast.LENGTH_SHORT).show();
                } else {
                    new SettingFragment.SetSSIDinSTAModeTask().execute(new String[]{ssid, password});
                }

                ((InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    /**
     * Builds the NTP dialog from the fields GetNTPSettingValueTask filled. Server and timezone can
     * only be changed through pickers, while the sync interval is typed.
     */
    private void showGatewayTimeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gateway_time, null);
        final EditText ntpServerEdit = (EditText) view.findViewById(R.id.editText1);
        ntpServerEdit.setFocusable(false);
        ntpServerEdit.setText(this.ntpServerName);

        final EditText syncEdit = (EditText) view.findViewById(R.id.editText2);
        syncEdit.setText(String.valueOf(this.syncTime));

        final EditText timeZone = (EditText) view.findViewById(R.id.editText3);
        timeZone.setFocusable(false);
        // Shows the name NTP.getTimezoneName gives for the stored numeric code, not a label from
        // GetUpdateTimeTask's table.
        timeZone.setText(NTP.getTimezoneName(this.timezoneCode));

        ((ImageView) view.findViewById(R.id.ic_ntp_ic_sever_choose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final LinkedList<String> serverList = new LinkedList<>();
                // The picker lists the key set of NTP.getServer(), and a pick stores the chosen
                // key in ntpServerName.
                serverList.addAll(NTP.getServer().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(serverList.toArray(new String[serverList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ntpServerName = serverList.get(which);
                        ntpServerEdit.setText(ntpServerName);
                    }
                });

                builderSingle.create().show();
            }
        });

        timeZone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final LinkedList<String> timezoneList = new LinkedList<>();
                timezoneList.addAll(NTP.getTimezones().keySet());

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setItems(timezoneList.toArray(new String[timezoneList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String timezoneName = timezoneList.get(which);
                        timeZone.setText(timezoneName);
                        // The timezone name chosen here is turned back into the gateway's numeric
                        // code through the same NTP.getTimezones() map that supplied the list.
                        timezoneCode = NTP.getTimezones().get(timezoneName);
                    }
                });
                builderSingle.create().show();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    syncTime = Integer.parseInt(syncEdit.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or too long interval keeps the one read from the gateway.
                }
                // When ntpServerName is a key of NTP.getServer(), the mapped value is sent. Any
                // other text, such as a name read from the gateway that is not a key, is sent
                // unchanged.
                new SettingFragment.SettingNTPTask().execute(new String[]{NTP.getServer().containsKey(ntpServerName) ? NTP.getServer().get(ntpServerName) : ntpServerName, String.valueOf(syncTime), String.valueOf(timezoneCode)});

                // ntpSettingDialog is assigned before show, so it is set by the time OK is
                // pressed.
                ntpSettingDialog.dismiss();
                // This refresh starts right away. SettingNTPTask posts a second one after its
                // commit, so the timezone field is read twice.
                new SettingFragment.GetUpdateTimeTask().execute(new String[0]);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        this.ntpSettingDialog = builder.create();
        this.ntpSettingDialog.show();
    }

    /**
     * After confirmation, asks the gateway to back up the app configuration with backupappconfig.
     * The body is read and discarded, and the completed toast appears even if the request failed.
     */
    private void ShowBackUpDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_confirm_backup));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String cmd = "http://" + NetworkManager.ip + "/network.cgi?backupappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(cmd);
                            HttpResponse response = client.execute(httpGet);
                            EntityUtils.toString(response.getEntity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * After confirmation, asks the gateway to restore the app configuration with restoreappconfig,
     * then shows the completed toast.
     */
    private void ShowRestoreMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_confirm_restore));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String cmd = "http://" + NetworkManager.ip + "/network.cgi?restoreappconfig";
                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(cmd);
                            HttpResponse response = client.execute(httpGet);
                            EntityUtils.toString(response.getEntity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Toast.makeText(getActivity(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                        // After a restore, the gateway data is fetched again so the app shows the
                        // restored configuration.
                        NetworkManager.getServerData(getActivity(), "normal");
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * After confirmation, sends the reboot command and then shows a notice whose OK button logs
     * out.
     */
    public void ShowRebootMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_confirm_reboot));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        String cmd = "http://" + NetworkManager.ip + "/network.cgi?reboot";

                        try {
                            HttpClient client = NetworkManager.getDefaultHttpClient();
                            HttpGet httpGet = new HttpGet(cmd);
                            // The response body is not read. A reboot can end the connection, and
                            // any exception is only printed.
                            client.execute(httpGet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingFragment.this.getActivity());

                        builder.setMessage(R.string.dialog_msg_reoot);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SettingFragment.this.logout();
                            }
                        });
                        builder.show();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Waits 5 s, asks NetworkManager for the Wi-Fi mode, waits 5 s more, then shows the gMode and
     * gSsid kept by the last set task. If none ran, both are empty and the text is " MODE ".
     */
    public void GetWifiModeSSID() {
        new CountDownTimer(5000L, 1000L) {
            public void onFinish() {
                NetworkManager.GetWifiMode(getActivity());
                new CountDownTimer(5000L, 1000L) {
                    public void onFinish() {
                        String text = gMode.toUpperCase() + " MODE " + gSsid;
                        wifiModeEditText.setText(text);
                    }

                    // Only onFinish matters, so the 1 s ticks do nothing.
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Registered with the app-local LocalBroadcastManager, so only broadcasts sent inside this app
     * with the "SettingFragment" action reach wifiReceiver.
     */
    private void registerBroadcast() {
        IntentFilter wifiIntentFilter = new IntentFilter("SettingFragment");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.wifiReceiver, wifiIntentFilter);
    }

    // onCreateView registers the receiver for each view it makes; it goes with that view.
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.wifiReceiver);
        super.onDestroyView();
    }

    /**
     * Shown after a mode change on the platform checked in the set tasks. Its only button logs
     * out, so the user reconnects once the gateway's Wi-Fi has changed.
     */
    private void LogoutMessage(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Information");
        builder.setMessage("PSC05 will change wifi mode , please connect PSC05 after 1 minute. If you can't connect , please reset PSC05 , then change wifi mode again.");
        builder.setPositiveButton(R.string.ui_logout, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.show();
    }

    /**
     * Copies every checkBoxInfo flag into the static checkboxes. It needs onCreateView to have
     * run, because until then the static fields are null.
     */
    public static void UpdateCheckbox() {
        // MainActivity.gSetCheckbox stays true while the setChecked calls below run. Each call
        // that changes a box also fires that box's listener, so the flag is raised during those
        // listener calls.
        MainActivity.gSetCheckbox = true;

        if (CheckBoxFragment.checkBoxInfo.user_lock == 1) {
            checkBoxUserLock.setChecked(true);
        } else {
            checkBoxUserLock.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.clear_all == 1) {
            checkBoxclear.setChecked(true);
        } else {
            checkBoxclear.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.pro_macro == 1) {
            checkBoxmacro.setChecked(true);
        } else {
            checkBoxmacro.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.pro_room == 1) {
            checkBoxroom.setChecked(true);
        } else {
            checkBoxroom.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.pro_schedule == 1) {
            checkBoxschedule.setChecked(true);
        } else {
            checkBoxschedule.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.siren == 1) {
            gatewaysiren.setChecked(true);
        } else {
            gatewaysiren.setChecked(false);
        }

        if (CheckBoxFragment.checkBoxInfo.pro_scene == 1) {
            checkBoxscene.setChecked(true);
        } else {
            checkBoxscene.setChecked(false);
        }

        // The flag is cleared only after all seven boxes are set, so none of the programmatic
        // updates runs with it false.
        MainActivity.gSetCheckbox = false;
    }
}
