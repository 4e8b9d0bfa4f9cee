/*
 * Holds one calendar's id, account, names, color, access level and flags. Its simple name matches
 * java.util.Calendar, so a file that uses both has to write one of them fully qualified.
 */
package com.telririo.talkcal.model;

//日历（分类）
public class Calendar {

	/**
	 * An int here, while CalendarEvent keeps its calendarId as a String.
	 */
	private int calendarId;
	private String accountName;
	private String calendarName;
	private String calendarDisplayName;
	/**
	 * A string, whereas CalendarUtil writes calendar colors to the provider as ints.
	 */
	private String calendarColor;
	private int calendarAccessLevel;
	private boolean deleted;
	private boolean visible;

	public int getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}
	public String getCalendarDisplayName() {
		return calendarDisplayName;
	}
	public void setCalendarDisplayName(String calendarDisplayName) {
		this.calendarDisplayName = calendarDisplayName;
	}
	public String getCalendarColor() {
		return calendarColor;
	}
	public void setCalendarColor(String calendarColor) {
		this.calendarColor = calendarColor;
	}
	public int getCalendarAccessLevel() {
		return calendarAccessLevel;
	}
	public void setCalendarAccessLevel(int calendarAccessLevel) {
		this.calendarAccessLevel = calendarAccessLevel;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
