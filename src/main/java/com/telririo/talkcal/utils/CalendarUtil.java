/*
 * Every operation goes through the URI from asSyncAdapter, so the provider treats each call as
 * coming from the sync adapter of the local account named by ACCOUNT_NAME. Inserts fill the owner,
 * access level, visibility and sync fields, while updates touch only the display name and color.
 * Calendars are targeted by numeric _id, and colors are stored without alpha.
 */
package com.telririo.talkcal.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

/**
 * Creates, changes and deletes the app's own calendars, as the local sync adapter that owns them.
 */
public class CalendarUtil {

	private static final String ACCOUNT_NAME = "说说日历";

	/**
	 * A new URI is built on every call; the sync-adapter flag plus the account name and local type
	 * say which account is acting.
	 */
	private static Uri asSyncAdapter() {
		return Uri.parse(Setting.calendarURL).buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
	}

	public static Uri createCalendar(Context context, String name, String displayName, int color) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		// Masking drops the alpha byte, so 0xFF336699 is stored as 0x336699.
		values.put(Calendars.CALENDAR_COLOR, color & 0xffffff);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		return context.getContentResolver().insert(asSyncAdapter(), values);
	}

	public static int updateCalendar(Context context, int calId, String displayName, int color) {
		ContentValues values = new ContentValues();
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(Calendars.CALENDAR_COLOR, color & 0xffffff);
		// Returns the number of rows changed, which is 0 when no calendar has that id.
		return context.getContentResolver().update(asSyncAdapter(), values, Calendars._ID + "=?",
				new String[] { String.valueOf(calId) });
	}

	public static int deleteCalendar(Context context, int calId) {
		// Deletes by id and returns the number of rows removed.
		return context.getContentResolver().delete(asSyncAdapter(), Calendars._ID + "=?",
				new String[] { String.valueOf(calId) });
	}
}
