/*
 * Stand-in for the WeChat SDK: login (authorization) request and answer.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
