/*
 * Holds one category entry: id, name, color string, type and an access flag, each filled by a
 * setter. cId is a boxed Integer, so it stays null until set.
 */
package com.telririo.talkcal.model;

//日历分类页面的一项，以 json 交给页面
public class CalCategory {

	private Integer cId;
	private String cName;
	private String cColor;
	//"original": 手机日历中已有的
	private String cType;
	private boolean accessable;

	public void setcId(Integer cId) {
		this.cId = cId;
	}
	public void setcName(String cName) {
		this.cName = cName;
	}
	public void setcColor(String cColor) {
		this.cColor = cColor;
	}
	public void setcType(String cType) {
		this.cType = cType;
	}
	public void setAccessable(boolean accessable) {
		this.accessable = accessable;
	}
}
