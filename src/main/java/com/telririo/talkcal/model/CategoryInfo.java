/*
 * Category details: numeric id, name, color and member contacts. memberList has no initial value,
 * so it stays null until setMemberList is called.
 */
package com.telririo.talkcal.model;

import java.util.ArrayList;

//分类详情：名称、颜色和成员
public class CategoryInfo {

	private int cid;
	private String name;
	private String color;
	private ArrayList<TalkCalContact> memberList;

	public void setCid(int cid) {
		this.cid = cid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public void setMemberList(ArrayList<TalkCalContact> memberList) {
		this.memberList = memberList;
	}
}
