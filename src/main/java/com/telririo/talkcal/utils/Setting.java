/*
 * Static fields hold the event being edited, the event list and the listeners, so screens share
 * them without passing them around. The three content URIs address the system calendar provider's
 * calendars, events and reminders tables.
 */
package com.telririo.talkcal.utils;

import android.content.ContentValues;
import android.view.View;

import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.utils.callback.EventlistCallBack;
import com.telririo.talkcal.utils.callback.WeChatCallBack;

import java.util.ArrayList;

/**
 * App-wide state shared between screens, and the calendar provider's URIs.
 */
public class Setting {

	/**
	 * These strings are passed to Uri.parse; for example, Utils.updateEvent writes through the
	 * events URI.
	 */
	public static final String calendarURL = "content://com.android.calendar/calendars";
	public static final String calendarEventURL = "content://com.android.calendar/events";
	public static final String calendarReminderURL = "content://com.android.calendar/reminders";

	public static final String DB_NAME = "talkcal.db";

	//当前编辑的日程，及其在日历中的列值
	public static CalendarEvent calEvent;
	public static ContentValues event;
	//当前日程的结束时间
	public static long endMill;
	public static int calIndex;

	//日程列表及其刷新回调
	public static EventlistCallBack callback;
	public static ArrayList<CalendarEvent> calendarEvents;
	public static boolean isTransiting = false;
	public static View selectedListItem;

	public static WeChatCallBack weChatCallBack;

	/**
	 * Week start for repeat rules: reads the personal setting each time it is put into a string,
	 * 周日 gives SU, anything else MO.
	 */
	public static final Object WEEK_START = new Object() {
		@Override
		public String toString() {
			// toString runs on every use, so a changed setting takes effect at once. The default
			// NOTSET, like any value other than 周日, gives MO.
			return SpUtils.getIndividuation("INDIV_WEEKSTART").equals("周日") ? "SU" : "MO";
		}
	};
}
