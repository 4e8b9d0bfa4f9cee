/*
 * Stand-in for the Baidu map SDK's geocoder (an outside web service): asks the map web service
 * (http://api.map.baidu.com/geocoder/v2/, answered here by the server stand-in) on a background
 * thread and hands the answer to the listener on the main thread.
 */
package com.baidu.mapapi.search.geocode;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class GeoCoder {

	private static final String URL = "http://api.map.baidu.com/geocoder/v2/?output=json";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		ask("&address=" + Uri.encode(option.address) + "&city=" + Uri.encode(option.city), new GeoCodeResult());
		// Always true here once the background thread is started, whether or not the lookup later
		// succeeds; the SDK's return value tells whether the request could be sent.
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		ask("&location=" + option.location.latitude + "," + option.location.longitude, new ReverseGeoCodeResult());
		return true;
	}

	private void ask(final String query, final SearchResult result) {
		new Thread() {
			public void run() {
				try (InputStream in = new URL(URL + query).openStream()) {
					JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
					if (answer.getInt("status") == 0) {
						JSONObject r = answer.getJSONObject("result");
						JSONObject l = r.getJSONObject("location");
						result.address = r.getString("formatted_address");
						result.location = new LatLng(l.getDouble("lat"), l.getDouble("lng"));
						result.error = SearchResult.ERRORNO.NO_ERROR;
					}
				} catch (Exception e) {
					// Every failure (network, parse or a nonzero status) reaches the listener as
					// RESULT_NOT_FOUND here; the SDK's ERRORNO has separate values, such as
					// NETWORK_ERROR.
					result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				}
				handler.post(new Runnable() {
					public void run() {
						if (result instanceof GeoCodeResult)
							listener.onGetGeoCodeResult((GeoCodeResult) result);
						else
							listener.onGetReverseGeoCodeResult((ReverseGeoCodeResult) result);
					}
				});
			}
		}.start();
	}
}
