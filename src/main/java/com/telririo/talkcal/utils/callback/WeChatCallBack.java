/*
 * Setting.weChatCallBack holds the single listener notified after the update.
 */
package com.telririo.talkcal.utils.callback;

//微信登录信息更新后通知
public interface WeChatCallBack {
	void onWeChatUpdated();
}
