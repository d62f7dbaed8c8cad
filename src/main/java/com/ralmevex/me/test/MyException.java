package com.ralmevex.me.test;

import android.util.Log;

/**
 * Marks a state that should not happen. Building one logs its message; it does not need to be
 * thrown.
 */
public class MyException extends Exception {
	public MyException(String message) {
		super(message);
		Log.e("MyException", message);
	}
}
