/*
 * Stand-in for the WeChat SDK (an outside sign-in and share service, not rebuilt): WeChat counts as
 * installed, every request sent is kept in SENT for a run to read, and handleIntent turns the
 * extras of the Intent WeChat would send back into a response. The extras are this stand-in's own:
 *   wx_type         "auth" (a SendAuth.Resp), "message" (a SendMessageToWX.Resp) or "request"
 *   wx_errCode      int, BaseResp.ErrCode
 *   wx_errStr, wx_transaction, wx_code (the login code of an auth answer)
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

	public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.v("WXAPI", "registered " + id);
				return true;
			}

			// Always true here; the SDK checks whether the WeChat app is installed on the device.
			public boolean isWXAppInstalled() {
				return true;
			}

			// Only stores the request here; the SDK hands it to the WeChat app.
			public boolean sendReq(BaseReq req) {
				SENT.add(req);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				String type = intent.getStringExtra("wx_type");
				if ("request".equals(type)) {
					BaseReq req = new SendAuth.Req();
					req.transaction = intent.getStringExtra("wx_transaction");
					handler.onReq(req);
					return true;
				}
				BaseResp resp;
				if ("auth".equals(type)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				} else if ("message".equals(type)) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.errCode = intent.getIntExtra("wx_errCode", BaseResp.ErrCode.ERR_OK);
				resp.errStr = intent.getStringExtra("wx_errStr");
				resp.transaction = intent.getStringExtra("wx_transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
