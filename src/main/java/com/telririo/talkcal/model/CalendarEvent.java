/*
 * Holds one event as read from the calendar provider, plus its calendar's name and color, in plain
 * fields with getters and setters. Start and end are epoch milliseconds, the color is a "#rrggbb"
 * string when filled by FormatActivity.loadEvent, and reminders are kept in seconds rather than
 * the provider's minutes.
 */
package com.telririo.talkcal.model;

import java.util.ArrayList;

//日历中的一个日程
public class CalendarEvent {

	/**
	 * Provider row id, as a long; ShareEventReceipt keeps event ids as strings, so values must be
	 * converted between them.
	 */
	private long eventId;
	private String calendarId;
	private String calendarName;
	private String calendarColor;
	private String title;
	private String description;
	private String eventLocation;
	private long startDate;
	private long endDate;
	//"P<秒数>S"，重复日程用它代替结束时间
	private String duration;
	/**
	 * Raw recurrence rule; null means no repeat, and FormatActivity.getRepeatMode reads only its
	 * FREQ and INTERVAL=2 parts.
	 */
	private String rRule;
	private String timeZone;
	private boolean allDay;
	/**
	 * Copied as the provider's integer flag, unlike allDay, which is turned into a boolean.
	 */
	private int hasAlarm;
	private boolean accessable;
	//提醒，单位秒
	private ArrayList<Long> alertList = new ArrayList<Long>();

	public long getEventId() {
		return eventId;
	}
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	public String getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public String getCalendarName() {
		return calendarName;
	}
	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}
	public String getCalendarColor() {
		return calendarColor;
	}
	public void setCalendarColor(String calendarColor) {
		this.calendarColor = calendarColor;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getEventLocation() {
		return eventLocation;
	}
	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
	}
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	public long getEndDate() {
		return endDate;
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getrRule() {
		return rRule;
	}
	public void setrRule(String rRule) {
		this.rRule = rRule;
	}
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public boolean isAllDay() {
		return allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	public int getHasAlarm() {
		return hasAlarm;
	}
	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}
	public void setAccessable(boolean accessable) {
		this.accessable = accessable;
	}
	/**
	 * Returns the live list, which lets loadEvent add reminders in place; it starts empty rather
	 * than null.
	 */
	public ArrayList<Long> getAlertList() {
		return alertList;
	}
	public void setAlertList(ArrayList<Long> alertList) {
		this.alertList = alertList;
	}
}
