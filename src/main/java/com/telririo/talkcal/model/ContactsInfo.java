/*
 * Serializable bundle of a device id, a contact list and a system info string. Nothing is
 * initialized, so every getter returns null until its setter runs.
 */
package com.telririo.talkcal.model;

import java.io.Serializable;
import java.util.List;

public class ContactsInfo implements Serializable{
	//设备唯一ID
	private String deviceUUID;
	//联系人列表
	private List<Contact> contactList;
	//系统信息
	private String sysInfo;
	public String getDeviceUUID() {
		return deviceUUID;
	}
	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
	/**
	 * Returns the stored list object itself, not a copy.
	 */
	public List<Contact> getContactList() {
		return contactList;
	}
	public void setContactList(List<Contact> contactList) {
		this.contactList = contactList;
	}
	public String getSysInfo() {
		return sysInfo;
	}
	public void setSysInfo(String sysInfo) {
		this.sysInfo = sysInfo;
	}

}
