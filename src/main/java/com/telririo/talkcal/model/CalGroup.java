/*
 * Calendar group record that the afinal annotations map to the cal_group table, with cid as the
 * key column; the other fields pass through plain getters and setters.
 */
package com.telririo.talkcal.model;

import com.telririo.talkcal.utils.afinal.annotation.sqlite.Id;
import com.telririo.talkcal.utils.afinal.annotation.sqlite.Table;

import java.util.Date;

@Table(name = "cal_group")
public class CalGroup {
	//分组id
	@Id(column="cid")
	private int cid;
	//分组名称
	private String name;
	//分组颜色
	private String color;
	//分组的类型
	private String sys_id;
	//分组的创建时间
	private Date create_time;
	//分组id
	private String gid;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getSys_id() {
		return sys_id;
	}
	public void setSys_id(String sys_id) {
		this.sys_id = sys_id;
	}
	/**
	 * Returns the stored Date itself, so a caller who changes it changes this record too.
	 */
	public Date getCreate_time() {
		return create_time;
	}
	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}
	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	} 
	
}
