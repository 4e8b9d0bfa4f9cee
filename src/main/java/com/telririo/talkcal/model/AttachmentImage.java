/*
 * Pairs a calendar event id with an image path, both set through setters.
 */
package com.telririo.talkcal.model;

//分享日程的附件图片
public class AttachmentImage {

	private long eventId;
	private String path;

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
