/*
 * Each kind of setting lives in its own private SharedPreferences file, reached through
 * TalkCalApp's instance. The public getters and setters only fix the file name and the default
 * value.
 */
package com.telririo.talkcal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telririo.talkcal.activity.TalkCalApp;

/**
 * Keeps the app's small settings in SharedPreferences, one file per kind.
 */
public class SpUtils {

	private static SharedPreferences sp(String name) {
		return TalkCalApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String get(String name, String key, String defValue) {
		return sp(name).getString(key, defValue);
	}

	private static void set(String name, String key, String value) {
		// commit writes synchronously, so a get right after a set already sees the new value.
		sp(name).edit().putString(key, value).commit();
	}

	public static String getBindInfo(String key) {
		// Missing keys return an empty string here, but individuation returns NOTSET and WeChat
		// info returns 0, so callers compare against different defaults.
		return get("bind_info", key, "");
	}

	public static void setBindInfo(String key, String value) {
		set("bind_info", key, value);
	}

	public static String getCheckIdentifier(String key) {
		return get("check_identifier", key, "");
	}

	public static void setCheckIdentifier(String key, String value) {
		set("check_identifier", key, value);
	}

	public static String getDeviceInfo(String key) {
		return get("device_info", key, "");
	}

	public static void setDeviceInfo(String key, String value) {
		set("device_info", key, value);
	}

	public static String getIndividuation(String key) {
		return get("individuation", key, "NOTSET");
	}

	public static void setIndividuation(String key, String value) {
		set("individuation", key, value);
	}

	public static String getUserInfo(String key) {
		return get("user_info", key, "");
	}

	public static void setUserInfo(String key, String value) {
		set("user_info", key, value);
	}

	//同步日程写入的日历
	public static String getCalId() {
		// This is the same entry as getUserInfo with the key cal_id.
		return get("user_info", "cal_id", "");
	}

	public static String getWeChatInfo(String key) {
		return get("wechat_info", key, "0");
	}

	public static void setWeChatInfo(String key, String value) {
		set("wechat_info", key, value);
	}
}
