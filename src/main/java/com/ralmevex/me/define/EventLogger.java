/*
 * Keeps a per-gateway, per-name text log of events in an app-private file, one "date message" line
 * per entry, and mirrors it in a newest-first list. Every public write overload ends in the
 * private timestamp version. That version either drops the event, delays it, or passes it to the
 * String overload. The String overload appends to the file, updates the list and refreshes the
 * registered list view. Views are optional and set through registerView and registerTitleView. The
 * high-water timestamp is loaded at construction and saved by clear.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.view.LoggerListView;
import com.tutk.P2PCam264.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class EventLogger {
	/**
	 * Newest-first copy of the log lines; the duplicate check reloads it from the file, so the
	 * file is what counts.
	 */
	private LinkedList<String> logs;
	private Context ctx;
	private String mFileName;
	private String name;
	/**
	 * Largest event timestamp accepted so far; later events not newer than it are dropped unless
	 * they are at or past the device clock.
	 */
	private long mMaxTimeStamp;
	private LoggerListView mListView;
	private TextView mTitleView;

	public EventLogger(Context ctx, String name) {
		this.ctx = ctx;
		this.name = name;
		// Each gateway UID and logger name pair hashes to its own file name, so loggers for
		// different gateways keep separate files.
		this.mFileName = Utils.md5(GatewayManager.UID + "_" + this.name);
		this.logs = getLogsFromFile(mFileName);
		// Restores the high-water timestamp that clear saves under the same file name.
		this.mMaxTimeStamp = LocalStorageManager.getLogSequence(ctx,
				mFileName);
	}

	private LinkedList<String> getLogsFromFile(String fileName) {
		LinkedList<String> s = new LinkedList<String>();
		// A missing file or a read error is swallowed, giving an empty or partly read list.
		try (FileInputStream fstream = ctx.openFileInput(fileName)) {
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// newest lines first
			while ((strLine = br.readLine()) != null) {
				s.add(0, strLine);
			}
		} catch (Exception e) {

		}
		return s;
	}

	public void clear() {
		ctx.deleteFile(mFileName);
		// Persists the current high-water mark, so events replayed after a clear are still
		// rejected instead of refilling the log.
		LocalStorageManager.setLogSequence(ctx, mFileName, mMaxTimeStamp);
	}

	public String getName() {
		return this.name;
	}

	public void writeToLogsAndStorageToFile(Event e, String msg,
			final Sensor sensor) {

		// The title shows the sensor value followed by its unit; without a registered title view
		// only the entry is written.
		if (mTitleView != null)
			mTitleView.setText(Sensor.getValue(sensor) + Sensor.getUnit(sensor));
		writeToLogsAndStorageToFile(e, msg);
	}

	public void writeToLogsAndStorageToFile(final long timeStamp, String msg, Sensor sensor) {
		writeToLogsAndStorageToFile(timeStamp, msg);
	}
	

	public void writeToLogsAndStorageToFile(Event e, String msg) {
		writeToLogsAndStorageToFile(e.getTime(), msg);
	}
	
	private void writeToLogsAndStorageToFile(final long timeStamp , String msg) {
		final String message = msg;
		// These three messages skip the timestamp and duplicate checks; every other message goes
		// through them.
		if (message.equals("Low Battery") || message.equals("Battery Change")
				|| message.equals("CO2 Alarm")) {
			// delayed write, skipped during the first event fetch
			if (!MainActivity.gFirstGetEvent) {
				// The entry is written when the 5-second timer finishes; the 1-second ticks do
				// nothing.
				new CountDownTimer(5 * 1000, 1 * 1000) {
					public void onTick(long millisUntilFinished) {

					}

					public void onFinish() {
						writeToLogsAndStorageToFile(Event.getDate(timeStamp)
								+ " " + message);
					}
				}.start();
			}
		} else {
			// Example: with mMaxTimeStamp 2000, an event at 1500 is dropped unless 1500 is at or
			// past the device clock. An event at 2500 raises the mark to 2500 even if it then
			// proves to be a duplicate.
			if (timeStamp > mMaxTimeStamp || timeStamp >= System.currentTimeMillis()) {
				mMaxTimeStamp = timeStamp;
				if (!isAlreadyInLogs(timeStamp))
					writeToLogsAndStorageToFile(Event.getDate(timeStamp) + " " + message);
			}
		}
	}

	private boolean isAlreadyInLogs(long timeStamp) {
		boolean ret = false;
		logs = getLogs();
		String date = Event.getDate(timeStamp);
		for (String a : logs) {
			if (a.length() > 18) {
				// Entries begin with the formatted date, so their first 19 characters are compared
				// with it; lines of 18 characters or fewer are skipped.
				if (date.equals(a.substring(0, 19))) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;

	}

	public void writeToLogsAndStorageToFile(String msg) {
		try {
			String s = msg + "\n";
			// MODE_APPEND adds the line at the end of the file, so the file is oldest-first and
			// the reader reverses it.
			FileOutputStream fOut = ctx.openFileOutput(mFileName,
					Context.MODE_APPEND);
			try {
				fOut.write(s.getBytes());
			} finally {
				fOut.close();
			}
			// Reached only after a successful write, so the list gains only lines that reached the
			// file.
			logs.add(0, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list view refresh runs even when the write failed.
		if (mListView != null)
			mListView.updateLogger(this);
	}

	public LinkedList<String> getLogs() {
		return getLogsFromFile(mFileName);
	}

	public void registerView(LoggerListView listView) {
		mListView = listView;
	}

	public void registerTitleView(TextView textView) {
		mTitleView = textView;
	}
}
