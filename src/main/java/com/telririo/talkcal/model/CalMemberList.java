/*
 * Holds two contact lists, all members and the members shared with successfully. Both start empty,
 * so the getters return a list rather than null unless a setter stores null.
 */
package com.telririo.talkcal.model;

import java.util.ArrayList;

public class CalMemberList {
	
	//所有成员列表
	private ArrayList<TalkCalContact> allMemberList = new ArrayList<TalkCalContact>();
	//分享成功人员列表
	private ArrayList<TalkCalContact> sharedMemberList = new ArrayList<TalkCalContact>();
	
	public ArrayList<TalkCalContact> getAllMemberList() {
		return allMemberList;
	}
	/**
	 * Keeps the given list object itself, so later changes by the caller show through the getter.
	 */
	public void setAllMemberList(ArrayList<TalkCalContact> allMemberList) {
		this.allMemberList = allMemberList;
	}
	public ArrayList<TalkCalContact> getSharedMemberList() {
		return sharedMemberList;
	}
	public void setSharedMemberList(ArrayList<TalkCalContact> sharedMemberList) {
		this.sharedMemberList = sharedMemberList;
	}

}
