/*
 * Holds one shared CheckBoxInfo, created at class load, in a static field.
 */
package com.ralmevex.me.fragment;

import com.ralmevex.me.define.CheckBoxInfo;

public class CheckBoxFragment {
	public static CheckBoxInfo checkBoxInfo;
	
	static {
		checkBoxInfo = new CheckBoxInfo();
	}
}
