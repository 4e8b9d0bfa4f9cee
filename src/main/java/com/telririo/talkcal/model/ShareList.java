/*
 * Pairs an organizer contact with the invitees. The invitee list starts empty, and the organizer
 * stays null until set.
 */
package com.telririo.talkcal.model;

import java.util.ArrayList;

public class ShareList {

	private ArrayList<TalkCalContact> inviteeList = new ArrayList<TalkCalContact>();
	//邀请者
	private TalkCalContact organizer;
	/**
	 * Returns the live list, so callers can add invitees to it directly.
	 */
	public ArrayList<TalkCalContact> getInviteeList() {
		return inviteeList;
	}
	public void setInviteeList(ArrayList<TalkCalContact> inviteeList) {
		this.inviteeList = inviteeList;
	}
	public TalkCalContact getOrganizer() {
		return organizer;
	}
	public void setOrganizer(TalkCalContact organizer) {
		this.organizer = organizer;
	}
	
}
