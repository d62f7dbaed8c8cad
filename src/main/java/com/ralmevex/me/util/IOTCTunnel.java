/*
 * Opens a P2P tunnel to a device named by UID and maps a random local port to the device's port
 * 80, so the device is reached through 127.0.0.1. start resets the shared agent, connects with
 * padded credentials, sets the buffer size and creates the mapping; stop tears down the same three
 * things. startTunnel wraps start for an Activity, notifying the listener on success or routing
 * the user to login, a dialog or a toast on failure.
 */
package com.ralmevex.me.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralmevex.me.home.automation.pad.GatewayDAO;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.LoginActivity;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;

public class IOTCTunnel implements P2PTunnelAPIs.IP2PTunnelCallback {
	public interface CallbackListener {
		public void successConnected();

	}

	private boolean isRunning;
	public boolean isReady;
	private CallbackListener listener;
	public static final int BUFFER_SIZE = 512000; //512KB
	public int tunnelSID = -1;
	private int tunnelID = -1;
	private String uid;
	private String username;
	private String password;
	private int srcPort;
	private int desPort;
	/**
	 * Created once, by the first instance, with that instance as the callback target; later
	 * instances reuse it, so status callbacks reach the first instance.
	 */
	public static P2PTunnelAPIs m_commApis;

	private IOTCTunnel(Context ctx, String uid, String username, String password, int srcPort, int desPort) {
		// The context must implement CallbackListener, or this cast throws ClassCastException.
		listener = (CallbackListener) ctx;
		this.uid = uid;
		this.srcPort = srcPort;
		this.desPort = desPort;
		this.username = username;
		this.password = password;

		if (m_commApis == null) {
			m_commApis = new P2PTunnelAPIs(this);
		}
	}

	public IOTCTunnel(Context ctx, String username, String password, String uid) throws IOException {
		// The local port is 2048 plus a random value in 0..999, so 2048 to 3047; for example,
		// Math.random() of 0.5 gives 2548. The remote port is fixed at 80.
		this(ctx, uid, username, password, (int) (Math.random() * 1000) + 2048, 80);
	}

	private static void setLog(String message) {
		Log.e("IOTCTunnel", message);
	}

	public boolean start() {
		int m_nInit;
		P2PTunnelAPIs p2pTunnel = m_commApis;

		// Resets any earlier session and the agent before connecting again; tunnelID and tunnelSID
		// are -1 when no mapping or session was opened.
		p2pTunnel.P2PTunnelAgent_StopPortMapping(tunnelID);
		p2pTunnel.P2PTunnelAgent_Disconnect(tunnelSID);
		p2pTunnel.P2PTunnelAgentDeInitialize();
		m_nInit = p2pTunnel.P2PTunnelAgentInitialize(10);
		setLog(" P2PTunnel m_nInit=" + m_nInit);

		String strUID = uid;
		// Checked after the agent is initialized, so a short UID returns false and leaves the
		// agent initialized.
		if (strUID.length() < 20) {
			setLog("Length of UID <20");
			return false;
		}

		String strAuthUser = username;

		// auth data is the user name and the password, each NUL-padded to 64 chars
		if (strAuthUser.length() < 64) {
			// For example, "admin" gets 59 NULs to reach 64 chars; names that are already 64 chars
			// or longer are left as they are, not cut.
			for (int i = 0; (strAuthUser.length()) < 64; i++) {
				strAuthUser += "\0";
			}
		}
		setLog(strAuthUser);

		String strAuthPwd = password;
		if (strAuthPwd.length() < 64) {
			for (int i = 0; (strAuthPwd.length()) < 64; i++) {
				strAuthPwd += "\0";
			}
		}

		// Two 64-char fields give 128 chars, which is 128 bytes under getBytes' default charset
		// when every char is ASCII.
		byte[] baAuthData = (strAuthUser + strAuthPwd).getBytes();
		int[] pnErrFromDeviceCB = new int[1];

		int nStart = p2pTunnel.P2PTunnelAgent_Connect(strUID, baAuthData, baAuthData.length, pnErrFromDeviceCB);
		tunnelSID = nStart;

		setLog("P2PTunnelAgent_Connect(" + strUID + ")=" + nStart);
		setLog("P2PTunnelAgent_Connect(.) Error Message = " + pnErrFromDeviceCB[0]);
		// A negative connect result returns false; a nonnegative one is the session ID used for
		// the buffer size and the port mapping.
		if (nStart >= 0) {
			int nLocalPort = srcPort;
			int result = p2pTunnel.P2PTunnel_SetBufSize(nStart, BUFFER_SIZE);
			setLog("P2PTunnel_SetBufSize SID[" + nStart + "], result=>" + result);

			int m_nMapIndex = p2pTunnel.P2PTunnelAgent_PortMapping(nStart, nLocalPort, desPort);
			tunnelID = m_nMapIndex;
			setLog("P2PTunnelAgent_PortMapping(" + nLocalPort + ", " + desPort + ")=" + m_nMapIndex);
			setLog("visit: http://127.0.0.1:" + nLocalPort);
		} else {
			return false;
		}
		// A session can open while its mapping fails; start then reports false, and tunnelSID
		// still holds the open session.
		if (tunnelID < 0)
			return false;
		return true;
	}

