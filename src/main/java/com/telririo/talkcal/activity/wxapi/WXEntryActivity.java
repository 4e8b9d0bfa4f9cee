/*
 * Receives WeChat SDK callbacks: on create it shows a rotating image, registers the app with the
 * WeChat API and passes the launching intent to handleIntent, which calls back onReq or onResp. A
 * successful login response hands its code to WeChatUtil.weChatLogin with this activity as the
 * FinalHttpInterface callback, and the activity closes when that reports onSuccess or OnFail.
 * Every other response closes it at once.
 */
package com.telririo.talkcal.activity.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.utils.LogUtil;
import com.telririo.talkcal.utils.WeChatUtil;
import com.telririo.talkcal.utils.callback.FinalHttpInterface;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, FinalHttpInterface {

	/**
	 * Stays null until registerWXAPI runs, so it must be registered before any handleIntent call.
	 */
	private IWXAPI api;
	private String openCode;
	private WeChatUtil wechat;
	private Context context = this;
	private String accessToken, refreshToken;
	private Long refreshExpiresIn, accessExpiresIn;
	private ImageView rotateImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_entry_layout);
		rotateImg = (ImageView) findViewById(R.id.rotate_img);
		// 加载动画资源
		Animation operatingAnim = AnimationUtils.loadAnimation(WXEntryActivity.this, R.anim.rotate_anim);
		// 动画插值器 对动画的速度进行调节
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		rotateImg.setAnimation(operatingAnim);

		// Registration has to come before handleIntent on the next lines, since both use api.
		registerWXAPI(context);
		wechat = WeChatUtil.getInstance(context);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes later getIntent calls return it, and handleIntent
		// dispatches its response when the activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		Log.v("req", req.toString());
	}

	// 第三方应用发送到微信的请求处理后的响应结果 (微信回调值)
	@Override
	public void onResp(BaseResp resp) {
		Log.v("resp", resp.toString());
		// An exact class comparison, so only a login response object of exactly this class takes
		// this branch.
		if (resp.getClass().equals(SendAuth.Resp.class)) { // 登陆
			int errorCode = resp.errCode;
			SendAuth.Resp res = (SendAuth.Resp) resp;

			// Denied, cancelled and unknown codes all close the activity; only ERR_OK keeps it
			// open until the login request reports back.
			switch (errorCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				finish();
				break;
			case BaseResp.ErrCode.ERR_OK:
				openCode = res.code;
				Log.v("opencode", openCode);
				// This activity is the callback, so the login result arrives in onSuccess or
				// OnFail below.
				wechat.weChatLogin(openCode, this);
				break;
			default:
				finish();
				break;
			}

		// Share results are logged and close the activity; a login closes it from onSuccess or OnFail.
		} else if (resp.getClass().equals(SendMessageToWX.Resp.class)) { // 分享
			SendMessageToWX.Resp res = (SendMessageToWX.Resp) resp;
			LogUtil.v("sendMessage", res.errStr + " " + res.transaction);
			finish();
		} else {
			finish();
		}

	}

	/*
	 * 注册微信sdk到api
	 */
	public void registerWXAPI(Context context) {
		// The third argument asks the SDK to check the app signature.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public void onSuccess(int taskId, Object ret) {
		// Both outcomes close the activity, and the task id and result are not read.
		finish();
	}

	@Override
	public void OnFail(int taskId, Object ret) {
		finish();
	}
}
