package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for Baidu's analytics SDK (mobstat), which can't be had here:
 * the page hooks the app calls, recording nothing.
 */
public class StatService {

	/**
	 * Empty here; Baidu's counts the page for its statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
