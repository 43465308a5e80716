/*
 * Forwards to Log.i only while the private flag is true.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.util.Log;

public class LogUtil {
	private static boolean flag=true;
	
	public static void i(String key,String text){
		if(flag){
			Log.i(key, text);
		}
	}

}
