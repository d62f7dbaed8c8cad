/*
 * Lists the stored gateways, lets the user add, edit, delete or change the password of one, and
 * opens the main screen for the chosen one. LoginFragment's adapter shows the rows; its menu hands
 * edits to AddGatewayFragment, password changes to SetNewPasswordTask and deletions to
 * connectGateway. A deletion runs as a chain: connecting (by P2P tunnel, whose successConnected
 * callback continues, or directly) requests the gateway version, the version broadcast triggers a
 * server-data request, and the server-data broadcast removes this device's registration token from
 * the gateway before dropping the stored row at gPosition and restarting the screen. Much of the
 * state sits in static fields shared by the activity, its fragments and the task.
 */
package com.ralmevex.me.home.automation.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.home.automation.pad.GatewayDAO.GatewayDTO;
import com.ralmevex.me.util.IOTCTunnel;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements IOTCTunnel.CallbackListener{
	/**
	 * Intent action the local broadcast receiver listens for; broadcasts must carry "cmd" and
	 * "response" string extras.
	 */
	public static final String RECEIVE_TAG = "LoginActivity";
	/**
	 * Bundle keys under which a gateway's uid, user name and password are passed to MainActivity.
	 */
	public static final String PASSWORD = "password";
	public static final String USER_NAME = "userName";
	public static final String UID = "uid";
	/**
	 * Key of this device's registration token in the preferences returned by getGCMPreferences.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Last parsed server-data reply; kept in a field so the old-gateway repost step can copy its
	 * sections after the parsing block.
	 */
	JSONObject object;
	/**
	 * Registered-device list after this device's token is removed, serialised back to JSON for the
	 * full repost to older gateways.
	 */
	JSONArray RegisteredDevices;
	/**
	 * Cached thread pool that runs the full-data HTTP post off the UI thread.
	 */
	public static ExecutorService sExecutorService = Executors
			.newCachedThreadPool();

	@Override
	public void successConnected() {
		Log.e("ice","login sucess");
		if(gIsChangingPassword==false)NetworkManager.getGatewayVersion(this, "delete");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeLocale();
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new LoginFragment()).commit();
	}

	static boolean initial=false;//是否初始化過
	static IOTCTunnel p2pTunnel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalVariable = (GlobalVariable) getApplicationContext();
		globalVariable.DirectEntry = LocalStorageManager.getDirectentry(this);
		globalVariable.DoorPhone1 = LocalStorageManager.getDoorPhone1(this);
		globalVariable.DoorPhone2 = LocalStorageManager.getDoorPhone2(this);
		globalVariable.DoorPhone3 = LocalStorageManager.getDoorPhone3(this);
		globalVariable.DoorPhone4 = LocalStorageManager.getDoorPhone4(this);

		// Auto-run stores landscape as the orientation preference, so the line below then locks
		// the screen to landscape.
		if (gAutoRun) {
			LocalStorageManager.setOrientation(this, true);
		}
		boolean isChecked = LocalStorageManager.getOrientation(this);
		setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		changeLocale();

		// A restored activity gets its fragments back (the add form, say) from the state.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new LoginFragment()).commit();
		// Registered here and unregistered in onDestroy, so replies arrive for the whole life of
		// the activity.
		registerBroadcast();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (globalVariable.DirectEntry) {
			List<GatewayDTO> mGateways = new GatewayDAO(this).getAll();
			if (mGateways.size() > 0) {
				GatewayDTO gatewayDTO = mGateways.get(0);
				startMainActivity(gatewayDTO);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			AddGatewayFragment fragment = (AddGatewayFragment) getFragmentManager()
					.findFragmentById(android.R.id.content);
			fragment.setQRcodeResult(result.getContents());
		}
	}

	public static GlobalVariable globalVariable;
	/**
	 * Row of the gateway waiting to be deleted; -1 means none. It is cleared after the server-data
	 * reply is handled.
	 */
	public static int gPosition = -1;
	/**
	 * Handles the two replies of the deletion chain, told apart by the "cmd" extra.
	 */
	private BroadcastReceiver sensorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				String response = bundle.getString("response");
				String cmd = bundle.getString("cmd");
				Boolean updateflag=false;
				
				
				// Server-data reply: parse the registered-device table and drop every entry whose
				// token equals this device's stored registration id.
				if (cmd.equals("get_server_data")) {					
					try {					
						/**********************************************************
						 * 重新解讀每一台Pad的註冊table
						 * 把本機Pad自己的註冊token從gateway上刪除
						 * 舊版gateway刪除token後需要重新post整包dat
						 * ********************************************************/
						object = new JSONObject(response);
						if(object.has("registeredDevices")){//防呆
							SharedPreferences prefs = getGCMPreferences(LoginActivity.this);
							String registrationId = prefs.getString(PROPERTY_REG_ID, "");
						    Type listType = new TypeToken<LinkedList<RegisteredDevice>>() {}.getType();
							MainActivity.sRegisteredDevices = new Gson().fromJson(object.getJSONArray("registeredDevices").toString(),listType); 
							// remove(i--) steps the index back so the element that slides into
							// slot i is still checked; e.g. with [A,B,C] and B matching, i goes 1
							// to 0 to 1 and C is checked next.
							for(int i=0;i<MainActivity.sRegisteredDevices.size();i++){
								if(MainActivity.sRegisteredDevices.get(i).token.equals(registrationId)){
									updateflag=true;
									// Gateways at or above the comparison version accept a delete
									// request naming just this token.
									if(MainActivity.gGWVersion>=MainActivity.gGWCompareVersion){//新版gateway只需刪除自己的註冊token
										try {  
									       
									        JSONObject registeredDevice = new JSONObject();
									        registeredDevice.put("token", registrationId);
									        
									        JSONArray registeredDevices = new JSONArray();
									        registeredDevices.put(registeredDevice);
									        
									        JSONObject val = new JSONObject();
									        val.put("registeredDevices", registeredDevices);
									        
											NetworkManager.JsonDelete(val);
									        
									    } catch (Exception e) {									        
									        Log.e("sendRegistrationIdTo", "Error: " + e.getMessage());
									    }
									}
									MainActivity.sRegisteredDevices.remove(i--);									
								}								
							}
							
						}						
						// Runs even when no entry matched, so the repost below always has a
						// current list when it is needed.
						RegisteredDevices = new JSONArray( new Gson().toJson(MainActivity.sRegisteredDevices));
					} catch (Exception e) {
						Log.e("Login Activity", "Error: " + e.getMessage());
					}
					
					// Older gateways get the whole data set posted back, with the pruned device
					// list in place of the original. If any of the listed sections is missing,
					// getJSONArray or getJSONObject throws and nothing is posted.
					if(updateflag&&MainActivity.gGWVersion<MainActivity.gGWCompareVersion){//舊版gateway：刪除自己的註冊token後重post整包資料
						JSONObject totalObj = new JSONObject();
						try {
							totalObj.put("rooms", object.getJSONArray("rooms"));
							totalObj.put("scenes", object.getJSONArray("scenes"));
							totalObj.put("macros", object.getJSONArray("macros"));
							totalObj.put("schedules",object.getJSONArray("schedules"));
							totalObj.put("targetNames", object.getJSONObject("targetNames"));
							totalObj.put("alarm", object.getJSONObject("alarm"));
							totalObj.put("registeredDevices", RegisteredDevices);
							totalObj.put("cameras", object.getJSONArray("cameras"));
							totalObj.put("cost", object.getJSONObject("cost"));
							totalObj.put("checkbox", object.getJSONObject("checkbox"));
							
							final String url = "http://" + NetworkManager.ip + "/send.dat";
							
							sExecutorService.execute(new Runnable() {
							@Override
							public void run() {
								try {
									DefaultHttpClient client = NetworkManager.getDefaultHttpClient();
									HttpPost httpPost = new HttpPost(url);
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									// The JSON is URI-encoded first and then form-encoded again as
									// the "json" field.
									String val = Uri.encode(totalObj.toString(), "UTF-8");

									params.add(new BasicNameValuePair("json", val));
									httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

									// Execute HTTP Post Request
									HttpResponse response = client.execute(httpPost);
									// The body is read and discarded; only the request matters.
									EntityUtils.toString(response.getEntity());
									

								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// The stored gateway is removed whether or not the token removal above
					// succeeded, and the activity restarts itself so the list is read again.
					GatewayDAO gatewayDAO = new GatewayDAO(LoginActivity.this);
					if (gPosition != -1) {
						gatewayDAO.remove(gPosition);
						gPosition = -1;
					}
					finish();
					startActivity(new Intent(LoginActivity.this,
							LoginActivity.class));
			   } else if(cmd.equals("get_gateway_version")) {
					try {	
						// The version is the text before the first "<br>", e.g. "1.5<br>..." gives
						// 1.5. If parsing fails, the stack trace is printed and no server-data
						// request follows.
						MainActivity.gGWVersion = Float.parseFloat(response.split("<br>")[0]);							
						NetworkManager.getServerData(LoginActivity.this,"delete");
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
		}
	};
	private void registerBroadcast(){
		IntentFilter sensorIntentFilter = new IntentFilter(RECEIVE_TAG);
		LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, sensorIntentFilter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);
		super.onDestroy();
	}
	/**
	 * Finishes this activity before starting MainActivity with the gateway's uid, user name and
	 * password as extras.
	 */
	private void startMainActivity(GatewayDTO dto) {
		Intent i = new Intent(this, MainActivity.class);
		Bundle b = new Bundle();
		b.putString(UID, dto.uid);
		b.putString(USER_NAME, dto.userName);
		b.putString(PASSWORD, dto.password);
		GatewayManager.name = dto.displayName;
		i.putExtras(b);
		finish();
		startActivity(i);
	}

	@SuppressLint("ValidFragment")
	public static class AddGatewayFragment extends Fragment {
		private int mPosition;
		private EditText mUidInput;

		// Android re-creates the fragment through this one; the position comes from the arguments.
		public AddGatewayFragment() {
		}

		/**
		 * The position is stored in the arguments as well, since onCreateView reads it from there,
		 * also after a re-creation through the empty constructor.
		 */
		public AddGatewayFragment(int position) {
			this.mPosition = position;
			Bundle args = new Bundle();
			args.putInt("position", position);
			setArguments(args);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			Log.e("momo", "requestCode : " + requestCode);
		}

		public void updateGateway(String gatewayName, String uid,
				String username, String password) {
			GatewayDTO gateway = new GatewayDTO();
			gateway.displayName = gatewayName.isEmpty() ? 
					getString(R.string.ui_gateway)+ " "+(mPosition+ 1) : gatewayName;
			gateway.uid = uid;
			gateway.userName = username;
			gateway.password = password;
			new GatewayDAO(getActivity()).update(mPosition, gateway);
			getFragmentManager().popBackStack();
		}

		/**
		 * Called by the activity with a scanned QR code; requires the view to exist, since
		 * mUidInput is set in showUIDDialog.
		 */
		public void setQRcodeResult(String content) {
			mUidInput.setText(content);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mPosition = getArguments().getInt("position");
			return showUIDDialog();
		}

		
		/**
		 * Fills the fields from the stored gateway at mPosition, if any; an empty slot leaves them
		 * blank for a new entry.
		 */
		private View showUIDDialog() {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_uuid, null);
			mUidInput = (EditText) view.findViewById(R.id.editText1);
			final EditText gatewayNameEdit = (EditText) view
					.findViewById(R.id.gateway_name);

			Button qrcode = (Button) view.findViewById(R.id.button1);
			Button searchLan = (Button) view.findViewById(R.id.button2);

			final EditText usernameEdit = (EditText) view
					.findViewById(R.id.editText2);
			final EditText passwordEdit = (EditText) view
					.findViewById(R.id.editText3);

			final GatewayDAO.GatewayDTO gatewayDTO = new GatewayDAO(
					getActivity()).getByPosition(mPosition);

			if (gatewayDTO != null) {
				mUidInput.setText(gatewayDTO.uid);
				gatewayNameEdit.setText(gatewayDTO.displayName);
				usernameEdit.setText(gatewayDTO.userName);
				passwordEdit.setText(gatewayDTO.password);
			}

			qrcode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The scan result returns to LoginActivity.onActivityResult, which passes the
					// contents back to setQRcodeResult.
					IntentIntegrator integrator = new IntentIntegrator(
							getActivity());
					integrator
							.initiateScan(IntentIntegrator.QR_CODE_TYPES);
				}
			});

			searchLan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final ArrayList<String> list = new ArrayList<String>();


					// The search waits on the network, so it runs off the UI thread.
					new AsyncTask<Void, Void, st_LanSearchInfo[]>() {
						@Override
						protected st_LanSearchInfo[] doInBackground(Void... params) {
							return Camera.SearchLAN();
						}

						@Override
						protected void onPostExecute(st_LanSearchInfo[] arrResp) {
							// The screen may have been left while the search ran.
							if (getActivity() == null)
								return;
					
							if (arrResp != null && arrResp.length > 0) {
						
								for (int i = 0; i < arrResp.length; i++){
									st_LanSearchInfo resp;
									resp = arrResp[i];
									// Each found UID is a byte array turned into a string, with
									// surrounding blanks and padding trimmed by trim().
									list.add(new String(resp.UID).trim());
								}			
							}

							// Covers both a null result and an empty array from the search.
							if (list.size() == 0) {
								Toast.makeText(getActivity(), "Not found any device",
										Toast.LENGTH_SHORT).show();
								return;
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(getString(R.string.ui_search_lan));

							builder.setSingleChoiceItems(
									list.toArray(new String[list.size()]),
									-1,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// which indexes the same list the choices were built
											// from.
											String uid = list.get(which);
											mUidInput.setText(uid);
											dialog.dismiss();
										}
									});

							builder.setNegativeButton(R.string.dialog_cancel, null);
							builder.create().show();
						}
					}.execute();
				}
			});

			view.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getFragmentManager().popBackStack();
						}
					});

			view.findViewById(R.id.ok).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Hides the keyboard before leaving the form.
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mUidInput.getWindowToken(), 0);
							String gatewayName = gatewayNameEdit.getText()
									.toString();
							String uid = mUidInput.getText().toString();
							String username = usernameEdit.getText().toString();
							String password = passwordEdit.getText().toString();

							// The name may be empty (updateGateway supplies a default); uid, user
							// name and password must each be non-empty.
							if (uid.isEmpty()) {
								Toast.makeText(getActivity(),
										"Please input uid", Toast.LENGTH_SHORT)
										.show();
								return;
							}

							if (username.isEmpty()) {
								Toast.makeText(getActivity(),
										"Please input username",
										Toast.LENGTH_SHORT).show();
								return;
							}

							if (password.isEmpty()) {
								Toast.makeText(getActivity(),
										"Please input password",
										Toast.LENGTH_SHORT).show();
								return;
							}

							updateGateway(gatewayName, uid, username, password);
						}
					});

			return view;
		}
	}

	/**
	 * Changes a gateway's P2P password: opens a tunnel as "admin" with the old password, sends the
	 * new password, then commits. Success is reported only through gChangePasswordFlag, which is
	 * false afterwards only if both requests were sent without an exception.
	 */
	static class SetNewPasswordTask extends AsyncTask<String, Void, String> {
		private final Context mCtx;
		private ProgressDialog mProgressDialog;
		private final GatewayDTO mDto;

		SetNewPasswordTask(Context ctx, GatewayDTO dto) {
			mCtx = ctx;
			mDto = dto;
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0]: new password, params[1]: old password
			try {
				// Both flags are set before the tunnel starts; gIsChangingPassword keeps
				// successConnected from starting a deletion on this tunnel.
				gChangePasswordFlag = true;
				gIsChangingPassword = true;
				IOTCTunnel p2pTunnel=new IOTCTunnel( mCtx, "admin", params[1], mDto.uid);
				p2pTunnel.startTunnel((Activity)mCtx,"ChangePassword");					
				// Uri.encode keeps characters in the new password from breaking the query string.
				String url = "http://" + NetworkManager.ip + "/network.cgi?setp2ppwd="
						+ Uri.encode(params[0]);
			
				HttpGet httpGet = new HttpGet(url);
				// The gateway refuses a wrong old password (401): the change fails.
				if (NetworkManager.getDefaultHttpClient().execute(httpGet).getStatusLine().getStatusCode() != 200)
					throw new IOException("setp2ppwd refused");
				String url2 = "http://" + NetworkManager.ip
						+ "/network.cgi?p2paccountcommit";
				NetworkManager.getDefaultHttpClient().execute(new HttpGet(url2));
				// Reached only after the commit request, so a false flag means the whole change
				// went through.
				gChangePasswordFlag = false;
				initial=true;
				
			 } catch (Exception e) {
				e.printStackTrace();
				// The tunnel's start cleared the flag; the change failed all the same.
				gChangePasswordFlag = true;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the background work and dismissed in onPostExecute.
			mProgressDialog = ProgressDialog.show(mCtx, "",
					mCtx.getString(R.string.dialog_msg_loading));
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			mProgressDialog.dismiss();
		}
	}
    public static int temPosition;//現在連接的gateway位置
	/**
	 * Shows the gateway list and starts opening, editing, deleting or re-passwording a gateway.
	 */
	public static class LoginFragment extends Fragment {
		/**
		 * Static so the row dialogs and the password task can reach the same list; reloaded each
		 * time the view is created.
		 */
		public static List<GatewayDTO> mGateways;

		private void startMainActivity(GatewayDTO dto) {
			// The password is stored in NetworkManager before MainActivity starts, in addition to
			// being passed as an extra.
			NetworkManager.password = dto.password;
			Intent i = new Intent(getActivity(), MainActivity.class);
			Bundle b = new Bundle();
			b.putString(UID, dto.uid);
			b.putString(USER_NAME, dto.userName);
			b.putString(PASSWORD, dto.password);
			GatewayManager.name = dto.displayName;
			i.putExtras(b);
			getActivity().finish();
			startActivity(i);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.phone_login_fragment,
					container, false);
			mGateways = new GatewayDAO(getActivity()).getAll();
			ListView listView = (ListView) view.findViewById(R.id.list);
			listView.setAdapter(new LoginEntityAdapter());
			return view;
		}
		
		public void connectGateway(String uid,String userName,String password,int position){
			//反初始化 
		    IOTCAPIs.IOTC_DeInitialize();
		    AVAPIs.avDeInitialize();
		    //初始化
		    AVAPIs.avInitialize(64); 
		    NetworkManager.password = password;
		    NetworkManager.sDefaultClient = null;
			// Tunnel gateways continue in successConnected once the tunnel is up; others are
			// reached directly, with the uid stored as the address.
			if(GatewayManager.isUsingTunnel(uid)){
				initial=true;
				GatewayManager.IS_USE_TUNNEL=true;
				GatewayManager.UID = uid;
				try {
							p2pTunnel=new IOTCTunnel(getActivity(),userName, password, uid);
							p2pTunnel.startTunnel(getActivity(),"delete");	
							
						} catch (IOException e1) {
							e1.printStackTrace();
						}
			}else{
				//以隨機UDP port初始化IOTC
				int UDPPort = (int) (10000+System.currentTimeMillis()%10000);
		        IOTCAPIs.IOTC_Initialize2(UDPPort);
		        
				NetworkManager.ip = uid;
				GatewayManager.UID = uid;
				
				temPosition = position;
				ipcnnectFlag = true;
				Log.e("ice", "login else");
				NetworkManager.getGatewayVersion(getActivity(), "delete");
			}
		}

		private class LoginEntityAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// Always eight rows: stored gateways first, then one "add" row right after the
				// last gateway, and hidden rows for the rest. With three gateways, rows 0 to 2 are
				// gateways, row 3 adds and rows 4 to 7 are hidden.
				return 8;
			}

			@Override
			public Object getItem(int position) {
				// Positions past the end of the list raise an exception that is swallowed, so they
				// yield null.
				Object item = null;
				try {
					item = mGateways.get(position);
				} catch (Exception e) {
				}
				return item;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.phone_login_adapter_item, parent, false);

				final GatewayDTO item = (GatewayDTO) getItem(position);

				if (item != null) {
					((TextView) view.findViewById(R.id.title))
							.setText(item.displayName);
					((TextView) view.findViewById(R.id.uid)).setText(item.uid);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startMainActivity(item);
						}
					});
					view.findViewById(R.id.arrow).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setItems(
											new String[] {
													getString(R.string.edit),
													getString(R.string.delete),
													getString(R.string.dialog_tittle_change_password) },
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// 0 edits, 1 deletes, 2 changes the password,
													// matching the order of the items above.
													switch (which) {
													case 0: {
														Fragment fragment = new AddGatewayFragment(
																position);
														getFragmentManager()
																.beginTransaction()
																.addToBackStack(
																		null)
																.replace(
																		android.R.id.content,
																		fragment)
																.commit();
														break;
													}
													case 1: {
														// Starts the deletion chain; gPosition tells the
														// server-data handler which stored row to remove
														// once the gateway has been updated.
														connectGateway(item.uid,item.userName,item.password,position);														
														LoginActivity.gPosition = position;
														break;
													}
													case 2: {
														View view = LayoutInflater
																.from(getActivity())
																.inflate(
																		R.layout.dialog_modify_camera_password,
																		null);
														final EditText oldEdit = (EditText) view
																.findViewById(R.id.editText1);
														final EditText newEdit = (EditText) view
																.findViewById(R.id.editText2);
														final EditText comfiredEdit = (EditText) view
																.findViewById(R.id.editText3);

														AlertDialog.Builder builder = new AlertDialog.Builder(
																getActivity());
														builder.setView(view);
														builder.setTitle(R.string.dialog_tittle_change_password);
														// The button's listener is replaced after show(), so
														// returning early on bad input leaves the dialog
														// open instead of letting it close.
														builder.setPositiveButton(
																R.string.dialog_ok,
																null);
														builder.setNegativeButton(
																R.string.dialog_cancel,
																null);
														final AlertDialog alertDialog = builder
																.show();

														alertDialog
																.getButton(
																		AlertDialog.BUTTON_POSITIVE)
																.setOnClickListener(
																		new View.OnClickListener() {

																			@Override
																			public void onClick(
																							View v) {
																				final GatewayDAO gatewayDAO = new GatewayDAO(
																						getActivity());
																				final GatewayDTO dto = mGateways
																						.get(position);
																				String oldPassword = oldEdit
																						.getText()
																						.toString();
																				final String newPassword = newEdit
																						.getText()
																						.toString();
																				String comfired = comfiredEdit
																						.getText()
																						.toString();
																				if (oldPassword
																						.isEmpty()
																						|| newPassword
																								.isEmpty()
																						|| comfired
																								.isEmpty()) {
																					Toast.makeText(
																							getActivity(),
																							R.string.toast_error_cant_empty,
																							Toast.LENGTH_SHORT)
																							.show();
																					return;
																				}

																				if (!newPassword
																						.equals(comfired)) {
																					Toast.makeText(
																							getActivity(),
																							R.string.toast_error_password_not_matched,
																							Toast.LENGTH_SHORT)
																							.show();
																					return;
																				}

																				// The old password goes into NetworkManager so
																				// requests during the change authenticate with it.
																				NetworkManager.password = oldPassword;
																				gNewPassword = newPassword;
																				new SetNewPasswordTask(
																						getActivity(),
																						dto) {

																					@Override
																					protected void onPostExecute(
																									String result) {
																						super.onPostExecute(result);
																						// Dropping the cached client and clearing
																						// gIsChangingPassword happen whether the change
																						// succeeded or not.
																						NetworkManager.sDefaultClient = null;
																						gIsChangingPassword = false;
																						alertDialog.dismiss();
																						if(!gChangePasswordFlag){								
																							// On success the DTO in mGateways is updated and the
																							// whole list saved, so the stored entry keeps the
																							// new password.
																							dto.password = newPassword;
																							gatewayDAO.save(mGateways);
																							alertDialog.dismiss();
																							new AlertDialog.Builder(
																									getActivity())
																									.setMessage(
																											R.string.dialog_msg_success_modify_password)
																									.setTitle(
																											getString(R.string.success))
																									.setPositiveButton(
																											R.string.dialog_ok,
																											new DialogInterface.OnClickListener() {
																												@Override
																												public void onClick(
																														DialogInterface dialog,
																														int which) {

																												}
																											})
																									.show();
																						} else {
																							Toast.makeText(getActivity(), "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG).show();
																						}
																					}
																				}
																						.execute(
																								newPassword,
																								oldPassword);
																								
			
																			}
																		});
														break;

													}

													}
												}
											}).show();
								}
							});
				} else if (position == mGateways.size()) {
					// The row right after the last gateway becomes the "add" entry, opening an
					// empty form for that position.
					view.findViewById(R.id.gateway_item).setVisibility(View.GONE);
					view.findViewById(R.id.gateway_add)
							.setVisibility(View.VISIBLE);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Fragment fragment = new AddGatewayFragment(position);
							getFragmentManager().beginTransaction()
									.addToBackStack(null)
									.replace(android.R.id.content, fragment)
									.commit();
						}
					});
				} else {
					// Rows beyond the add entry are kept but hidden so the row count stays fixed.
					view.findViewById(R.id.gateway_item).setVisibility(View.GONE);
				}

				return view;
			}

		}
	}

	/**
	 * The saved language (with an optional region, e.g. "zh" with "TW") becomes the default locale
	 * and the resources' configuration; with "default-lang" the current configuration's locale is
	 * applied again.
	 */
	private void changeLocale() {
		SharedPreferences settings = getSharedPreferences("home.automation", 0);
		String localeString = settings.getString("lang", "default-lang");
		Locale locale;

		if (localeString.equals("default-lang")) {
			Configuration config = getResources().getConfiguration();
			locale = config.locale;
		} else {
			String region = settings.getString("region", "");
			locale = new Locale(localeString, region);
		}

		Configuration config = new Configuration();
		Locale.setDefault(locale);
		config.locale = locale;

		Resources resources = getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * The context argument is not used; the preferences are always those named after
	 * MainActivity's simple class name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), 0);
	}

	/**
	 * New password typed in the change dialog, kept in a static field.
	 */
	public static String gNewPassword;
	/**
	 * Set when a deletion connects directly instead of through a tunnel.
	 */
	public static Boolean ipcnnectFlag=false;

	public static boolean gAutoRun = false;
	
	/**
	 * True unless the last password change got through both requests; read by the dialog after the
	 * task ends.
	 */
	public static Boolean gChangePasswordFlag=false;
	public static Boolean gIsChangingPassword=false;
}
