/*
 * Stand-in for the WeChat SDK: WeChat's answer to a request.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	/**
	 * This stub lacks the SDK's other codes, such as ERR_SENT_FAILED.
	 */
	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " errCode=" + errCode + " transaction=" + transaction;
	}
}