	public void stop() {
		P2PTunnelAPIs p2pTunnel = m_commApis;

		p2pTunnel.P2PTunnelAgent_StopPortMapping(tunnelID);
		p2pTunnel.P2PTunnelAgent_Disconnect(tunnelSID);
		p2pTunnel.P2PTunnelAgentDeInitialize();
		tunnelSID = -1;
		tunnelID = -1;
	}

	public void startTunnel(final Activity mainActivity, final String type) {
		// start runs on the calling thread; only the failure UI steps are posted to the UI thread,
		// while successConnected is called directly.
		isRunning = start();
		if (isRunning) {
			LoginActivity.gChangePasswordFlag = false;
			NetworkManager.ip = "127.0.0.1:" + srcPort;
			listener.successConnected();

		} else {

			m_commApis.P2PTunnelAgentDeInitialize();
			// A MainActivity whose UI is not yet set up is closed and replaced by LoginActivity;
			// in any other case the activity stays open and reacts by type.
			if (mainActivity instanceof MainActivity && !((MainActivity) mainActivity).mIsUiInitialized) {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						LocalStorageManager.setDirectentry(mainActivity, false);
						mainActivity.finish();
						mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
						Toast.makeText(mainActivity, "Cannot connect to gateway, please check your username/password", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						LocalStorageManager.setDirectentry(mainActivity, false);
						// "delete" asks before removing the saved gateway at
						// LoginActivity.gPosition (skipped when it is -1) and then returns to
						// login; Cancel only closes the dialog. A null type throws here.
						if (type.equals("delete")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
							builder.setTitle("Info");
							builder.setMessage("Cannot connect to gateway. Do you want to delete this UUID on the list? \nIf do this , gateway will still send notification to this device.");
							builder.setPositiveButton(mainActivity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									GatewayDAO gatewayDAO = new GatewayDAO(mainActivity);
									if (LoginActivity.gPosition != -1) {
										gatewayDAO.remove(LoginActivity.gPosition);
										LoginActivity.gPosition = -1;
									}
									mainActivity.finish();
									mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
								}
							});
							builder.setNegativeButton(mainActivity.getString(R.string.dialog_cancel), null);
							builder.create().show();
						}

						if (type.equals("ChangePassword")) {
							m_commApis.P2PTunnelAgentDeInitialize();
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(mainActivity, "Cannot connect to gateway, please check your username/password", Toast
											.LENGTH_LONG).show();
									NetworkManager.sDefaultClient = null;
								}
							});
						}
					}
				});
			}
		}
	}

	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) {
		Log.e("Sample_P2PTunnel", "TunnelStatusCB: SID[ " + nSID + "] ErrorCode[" + nErrCode + "]");
	}

	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {
		Log.e("Sample_P2PTunnel", "TunnelSessionInfoCB: SID[" + object.getSID() + "] IP[" + object.getRemoteIP() + "] NAT[" + object.getNatType() + "]");
		P2PTunnelAPIs p2pTunnel = m_commApis;
		int result = p2pTunnel.P2PTunnel_SetBufSize(object.getSID(), BUFFER_SIZE);
		Log.e("Sample_P2PTunnel", "P2PTunnel_SetBufSize SID[" + object.getSID() + "], result=>" + result);
	}
}
