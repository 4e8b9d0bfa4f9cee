/*
 * Runs a voice meeting screen: room and user details come from the launching intent, and each
 * resume registers with the voice channel SDK through the shared GotyeManager singleton and joins
 * the channel, while each pause leaves it and removes the listener. The activity is its own
 * VoiChannelAPIListener, and most callbacks just redraw the member list and count through
 * setStatusBar, which reads the user list held by GotyeManager. The speaking flag also lives in
 * GotyeManager, so the speak button and onJoinChannel see the same state. registerGotye must run
 * before joinChannel, because it builds the adapter that setStatusBar and onJoinChannel use.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gotye.api.voichannel.ChannelInfo;
import com.gotye.api.voichannel.ErrorType;
import com.gotye.api.voichannel.LoginInfo;
import com.gotye.api.voichannel.MemberType;
import com.gotye.api.voichannel.TalkMode;
import com.gotye.api.voichannel.VoiChannelAPI;
import com.gotye.api.voichannel.VoiChannelAPIListener;
import com.telririo.talkcal.utils.GotyeManager;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.util.Map;

/**
 * 
 * 语音会议Activity
 *
 */
public class VoiceMeetingActivity extends Activity implements
		VoiChannelAPIListener {
	private Button backBtn; // 返回按钮
	private Button confirmBtn; // 确认按钮
	private Button speakBtn; // 说话按钮
	private Button muteBtn; // 静音按钮

	private TextView userCountTv; // 用户数量Text

	private ListView userListview; // 用户列表

	private GotyeManager gotyeMana; // 好声音处理类

	private FinalHttp finalHttp; // 网络请求方式
	private Intent intent; // Intent

	private SimpleAdapter listItemAdapter;

	private String userId = ""; // 用户id
	private String nickName = "demo"; // 昵称
	private String password = "YOUR_PASSWORD"; // 密码

	/**
	 * One reference is handed to setmProxy in registerGotye and to removeListener in onPause, so
	 * the listener that is removed is the one that was registered.
	 */
	private VoiChannelAPIListener listener = this;// 监听

	private String channelName = "demochannel"; // 频道名称
	private String channelId = "228750"; // 频道Id
	private String channelPwd = "YOUR_CHANNEL_PASSWORD"; // 频道密码

	private Context context; // Context 实例

	private VoiChannelAPI voiceAPI; // 语音Api接口

	private LoginInfo loginInfo;
	private ChannelInfo channelInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_meeting_layout);
		intent = getIntent();
		// Each extra replaces the field default above, and getStringExtra gives null for a missing
		// extra, so the defaults never survive past this point.
		channelId = intent.getStringExtra("roomId");
		channelPwd = intent.getStringExtra("roomPwd");
		channelName = intent.getStringExtra("roomName");
		userId = intent.getStringExtra("userName");
		nickName = intent.getStringExtra("nickName");
		password = intent.getStringExtra("userPwd");
		// setListener uses the buttons that init looks up, so init has to run first.
		init();
		setListener();
	}

	/**
	 * 注册好声音Api 和加入频道
	 */
	@Override
	protected void onResume() {
		// Registering first sets the listener proxy and creates the adapter, so join callbacks
		// that call setStatusBar or onJoinChannel find a non-null adapter.
		registerGotye();
		joinChannel();
		super.onResume();
	}

	/**
	 * 退出频道 和 voiceAPi监听
	 */
	@Override
	protected void onPause() {
		// Leaving on every pause means every resume joins the channel again.
		leaveChannel();
		voiceAPI.removeListener(listener);
		super.onPause();
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		context = this;
		finalHttp = new FinalHttp();
		backBtn = (Button) findViewById(R.id.btn_back); // 返回
		confirmBtn = (Button) findViewById(R.id.btn_commit); // 确认
		speakBtn = (Button) findViewById(R.id.speak_btn); // 说话
		muteBtn = (Button) findViewById(R.id.btn_mute); // 静音

		userListview = (ListView) findViewById(R.id.user_list); // UserList 显示框

		userCountTv = (TextView) findViewById(R.id.user_count_tv); // 用户个数

		gotyeMana = GotyeManager.getInstance();
		voiceAPI = gotyeMana.getVoichannelapi();

		// Created once and refilled with the current user fields on each joinChannel.
		loginInfo = new LoginInfo();
	}

	/**
	 * 获取用户信息
	 */
	@SuppressWarnings("unused")
	private void getUserInfo() {
		userId = Utils.getDeviceId(context);
	}

	/**
	 * 在Listview上显示用户
	 */
	private void setStatusBar() {
		// The adapter wraps GotyeManager's list, so this redraws whatever the manager holds; a
		// list of three entries shows "3人".
		listItemAdapter.notifyDataSetChanged();
		userCountTv.setText(gotyeMana.getUserList().size() + "人");
	}

	/**
	 * 注册好声音 Api
	 */
	public void registerGotye() {
		gotyeMana = GotyeManager.getInstance();
		// The manager is initialised again on every resume, not only on the first one.
		gotyeMana.init(context);
		gotyeMana.setmProxy(listener);
		voiceAPI = gotyeMana.getVoichannelapi();
		 voiceAPI.init(context,
		 "YOUR_GOTYE_APP_KEY");
		// The adapter is built only on the first resume and is kept for later ones.
		if (listItemAdapter == null) {
			// Each list entry is a map whose "Nickname" value is shown in the name_label view.
			listItemAdapter = new SimpleAdapter(this, gotyeMana.getUserList(),
					R.layout.voice_userlist_item, new String[] { "Nickname" },
					new int[] { R.id.name_label });
			userListview.setAdapter(listItemAdapter);
		}
		setStatusBar();
		// Puts the speak button back to its normal image after registration.
		speakBtn.setBackgroundResource(R.drawable.voice_talk_btn_normal);
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Retries the join with the same stored room and user details.
		confirmBtn.setOnClickListener(new View.OnClickListener() {// 重新登录

			@Override
			public void onClick(View v) {
				joinChannel();
			}
		});

		speakBtn.setOnClickListener(new View.OnClickListener() {// 说话

			@Override
			public void onClick(View v) {
				clickSpeakButton();
			}
		});

		muteBtn.setOnClickListener(new View.OnClickListener() {// 静音

			@Override
			public void onClick(View v) {
				// The mute state is read from GotyeManager; this handler only calls the SDK and
				// changes no local field.
				if (gotyeMana.isMute()) {
					voiceAPI.restore();
				} else {
					voiceAPI.mute();
				}
			}
		});
	}

	/**
	 * 加入频道
	 */
	private void joinChannel() {
		// A fresh ChannelInfo is built from the current fields on each call.
		channelInfo = new ChannelInfo(channelId, channelPwd);
		loginInfo.setUserId(userId);
		loginInfo.setNickname(nickName);
		loginInfo.setPassword(password);
		gotyeMana.setAppKey("YOUR_GOTYE_APP_KEY");
		// The nickname is stored as both the manager's username and its nickname.
		gotyeMana.setUsername(nickName);
		gotyeMana.setNickname(nickName);
		gotyeMana.setChannelID(channelId);

		voiceAPI.setLoginInfo(loginInfo);

		voiceAPI.joinChannel(channelInfo);
		// The reply arrives in onGetChannelDetail, which only logs it.
		voiceAPI.requestChannelDetail(channelId);
	}

	/**
	 * 离开频道
	 */
	private void leaveChannel() {
		voiceAPI.exitChannel();
		// Clears the channel id kept in the manager after exiting.
		gotyeMana.setChannelID("");
	}

	/**
	 * 点击说话按钮
	 */
	private void clickSpeakButton() {
		// When not in a channel, a toast is shown and neither the button nor the speaking flag
		// changes.
		if (!gotyeMana.isInChannel()) {
			Toast.makeText(context, "加入频道失败，请退出重试！", Toast.LENGTH_SHORT).show();
		} else {
			// Toggles speaking: button image first, then the SDK call, then the shared flag.
			if (!gotyeMana.isSpeak()) {
				speakBtn.setBackgroundResource(R.drawable.voice_talk_btn_click);
				startTalking();
				gotyeMana.setSpeak(true);
			} else {
				speakBtn.setBackgroundResource(R.drawable.voice_talk_btn_normal);
				stopTalking();
				gotyeMana.setSpeak(false);
			}
		}
	}

	/**
	 * 开始说话
	 */
	private void startTalking() {
		// 开始说话
		gotyeMana.getVoichannelapi().startTalking();
	}

	/**
	 * 停止说话
	 */
	private void stopTalking() {
		// 停止说话
		gotyeMana.getVoichannelapi().stopTalking();
	}

	/**
	 * 创建好声音房间
	 */
	public void createRoom() {
		// Posts a createRoom form request; both callbacks only log the outcome and then defer to
		// the base callback.
		AjaxParams params = new AjaxParams();
		params.put("appkey", "YOUR_GOTYE_APP_KEY");
		params.put("type", "0");
		params.put("devAccount", "developer@account.example");
		params.put("devPwd", "YOUR_DEV_PASSWORD");
		params.put("method", "createRoom");
		finalHttp.post("https://voichannel.aichat.com.cn:8443/respApi/room",
				params, new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						Log.v("success", t.toString());
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Log.v("success", t.toString() + " " + strMsg + " "
								+ errorNo);
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	@Override
	public void notifyChannelMemberTypes(Map<String, MemberType> arg0) {
		// Each membership or mode change redraws the list and the count.
		setStatusBar();
	}

	@Override
	public void notifyChannelTalkMode(TalkMode arg0) {
		setStatusBar();
	}

	@Override
	public void onChannelRemoved() {
		setStatusBar();
	}

	@Override
	public void onError(ErrorType arg0) {
		setStatusBar();
		Log.v("error------------", arg0 + "");
	}

	@Override
	public void onExit(boolean arg0) {
		setStatusBar();
	}

	@Override
	public void onExitChannel(boolean arg0) {
		setStatusBar();
	}

	@Override
	public void onGetChannelDetail(ChannelInfo arg0) {
		// Channel details are logged and do not change the screen.
		Log.v("channel", arg0.getChannel() + " " + arg0.getName());
	}

	@Override
	public void onGetChannelMember(String arg0) {
		setStatusBar();
	}

	@Override
	public void onGetUserNickname(Map<String, String> arg0) {
		setStatusBar();
	}

	@Override
	public void onJoinChannel(boolean arg0) {
		Log.v("Login", arg0 ? "登陆成功" : "登陆失败");
		// On success the list is redrawn and, if not already speaking, talking starts with the
		// same steps as the speak button; a failed join is only logged.
		if (arg0) {
			listItemAdapter.notifyDataSetChanged();
			if (!gotyeMana.isSpeak()) {
				speakBtn.setBackgroundResource(R.drawable.voice_talk_btn_click);
				startTalking();
				gotyeMana.setSpeak(true);
			}
		}
	}

	/**
	 * Mute changes from the SDK leave the screen unchanged.
	 */
	@Override
	public void onMuteStateChanged(boolean arg0) {

	}

	@Override
	public void onRemoveChannelMember(String arg0) {
		setStatusBar();
	}

	@Override
	public void onSilencedStateChanged(boolean arg0, String arg1) {

	}

	@Override
	public void onStartTalking(String arg0) {
	}

	@Override
	public void onStopTalking(String arg0) {
	}
}
