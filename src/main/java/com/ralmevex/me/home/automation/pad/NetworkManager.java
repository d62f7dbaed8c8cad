/*
 * Talks to a home-automation gateway over plain HTTP, and converts the gateway's JSON into the
 * app's room, scene, macro and schedule objects and back again. Requests are built from the static
 * ip and sent through one shared Apache client that carries a fixed user name and the static
 * password. They run off the main thread on a cached pool, a new Thread or an AsyncTask, and many
 * replies reach the UI as local broadcasts with action "MainActivity", the command in "cmd" and
 * the raw reply in "response". Device commands go to sdk.cgi as a URL-encoded {"control":{...}}
 * object in the "json" parameter; settings, firmware and stored-data calls use named commands on
 * network.cgi or the get.dat and send.dat paths. The parsers can send delete or set-all edits back
 * to the gateway for entries that point at missing or unknown sensors. Set ip and password before
 * the first request, because the shared client copies the password when it is first built.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmevex.me.define.BuildinSiren;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.CameraDeviceDTO;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.CheckBoxInfo;
import com.ralmevex.me.define.CostInfo;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.define.Trigger;
import com.ralmevex.me.fragment.CheckBoxFragment;
import com.ralmevex.me.fragment.CostFragment;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.RoomFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.fragment.SettingFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state: every field is static, and SetSecurity is the only method that
 * needs an instance. Callers therefore share one host, one password, one client and one thread
 * pool across the whole app.
 */
public class NetworkManager {
		/**
		 * Built lazily by getDefaultHttpClient and reused by nearly every request here. It stays
		 * null until that first call, and the credentials captured at that moment stay with it for
		 * its lifetime.
		 */
		public static DefaultHttpClient sDefaultClient;
		public static final String param = "json";
		/**
		 * Action labels kept as public constants. sendCommandToDevice and sendConfigToDevice copy
		 * whatever action string they are given, unchanged, into the broadcast's "action" extra,
		 * so a receiver can compare it with these values.
		 */
		public static final String ACTION_SWITCH_PIR_VALUE = "Change PIR Value";
		public static final String ACTION_PLUG_ON = "Plug on";
		public static final String ACTION_PLUG_OFF = "Plug off";
		public static final String ACTION_CHANGE_DIMMER = "Change Dimmer Value";
		public static final String ACTION_CHANGE_CURRTAIN = "Change Currtain Value";
		public static final String ACTION_LEARN_INFRARED_RAY = "Learn mode";
		/**
		 * Raised by doAction on the worker thread when a jsongetevent task starts, and lowered in
		 * that task's finally block. getEvent reads it on the calling thread and drops new polls
		 * while it is raised, so a slow event request is not stacked with more of the same.
		 */
		public static boolean isWaitingEventResponse;
		private static final String PPPOE_URL = "http://10.10.10.254/network.cgi?";
		public static final String ACTION_GET_IR_PORT = "Get IR Port";
		public static final String ACTION_SET_IR_PORT = "Set IR Port";
		public static final String ACTION_SET_REMOTE_PANEL = "Set Remote Panel";
		public static final String ACTION_SIREN_ALARM = "Alaming";
		public static final String ACTION_SIREN_STOP = "Stop Alaming";
		/**
		 * A cached pool starts a new thread whenever none is idle. Tasks submitted one after
		 * another can therefore run at the same time and finish in any order: a set request
		 * followed by a get request may reach the gateway in either order.
		 */
		public static ExecutorService sExecutorService = Executors.newCachedThreadPool();
		public static boolean gTriggerUpdate = false;
		
	    public static String ip = "";
	    /**
	     * Read only when an HTTP client is constructed. After sDefaultClient exists, a new value
	     * here reaches newDefaultHttpClient but not the shared client.
	     */
	    public static String password;
		public static void setIp(String ip) {
			if(ip.startsWith("http://")) NetworkManager.ip = ip.substring(7);
			else NetworkManager.ip = ip;
		}
		/**
		 * Queues a "include" control request for the given uid on sdk.cgi. The reply returns as a
		 * MainActivity broadcast with cmd "include", seq -1 and the same uid.
		 */
		public static void doInclude(Context ctx, int uid) {
				doAction(ctx, "include", uid);
		}
		public static void doExclude(Context ctx, int uid) {
			// Raised before the request is queued. The parsers below send JsonDelete for stale
			// rooms, scenes and macro parts only while this flag is set, so an exclude or reset
			// lets the next parse prune references to removed devices.
			MainActivity.gExcludeFlag = true;
			doAction(ctx, "exclude", uid);
			
		}
		public static void doAbort(Context ctx, int uid) {
			doAction(ctx, "abort", uid);
		}
		public static void doReset(Context ctx, int uid) {
			// Same flag as doExclude. doAction also follows a "resethw" reply with a getDevice
			// request for the current interface.
			MainActivity.gExcludeFlag = true;
			doAction(ctx, "resethw", uid);
		}
		
		public static void doSave(Context ctx, int uid) {
            // Sends cmd "savedata" with no val; the broadcast reply carries cmd "savedata".
            doAction(ctx, "savedata", uid);
        }
		
		public static void getDevice(Context ctx, int uid) {
            // Sends cmd "getdevice" with no val, so the gateway's reply is broadcast with seq -1.
            // This does not follow the -1000 parsing path that getUpdateDeviceInfo uses.
            doAction(ctx, "getdevice", uid);
        }

		public static void getEvent(Context ctx, int uid, int ev) {
			// Returns without any broadcast while an earlier poll is still open. Otherwise ev
			// travels as val, which makes it the broadcast's "seq", and also goes into the
			// explicit URL, so the sdk.cgi JSON path is not used.
			if (isWaitingEventResponse) return;
			else doAction(ctx, "jsongetevent", uid, ev, composeGetEventUrl(ev));
		}
		
		private static String composeGetEventUrl(int ev) {
			String host = "http://" + ip + "/network.cgi";
			return host + "?jsongetevent=" + ev;
		}
		
		public static void getInterface(Context ctx, int uid) {
            doAction(ctx, "getinterface", uid);
		}
		
