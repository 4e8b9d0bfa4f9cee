/*
 * Wraps a ShareList result; FormatActivity skips its update when getResult returns null.
 */
package com.telririo.talkcal.model;

//服务器返回的日程分享列表
public class ShareListCallBack {

	private int code;
	private ShareList result;

	public ShareList getResult() {
		return result;
	}
}
