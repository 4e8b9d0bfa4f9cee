/*
 * Stand-in for the WeChat SDK: share request and answer.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public int scene = WXSceneSession;
		public WXMediaMessage message;
	}

	public static class Resp extends BaseResp {
	}
}
