package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralmevex.me.define.EventLogger;

import java.util.ArrayList;

/**
 * Lists the entries of one EventLogger, newest first. It keeps the last logger it was given, so
 * clear and updateLogger without argument act on that one.
 */
public class LoggerListView extends ListView {

	private EventLogger mLogger;
	private ArrayAdapter<String> mAdapter;

	public LoggerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		setAdapter(mAdapter);
	}

	/**
	 * A null logger, as the built-in siren has, empties the list.
	 */
	public void updateLogger(EventLogger logger) {
		mLogger = logger;
		updateLogger();
	}

	/**
	 * Reloads the entries from the logger's file.
	 */
	public void updateLogger() {
		mAdapter.clear();
		if (mLogger != null)
			mAdapter.addAll(mLogger.getLogs());
	}

	/**
	 * Deletes the logger's entries; the list shows it after the next updateLogger.
	 */
	public void clear() {
		if (mLogger != null)
			mLogger.clear();
	}
}
