/*
 * A share receipt for one event: the event and calendar ids, an sid and a share URL, all held as
 * strings. Only eventId and shareUrl have getters.
 */
package com.telririo.talkcal.model;

//日程分享回执，每个日程一条
public class ShareEventReceipt {

	private String eventId;
	private String calendarId;
	private String sid;
	private String shareUrl;

	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getShareUrl() {
		return shareUrl;
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
}
