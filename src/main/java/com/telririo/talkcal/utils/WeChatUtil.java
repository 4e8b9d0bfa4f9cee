/*
 * Wraps the WeChat SDK for login and sharing: one shared instance holds the registered API, the
 * latest context and the token fields, while the token state itself is kept in SpUtils keys.
 * sendAuthRequest opens authorization, and weChatLogin exchanges an authorization code for tokens
 * and stores their expiry times; refresh and user-info calls then read those stored values.
 * getWeChatLogInStatus derives a three-way status from the stored expiries. sendTextRequest
 * branches on that status to share at once, to ask for authorization, or to refresh and then
 * share. Failed exchanges reset the stored WeChat keys to "0" through clearWechatInfo.
 */
package com.telririo.talkcal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.callback.FinalHttpInterface;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatUtil {
	/**
	 * Static, so every caller shares the one registered API object; it is replaced on each
	 * getInstance call.
	 */
	private static IWXAPI api;
	private static WeChatUtil instance;  
	/**
	 * One HTTP client reused for the token, refresh and user-info requests.
	 */
	private FinalHttp finalHttp=new FinalHttp();
	/**
	 * These token fields are working copies; the values that later calls read come from SpUtils.
	 */
	private String access_token;
	private String openid;
	private String refresh_token;
	private String code;
	/**
	 * Both expiry fields are absolute times in epoch milliseconds, not durations.
	 */
	private Long refresh_expires_in;
	private Long access_expires_in;
	
	
	/**
	 * Holds the context from the most recent getInstance call; the toasts and the share thumbnail
	 * use it.
	 */
	private static Context mcontext;
	
	private static void registerWXAPI(Context context) {
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * The instance is created once, but the context and the API registration are redone on every
	 * call, so this must run before any method that touches api or mcontext.
	 */
	public static WeChatUtil getInstance(Context context) {
		if (instance == null) {
			instance = new WeChatUtil();
		}
		mcontext = context;
		registerWXAPI(context);
		return instance;
	}
	
	private WeChatUtil() {

	}
	
	/**
	 * Only sends the authorization request; the tokens are stored later, when weChatLogin is given
	 * a code.
	 */
	public void sendAuthRequest(){
	    if(checkWXInstalled()){
	        final SendAuth.Req req = new SendAuth.Req();
	        req.scope = "snsapi_message,snsapi_userinfo,snsapi_friend,snsapi_contact"; // 提示：scope的值可多填
	        
	        api.sendReq(req);
	    }else{
	        Toast.makeText(mcontext, "您未安装微信，请先安装", Toast.LENGTH_SHORT).show();
	    }
	}
	
	
	private boolean checkWXInstalled(){
		return api.isWXAppInstalled();
	}
	
	/**
	 * type 0 shares to a chat session and any other value shares to the timeline. The stored login
	 * status picks one of three routes: -1 shares now, 0 asks for authorization and drops this
	 * share, and 1 refreshes the token and then calls this method again.
	 */
	public void sendTextRequest(String text, String shareurl, int type, String titleText) {
	    if(checkWXInstalled()){
	        if(getWeChatLogInStatus()==-1){
	            WXWebpageObject webpage = new WXWebpageObject();
	            webpage.webpageUrl = shareurl;
	            WXMediaMessage msg = new WXMediaMessage(webpage);
	            msg.title = titleText;
	            msg.description = text;
	            // The bundled icon is turned into the message thumbnail; the true argument is
	            // passed on to Utils.bmpToByteArray.
	            Bitmap thumb = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.icon_2x);
	            msg.thumbData = Utils.bmpToByteArray(thumb, true);
	            SendMessageToWX.Req req = new SendMessageToWX.Req();
	            if (type == 0) {
	                req.scene = SendMessageToWX.Req.WXSceneSession;
	            } else {
	                req.scene = SendMessageToWX.Req.WXSceneTimeline;
	            }
	            // The current time in milliseconds serves as the request's transaction id.
	            req.transaction = String.valueOf(System.currentTimeMillis());
	            req.message = msg;
	            api.sendReq(req);
	        }else{
	            if(getWeChatLogInStatus()==0){
	                sendAuthRequest();
	                
	            }else{
	                // The share parameters go into the refresh callback, which repeats this call
	                // once a new access expiry is stored.
	                sendMessageAfterTokenLogin(text, shareurl, type, titleText);
	            }
	        }
	        
        }else{
            Toast.makeText(mcontext, "您未安装微信，请先安装", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Shares a fixed page with a fixed title and description, with no thumbnail and no install
	 * check. The scene is left at the request's default, and the context argument is not read.
	 */
	public void sendWxInfo(Context context) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.calendar-share.example";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "说说日历";
		msg.description = "说说日历——能听懂你说话的日历，史上最简单的日历应用。";
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		api.sendReq(req);
	}
	
	/**
	 * Same fixed page as sendWxInfo with a longer description, and the scene is set to the
	 * timeline.
	 */
	public void sendpenyouquan(Context context) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.calendar-share.example";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "说说日历";
		msg.description = "说说日历——能听懂你说话的日历，史上最简单的日历应用，按着笑脸说话，说说她就帮着记日历设提醒了。";
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		api.sendReq(req);
	}
	
	/**
	 * @return  0 never login
	 *           1 access_token time out, can refresh
	 *          -1 access_token can use
	 */
	public int getWeChatLogInStatus(){
		// Starts at 0, so the status stays "never logged in" unless the refresh expiry check below
		// passes.
		int mStatus=0;
		Long nowTime=Calendar.getInstance().getTimeInMillis();
		try{
			// A missing, non-numeric or cleared ("0") value parses to 0 or falls into the catch,
			// so a reset login reads as expired.
			access_expires_in=Long.parseLong(SpUtils.getWeChatInfo("access_expires_in"));
		}catch(Exception e){
			access_expires_in=0l;
		}
		try{
			refresh_expires_in=Long.parseLong(SpUtils.getWeChatInfo("refresh_expires_in"));
		}catch(Exception e){
			refresh_expires_in=0l;
		}
		// Example: refresh expiry in the future and access expiry past gives 1; both in the future
		// gives -1; refresh expiry 0 gives 0 whatever the access expiry is.
		if(refresh_expires_in!=0&&nowTime<refresh_expires_in){
			if(nowTime<access_expires_in){
				mStatus=-1;
			}else{
				mStatus=1;
			}
		}
		return mStatus;
	}
	
	/**
	 * Callback id 1 marks this authorization-code exchange; refresh uses 2 and user info uses 3.
	 */
	public void weChatLogin(String code, final FinalHttpInterface callBack){
		String urlstr="https://api.weixin.qq.com/sns/oauth2/access_token?appid="+
			"YOUR_WECHAT_APP_ID"+"&secret="+
			"YOUR_WECHAT_APP_SECRET"+"&code="+
			code+"&grant_type=authorization_code";
		
		finalHttp.get(urlstr, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				JSONObject json;
				try {
					json = new JSONObject(t.toString());
					access_token=json.getString("access_token");
					refresh_token=json.getString("refresh_token");
					openid=json.getString("openid");
					Long expires_in=json.getLong("expires_in");
					Long nowTime=Calendar.getInstance().getTimeInMillis();
					// The access expiry is cut by 20 seconds. For example, expires_in 7200 at time
					// T gives T + 7,180,000 ms, so the status turns to 1 that much earlier.
					access_expires_in=nowTime+(expires_in-20)*1000;
					// The refresh expiry is a fixed offset from the local time and is not taken
					// from the response.
					refresh_expires_in=nowTime+2590000000L;
					
					// Values are stored before the callbacks fire, so listeners that read SpUtils
					// see the new tokens.
					SpUtils.setWeChatInfo("access_token", access_token);
					SpUtils.setWeChatInfo("refresh_token", refresh_token);
					SpUtils.setWeChatInfo("openid", openid);
					SpUtils.setWeChatInfo("access_expires_in", String.valueOf(access_expires_in));
					SpUtils.setWeChatInfo("refresh_expires_in", String.valueOf(refresh_expires_in));
					
					if(callBack!=null){
						callBack.onSuccess(1, t);
					}
					
					//通知主界面刷新WX信息
					if(Setting.weChatCallBack!=null){
						// The main-screen listener is told only after a full login; refresh does
						// not notify it.
						Setting.weChatCallBack.onWeChatUpdated();
					}
				}catch (JSONException e) {
					// An error answer fails the login as a failed request does.
					e.printStackTrace();
					// The anonymous callback's own onFailure runs here, so the stored info is
					// cleared and OnFail(1) fires. super.onSuccess still runs afterwards.
					onFailure(e, 0, t.toString());
				}
				super.onSuccess(t);
			}
				
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Any failed exchange wipes every stored WeChat key, which returns the status to
				// 0.
				clearWechatInfo();
				if(callBack!=null){
					callBack.OnFail(1, t);
				}
				super.onFailure(t, errorNo, strMsg);
			}
				
		});
	}
	
	/**
	 * Does nothing, and gives no callback, when the stored refresh token is "0", which is what
	 * clearWechatInfo leaves.
	 */
	public void weChatLoginWithRefreshToken(final FinalHttpInterface callBack){
		refresh_token=SpUtils.getWeChatInfo("refresh_token");
		if(!refresh_token.equals("0")){
			String urlstr="https://api.weixin.qq.com/sns/oauth2/refresh_token?appid="+
					"YOUR_WECHAT_APP_ID"+"&grant_type=refresh_token&refresh_token="+
					refresh_token;
			finalHttp.get(urlstr, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					JSONObject json;
					try {
						json = new JSONObject(t.toString());
						access_token=json.getString("access_token");
						openid=json.getString("openid");
						Long expires_in=json.getLong("expires_in");
						Long nowTime=Calendar.getInstance().getTimeInMillis();
						// Only the access token, the openid and the access expiry are renewed; the
						// refresh expiry stays unchanged.
						access_expires_in=nowTime+(expires_in-20)*1000;

						SpUtils.setWeChatInfo("access_token", access_token);
						SpUtils.setWeChatInfo("openid", openid);
						SpUtils.setWeChatInfo("access_expires_in", String.valueOf(access_expires_in));
						
						if(callBack!=null){
							callBack.onSuccess(2, t);
						}
					}catch (JSONException e) {
						// An error answer fails the refresh as a failed request does.
						e.printStackTrace();
						onFailure(e, 0, t.toString());
					}
					super.onSuccess(t);
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					clearWechatInfo();
					if(callBack!=null){
						callBack.OnFail(2, t);
					}
					super.onFailure(t, errorNo, strMsg);
				}
				
				
			});
		}
	}
	
	/**
	 * These locals hide the fields and read the stored token and openid, so weChatLogin must have
	 * stored them first.
	 */
	public void getUserInfoWC(final FinalHttpInterface callback){
		String access_token=SpUtils.getWeChatInfo("access_token");
		String openid=SpUtils.getWeChatInfo("openid");
		String urlStr="https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid="+openid;
		finalHttp.get(urlStr, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				JSONObject json;
				try {
					json=new JSONObject(t.toString());
					String nickname=json.getString("nickname");
					String headimgurl=json.getString("headimgurl");
					String unionid=json.getString("unionid");
					String sex=json.getString("sex");
					
					// Read before the writes, so a nickname the user already has is kept; the
					// WeChat nickname fills it only when it is the empty string.
					String showNickName=SpUtils.getUserInfo("user_nickname");
					
					SpUtils.setWeChatInfo("nickname", nickname);
					SpUtils.setWeChatInfo("headimgurl", headimgurl);
					SpUtils.setWeChatInfo("unionid", unionid);
					SpUtils.setWeChatInfo("sex", sex);
					
					if(showNickName.equals("")){
						SpUtils.setUserInfo("user_nickname", nickname);
					}
					if(callback!=null){
						callback.onSuccess(3, t);
					}
				} catch (JSONException e) {
					// A response that fails to parse here reports OnFail(3) but, unlike a failed
					// request, leaves the stored info in place.
					e.printStackTrace();
					if(callback!=null){
						callback.OnFail(3, t);
					}
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Here the callback runs before the clear, so a listener that reads SpUtils still
				// sees the old values.
				if(callback!=null){
					callback.OnFail(3, t);
				}
				clearWechatInfo();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	/**
	 * Repeats the refresh exchange but has no callback; on success it goes straight back into
	 * sendTextRequest, which now finds status -1 whenever expires_in is above 20.
	 */
	public void sendMessageAfterTokenLogin(final String text, final String shareurl, final int type, final String titleText){
		refresh_token=SpUtils.getWeChatInfo("refresh_token");
		if(!refresh_token.equals("0")){
			String urlstr="https://api.weixin.qq.com/sns/oauth2/refresh_token?appid="+
					"YOUR_WECHAT_APP_ID"+"&grant_type=refresh_token&refresh_token="+
					refresh_token;
			finalHttp.get(urlstr, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					JSONObject json;
					try {
						json = new JSONObject(t.toString());
						access_token=json.getString("access_token");
						openid=json.getString("openid");
						Long expires_in=json.getLong("expires_in");
						Long nowTime=Calendar.getInstance().getTimeInMillis();
						access_expires_in=nowTime+(expires_in-20)*1000;

						SpUtils.setWeChatInfo("access_token", access_token);
						SpUtils.setWeChatInfo("openid", openid);
						SpUtils.setWeChatInfo("access_expires_in", String.valueOf(access_expires_in));
						// Called after the new expiry is stored, because sendTextRequest checks
						// the stored status again.
						sendTextRequest(text, shareurl, type, titleText);
					}catch (JSONException e) {
						// An error answer ends the login as a failed refresh does, and the share asks for a new one.
						e.printStackTrace();
						clearWechatInfo();
						sendAuthRequest();
					}
					super.onSuccess(t);
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A failed request clears the login and the share is dropped; no authorization
					// is requested here.
					clearWechatInfo();
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	}
	
	/**
	 * Writes "0" to each WeChat key rather than removing it; the refresh check in this class
	 * compares against "0", and the status check turns it into 0. The app's user_nickname entry is
	 * left untouched.
	 */
	public void clearWechatInfo(){
		SpUtils.setWeChatInfo("access_token", "0");
		SpUtils.setWeChatInfo("refresh_token", "0");
		SpUtils.setWeChatInfo("openid", "0");
		SpUtils.setWeChatInfo("access_expires_in", "0");
		SpUtils.setWeChatInfo("refresh_expires_in", "0");
		SpUtils.setWeChatInfo("nickname", "0");
		SpUtils.setWeChatInfo("headimgurl", "0");
		SpUtils.setWeChatInfo("unionid", "0");
		SpUtils.setWeChatInfo("sex", "0");
	}
}
