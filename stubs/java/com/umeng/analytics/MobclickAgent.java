/*
 * Stand-in for the Umeng analytics SDK (an outside analytics service): it only logs the page
 * visits it is told of.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onResume(Context context) {
		// Only logs here; Umeng's SDK records the session.
		Log.v("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.v("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}
}