		/**
		 * Runs on its own Thread rather than the pool. It fetches getdevice for uid, broadcasts
		 * the raw reply, then copies the first channel's readings of each returned device into
		 * sensor's channel and calls onSensorUpdated on the UI thread. ctx must be an Activity for
		 * the final step.
		 */
		public static void getUpdateDeviceInfo(final Context ctx, final int uid,
				final Sensor sensor, final SensorObservable.OnSensorUpdated onSensorUpdated) {
			new Thread() {
				public void run() {
					String host = "http://" + ip + "/sdk.cgi";
					Log.e("momo","host :" +host );
					// -1000 is the marker doAction also checks. getUrlEncode drops it because it
					// is not above zero, so the request is
					// {"control":{"cmd":"getdevice","uid":uid}} while the broadcast still carries
					// seq -1000.
					int val = -1000;
					String url = host + "?" + NetworkManager.param + "="
							+ getUrlEncode("getdevice", uid, val);
					Log.e("momo","url :" +url );
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity());
						// EntityUtils.toString without a charset falls back to ISO-8859-1 when the
						// reply names none. Turning the text back into those bytes and reading
						// them as UTF-8 restores multi-byte characters that were split into single
						// Latin-1 characters.
						responseS = new String(responseS.getBytes("ISO_8859_1"),
								"UTF-8");
						// toString has already read the entity to its end; this call is a second
						// release of the same stream and returns the connection to the pool if
						// anything is left.
						resp.getEntity().consumeContent();
						Log.e("kukuri","responseS :"+responseS);
						/* send broadcast to MainActivity */

						Bundle bundle = new Bundle();
						// Receivers of action "MainActivity" tell replies apart by cmd. seq and
						// uid let them match this reply to the request that caused it.
						bundle.putString("response", responseS);
						bundle.putString("cmd", "getdevice");
						bundle.putInt("seq", val);
						bundle.putInt("uid", uid);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx)
								.sendBroadcast(intent);

						/* process post */
						try {
							// A reply without a "device" array throws JSONException here; it is
							// only printed. The broadcast above has already gone out, so the UI
							// still gets the raw text.
							JSONObject jObject = new JSONObject(responseS);
							JSONArray devices = jObject.getJSONArray("device");
							int len = devices.length();
							// Every entry is written into the same sensor channel. With three
							// devices in the array, the sensor ends with the third device's values
							// and the callback fires three times.
							for (int i = 0; i < len; i++) {
								Device device = new Device(
										devices.getJSONObject(i));
								// Only channel 0 is read. A device with no channels throws
								// IndexOutOfBoundsException, which neither catch block handles, so
								// the thread ends at that device.
								Channel c = device.channels.get(0);
								sensor.getChannel().basicvalue = c.basicvalue;
								sensor.getChannel().lastbeattime = c.lastbeattime;
								sensor.getChannel().sensorstate = c.sensorstate;
								sensor.getChannel().sensorvalue = c.sensorvalue;
								sensor.getChannel().sensorunit = c.sensorunit;

								// The UI update needs an Activity to reach the main thread. Any
								// other Context throws ClassCastException here, after the sensor
								// fields have already been written.
								Activity act = (Activity) ctx;
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onSensorUpdated.onUpdate(sensor);
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		/**
		 * Builds {"control":{"cmd":cmd,"uid":uid[,"val":val]}} and percent-escapes it for a query
		 * string. For example ("include", 3, -1) gives {"control":{"cmd":"include","uid":3}}, and
		 * Uri.encode turns its braces, quotes and colons into %7B, %22 and %3A.
		 */
		public static String getUrlEncode(String cmd, int uid, int val) {
			JSONObject control = new JSONObject();
			JSONObject root = new JSONObject();
			try {
				control.put("cmd", cmd);
				control.put("uid", uid);
				// val is left out when it is zero or negative. The -1 from the short doAction
				// overload and the -1000 marker therefore never reach the gateway, but a real
				// value of 0 is dropped too.
				if (val > 0)
					control.put("val", val);
				root.put("control", control);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("getUrlEncode", "String: " + root.toString());
			// If a put failed above, the partly built object is still encoded and returned; the
			// exception is only printed.
			return Uri.encode(root.toString());
		}
		
		public static DefaultHttpClient getDefaultHttpClient() {

			// The null check runs without a lock. The first client built keeps its credentials
			// until the field is set back to null.
			if (sDefaultClient == null) {
				DefaultHttpClient client = new DefaultHttpClient();
				ClientConnectionManager mgr = client.getConnectionManager();
				HttpParams params = client.getParams();
				// A throwaway default client only lends its parameters and scheme registry.
				// Wrapping them in ThreadSafeClientConnManager lets the pool's threads share one
				// client, where the default single-connection manager would reject a second
				// concurrent request.
				ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
						params, mgr.getSchemeRegistry());

				sDefaultClient = new DefaultHttpClient(manager, params);

				// AuthScope.ANY offers these credentials to any host and realm that challenges.
				// Because this runs once, a later password change reaches requests only after
				// sDefaultClient is set back to null.
				Credentials creds = new UsernamePasswordCredentials("admin", NetworkManager.password);
				sDefaultClient.getCredentialsProvider().setCredentials(
						AuthScope.ANY, creds);
			}

			return sDefaultClient;
		}

		/**
		 * Same construction as getDefaultHttpClient, but a fresh client on every call that is not
		 * stored. It always reads the current password.
		 */
		public static DefaultHttpClient newDefaultHttpClient() {

			DefaultHttpClient client = new DefaultHttpClient();
			ClientConnectionManager mgr = client.getConnectionManager();
			HttpParams params = client.getParams();
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					params, mgr.getSchemeRegistry());

			DefaultHttpClient newClient = new DefaultHttpClient(manager,
					params);

			Credentials creds = new UsernamePasswordCredentials("admin", NetworkManager.password);
			newClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
					creds);

			return newClient;
		}
	
		/**
		 * Runs on a new Thread: first a blocking getWifiMode, then a get<mode>ssid request. lis is
		 * called on that background thread, not the UI thread, so a UI listener has to post its
		 * own work. On a failed SSID request lis is not called.
		 */
		public static void getSsid(final SettingFragment.OnSSIDUpdate lis) {
						new Thread() {
							@Override
							public void run() {
								super.run();
		
								String mode = getWifiMode();
								// An "off" mode skips the SSID request and reports an empty SSID
								// with the mode. If getWifiMode failed and returned null, the else
								// branch runs and the URL contains the literal text null.
								if (mode != null && mode.equals("off")) {
									lis.onUpdate("", mode);
								} else {
									/* Get ssid */
									String host = "http://" + ip + "/network.cgi"; 
									// The mode text goes straight into the command name: a mode
									// "x" gives "?getxssid". The command therefore depends on the
									// exact, lower-cased wording of the mode reply.
									String url = host + "?get" + mode + "ssid";
									try {
										DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
										HttpGet hg = new HttpGet(url);
										HttpResponse resp = hc.execute(hg);
										String responseS = EntityUtils.toString(
												resp.getEntity(), "UTF-8");
										resp.getEntity().consumeContent();
										// Removes the first "<br>" and the rest of that line; "."
										// stops at line breaks. For example "home<br>ok" becomes
										// "home".
										responseS = responseS.replaceAll("<br>.*", "");
										lis.onUpdate(responseS, mode);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
		
		
						}.start();
			}
		/**
		 * Blocking call that returns the lower-cased first line segment of the getwifimode reply,
		 * or null on any exception. It runs network I/O on the caller's thread, so on Android it
		 * has to be called from a worker, as getSsid does.
		 */
		public static String getWifiMode() {

			String host = "http://" + ip + "/network.cgi";
			String url = host + "?getwifimode";
			String mode = null;
			try {
				DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
				HttpGet hg = new HttpGet(url);
				HttpResponse resp = hc.execute(hg);
				String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");
				resp.getEntity().consumeContent();
				responseS = responseS.replaceAll("<br>.*", "");
				// Lower-casing lets getSsid compare with "off" whatever case the gateway uses, and
				// sets the case used in the ssid command name.
				mode = responseS.toLowerCase();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mode;
		}
		/**
		 * Pool-based variant of the SSID lookup. The result goes to receivers of action
		 * "SettingFragment" instead of a callback, with the mode echoed back so the receiver knows
		 * which SSID it got.
		 */
		public static void GetWifiSSID(final Context ctx, final String mode) {
			sExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip + "/network.cgi";
					String url = host + "?get" + mode + "ssid";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(
								resp.getEntity(), "UTF-8");

						/* send broadcast to SettingFragment */
						Bundle bundle = new Bundle();
						// "type" separates this reply from GetWifiMode's, which uses the same
						// action and the same "mode" key.
						bundle.putString("ssid", responseS.replaceAll(
								"<br>.*", ""));
						bundle.putString("type", "ssid");
						bundle.putString("mode", mode);

						Intent intent = new Intent("SettingFragment");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx)
								.sendBroadcast(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Asynchronous form of getWifiMode. The cleaned, lower-cased mode goes to
		 * "SettingFragment" with type "mode". On failure nothing is broadcast; the exception is
		 * only printed.
		 */
		public static void GetWifiMode(final Context ctx) {

			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip + "/network.cgi";
					String url = host + "?getwifimode";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(
								resp.getEntity(), "UTF-8");

						/* send broadcast to SettingFragment */
						Bundle bundle = new Bundle();
						String mode = responseS.replaceAll("<br>.*", "")
								.toLowerCase();
						bundle.putString("mode", mode);
						bundle.putString("type", "mode");

						Intent intent = new Intent("SettingFragment");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx)
								.sendBroadcast(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Sends four requests in strict order on one AsyncTask worker: user name, password,
		 * commit, then enable=1. Each waits for the one before. Only the last reply's text is
		 * returned, so a non-null result means no exception was thrown, not that the gateway
		 * accepted the settings. The AsyncTask has to be started from the main thread so
		 * onPostExecute can show the toast.
		 */
		public static void enablePPPOE(final Context context, final String userName, final String password) {
			AsyncTask<Void, Void, String> enablePPPOETask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					Log.d("kukuri4","executed");
					try {
						String resp;
						String baseurl ="http://" + ip + "/network.cgi?";
						// Uri.encode keeps characters such as &, = or spaces in the credentials
						// from splitting or ending the query.
						HttpGet usernameGet = new HttpGet(baseurl + "setpppoeusername=" + Uri.encode(userName));
						HttpGet passwordGet = new HttpGet(baseurl + "setpppoepassword=" + Uri.encode(password));
						HttpGet commitGet = new HttpGet(baseurl + "pppoecommit");
						HttpGet enableGet = new HttpGet(baseurl + "pppoeenable=1");
						// Each reply is read to its end, which hands its connection back to the pool.
						HttpResponse usernameResp = getDefaultHttpClient().execute(usernameGet);
						usernameResp.getEntity().consumeContent();
						Log.d("kukuri4", "client1");
						HttpResponse passwordResp = getDefaultHttpClient().execute(passwordGet);
						passwordResp.getEntity().consumeContent();
						Log.d("kukuri4", "client2");
						HttpResponse commitResp = getDefaultHttpClient().execute(commitGet);
						commitResp.getEntity().consumeContent();
						Log.d("kukuri4", "client3");
						HttpResponse enableResp = getDefaultHttpClient().execute(enableGet);
						// Only this reply is read as text. Any exception in the chain makes the
						// result null, which selects the disconnected toast.
						resp =  EntityUtils.toString(enableResp.getEntity(), "UTF-8");
						Log.d("kukuri4","resp = " + resp);
						return resp;
					} catch (Exception e) {
						Log.d("kukuri4","catched");
						Log.d("kukuri4",e.toString());
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					// onPostExecute runs on the main thread, so the toast can be shown directly
					// here. Null selects the error message; any string, even an empty one, selects
					// success.
					Toast.makeText(context, s == null ? R.string.toast_error_server_disconnected
							: R.string.toast_success_enable_pppoe, Toast.LENGTH_LONG).show();
				}
			};
			enablePPPOETask.execute();
		}

		public static void disablePPPOE(final Context context) {
			AsyncTask<Void, Void, String> disablePPPOETask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						String baseurl ="http://" + ip + "/network.cgi?";
						// Here enable=0 is sent before the commit, the reverse of enablePPPOE,
						// where commit comes before enable=1. Null again means an exception
						// occurred.
						HttpGet disableGet = new HttpGet(baseurl + "pppoeenable=0");
						HttpGet commitGet = new HttpGet(baseurl + "pppoecommit");
						HttpResponse disableResp = getDefaultHttpClient().execute(disableGet);
						disableResp.getEntity().consumeContent();
						HttpResponse commitResp = getDefaultHttpClient().execute(commitGet);
						return EntityUtils.toString(commitResp.getEntity(), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					Toast.makeText(context, s == null ? R.string.toast_error_server_disconnected
							: R.string.toast_success_disable_pppoe, Toast.LENGTH_LONG).show();
				}
			};
			disablePPPOETask.execute();
		}

		/**
		 * POSTs val as the raw body of /send.dat on a new Thread. No result is reported back; the
		 * reply is read and discarded. StringEntity(String) uses the library default ISO-8859-1
		 * charset, so the body bytes follow that encoding.
		 */
		public static void sendServerData(final Context ctx, final String val) {
			Thread thread = new Thread() {
				public void run() {

					String host = "http://" + ip + "/send.dat";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpPost hp = new HttpPost(host);
						StringEntity se = new StringEntity(val);
						hp.setEntity(se);
						HttpResponse resp = hc.execute(hp);
						EntityUtils.toString(resp.getEntity(), "UTF-8");
						resp.getEntity().consumeContent();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
		/**
		 * Fetches the stored data blob from /get.dat on the pool and broadcasts it to MainActivity
		 * as cmd "get_server_data". When fragment is "delete", the same bundle also goes to
		 * "LoginActivity". A null fragment throws inside the try after the first broadcast and is
		 * only printed.
		 */
		public static void getServerData(final Context ctx, final String fragment) {
			Log.e("dean", "getServerData START");
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip + "/get.dat";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(host);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity(),
								"UTF-8");
						try {
							// Reverses the percent-encoding that sendNewInfosToServer applies with
							// Uri.encode before posting. A failed decode leaves the text as
							// received.
							responseS = Uri.decode(responseS);
						} catch (Exception e) {
							e.printStackTrace();
						}

						/* send broadcast to MainActivity */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", "get_server_data");

						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);

						if (fragment.equals("delete")) {
							Intent loginIntent = new Intent("LoginActivity");
							loginIntent.putExtras(bundle);
							LocalBroadcastManager.getInstance(ctx)
									.sendBroadcast(loginIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		public static void getAlarmUpdate(final Context ctx) {
			Thread thread = new Thread() {
				public void run() {
					String host = "http://" + ip + "/get.dat";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(host);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity());
						// Reads the same /get.dat as getServerData but skips Uri.decode and
						// applies the Latin-1 to UTF-8 repair instead. Receivers of cmd
						// "getAlarmData" therefore get the stored text still percent-encoded.
						responseS = new String(responseS.getBytes("ISO_8859_1"),
								"UTF-8");
						resp.getEntity().consumeContent();

						/* send data to MainActivity for get action */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", "getAlarmData");

						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	
		/**
		 * Reads getswversion, stores the part before the first "<br>" through LocalStorageManager,
		 * then broadcasts the full reply. Storing comes first so receivers of
		 * "get_gateway_version" can read the saved version. On failure with fragment "delete", it
		 * offers a dialog that removes the saved gateway entry.
		 */
		public static void getGatewayVersion(final Context ctx, final String fragment) {
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip;
					String url = host + "/network.cgi?getswversion";
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity());
						responseS = new String(responseS.getBytes("ISO_8859_1"),
								"UTF-8");
						resp.getEntity().consumeContent();
						Log.e("dean", "responseS: " + responseS);

						/* store gateway version first */
						String token[] = responseS.split("<br>");
						// split always returns at least one element, so token[0] exists even
						// without "<br>": "A<br>B" stores "A", and "A" stores "A".
						LocalStorageManager.setGatewayVersion(ctx, token[0]);

						/* process post data after get result. */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", "get_gateway_version");

						Intent mainIntent = new Intent("MainActivity");
						mainIntent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								mainIntent);

						if (fragment.equals("delete")) {
							Intent loginIntent = new Intent("LoginActivity");
							loginIntent.putExtras(bundle);
							LocalBroadcastManager.getInstance(ctx)
									.sendBroadcast(loginIntent);
						}
					} catch (Exception e) {
						// The dialog appears only for the delete flow; other callers' failures are
						// just swallowed.
						if (fragment.equals("delete")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctx);
							builder.setTitle("Info");
							builder.setMessage("Cannot connect to gateway. Do you want to delete this UUID on the list? \nIf do this , gateway will still send notification to this device.");
							builder.setPositiveButton(ctx.getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											GatewayDAO gtDao = new GatewayDAO(ctx);
											// -1 means no list entry is selected. It is reset
											// after the removal so a later confirmation cannot
											// remove a second entry at the same index.
											if (LoginActivity.gPosition != -1) {
												gtDao.remove(LoginActivity.gPosition);
												LoginActivity.gPosition = -1;
											}
											ctx.startActivity(new Intent(ctx,
													LoginActivity.class));
										}
									});
							// The builder is made on the pool thread, but create and show are
							// posted to the UI thread, because window work off the main thread
							// throws. ctx must be an Activity for that cast.
							builder.setNegativeButton(ctx.getString(R.string.dialog_cancel), null);
							((Activity) ctx).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									builder.create().show();
								}
							});
						}
					}
				}
			});
		}
		
		public static void getFirmwareUpdateStatus(final Context ctx) {
			// The URL is built on the caller's thread, so ip is read when the call is made, not
			// when the task runs.
			String url = "http://" + ip + "/network.cgi?getupdatestatus";
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity());
						responseS = new String(responseS.getBytes("ISO_8859_1"),
								"UTF-8");
						resp.getEntity().consumeContent();
						
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", "check_firmware_update_status");
						// seq and uid of -1 fill the fields receivers read from every MainActivity
						// bundle, since this reply belongs to no device. An IOException sends no
						// broadcast at all.
						bundle.putInt("seq", -1);
						bundle.putInt("uid", -1);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
					} catch (IOException e) {
					}
				}
			});
		}
		
		public static void checkFirmwareUpdateOrNot(final Context ctx, final String cmd) {
			String url = "http://" + ip + "/network.cgi?checkupdate";
			Thread thread = new Thread() {
				public void run() {
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hg = new HttpGet(url);
						HttpResponse resp = hc.execute(hg);
						String responseS = EntityUtils.toString(resp.getEntity());
						responseS = new String(responseS.getBytes("ISO_8859_1"),
								"UTF-8");
						resp.getEntity().consumeContent();
						
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						// The caller's cmd labels the reply, so one check can be routed to
						// different handlers by the string passed in.
						bundle.putString("cmd", cmd);
						bundle.putInt("seq", -1);
						bundle.putInt("uid", -1);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
					} catch (IOException e) {
					}
				}
			};
			thread.start();
		}
		
		public static void doFirmwareUpdate(final Context ctx, final String cmd) {
			Thread thread = new Thread() {
				public void run() {
					try {
						String url = "http://" + ip + "/network.cgi?update";
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hp = new HttpGet(url);
						HttpResponse resp = hc.execute(hp);
						String responseS = EntityUtils.toString(resp.getEntity(),
								"UTF-8");
						resp.getEntity().consumeContent();

						/* send broadcast to MainActivity */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", cmd);
						bundle.putInt("seq", -1);
						bundle.putInt("uid", -1);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
					} catch (ClientProtocolException e) {
						// ClientProtocolException is a subclass of IOException, so it has to be
						// caught first. It is only printed and shows no toast.
						e.printStackTrace();
					} catch (IOException e) {
						// Any other I/O failure, time-outs included, shows a toast on the UI
						// thread; ctx must be an Activity.
						e.printStackTrace();
						((Activity) ctx).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ctx, "Server Timeout.", Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				}
			};
			thread.start();
		}
		
		/**
		 * Shared worker for the simple commands. It builds the sdk.cgi URL unless url is given,
		 * broadcasts the reply with cmd, seq=val and uid, and follows "resethw" with a getDevice
		 * request. A failed "getinterface" sends the user back to login; a failed "jsongetevent"
		 * still broadcasts. The event-poll flag is raised and lowered only for "jsongetevent".
		 */
		private static void doAction(final Context ctx, final String cmd, final int uid, final int val, final String url) {
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {

					try {
						// Raised on the worker, not in getEvent, so the flag is up only once the
						// task has actually started.
						if (cmd.equals("jsongetevent")) {
							isWaitingEventResponse = true;
						}
						String targetUrl = null;
						if (url == null) {
							String host = "http://" + ip + "/sdk.cgi";
							targetUrl = host + "?" + NetworkManager.param
									+ "=" + getUrlEncode(cmd, uid, val);
						} else {
							targetUrl = url;
						}
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hp = new HttpGet(targetUrl);
						HttpResponse resp = hc.execute(hp);
						String responseS = EntityUtils.toString(resp.getEntity(),
								"UTF-8");
						resp.getEntity().consumeContent();

						/* send broadcast to MainActivity */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", cmd);
						bundle.putInt("seq", val);
						bundle.putInt("uid", uid);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
						
						// Queues a new getdevice request for the interface at
						// MainActivity.currentIface. It starts only after the reset reply has
						// arrived and been broadcast, but runs as a separate pool task.
						if (cmd.equals("resethw"))
					    {
						    NetworkManager.getDevice(ctx,MainActivity.interfaces.get(MainActivity.currentIface).uid);        
					    }
			
						/* process post data after get result. */
						if (val == -1000) {
							try {
								JSONObject jObject = new JSONObject(responseS);
								JSONArray devices = jObject
										.getJSONArray("device");
								int len = devices.length();
								for (int i = 0; i < len; i++) {
									Device device = new Device(
											devices.getJSONObject(i));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (ClientProtocolException e) {
						// Protocol errors are only logged, with no login redirect and no event
						// reply, even for "getinterface" or "jsongetevent".
						Log.e("momo", "ClientProtocolException: " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						// An unreachable gateway or failed login during "getinterface" shows a
						// message. Three seconds later it clears the stored direct-entry flag,
						// closes this Activity and opens LoginActivity. ctx must be an Activity.
						if (cmd.equals("getinterface")) {

							final Activity mainActivity = (Activity)ctx;
							mainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(mainActivity, "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG)
									.show();
									// The Handler is created inside the runnable posted to the UI
									// thread, so it binds to the main looper. The delay of 3 *
									// 1000 ms keeps the toast visible before the Activity closes.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											// Cleared before finishing so the stored setting no
											// longer enables direct entry when the app is next
											// started.
											LocalStorageManager.setDirectentry(mainActivity, false);
											mainActivity.finish();
											mainActivity.startActivity(new Intent(
													mainActivity, LoginActivity.class));
										}
									}, 3 * 1000);
								}
							});
						} else if (cmd.equals("jsongetevent")){
							/* Still answer the event request so the UI can respond to the user */
							Bundle bundle = new Bundle();
				            String errorString = ctx.getString(R.string.toast_error_server_disconnected);
				            // The reply text is the literal "200" rather than the gateway's text.
				            // The error string fetched above is not placed in the bundle.
				            bundle.putString("response", String.valueOf(200));
				            bundle.putString("cmd", cmd);
				            bundle.putInt("seq", val);
				            bundle.putInt("uid", uid);
				            Intent intent = new Intent("MainActivity");
				            intent.putExtras(bundle);
				            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
							
							Log.e("momo", "IOException: " + e.getMessage());
						}
					} finally {
						// finally runs after success and after every caught or uncaught exception,
						// so a failed poll cannot leave getEvent blocked.
						if (cmd.equals("jsongetevent")) {
							isWaitingEventResponse = false;
						}
					}
				}
			});
		}
		
		private static void doAction(final Context ctx, final String cmd,
				final int uid) {
			// val -1 is omitted by getUrlEncode, and a null url selects the sdk.cgi JSON path.
			doAction(ctx, cmd, uid, -1, null);
		}

		/**
		 * Like doAction but always sends val, even 0 or a negative value, and adds a random "rand"
		 * query value. It reads the reply and builds a bundle, but sends no broadcast, so callers
		 * get no result.
		 */
		public static void sendIncludeCommandToDevice(final String cmd, final int uid,
				final int val) {
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip + "/sdk.cgi";
					// rand gives each request a different query string. Math.abs leaves
					// Integer.MIN_VALUE negative, so on rare occasions the value carries a minus
					// sign.
					String url = host 
							+ "?" + param + "=" + sendIncludeUrlEncode(cmd, uid, val) 
							+ "&rand=" + Math.abs(new Random().nextInt()); 
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hp = new HttpGet(url);
						HttpResponse resp = hc.execute(hp);
						String responseS = EntityUtils.toString(resp.getEntity(),
								"UTF-8");
						resp.getEntity().consumeContent();

						Bundle bundle = new Bundle();
						bundle.putString("cmd", cmd);
						bundle.putInt("val", val);
						bundle.putInt("uid", uid);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		public static String sendIncludeUrlEncode(String cmd, int uid, int val) {
			JSONObject control = new JSONObject();
			JSONObject root = new JSONObject();
			try {
				control.put("cmd", cmd);
				control.put("uid", uid);
				// Unlike getUrlEncode, val is written whatever its value, so ("include", 3, 0)
				// yields "val":0.
				control.put("val", val);
				root.put("control", control);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return Uri.encode(root.toString());
		}
		/**
		 * Sends cmd "switch" for one channel of a device, with uid, chid and val always present.
		 * The broadcast echoes val, uid, chid and the caller's action so the receiver can tie the
		 * reply to the control the user touched.
		 */
		public static void sendCommandToDevice(final Context ctx, final Device device,
				final Channel channel, final int val, final String action) {
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					String host = "http://" + ip + "/sdk.cgi";
					String url = host + "?" + param + "="
							+ sendUrlEncode("switch", device, channel, val)+ "&rand=" + Math.abs(new Random().nextInt());
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpGet hp = new HttpGet(url);
						HttpResponse resp = hc.execute(hp);
						String responseS = EntityUtils.toString(resp.getEntity(),
								"UTF-8");
						resp.getEntity().consumeContent();

						/* send broadcast to MainActivity */
						Bundle bundle = new Bundle();
						bundle.putString("response", responseS);
						bundle.putString("cmd", "switch");
						bundle.putInt("val", val);
						bundle.putInt("uid", device.uid);
						// chid is read from the Channel object; a null channel would throw
						// NullPointerException on the pool thread, outside any catch.
						bundle.putInt("chid", channel.chid);
						bundle.putString("action", action);
						Intent intent = new Intent("MainActivity");
						intent.putExtras(bundle);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(
								intent);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		/**
		 * Sends a configuration read or write for one key. The request carries no chid, but the
		 * broadcast still includes channel.chid and the caller's action for matching. val is
		 * turned into a string before encoding.
		 */
		public static void sendConfigToDevice(final Context ctx, final Device device,
                final Channel channel, final int val, final String action, final String cmd, final String key) {
            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    String host = "http://" + ip + "/sdk.cgi";
                    String url = host + "?" + param + "="
                            + ConfigUrlEncode(cmd, device,key,String.valueOf(val))+ "&rand=" + Math.abs(new Random().nextInt());
                    try {
                        DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                        HttpGet hp = new HttpGet(url);
                        HttpResponse resp = hc.execute(hp);
                        String responseS = EntityUtils.toString(resp.getEntity(),
                                "UTF-8");
                        resp.getEntity().consumeContent();

                        /* send broadcast to MainActivity */
                        Bundle bundle = new Bundle();
                        bundle.putString("response", responseS);
                        bundle.putString("cmd", cmd);
                        bundle.putInt("val", val);
                        bundle.putInt("uid", device.uid);
                        // channel must not be null even though only the reply uses it.
                        bundle.putInt("chid", channel.chid);
                        bundle.putString("action", action);
                        Intent intent = new Intent("MainActivity");
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                intent);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
    /**
     * Builds {"control":{"cmd":cmd,"uid":uid,"datas":[{"key":key[,"val":val]}]}}. val is kept only
     * for "setconfig" and is always a JSON string: ("setconfig", dev 9, "k", "5") gives
     * "datas":[{"key":"k","val":"5"}], while other cmds send just the key.
     */
    public static String ConfigUrlEncode(String cmd, Device device,String key,String val) {
                JSONObject control = new JSONObject();
                JSONObject root = new JSONObject();
                try {
                    control.put("cmd", cmd);
                    control.put("uid", device.uid);
                    JSONArray datas = new JSONArray();
                    JSONObject data = new JSONObject();
                    data.put("key", key);
                    if("setconfig".equals(cmd))
                        data.put("val", val);
                    datas.put(data);
                    control.put("datas", datas);
                    root.put("control", control);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("ice",root.toString());
                return Uri.encode(root.toString());
            }

		/**
		 * "thermostattemp" requests are delayed by 0.5 s through a CountDownTimer; every other cmd
		 * is queued at once. Each call starts its own timer and none is cancelled, so five quick
		 * changes still send five requests, each 0.5 s late. Neither path sends a broadcast.
		 */
		public static void ThermostatsendCommandToDevice(final String cmd, final int val,final Device device,final int chid) {
			
			if (cmd.equals("thermostattemp")){
				// CountDownTimer posts through a Handler, so this branch needs a calling thread
				// with a Looper, such as the main thread. A countdown of 500 ms with a 500 ms
				// interval makes onFinish fire once after the delay.
				CountDownTimer countDownTimer = new CountDownTimer(500,500) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
					@Override
					public void onFinish() {
						// The request itself still goes through the pool, so the timer thread only
						// schedules it.
						sExecutorService.execute(new Runnable() {
							@Override
							public void run() {
								String host = "http://" + ip + "/sdk.cgi";
								String url = host + "?" + param + "="
										+ thermostatsendUrlEncode(cmd, device,chid, val)+ "&rand=" + Math.abs(new Random().nextInt());
								try {
									DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
									HttpGet hp = new HttpGet(url);
									HttpResponse resp = hc.execute(hp);
									String responseS = EntityUtils.toString(resp.getEntity(),
											"UTF-8");
									resp.getEntity().consumeContent();
				
									Bundle bundle = new Bundle();
									bundle.putString("response", responseS);
									bundle.putString("cmd", cmd);
									bundle.putInt("val", val);
									bundle.putInt("uid",device.uid);
							        bundle.putInt("chid", chid);
									Intent intent = new Intent("MainActivity");
									intent.putExtras(bundle);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}
				};
				countDownTimer.start();
			}else {
				
				
				// Same request as the delayed path, sent straight away.
				sExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						String host = "http://" + ip + "/sdk.cgi";
						String url = host + "?" + param + "="
								+ thermostatsendUrlEncode(cmd, device,chid, val)+ "&rand=" + Math.abs(new Random().nextInt());
						try {
							DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
							HttpGet hp = new HttpGet(url);
							HttpResponse resp = hc.execute(hp);
							String responseS = EntityUtils.toString(resp.getEntity(),
									"UTF-8");
							resp.getEntity().consumeContent();
		
							Bundle bundle = new Bundle();
							bundle.putString("response", responseS);
							bundle.putString("cmd", cmd);
							bundle.putInt("val", val);
							bundle.putInt("uid",device.uid);
					        bundle.putInt("chid", chid);
							Intent intent = new Intent("MainActivity");
							intent.putExtras(bundle);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		public static String thermostatsendUrlEncode(String cmd, Device device,int chid, int val) {
			JSONObject control = new JSONObject();
			JSONObject root = new JSONObject();
			try {
				control.put("cmd", cmd);
				control.put("uid", device.uid);
				
				// Channel 34 switches the payload to a "temp" value scaled by ten plus "unit" 1:
				// val 22 is sent as "temp":220,"unit":1. Any other chid sends val unchanged as
				// "val". chid is not included in the JSON.
				if (chid==34){
					control.put("temp", val*10);
					control.put("unit", 1);
				}   else control.put("val", val);
				root.put("control", control);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("ice",root.toString());
			return Uri.encode(root.toString());
		}
		/**
		 * All four fields are always written: ("switch", dev 7, ch 2, 1) gives
		 * {"control":{"cmd":"switch","uid":7,"chid":2,"val":1}}.
		 */
		public static String sendUrlEncode(String cmd, Device device,
				Channel channel, int val) {
			JSONObject control = new JSONObject();
			JSONObject root = new JSONObject();
			try {
				control.put("cmd", cmd);
				control.put("uid", device.uid);
				control.put("chid", channel.chid);
				control.put("val", val);
				root.put("control", control);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return Uri.encode(root.toString());
		}
		
		/**
		 * Each entry goes through composeMacroInfo with an empty schedule title. Entries that
		 * raise JSONException or UnsupportedEncodingException are printed and skipped, so the list
		 * can be shorter than the array.
		 */
		public static LinkedList<MacroInfo> targetStringToMacroInfos(final Context ctx, JSONArray macroInfoStrings) {
			LinkedList<MacroInfo> infos = new LinkedList<MacroInfo>();
			for (int i = 0; i< macroInfoStrings.length(); i++) {
				try {
					infos.add(composeMacroInfo(ctx, macroInfoStrings.getJSONObject(i), ""));
				} catch (JSONException | UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			return infos;
		}

		/**
		 * Fills a MacroInfo from gateway JSON. The listed string and int fields are required
		 * (missing ones throw); "icon" and "enabled_notifications" are optional. The scene comes
		 * either inline or as a title looked up in SceneFragment's list, and only the first
		 * trigger is used. While parsing, it can send JsonDelete or JsonSetAll edits to the
		 * gateway.
		 */
		public static MacroInfo composeMacroInfo(Context ctx, JSONObject jObject, String schedule_title) throws JSONException, UnsupportedEncodingException{
			MacroInfo macroInfo = new MacroInfo();
			macroInfo.title = jObject.getString("title");
			macroInfo.iconName = jObject.getString("icon_name");
			macroInfo.icon = jObject.optString("icon");
			macroInfo.enabled = jObject.getInt("enabled");
			macroInfo.priority = jObject.getInt("priority");
			macroInfo.user_notification_message = jObject.getString("user_notification_message");
			macroInfo.duration = jObject.getInt("duration");
			if (jObject.has("enabled_notifications"))
			{
				JSONArray enabled_notifications = jObject.getJSONArray("enabled_notifications");
				for (int i = 0; i < enabled_notifications.length(); i++) {
					macroInfo.enabled_notifications.add(enabled_notifications.getString(i));
				}
			}
			
			// optJSONObject returns null when "scene" holds a string, so a string is treated as a
			// scene title. If "scene" is absent, getString throws, and if no title matches, a
			// fresh SceneInfo is kept.
			JSONObject sceneObg = jObject.optJSONObject("scene");
			SceneInfo sceneInfo = new SceneInfo();
			if (sceneObg == null) {
				for (SceneInfo tmp : SceneFragment.getSceneInfoInfos()) {
					if (tmp.title.equals(jObject.getString("scene"))) {
						sceneInfo = tmp;
						break;
					}
				}
			} else {
				sceneInfo.title = sceneObg.getString("title");
				sceneInfo.iconName = sceneObg.getString("icon_name");
				sceneInfo.icon = sceneObg.getString("icon");

				// The built-in siren becomes an extra component backed by a blank Sensor, with the
				// siren type as its value, so it is listed with the other components.
				if (sceneObg.has("buildinSiren")){
					sceneInfo.siren = new Gson().fromJson(sceneObg.getJSONObject("buildinSiren").toString(), BuildinSiren.class);
					sceneInfo.sensorComps.add(new SensorComps(ctx, new Sensor(ctx), sceneInfo.siren.siren_type));
				} else sceneInfo.siren = null;
				JSONArray comps = sceneObg.getJSONArray("comps");
				for (int k = 0; k < comps.length(); k++) {
					JSONObject compJObject = comps.getJSONObject(k);
					// target holds the device, interface and channel ids; a missing key throws and
					// ends parsing of this macro.
					int dev = compJObject.getJSONObject("target").getInt("dev");
					int interfaceUid = compJObject.getJSONObject("target").getInt("if");
					int chid = compJObject.getJSONObject("target").getInt("ch");
					int value = compJObject.getInt("value");
					
					// The stored "if" is replaced by each interface's own uid before lookup. The
					// first interface that returns a sensor decides the result, and the loop then
					// breaks. With stored "if" 7 and interfaces [3, 5], the lookup uses 3, then 5,
					// and any delete names the interface that matched.
					for (Interface itf: MainActivity.interfaces) {
						if(interfaceUid!=itf.uid)
							interfaceUid = itf.uid;
						Sensor sensor = itf.getSensor(ctx.getApplicationContext(), interfaceUid, dev, chid);
					
						SensorComps sensorComp = new SensorComps(ctx, sensor, value);
						if (sensorComp.sensor == null)
							continue;
						/* Remove components whose channel has no function type */
						if (sensorComp.sensor.getChannel().functype == Sensor.Unknow)
						{
							// Components whose channel function is Sensor.Unknow are left out of
							// the scene. When gExcludeFlag is set, a delete for that one target is
							// also sent.
							JSONObject targetJsonObject = new JSONObject();
			                targetJsonObject.put("dev", dev);
			                targetJsonObject.put("ch", chid);
			                targetJsonObject.put("if", interfaceUid);
			                JSONObject compsJsonObject = new JSONObject();
			                compsJsonObject.put("target", targetJsonObject);
			                JSONArray comp = new JSONArray();
			                comp.put(compsJsonObject);
			                JSONObject scene = new JSONObject();
			                scene.put("comps", comp);
			                scene.put("title", macroInfo.sceneInfo.title);
			                JSONObject macro = new JSONObject();
			                macro.put("title", macroInfo.title);
			                macro.put("scene", scene);
			                // An empty macro title marks a macro embedded in a schedule, so the
			                // delete is addressed through the schedule title passed in. Otherwise
			                // it is addressed through the macro list by title.
			                if (macroInfo.title.equals("")) {
			                    JSONObject schedule = new JSONObject();
			                    schedule.put("title", schedule_title);
			                    schedule.put("macro", macro);
			                    JSONArray enabled_scheduler = new JSONArray();
			                    enabled_scheduler.put(schedule);
			                    JSONObject EnabledWakeUp = new JSONObject();
			                    EnabledWakeUp.put("schedules", enabled_scheduler);
			                    if (MainActivity.gExcludeFlag) {
			                        JsonDelete(EnabledWakeUp);
			                    }
			                } else {
			                    JSONArray macros = new JSONArray();
			                    macros.put(macro);
			                    JSONObject macro_json = new JSONObject();
			                    macro_json.put("macros", macros);
			                    if (MainActivity.gExcludeFlag) {
			                        JsonDelete(macro_json);
			                    }
			                }
						}  else sceneInfo.sensorComps.add(sensorComp);
						// Reached only for a found sensor, whether or not it was kept, so at most
						// one interface handles each component.
						break;
					}
				}
			}

			macroInfo.sceneInfo = sceneInfo;
			// isUsedScene is set only when the scene has a title; a fresh, unmatched SceneInfo
			// leaves it unchanged.
			if (!macroInfo.sceneInfo.title.equals(""))
				macroInfo.isUsedScene = true;
			
			// Only index 0 of "triggers" is read; later triggers are ignored and are not written
			// back by composeMacroObject.
			if(jObject.has("triggers"))
			{
				JSONArray triggers = jObject.getJSONArray("triggers");
				/* Only the first trigger is used */
				if (triggers.length() > 0) {
					Trigger trigger = new Trigger();
					JSONObject triggerObg = triggers.getJSONObject(0);
	
					int dev = triggerObg.getJSONObject("target").getInt("dev");
					int interfaceUid = triggerObg.getJSONObject("target").getInt("if");
					int chid = triggerObg.getJSONObject("target").getInt("ch");
					trigger.op = triggerObg.getString("op");
					trigger.duration = triggerObg.getInt("duration");
					trigger.field = triggerObg.getString("field");
					trigger.threshold = triggerObg.getInt("threshold");
					
					// Unlike scene components, the stored "if" value is used as is for every
					// interface. The first interface that returns a sensor binds the trigger and
					// ends the loop.
					for (Interface itf: MainActivity.interfaces) {
						Sensor sensor = itf.getSensor(ctx.getApplicationContext(), interfaceUid, dev, chid);
						// A miss on an earlier interface tries the next one. A miss on the last
						// interface sends a delete for this trigger target when gExcludeFlag is
						// set, and the trigger keeps no sensor.
						if (sensor == null) {
							if (itf != MainActivity.interfaces.getLast())
								continue;
							JSONObject targetJsonObject = new JSONObject();
							targetJsonObject.put("dev", dev);
							targetJsonObject.put("ch", chid);
							targetJsonObject.put("if", interfaceUid);
							JSONObject triggerJsonObject = new JSONObject();
							triggerJsonObject.put("target", targetJsonObject);
							JSONArray triggerArray = new JSONArray();
							triggerArray.put(triggerJsonObject);
							JSONObject macroJsonObject = new JSONObject();
							macroJsonObject.put("title", macroInfo.title);
							macroJsonObject.put("triggers", triggerArray);
							JSONArray macros = new JSONArray();
							macros.put(macroJsonObject);
							JSONObject macro = new JSONObject();
							macro.put("macros", macros);
							if (MainActivity.gExcludeFlag)
								JsonDelete(macro);
						} else {
							trigger.setSensor(sensor);
							try {
								// A stored unit other than 1 on a temperature channel is forced to
								// 1 and written back through JsonSetAll, whatever gExcludeFlag
								// says.
								trigger.dataunit = triggerObg.getInt("dataunit");
								if (sensor.getChannel().functype == Sensor.Temperature && trigger.dataunit != 1) {
									trigger.dataunit = 1;
	
									JSONObject targetJsonObject = new JSONObject();
									targetJsonObject.put("dev", dev);
									targetJsonObject.put("ch", chid);
									targetJsonObject.put("if", interfaceUid);
									JSONObject triggerJsonObject = new JSONObject();
									triggerJsonObject.put("target", targetJsonObject);
									triggerJsonObject.put("dataunit", 1);
									JSONArray triggerArray = new JSONArray();
									triggerArray.put(triggerJsonObject);
									JSONObject macroJsonObject = new JSONObject();
									macroJsonObject.put("title", macroInfo.title);
									macroJsonObject.put("triggers", triggerArray);
									JSONArray macros = new JSONArray();
									macros.put(macroJsonObject);
									JSONObject macro = new JSONObject();
									macro.put("macros", macros);
									JsonSetAll(macro);
								}
							} catch (JSONException e) {
								// A missing "dataunit" defaults to 1 for temperature channels and
								// 0 for the rest. The chosen value is written back through
								// JsonSetAll so the gateway stores it too.
								if (sensor.getChannel().functype == Sensor.Temperature)
									trigger.dataunit = 1;
								else
									trigger.dataunit = 0;
								JSONObject targetJsonObject = new JSONObject();
								targetJsonObject.put("dev", dev);
								targetJsonObject.put("ch", chid);
								targetJsonObject.put("if", interfaceUid);
								JSONObject triggerJsonObject = new JSONObject();
								triggerJsonObject.put("target", targetJsonObject);
								triggerJsonObject.put("dataunit", trigger.dataunit);
								JSONArray triggerArray = new JSONArray();
								triggerArray.put(triggerJsonObject);
								JSONObject macroJsonObject = new JSONObject();
								macroJsonObject.put("title", macroInfo.title);
								macroJsonObject.put("triggers", triggerArray);
								JSONArray macros = new JSONArray();
								macros.put(macroJsonObject);
								JSONObject macro = new JSONObject();
								macro.put("macros", macros);
								JsonSetAll(macro);
							}
							// Ends the search once a sensor is bound, so later interfaces are not
							// asked.
							break;
						}
					}
					// Assigned even when no sensor was found. composeMacroObject then writes an
					// empty "triggers" array, which drops the stale trigger at the next save.
					macroInfo.trigger = trigger;
				}
			}
			return macroInfo;
		}
		
		/**
		 * Parses schedule entries into ScheduleInfo. A home-security entry gets a built-in
		 * placeholder macro, an inline macro object is parsed with the schedule's title, and a
		 * string is looked up by title in MacroFragment's list. Any exception skips that entry and
		 * logs only its message, so the list can be shorter than the array.
		 */
		public static LinkedList<ScheduleInfo> targetStringToSchedules(
				Context ctx, JSONArray array, LinkedList<MacroInfo> macroInfos) {
			LinkedList<ScheduleInfo> infos = new LinkedList<ScheduleInfo>();
			for (int i=0; i<array.length(); i++) {
				try {
					ScheduleInfo info = new ScheduleInfo();
					JSONObject jObject = array.getJSONObject(i);
					info.title = jObject.getString("title");
					info.iconName = jObject.getString("icon_name");
					info.icon = jObject.getString("icon");
					info.enabled = jObject.getInt("enabled");
					info.start_month = jObject.getInt("start_month");
					info.start_day = jObject.getInt("start_day");
					info.start_hour = jObject.getInt("start_hour");
					info.start_minute = jObject.getInt("start_minute");
					info.end_month = jObject.getInt("end_month");
					info.end_day = jObject.getInt("end_day");
					info.end_hour = jObject.getInt("end_hour");
					info.end_minute = jObject.getInt("end_minute");
					info.weekdays = jObject.getInt("weekdays");
					info.repeat_type = jObject.getInt("repeat_type");
					info.home_security_alarm = jObject.getInt("home_security_alarm");
					// A value of 1 overrides any "macro" field. It creates an untitled macro whose
					// scene carries the intruder-alarm label, and sets both include flags, which
					// scheduleInfosToTargetJSONArray reads to write the macro inline.
					if (info.home_security_alarm == 1) {
						info.isInclude = true;
						info.isIncludeFormScene = true;
						info.macroInfo = new MacroInfo("");
						info.macroInfo.sceneInfo = new SceneInfo(ctx.getString(R.string.ui_intruder_alarm), "", "ic_room_3");	
					} else if (jObject.has("macro")) {
						// optJSONObject returns null when "macro" is a string, which selects the
						// lookup by title below.
						JSONObject macroObj = jObject.optJSONObject("macro");
						if (macroObj != null) {
							info.macroInfo = composeMacroInfo(ctx, macroObj, info.title);
							info.isIncludeFormScene = info.macroInfo.isUsedScene;
						} else {
							String targetMacroTitle = jObject.getString("macro");
							for(MacroInfo macro : MacroFragment.getMacroInfos())
							{
								// The loop does not break, so with duplicate titles the last match
								// wins. With no match, macroInfo stays unset and isInclude stays
								// false.
								if (macro.title.equals(targetMacroTitle)) {
									info.macroInfo = macro;
									info.isInclude = true;
								}
							}
						}
					}
					infos.add(info);
				} catch (Exception e) {
					// Only the message is logged, so a skipped entry leaves no stack trace.
					Log.e("ice", "Error: " + e.getMessage());
				}
			}
			return infos;
		}

		/**
		 * Parses scene entries much as composeMacroInfo parses an inline scene. Here the siren
		 * component's value is 0 instead of the siren type, and stale entries are deleted under
		 * "scenes". JSON errors skip the entry.
		 */
		public static LinkedList<SceneInfo> targetStringToSenceInfos(
				Context ctx, JSONArray array) {
			LinkedList<SceneInfo> sceneInfos = new LinkedList<SceneInfo>();
			for (int i=0; i<array.length(); i++) {
				try {
					SceneInfo sceneInfo = new SceneInfo();
					JSONObject jObject = array.getJSONObject(i);
					sceneInfo.title = jObject.getString("title");
					sceneInfo.iconName = jObject.getString("icon_name");
					sceneInfo.icon = jObject.getString("icon");

					// A blank Sensor with value 0 stands for the built-in siren in the component
					// list.
					if (jObject.has("buildinSiren")){
						sceneInfo.siren = new Gson().fromJson(jObject.getJSONObject("buildinSiren").toString(), BuildinSiren.class);
						sceneInfo.sensorComps.add(new SensorComps(ctx, new Sensor(ctx), 0));
					} else sceneInfo.siren = null;

					JSONArray comps = jObject.getJSONArray("comps");
					for (int k = 0; k < comps.length(); k++) {
						JSONObject compJObject = comps.getJSONObject(k);
						int dev = compJObject.getJSONObject("target").getInt("dev");
						int itf = compJObject.getJSONObject("target").getInt("if");
						int chid = compJObject.getJSONObject("target").getInt("ch");
						int value = compJObject.getInt("value");
						for (Interface tItf: MainActivity.interfaces) {
							// The stored interface id is replaced by each interface's uid, as in
							// composeMacroInfo; the first interface that returns a sensor decides,
							// then the loop breaks.
							if(itf!=tItf.uid)
								itf = tItf.uid;
							Sensor sensor = tItf.getSensor(ctx.getApplicationContext(), itf, dev, chid);
							SensorComps sensorComp = new SensorComps(ctx, sensor, value);
							// When the sensor is found but its function is Unknow, the component
							// is not added, and with gExcludeFlag set,
							// {"scenes":[{"comps":[{"target":...}],"title":...}]} is sent to
							// JsonDelete.
							if (sensorComp.sensor==null) {
								continue;
							} else if (sensorComp.sensor.getChannel().functype == Sensor.Unknow) {
								JSONObject targetJsonObject = new JSONObject();
								targetJsonObject.put("dev", dev);
								targetJsonObject.put("ch", chid);
								targetJsonObject.put("if", itf);
								JSONObject compsJsonObject = new JSONObject();
								compsJsonObject.put("target", targetJsonObject);
								JSONArray comp = new JSONArray();
								comp.put(compsJsonObject);
								JSONObject sceneJsonObject = new JSONObject();
								sceneJsonObject.put("comps", comp);
								sceneJsonObject.put("title", sceneInfo.title);
								JSONArray scenes = new JSONArray();
								scenes.put(sceneJsonObject);
								JSONObject scene = new JSONObject();
								scene.put("scenes", scenes);
								if (MainActivity.gExcludeFlag) {
									JsonDelete(scene);
								}
							} else sceneInfo.sensorComps.add(sensorComp);
							break;
						}
					}
					sceneInfos.add(sceneInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return sceneInfos;
		}

		public static LinkedList<RoomInfo> targetStringToRoomInfos(Context ctx, JSONArray array) {
			LinkedList<RoomInfo> infos = new LinkedList<RoomInfo>();
			for (int i=0; i<array.length(); i++) {
				try {
					RoomInfo info = new RoomInfo();
					JSONObject jObject = array.getJSONObject(i);
					info.title = jObject.getString("title");
					info.iconName = jObject.getString("icon_name");
					info.icon = jObject.getString("icon");

					// "camera" is required; an empty string means no camera. Otherwise the first
					// CameraDevice in MainActivity.sCameraDevices with an equal uid is attached,
					// and with no match the room has no camera.
					if (!jObject.getString("camera").equals("")) {
						for (CameraDevice device : MainActivity.sCameraDevices) {
							if (device.uid.equals(jObject.getString("camera"))) {
								info.cameraDevice = device;
								break;
							}
						}
					}

					JSONArray targets = jObject.getJSONArray("targets");
					for (int k = 0; k < targets.length(); k++) {
						JSONObject target = targets.getJSONObject(k);
						int dev = target.getInt("dev");
						int itf = target.getInt("if");
						int chid = target.getInt("ch");

						for (Interface itfObj: MainActivity.interfaces) {
							// The stored interface id is passed to every interface's lookup. The
							// first non-null sensor is added and ends the search.
							Sensor sensor = itfObj.getSensor(ctx.getApplicationContext(), itf, dev, chid);
							if (sensor!=null) {
								info.sensors.add(sensor);
								break;
							}else if (itfObj == MainActivity.interfaces.getLast()) {
								JSONObject targetJsonObject = new JSONObject();
								targetJsonObject.put("dev", dev);
								targetJsonObject.put("ch", chid);
								targetJsonObject.put("if", itf);
								JSONArray targetJsonArray = new JSONArray();
								targetJsonArray.put(targetJsonObject);
								JSONObject roomJsonObject = new JSONObject();
								roomJsonObject.put("targets", targetJsonArray);
								roomJsonObject.put("title", info.title);
								JSONArray rooms = new JSONArray();
								rooms.put(roomJsonObject);
								JSONObject tmp = new JSONObject();
								tmp.put("rooms", rooms);
								if (MainActivity.gExcludeFlag) {
									JsonDelete(tmp);
								}
							}
						}
					}
					infos.add(info);
				} catch (Exception e) {
					Log.e("targetStringToRoomInfos", "Error: " + e.getMessage());
				}
			}
			return infos;
		}

		/**
		 * Rebuilds the gateway's whole stored dataset from the fragments' in-memory lists and the
		 * MainActivity registries, then POSTs it to /send.dat on the pool. The JSON is built on
		 * the caller's thread, so it reflects the lists at the moment of the call. Nothing reports
		 * the result.
		 */
		public static void sendNewInfosToServer() {
			Log.e("sendNewInfosToServer", "send.dat");
			final JSONObject totalObj = new JSONObject();
			try {
				List<RoomInfo> roomInfos = RoomFragment.getRoomInfos();
				List<SceneInfo> sceneInfos = SceneFragment.getSceneInfoInfos();
				List<ScheduleInfo> scheduleInfos = ScheduleFragment.getScheduleInfos();
				List<MacroInfo> macroInfos = MacroFragment.getMacroInfos();
				
				JSONArray tmpRoom = roomInfosToTargetJSONArray(roomInfos);
				JSONArray tmpScene = sceneInfosToTargetJSONArray(sceneInfos);
				JSONArray tmpSchedule = scheduleInfosToTargetJSONArray(scheduleInfos);
				JSONArray tmpMacro = macroInfosToTargetJSONArray(macroInfos);
				JSONObject tmpTargetName = targetNameToTargetJSONObject();

				totalObj.put("rooms", tmpRoom);
				totalObj.put("scenes", tmpScene);
				totalObj.put("macros", tmpMacro);
				totalObj.put("schedules", tmpSchedule);

				totalObj.put("targetNames", tmpTargetName);
				// An empty event filter is sent on every full save, so any filter stored on the
				// gateway is replaced.
				totalObj.put("eventFilter", new JSONArray());
				totalObj.put("alarm", new JSONObject(new Gson().toJson(SceneFragment.alarmInfo)));

				/* check camera device count */
				LinkedList<CameraDevice> allCameras = new LinkedList<CameraDevice>();
				// The i < 4 test caps each source at four cameras while the loop runs on: six
				// local cameras and two RTSP cameras give 4 + 2 = 6 entries.
				for (int i = 0; i < MainActivity.sCameraDevices.size(); i++) {
					if (i < 4) allCameras.add(MainActivity.sCameraDevices.get(i));
				}
				for (int i = 0; i < MainActivity.gRTSPCameras.size(); i++) {
					if (i < 4) allCameras.add(MainActivity.gRTSPCameras.get(i));
				}

				totalObj.put("registeredDevices", new JSONArray(new Gson().toJson(MainActivity.sRegisteredDevices)));
				totalObj.put("cameras", new JSONArray(new Gson().toJson(transferToDTO(allCameras))));
				totalObj.put("cost", new JSONObject(new Gson().toJson(CostFragment.costInfo)));
				totalObj.put("checkbox", new JSONObject(new Gson().toJson(CheckBoxFragment.checkBoxInfo)));
			} catch (JSONException e1) {
				// An incomplete object would overwrite the gateway's whole data.
				return;
			} catch (UnsupportedEncodingException e1) {
				// An encoding failure also stops before anything is sent, so the gateway keeps its
				// previous data.
				e1.printStackTrace();
				return;
			}

				final String url = "http://" + ip + "/send.dat";
				sExecutorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
							HttpPost hp = new HttpPost(url);
							List<NameValuePair> pairs = new ArrayList<NameValuePair>();
							// The JSON is percent-encoded here and again by the form entity: "{"
							// becomes "%7B" and then "%257B" on the wire. The form field's value
							// is therefore the Uri-encoded text that getServerData later decodes.
							String tmp = Uri.encode(totalObj.toString(), "UTF-8");
							NameValuePair pair = new BasicNameValuePair("json", tmp);
							pairs.add(pair);
							hp.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
							HttpResponse resp = hc.execute(hp);
							String responseS = EntityUtils.toString(
									resp.getEntity());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
		}
		
		/**
		 * Posts an empty dataset to /send.dat: empty rooms, scenes, macros, schedules, target
		 * names, devices and cameras. The alarm, cost and checkbox objects get fixed starting
		 * values. Any JSONException is swallowed and whatever was already put is sent.
		 */
		public static void sendNewInfosToServer(final Context ctx, final String type) {
			JSONObject totalObj = new JSONObject();
			try {
				
				JSONArray tmpRoom = new JSONArray();
				JSONArray tmpScene = new JSONArray();
				JSONArray tmpSchedule = new JSONArray();
				JSONArray tmpMacro = new JSONArray();
				JSONObject tmpTargetName = new JSONObject();

				JSONObject tmpAlarm = new JSONObject();
				// Starting alarm values: duration 3, disabled, siren type 1, trigger duration 3.
				tmpAlarm.put("duration", 3);
				tmpAlarm.put("enabled", 0);
				tmpAlarm.put("siren_type", 1);
				tmpAlarm.put("trigger_duration", 3);
				
				JSONObject tmpCost = new JSONObject();
				tmpCost.put("EndTime", 0);
				tmpCost.put("MonToFri", 0);
				tmpCost.put("Normal", 0);
				tmpCost.put("StartTime", 0);
				tmpCost.put("Weekend", 0);
				
				JSONObject tmpCheckbox = new JSONObject();
				tmpCheckbox.put("clear_all", 0);
				tmpCheckbox.put("pro_macro", 0);
				tmpCheckbox.put("pro_room", 0);
				tmpCheckbox.put("pro_scene", 0);
				tmpCheckbox.put("user_lock", 0);
				tmpCheckbox.put("siren", 0);
				
				// Same top-level keys as the full save, minus "eventFilter", so the stored layout
				// keeps its shape.
				totalObj.put("rooms", tmpRoom);
				totalObj.put("scenes", tmpScene);
				totalObj.put("macros", tmpMacro);
				totalObj.put("schedules", tmpSchedule);
				totalObj.put("targetNames", tmpTargetName);

				totalObj.put("alarm", tmpAlarm);
				totalObj.put("registeredDevices", new JSONArray());
				totalObj.put("cameras", new JSONArray());
				totalObj.put("cost", tmpCost);
				totalObj.put("checkbox", tmpCheckbox);
			} catch (JSONException e) {
			} 
			final String url = "http://" + ip + "/send.dat";
			sExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpPost hp = new HttpPost(url);
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						String tmp = Uri.encode(totalObj.toString(), "UTF-8");
						NameValuePair pair = new BasicNameValuePair(param, tmp);
						pairs.add(pair);
						hp.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
						HttpResponse resp = hc.execute(hp);
						String responseS = EntityUtils.toString(resp.getEntity());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
	
	/**
	 * Writes rooms in the shape targetStringToRoomInfos reads back: title, icons, camera uid and
	 * password, and one dev/if/ch target per sensor.
	 */
	private static JSONArray roomInfosToTargetJSONArray(List<RoomInfo> infos) throws JSONException, UnsupportedEncodingException {
		JSONArray array = new JSONArray();
		for (RoomInfo info : infos) {
			JSONObject infoJsonObject = new JSONObject();
			infoJsonObject.put("title", info.title);
			infoJsonObject.put("icon_name", info.iconName);
			infoJsonObject.put("icon", info.icon);
			
			// Without a camera both keys are still written as empty strings, because the parser
			// calls getString("camera") and would skip a room where it is missing.
			if (info.cameraDevice != null) {
			    infoJsonObject.put("camera", info.cameraDevice.uid);
			    infoJsonObject.put("camera_password", info.cameraDevice.password);
			}
			else {
			    infoJsonObject.put("camera", "");
			    infoJsonObject.put("camera_password", "");
			}
			
			JSONArray targetJsonArray = new JSONArray();
			infoJsonObject.put("targets", targetJsonArray);
			for (Sensor sensor : info.sensors) {
				JSONObject targetJsonObject = new JSONObject();
				targetJsonObject.put("dev", sensor.getDevice().uid);
				targetJsonObject.put("if", sensor.getInterface().uid);
				targetJsonObject.put("ch", sensor.getChannel().chid);
				targetJsonArray.put(targetJsonObject);
			}
			array.put(infoJsonObject);
		}
		return array;
	}
	
	private static JSONArray costInfosToTargetJSONArray(List<CostInfo> infos) throws JSONException, UnsupportedEncodingException {
		JSONArray array = new JSONArray();
		for (CostInfo info : infos) {
			JSONObject infoJsonObject = new JSONObject();
			infoJsonObject.put("StatTime", info.StartTime);
			infoJsonObject.put("EndTime", info.EndTime);
			infoJsonObject.put("MonToFri", info.MonToFri);
			infoJsonObject.put("Weekend", info.Weekend);
			infoJsonObject.put("Normal", info.Normal);
			
			array.put(infoJsonObject);
		}
		return array;
	} 
	
	/**
	 * Writes scenes in the shape targetStringToSenceInfos reads. A siren keeps only its type, and
	 * each component becomes a dev/if/ch target with its value.
	 */
	private static JSONArray sceneInfosToTargetJSONArray(List<SceneInfo> infos) throws JSONException, UnsupportedEncodingException {
		JSONArray array = new JSONArray();
		for (SceneInfo info : infos) {
			JSONObject infoJsonObject = new JSONObject();
			infoJsonObject.put("title", info.title);
			infoJsonObject.put("icon_name", info.iconName);
			infoJsonObject.put("icon", info.icon);

			if (info.siren != null) {
				JSONObject buildinSiren = new JSONObject();
				buildinSiren.put("siren_type", info.siren.siren_type);
				infoJsonObject.put("buildinSiren", buildinSiren);
			}
			
			JSONArray compsJsonArray = new JSONArray();
			infoJsonObject.put("comps", compsJsonArray);
			for (SensorComps comps : info.sensorComps) {
				JSONObject compsJsonObject = new JSONObject();
				JSONObject targetJsonObject = new JSONObject();
				targetJsonObject.put("dev", comps.sensor.getDevice().uid);
				// For remote-control channels the component's value is written as the "if" id in
				// place of the interface uid: a value of 12 gives "if":12 and "value":12.
				if (comps.sensor.getChannel().functype == Sensor.RemoteControl)
					targetJsonObject.put("if", comps.value);
				else
					targetJsonObject.put("if", comps.sensor.getInterface().uid);
				targetJsonObject.put("ch", comps.sensor.getChannel().chid);
				compsJsonObject.put("target", targetJsonObject);
				// Components whose device uid is 1 are built but not added to the array.
				compsJsonObject.put("value", comps.value);
				/* Don't Add Virtual Device */
				if (comps.sensor.getDevice().uid != 1)
					compsJsonArray.put(compsJsonObject);
			}
			
			array.put(infoJsonObject);
		}
		return array;
	}
	
	/**
	 * Writes schedules in the shape targetStringToSchedules reads, including the include flag and
	 * the home-security marker.
	 */
	private static JSONArray scheduleInfosToTargetJSONArray(List<ScheduleInfo> infos) throws JSONException, UnsupportedEncodingException {
		JSONArray array = new JSONArray();
		for (ScheduleInfo info : infos) {
			JSONObject infoJsonObject = new JSONObject();
			infoJsonObject.put("title", info.title);
			infoJsonObject.put("icon_name", info.iconName);
			infoJsonObject.put("icon", info.icon);

			infoJsonObject.put("enabled", info.enabled);
			infoJsonObject.put("start_month", info.start_month);
			infoJsonObject.put("start_day", info.start_day);
			infoJsonObject.put("start_hour", info.start_hour);
			infoJsonObject.put("start_minute", info.start_minute);
			infoJsonObject.put("end_month", info.end_month);
			infoJsonObject.put("end_day", info.end_day);
			infoJsonObject.put("end_hour", info.end_hour);
			infoJsonObject.put("end_minute", info.end_minute);
			infoJsonObject.put("weekdays", info.weekdays);
			infoJsonObject.put("repeat_type", info.repeat_type);
			infoJsonObject.put("include_from_scene", info.isIncludeFormScene);
			infoJsonObject.put("home_security_alarm", info.home_security_alarm);

			if (info.macroInfo != null) {
				// A schedule that picked an existing macro stores only its title, which the parser
				// resolves against MacroFragment's list. Home-security and scene-based macros are
				// written inline as full objects. No macro is written as an empty string.
				if (info.isInclude && !info.isIncludeFormScene)
					infoJsonObject.put("macro", info.macroInfo.title);
				else
					infoJsonObject.put("macro", composeMacroObject(info.macroInfo));
			} else
				infoJsonObject.put("macro", "");
			array.put(infoJsonObject);
		}
		return array;
	}
	
	private static JSONArray macroInfosToTargetJSONArray(List<MacroInfo> infos) {
		JSONArray array = new JSONArray();
		for (MacroInfo info : infos) {
			try {
				// A macro that fails to serialize is left out without any log for JSONException.
				array.put(composeMacroObject(info));
			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
	
	/**
	 * Copies MainActivity.targetNames entry by entry into one flat object. A pair that fails to
	 * put is skipped silently.
	 */
	private static JSONObject targetNameToTargetJSONObject() {
		JSONObject subject = new JSONObject();
		Set<String> keySet = MainActivity.targetNames.keySet();
		for (String key : keySet)
		{
			try {
				String val = MainActivity.targetNames.get(key);
				subject.put(key, val);
			} catch (JSONException e) {
			}
		}
		
		return subject;
	}
	
	/**
	 * Keeps only uid, password and name, the name going out as "display", so fields outside these
	 * three are not sent.
	 */
	private static List<CameraDeviceDTO> transferToDTO(LinkedList<CameraDevice> original) {
		LinkedList<CameraDeviceDTO> converted = new LinkedList<CameraDeviceDTO>();
		for(CameraDevice device : original) {
			CameraDeviceDTO tmp = new CameraDeviceDTO();
			tmp.uid = device.uid;
			tmp.password = device.password;
			tmp.display = device.name;
			converted.add(tmp);
		}
		return converted;
	}
	
	
	/**
	 * Serializes one macro in the shape composeMacroInfo reads. A trigger is written only when it
	 * exists and has a bound sensor; otherwise "triggers" is an empty array. The scene is written
	 * only when sceneInfo is set.
	 */
	private static JSONObject composeMacroObject(MacroInfo macro) throws JSONException, UnsupportedEncodingException {
		JSONObject infoJsonObject = new JSONObject();
		infoJsonObject.put("enabled", macro.enabled);
		infoJsonObject.put("priority", macro.priority);
		infoJsonObject.put("user_notification_message", macro.user_notification_message);
		
		JSONArray enabled_notifications_json = new JSONArray();
		for(String enabled_notification : macro.enabled_notifications)
			enabled_notifications_json.put(enabled_notification);
		infoJsonObject.put("enabled_notifications", enabled_notifications_json);
		infoJsonObject.put("duration", macro.duration);
		infoJsonObject.put("icon", macro.icon);
		infoJsonObject.put("icon_name", macro.iconName);
		infoJsonObject.put("title", macro.title);
		
		//! sensor condition
		JSONArray triggerJsonArray = new JSONArray();
		// A trigger whose sensor was not found during parsing is dropped here, so saving removes
		// it from the gateway.
		if (macro.trigger != null && macro.trigger.getSensor() != null) {
			JSONObject conditonJsonObject = new JSONObject();
			conditonJsonObject.put("op", macro.trigger.op);
			conditonJsonObject.put("duration", macro.trigger.duration);
			conditonJsonObject.put("field", macro.trigger.field);
			conditonJsonObject.put("threshold", macro.trigger.threshold);
			conditonJsonObject.put("dataunit", macro.trigger.dataunit);
			
			JSONObject deviceJsonObject = new JSONObject();
			deviceJsonObject.put("dev", macro.trigger.getSensor().getDevice().uid);
			deviceJsonObject.put("if", macro.trigger.getSensor().getInterface().uid);
			deviceJsonObject.put("ch", macro.trigger.getSensor().getChannel().chid);
			conditonJsonObject.put("target", deviceJsonObject);
			triggerJsonArray.put(conditonJsonObject);
		}
		infoJsonObject.put("triggers", triggerJsonArray);
		
		//! scene condition
		if (macro.sceneInfo != null) {
			// The scene is nested inside the macro with the same component rules as
			// sceneInfosToTargetJSONArray.
			JSONObject sceneJsonObject = new JSONObject();
			sceneJsonObject.put("title", macro.sceneInfo.title);
			sceneJsonObject.put("icon_name", macro.sceneInfo.iconName);
			sceneJsonObject.put("icon", macro.sceneInfo.icon);
			
			if (macro.sceneInfo.siren != null) {
				JSONObject buildinSiren = new JSONObject();
				buildinSiren.put("siren_type", macro.sceneInfo.siren.siren_type);
				sceneJsonObject.put("buildinSiren", buildinSiren);
			}

			JSONArray compsArray = new JSONArray();
			sceneJsonObject.put("comps", compsArray);
			for (SensorComps sensorComps : macro.sceneInfo.sensorComps) {
				JSONObject compsJsonObject = new JSONObject();
				JSONObject targetJsonObject = new JSONObject();
				targetJsonObject.put("dev", sensorComps.sensor.getDevice().uid);
				// Same remote-control rule as the scene list: the component's value takes the
				// place of the interface id.
				if (sensorComps.sensor.getChannel().functype == Sensor.RemoteControl)
					targetJsonObject.put("if", sensorComps.value);
				else
					targetJsonObject.put("if", sensorComps.sensor.getInterface().uid);
				targetJsonObject.put("ch", sensorComps.sensor.getChannel().chid);
				compsJsonObject.put("target", targetJsonObject);
				compsJsonObject.put("value", sensorComps.value);
				/* Don't Add Virtual Device */
				if (sensorComps.sensor.getDevice().uid != 1)
					compsArray.put(compsJsonObject);
			}
			infoJsonObject.put("scene", sceneJsonObject);
		}
		return infoJsonObject;
	}
	
	public static String composeTargetName(int interfaceUid, int deviceUid,
			int chid) {
		// Joins the three ids with dots: (2, 15, 1) gives "2.15.1".
		return String.format("%d.%d.%d", interfaceUid, deviceUid, chid);
	}

	public static void test() {
		
		// POSTs an empty body to network.cgi?test=0 on a new Thread and discards the reply.
		final String url = "http://" + ip + "/network.cgi?test=0"; 
		Thread thread = new Thread() {
			public void run() {
					
					try {
						DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
						HttpPost hp = new HttpPost(url);
						hc.execute(hp).getEntity().consumeContent();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					
			}
		};
		thread.start();
		
	}

	/**
	 * Sends cmd "simpleAVcontrol" with uid, chid and val plus a random "rand" value. The reply is
	 * read and a bundle is built, but no broadcast is sent.
	 */
	public static void SetRemoteControl(final Context ctx, 
            final int uid,final int val,final int chid) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + RemoteControlUrlEncode("simpleAVcontrol", uid, chid, val) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "simpleAVcontrol");
                    bundle.putInt("val", val);
                    bundle.putInt("uid", uid);
                    bundle.putInt("chid", chid);
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Writes all four fields whatever their values: ("simpleAVcontrol", 5, 1, 0) gives
	 * {"control":{"cmd":"simpleAVcontrol","uid":5,"val":0,"chid":1}}.
	 */
	public static String RemoteControlUrlEncode(String cmd, int uid, int chid, int val) {
        JSONObject control = new JSONObject();
        JSONObject root = new JSONObject();
        try {
            control.put("cmd", cmd);
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);
            root.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        Log.e("ice",root.toString());
        return Uri.encode(root.toString());
    }
	

	/**
	 * The control object is built once on the caller's thread and captured by the task, so the
	 * request uses the values as they were at the call. The reply is broadcast as cmd
	 * "getassociate" together with uid and group.
	 */
	public static void GetAssociate(final Context ctx, final int uid, final int group) {
        
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "getassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();
                    Log.e("ice", "get response " + responseS);

                    /* send broadcast to MainActivity */
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "getassociate");
                    bundle.putInt("uid", uid);
                    bundle.putInt("group", group);
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sends "setassociate" with the target uid under the key "assciateuid", spelled as the
	 * gateway's protocol in this code uses it. The reply is only logged.
	 */
	public static void SetAssociate(final Context ctx, final int uid, final int group, final int targetuid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            control.put("assciateuid", targetuid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    Log.e("ice", "set response " + responseS);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Mirror of SetAssociate with cmd "removeassociate" and the same key names. The reply is only
	 * logged.
	 */
	public static void RemoveAssociate(final Context ctx, final int uid, final int group, final int targetuid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "removeassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            control.put("assciateuid", targetuid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    Log.e("ice", "remove response " + responseS);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sends "removefailnode" for uid. The reply is read and dropped, so callers learn nothing
	 * about the result.
	 */
	public static void RemoveDevice(final Context ctx, final int uid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "removefailnode");
            control.put("uid", uid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Reads the gateway's do-scene mode from network.cgi and broadcasts it as cmd
	 * "getdoscenemode", after the same Latin-1 to UTF-8 repair used elsewhere.
	 */
	public static void GetDoSceneMode(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip;
                String url = host + "/network.cgi?getdoscenemode";
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hg = new HttpGet(url);
                    HttpResponse resp = hc.execute(hg);
                    String responseS = EntityUtils.toString(resp.getEntity());
                    responseS = new String(responseS.getBytes("ISO_8859_1"),
                            "UTF-8");

                    /* send broadcast to MainActivity */
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "getdoscenemode");


                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * val is appended as a plain number: 1 gives "network.cgi?doscenemode=1". The reply is decoded
	 * but not reported.
	 */
	public static void SetDoSceneMode(final Context ctx, final int val) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip;
                String url = host + "/network.cgi?doscenemode=" + val;
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hg = new HttpGet(url);
                    HttpResponse resp = hc.execute(hg);
                    String responseS = EntityUtils.toString(resp.getEntity());
                    responseS = new String(responseS.getBytes("ISO_8859_1"),
                            "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sends "syssound" with val and no uid, so it addresses the gateway itself rather than a
	 * device. The reply is consumed without a broadcast.
	 */
	public static void SendInnerSirenAlarm(final int val) {
		
		JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "syssound");
            control.put("val", val);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Log.e("ice",object.toString());
        Uri.encode(object.toString());
        
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Asks for a device's association group count. The broadcast has cmd "getgroupnumber" but no
	 * uid, so the receiver has to know which device it asked about.
	 */
	public static void GetAssociateGroupNumber(final Context ctx, final int uid) {
        
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "getgroupnumber");
            control.put("uid", uid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Uri.encode(object.toString());
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();

                    /* send broadcast to MainActivity */
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "getgroupnumber");
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Multi-channel form of SetAssociate: it adds the target channel as "chid" and catches every
	 * exception, runtime ones included.
	 */
	public static void SetMultiAssociate(final Context ctx, 
	        final int uid, final int group, final int targetuid, final int targetchid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "mutichsetassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            control.put("assciateuid", targetuid);
            control.put("chid", targetchid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    Log.e("ice", "set response " + responseS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	
	/**
	 * The reply is tagged with the same cmd "getassociate" and the same uid and group extras as
	 * GetAssociate's, so one receiver path handles both.
	 */
	public static void GetMultiAssociate(final Context ctx, final int uid, final int group) {
        
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "mutichgetassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt());
                
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();
                    Log.e("ice", "get response " + responseS);

                    /* send broadcast to MainActivity */
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "getassociate");
                    bundle.putInt("uid", uid);
                    bundle.putInt("group", group);
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Multi-channel removal with the same keys as SetMultiAssociate; only I/O errors are caught
	 * here.
	 */
	public static void RemoveMultiAssociate(final Context ctx, 
	        final int uid, final int group, final int targetuid, final int targetchid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "mutichremoveassociate");
            control.put("uid", uid);
            control.put("associategroup", group);
            control.put("assciateuid", targetuid);
            control.put("chid", targetchid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    Log.e("ice", "remove response " + responseS);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Fetches one stored user code. The broadcast carries uid but not userid, so a receiver that
	 * asked for several users cannot tell the replies apart from the extras.
	 */
	public static void GetUserCode(final Context ctx, final int uid,final int userid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercodeget");
            control.put("uid", uid);
            control.put("userID", userid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");

                    /* send broadcast to MainActivity */
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "usercodeget");
                    bundle.putInt("uid", uid);
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * codenum is fixed at 4 and all four code parts are always sent, so a shorter code still has
	 * to supply four values.
	 */
	public static void SetUserCode(final Context ctx, 
	        final int uid, final int userid, 
	        final int code1,final int code2,final int code3,final int code4) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercodeset");
            control.put("uid", uid);
            control.put("userID", userid);
            control.put("codenum", 4);
            control.put("code1",code1);
            control.put("code2",code2);
            control.put("code3",code3);
            control.put("code4",code4);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sends "usercoderemove" for one user id on one device; the reply is read and dropped.
	 */
	public static void RemoveUserCode(final Context ctx, 
	        final int uid, final int userid) {
        final JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "usercoderemove");
            control.put("uid", uid);
            control.put("userID", userid);
            object.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt());

                try {
                    Log.e("ice",object.toString());
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Reads getplatform and broadcasts it as cmd "getplatform", after the Latin-1 to UTF-8 repair.
	 */
	public static void GetGatewayPlatform(final Context ctx) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip;
                String url = host + "/network.cgi?getplatform";
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hg = new HttpGet(url);
                    HttpResponse resp = hc.execute(hg);
                    String responseS = EntityUtils.toString(resp.getEntity());
                    responseS = new String(responseS.getBytes("ISO_8859_1"),
                            "UTF-8");

                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseS);
                    bundle.putString("cmd", "getplatform");


                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sends "setmainscene" for one channel. SetSecurity calls it with the channel's mainscene
	 * value, which is 0 when the option is ticked and 1 when it is not. The reply is consumed
	 * without a broadcast.
	 */
	public static void SetMainScene(final Context ctx, 
            final int uid,final int val,final int chid) {
		
		JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setmainscene");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);
            object.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ice", "object: " + object.toString());
        
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    EntityUtils.toString(resp.getEntity(), "UTF-8");
                    resp.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * Requests the switch state for uid. The reply is read but not broadcast, so any state change
	 * has to reach the app by some other route.
	 */
	public static void GetSwitchStatus(final Context ctx, final int uid) {
        
        JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "getswitch");
            control.put("uid", uid);
            object.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ice", "object: " + object.toString());
        
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    
                    String responseS = EntityUtils.toString(resp.getEntity(),
                            "UTF-8");
                    resp.getEntity().consumeContent();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Sets the tamper notification flag for one channel; the reply is consumed and not reported.
	 */
	public static void SetTamperNotify(final Context ctx, 
            final int uid,final int val,final int chid) {
        
        JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "settampernotify");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);
            object.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ice", "object: " + object.toString());
        
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    EntityUtils.toString(resp.getEntity(),"UTF-8");
                    resp.getEntity().consumeContent();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	/**
	 * Same shape as SetTamperNotify, for the low-battery notification.
	 */
	public static void SetLowBatNotify(final Context ctx, 
            final int uid,final int val,final int chid) {
        
        JSONObject object = new JSONObject();
        try {
            JSONObject control = new JSONObject();
            control.put("cmd", "setlowbattnotify");
            control.put("uid", uid);
            control.put("val", val);
            control.put("chid", chid);
            object.put("control", control);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ice", "object: " + object.toString());
        
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String host = "http://" + ip + "/sdk.cgi";
                String url = host 
                        + "?" + param + "=" + Uri.encode(object.toString()) 
                        + "&rand=" + Math.abs(new Random().nextInt()); 
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hp = new HttpGet(url);
                    HttpResponse resp = hc.execute(hp);
                    EntityUtils.toString(resp.getEntity(),"UTF-8");
                    resp.getEntity().consumeContent();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Gateways older than MainActivity.gGWCompareVersion get a full resave through
	 * sendNewInfosToServer, and val is ignored. Newer ones get val as a partial edit on
	 * network.cgi?jsonsetall. The URL is built on the caller's thread and the whole object travels
	 * in the query string.
	 */
	public static void JsonSetAll(JSONObject val) {
		if (MainActivity.gGWVersion < MainActivity.gGWCompareVersion) {
			sendNewInfosToServer();
        } else {
            Log.e("JsonSetAll", "val: " + val.toString());
            String url = "http://" + ip + "/network.cgi?jsonsetall=" + Uri.encode(val.toString(), "UTF-8");
            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                        HttpGet hg = new HttpGet(url);
                        HttpResponse resp = hc.execute(hg);
                        String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");

                        /* Debug */
                        Log.e("JsonSetAll", "Response: " + responseS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
	
	/**
	 * Same version split as JsonSetAll: the old path rewrites everything from the in-memory lists,
	 * while the new path sends only the named entries to jsondel.
	 */
	public static void JsonDelete(JSONObject val) {
        if (MainActivity.gGWVersion < MainActivity.gGWCompareVersion) {
            sendNewInfosToServer();
        } else {
            Log.e("JsonDelete", "val: " + val.toString());
            String url = "http://" + ip + "/network.cgi?jsondel=" + Uri.encode(val.toString(), "UTF-8");
            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                        HttpGet hg = new HttpGet(url);
                        HttpResponse resp = hc.execute(hg);
                        String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");

                        /* Debug */
                        Log.e("JsonDelete", "Response: " + responseS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
	
	/**
	 * Takes an array rather than an object; on newer gateways it is sent to jsonrename, and older
	 * ones get the full resave.
	 */
	public static void JsonRename(JSONArray val) {
        if (MainActivity.gGWVersion < MainActivity.gGWCompareVersion) {
            sendNewInfosToServer();
        } else {
            Log.e("JsonRename", "val: " + val.toString());
            String url = "http://" + ip + "/network.cgi?jsonrename=" + Uri.encode(val.toString(), "UTF-8");
            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                        HttpGet hg = new HttpGet(url);
                        HttpResponse resp = hc.execute(hg);
                        String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");
                        
                        /* Debug */
                        Log.e("JsonRename", "Response: " + responseS);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
	
	/**
	 * Loads user data, broadcasts its "checkbox" part as cmd "getcheckbox" with the caller's type,
	 * and on any failure pushes the local checkbox settings through SetCheckBox. A reply without a
	 * "checkbox" key counts as a failure. When type is "page", stored data is fetched next
	 * whatever the outcome.
	 */
	public static void GetCheckBox(final Context ctx, final String type) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String url = "http://" + ip + "/network.cgi?jsongetuserdata";
                try {
                    DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                    HttpGet hg = new HttpGet(url);
                    HttpResponse resp = hc.execute(hg);
                    String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");

                    /* Get check box info */
                    JSONObject jObject = new JSONObject(responseS);
                    // MainActivity takes the data on the main thread, with the pagers that it sizes.
                    Log.e("ice", responseS);
                    Bundle bundle = new Bundle();
                    bundle.putString("cmd", "getcheckbox");
                    bundle.putString("type", type);
                    bundle.putString("response", jObject.getJSONObject("checkbox").toString());
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                } catch (Exception e) {
                    // Network errors, unparsable replies and a missing "checkbox" key all end
                    // here.
                    Log.e("ice", "Error: " + e.getMessage());
                    /* If not user data, set checkbox */
                    NetworkManager.SetCheckBox(ctx);
                }

                // Queues a separate pool task, which may run while receivers are still handling
                // the checkbox broadcast.
                if (type.equals("page"))
                    NetworkManager.getServerData(ctx, "normal");
            }
        });
    }
	
	public static void SetCheckBox(final Context ctx) {
        // Does nothing while MainActivity.gSetCheckbox is true.
        if (!MainActivity.gSetCheckbox) {
            // Older gateways get the full resave, which already carries the checkbox object.
            if (MainActivity.gGWVersion < MainActivity.gGWCompareVersion) {
                sendNewInfosToServer();
            } else {
                sExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /* Set check box */
                            JSONObject jsonCheckBox = new JSONObject(
                                    new Gson()
                                            .toJson(CheckBoxFragment.checkBoxInfo));
                            JSONObject jObject = new JSONObject();
                            jObject.put("checkbox", jsonCheckBox);

                            /* Debug */
                            Log.e("ice", "val: " + jObject.toString());

                            // Sends {"checkbox":{...}}, produced by Gson from
                            // CheckBoxFragment.checkBoxInfo, as a query value. Failures in the
                            // request and in building the object are logged separately.
                            final String url = "http://" + ip + "/network.cgi?jsonsetuserdata=" + Uri.encode(jObject.toString(), "UTF-8");
                            try {
                                DefaultHttpClient hc = NetworkManager.getDefaultHttpClient();
                                HttpGet hg = new HttpGet(url);
                                HttpResponse resp = hc.execute(hg);
                                String responseS = EntityUtils.toString(resp.getEntity(), "UTF-8");
                            } catch (Exception e) {
                                Log.e("SetCheckBox", "Error: " + e.getMessage());
                            }

                        } catch (Exception e) {
                            Log.e("SetCheckBox", "Error: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }
	
	/**
	 * Shows a dialog with one checkbox for a sensor's mainscene setting and sends the value to the
	 * gateway through SetMainScene when OK is pressed. ctx must be able to host a dialog, which in
	 * practice means an Activity.
	 */
	public void SetSecurity(final Context ctx, final Sensor sensor) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	  	View layout = LayoutInflater.from(ctx).inflate(R.layout.dialog_wake_up_msg, null);
		LinearLayout messageLayout = (LinearLayout) layout.findViewById(R.id.msg);
	  	CheckBox checkBoxShow = (CheckBox) layout.findViewById(R.id.checkbox_show);
	  	
	  	// Remote-type channels get wording about switching the alarm; every other type gets the
	  	// door or motion trigger wording.
	  	if(sensor.getChannel().functype == Sensor.Remote){
	  		checkBoxShow.setText("Allow PSR03 to turn home security alarm on/off.");	
	  	}else{
	  		checkBoxShow.setText("Allow Door/PIR sensor to trigger home security alarm.");	
	  	}
	  	
	  	// The checkbox is inverted against the stored value: mainscene 0 shows as ticked and any
	  	// other value as unticked.
	  	if (sensor.getChannel().mainscene == 0){
	  		checkBoxShow.setChecked(true);
	  	}else{
	  		checkBoxShow.setChecked(false);
	  	}
	  	
		messageLayout.setVisibility(View.GONE);		
	    builder.setView(layout);
	    builder.setTitle("Info");
	    
	    // Each toggle writes the channel's mainscene at once, so the in-memory value holds the
	    // last toggle even if Cancel is pressed. Only OK sends it to the gateway.
	    checkBoxShow.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
	    	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Ticked stores 0 and unticked stores 1, matching the inverted reading above.
				if(isChecked){
					sensor.getChannel().mainscene = 0;
				}else{
					sensor.getChannel().mainscene = 1;
				}
			
			}
		});
	  
	    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		    @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		// Sends the channel's current mainscene, which reflects the last toggle, together
	    		// with its device uid and chid.
	    		NetworkManager.SetMainScene(ctx, 
	    							sensor.getDevice().uid,sensor.getChannel().mainscene,
	    							sensor.getChannel().chid);
		    }
	    }); 
	    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.create().dismiss();
			}
		});
	    builder.create().show();	
							
	}

}
