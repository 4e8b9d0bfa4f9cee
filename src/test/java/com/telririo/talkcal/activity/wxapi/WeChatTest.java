/*
 * Exercises the WeChat login and sharing path through WeChatUtil and WXEntryActivity. Requests the
 * app sends to WeChat are collected in WXAPIFactory.SENT, and token state is read back through
 * SpUtils. Login status, as the tests show, is -1 when logged in, 1 when the access token has
 * lapsed, and 0 when there is no login. A share made without tokens sends a SendAuth request
 * instead of a message.
 */
package com.telririo.talkcal.activity.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.activity.CommonWebViewActivity;
import com.telririo.talkcal.activity.FormatActivity;
import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.ui.pop.ShareToWxPop;
import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.WeChatUtil;
import com.telririo.talkcal.utils.callback.FinalHttpInterface;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest extends Screens {

	private Context app;
	private WeChatUtil weChat;

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
		weChat = WeChatUtil.getInstance(app);
		// SENT is a static list, so it is cleared to make indexes start at 0 in each test.
		WXAPIFactory.SENT.clear();
	}

	/** WeChat answers the app's login request: the entry screen gets what WeChat sends back. */
	private WXEntryActivity answer(String type, int errCode, String code) {
		// Starts the entry screen with the extras carrying WeChat's answer: the answer type, its
		// error code and the auth code.
		return start(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtra("wx_type", type)
				.putExtra("wx_errCode", errCode).putExtra("wx_code", code));
	}

	private void login() {
		// The code made for openid o1 is exchanged for tokens; login counts as done once the entry
		// screen is finishing and the status reads -1.
		WXEntryActivity entry = answer("auth", BaseResp.ErrCode.ERR_OK, ServerStandIn.weChatCode("o1"));
		Phone.await(() -> entry.isFinishing() && weChat.getWeChatLogInStatus() == -1);
	}

	private SendMessageToWX.Req sent(int i) {
		return (SendMessageToWX.Req) WXAPIFactory.SENT.get(i);
	}

	@Test
	public void theWebPageOpensAndItsShareAsksANewUserToLogIn() {
		// The page url carries os=1, the type extra and this device's udid.
		CommonWebViewActivity web = start(CommonWebViewActivity.class, new Intent().putExtra("type", "notification").putExtra("from", 3));
		WebView view = (WebView) web.findViewById(R.id.webview_common);
		assertEquals("http://www.calendar-app.example/smartv-static/template/index.html?os=1&type=notification&udid=" + Phone.DEVICE_ID,
				shadowOf(view).getLastLoadedUrl());
		((CommonWebViewActivity.JavaScriptInterface) shadowOf(view).getJavascriptInterface("AndroidFunction"))
				.shareToWeChat("内容", "http://www.calendar-share.example/s/1", 0, "标题");
		// No tokens are stored, so the share sends a single auth request with the scopes below.
		assertEquals(1, WXAPIFactory.SENT.size());
		assertEquals("snsapi_message,snsapi_userinfo,snsapi_friend,snsapi_contact", ((SendAuth.Req) WXAPIFactory.SENT.get(0)).scope);
	}

	@Test
	public void aLoginStoresTheTokensAndSharesGoToChatOrMoments() {
		login();
		assertTrue(SpUtils.getWeChatInfo("access_token").startsWith("access"));
		assertTrue(SpUtils.getWeChatInfo("refresh_token").startsWith("refresh"));
		assertEquals("o1", SpUtils.getWeChatInfo("openid"));
		long now = System.currentTimeMillis();
		// Expiries are stored as absolute epoch millis (now plus a lifetime); the 5000 ms
		// tolerance covers the time between login and this line.
		assertEquals(now + 7180000, Long.parseLong(SpUtils.getWeChatInfo("access_expires_in")), 5000);
		assertEquals(now + 2590000000L, Long.parseLong(SpUtils.getWeChatInfo("refresh_expires_in")), 5000);

		// Scene argument 0 sends to a chat session and 1 sends to the timeline.
		weChat.sendTextRequest("事项：读书会", "http://www.calendar-share.example/s/1", 0, "说说日历");
		weChat.sendTextRequest("事项：读书会", "http://www.calendar-share.example/s/1", 1, "说说日历");
		assertEquals(2, WXAPIFactory.SENT.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent(0).scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent(1).scene);
		assertEquals("http://www.calendar-share.example/s/1", sent(0).message.mediaObject.webpageUrl);
		assertEquals("说说日历", sent(0).message.title);
		assertEquals("事项：读书会", sent(0).message.description);
		assertTrue(sent(0).message.thumbData.length > 0);
	}

	@Test
	public void aLapsedTokenIsRefreshedBeforeTheShare() {
		login();
		String old = SpUtils.getWeChatInfo("access_token");
		// An expiry of 1 ms since the epoch is already past, so the status becomes 1.
		SpUtils.setWeChatInfo("access_expires_in", "1");
		assertEquals(1, weChat.getWeChatLogInStatus());
		// The share first refreshes the token, then sends; the new token differs and the status
		// returns to -1.
		weChat.sendTextRequest("事项：读书会", "http://www.calendar-share.example/s/1", 0, "说说日历");
		Phone.await(() -> WXAPIFactory.SENT.size() == 1);
		assertTrue(!SpUtils.getWeChatInfo("access_token").equals(old));
		assertEquals(-1, weChat.getWeChatLogInStatus());

		SpUtils.setWeChatInfo("access_expires_in", "1");
		// With an unknown refresh token the refresh fails, tokens reset to "0", and a fresh auth
		// request is sent as the second entry.
		SpUtils.setWeChatInfo("refresh_token", "refresh-unknown");
		weChat.sendTextRequest("事项：读书会", "http://www.calendar-share.example/s/1", 0, "说说日历");
		Phone.await(() -> SpUtils.getWeChatInfo("access_token").equals("0"));
		assertEquals(2, WXAPIFactory.SENT.size());
		assertTrue(WXAPIFactory.SENT.get(1) instanceof SendAuth.Req);
	}

	@Test
	public void deniedCancelledOrFailedLoginsLeaveNoLogin() {
		// A denied or cancelled login closes the entry screen at once and stores no token.
		assertTrue(answer("auth", BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
		assertTrue(answer("auth", BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
		assertEquals("0", SpUtils.getWeChatInfo("access_token"));
		SpUtils.setWeChatInfo("openid", "old");
		// An accepted login with an unknown code fails the exchange, which resets the openid to
		// "0" and the status to 0.
		WXEntryActivity entry = answer("auth", BaseResp.ErrCode.ERR_OK, "unknown");
		Phone.await(() -> entry.isFinishing() && SpUtils.getWeChatInfo("openid").equals("0"));
		assertEquals(0, weChat.getWeChatLogInStatus());

		final int[] failed = { 0 };
		SpUtils.setWeChatInfo("refresh_token", "refresh-unknown");
		weChat.weChatLoginWithRefreshToken(new FinalHttpInterface() {
			public void onSuccess(int taskId, Object ret) {
			}

			public void OnFail(int taskId, Object ret) {
				failed[0] = taskId;
			}
		});
		// A failed refresh-token login reports task id 2 to OnFail.
		Phone.await(() -> failed[0] == 2);
	}

	@Test
	public void userInfoFillsTheNicknameOnlyWhenThereIsNone() {
		login();
		// A null callback is accepted.
		weChat.getUserInfoWC(null);
		Phone.await(() -> SpUtils.getWeChatInfo("nickname").equals("微信o1"));
		assertEquals("uo1", SpUtils.getWeChatInfo("unionid"));
		assertEquals("1", SpUtils.getWeChatInfo("sex"));
		// With no nickname set, the WeChat nickname is copied into the user info.
		assertEquals("微信o1", SpUtils.getUserInfo("user_nickname"));
		SpUtils.setUserInfo("user_nickname", "小明");
		SpUtils.setWeChatInfo("sex", "");
		// The test waits on sex being refilled, which shows the second call has finished; the
		// nickname already set is kept.
		weChat.getUserInfoWC(null);
		Phone.await(() -> SpUtils.getWeChatInfo("sex").equals("1"));
		assertEquals("小明", SpUtils.getUserInfo("user_nickname"));
	}

	@Test
	public void aShareAnswerClosesTheEntryAndThePopUpSharesTheApp() {
		// A message-type answer only closes the entry screen.
		assertTrue(answer("message", BaseResp.ErrCode.ERR_OK, null).isFinishing());
		FormatActivity editor = openEvent("读书会", null);
		editor.findViewById(R.id.btn_share).performClick();
		View pop = shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView();
		// btn_wx shares to a chat session and btn_pengyouquan to the timeline; both share the
		// site's bare url.
		pop.findViewById(R.id.btn_wx).performClick();
		editor.findViewById(R.id.btn_share).performClick();
		shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pengyouquan).performClick();
		assertEquals(2, WXAPIFactory.SENT.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent(0).scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent(1).scene);
		assertEquals("http://www.calendar-share.example", sent(1).message.mediaObject.webpageUrl);
		// A popup built directly on the share button reports itself shown after ShowWin.
		ShareToWxPop shown = new ShareToWxPop(editor, editor.findViewById(R.id.btn_share));
		shown.ShowWin();
		assertTrue(shown.popIsShow());
	}
}
