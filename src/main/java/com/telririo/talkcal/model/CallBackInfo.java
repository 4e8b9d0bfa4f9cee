/*
 * A server reply with a code, a message and a contact list; result starts as an empty list until
 * replaced.
 */
package com.telririo.talkcal.model;

import java.util.ArrayList;

//服务器返回的联系人列表
public class CallBackInfo {

	private int code;
	private String msg;
	private ArrayList<TalkCalContact> result = new ArrayList<TalkCalContact>();

	public int getCode() {
		return code;
	}
	public ArrayList<TalkCalContact> getResult() {
		return result;
	}
}
