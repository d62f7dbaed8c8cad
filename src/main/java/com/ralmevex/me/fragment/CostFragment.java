/*
 * Holds one shared CostInfo, created at class load, in a static field.
 */
package com.ralmevex.me.fragment;

import com.ralmevex.me.define.CostInfo;

public class CostFragment {
	public static CostInfo costInfo;
	
	static {
		costInfo = new CostInfo();
	}
}
