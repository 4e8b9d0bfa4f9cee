/*
 * Small helpers: a persisted device id, an update on the calendar events provider, hiding the
 * keyboard, keeping one share receipt per event, PNG bytes from a bitmap, creating directories,
 * and a timestamp for file names.
 */
package com.telririo.talkcal.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.telririo.talkcal.model.ShareEventReceipt;
import com.telririo.talkcal.utils.afinal.FinalDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * The stored device id; the first call stores this device's ANDROID_ID.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = SpUtils.getDeviceInfo("device_id");
		// An empty stored value means this is the first call; later calls return the saved id
		// without asking Settings.
		if (deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			SpUtils.setDeviceInfo("device_id", deviceId);
		}
		return deviceId;
	}

	public static int updateEvent(Context context, ContentValues event, String where) {
		// where is a raw selection with no arguments; the return value is the number of rows
		// changed.
		return context.getContentResolver().update(Uri.parse(Setting.calendarEventURL), event, where, null);
	}

	//关闭软键盘
	public static void closeBoard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// context must be an Activity, or the cast throws ClassCastException.
		imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}

	//每个日程只保留一条分享回执
	public static void dealWithReceipt(FinalDb db, String eventId, ShareEventReceipt receipt) {
		// Quotes are doubled so the id stays one SQL string literal, e.g. a'b becomes 'a''b'.
		// Deleting before saving leaves one row per eventId.
		db.deleteById(ShareEventReceipt.class, "eventId='" + eventId.replace("'", "''") + "'");
		db.save(receipt);
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Recycling comes after compress, because a recycled bitmap can no longer be read.
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}

	public static void createSDCardDir(String path) {
		new File(path).mkdirs();
	}

	//用于文件名的当前时间
	public static String getNowStr() {
		// The string has 17 digits down to milliseconds; two calls within the same millisecond
		// give the same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
