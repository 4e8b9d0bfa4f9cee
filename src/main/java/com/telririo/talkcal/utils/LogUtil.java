/*
 * Passes debug and verbose messages to Log only when BuildConfig.DEBUG is true, so release builds
 * write no log at all.
 */
package com.telririo.talkcal.utils;

import android.util.Log;

import com.telririo.talkcal.activity.BuildConfig;

//只在调试版输出日志
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.v(tag, msg);
	}
}
