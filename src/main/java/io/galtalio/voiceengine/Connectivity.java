/*
 * Reads the active network from ConnectivityManager and reduces it to the engine's type number.
 */
package io.galtalio.voiceengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network type the engine is told: 0 none, 1 mobile, 2 Wi-Fi, 3 another.
 */
public class Connectivity {

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static int getNetworkType(NetworkInfo info) {
		// No active network, or one not yet connected, gives 0.
		if (info == null || !info.isConnected())
			return 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 2;
		// Any type other than Wi-Fi and mobile, such as Ethernet, gives 3.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 3;
	}

	public static int getNetworkType(Context context) {
		return getNetworkType(getNetworkInfo(context));
	}
}
