/*
 * Each instance owns its own FinalHttp client and GeoCoder, and initUtil simply constructs a new
 * instance, so nothing is shared between instances. Suggestions come from a plain HTTP GET whose
 * raw reply is passed to a FinalHttpInterface. Geocoding goes through the map SDK's GeoCoder,
 * whose results arrive on the listener set by locationtoCoordinate.
 */
package com.telririo.talkcal.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;
import com.telririo.talkcal.utils.callback.FinalHttpInterface;
import com.telririo.talkcal.utils.callback.OnLocationRecieved;

/**
 * 百度地图：地点输入提示，地址与坐标互查。
 */
public class BaiduMapUtil {

	private static final String SUGGESTION_URL = "http://api.map.baidu.com/place/v2/suggestion";

	private FinalHttp finalHttp = new FinalHttp();
	private GeoCoder geoCoder = GeoCoder.newInstance();

	public static BaiduMapUtil initUtil() {
		return new BaiduMapUtil();
	}

	//输入提示，结果（json 文本）以 id 0 交给 callBack
	public void getAutoCompleteData(String keyword, String city, final FinalHttpInterface callBack) {
		AjaxParams params = new AjaxParams();
		params.put("query", keyword);
		params.put("region", city);
		params.put("output", "json");
		// Success passes the raw response object, and failure passes only the message; both use
		// request id 0.
		finalHttp.get(SUGGESTION_URL, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				callBack.onSuccess(0, t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				callBack.OnFail(0, strMsg);
			}
		});
	}

	//地址转坐标；之后的坐标转地址也回调给同一个 listener
	public void locationtoCoordinate(String city, String address, OnLocationRecieved listener) {
		// The listener stays registered on this GeoCoder and is replaced only by the next call to
		// this method.
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.geocode(new GeoCodeOption().city(city).address(address));
	}

	/**
	 * Sets no listener itself: results go to the one set by the last locationtoCoordinate call on
	 * this instance, and no listener exists before the first such call.
	 */
	public void coordinatetoLocation(LatLng location) {
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(location));
	}
}
