/*
 * Stand-in for the Gotye voice-channel SDK (an outside voice service, not rebuilt): one in-process
 * channel with the logged-in user as its only member. It keeps whether it is in a channel, talking
 * and muted, for a run to read, and answers each call through the listeners on the main thread.
 * Joining needs init, login info and a channel id.
 */
package com.gotye.api.voichannel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiChannelAPI {

	private static final VoiChannelAPI instance = new VoiChannelAPI();

	private final List<VoiChannelAPIListener> listeners = new ArrayList<VoiChannelAPIListener>();
	private Handler handler;
	private LoginInfo login;
	public ChannelInfo channel;
	public boolean talking, muted;

	public static VoiChannelAPI getInstance() {
		return instance;
	}

	public void init(Context context, String appKey) {
		handler = new Handler(Looper.getMainLooper());
	}

	public void addListener(VoiChannelAPIListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(VoiChannelAPIListener listener) {
		listeners.remove(listener);
	}

	public void setLoginInfo(LoginInfo login) {
		this.login = login;
	}

	private interface Call {
		void on(VoiChannelAPIListener l);
	}

	private void tell(final Call call) {
		handler.post(new Runnable() {
			public void run() {
				for (VoiChannelAPIListener l : new ArrayList<VoiChannelAPIListener>(listeners))
					call.on(l);
			}
		});
	}

	public void joinChannel(final ChannelInfo info) {
		if (handler == null || login == null || info.getChannel() == null) {
			tell(l -> l.onError(login == null ? ErrorType.NOT_LOGGED_IN : ErrorType.CHANNEL_NOT_FOUND));
			tell(l -> l.onJoinChannel(false));
			return;
		}
		channel = info;
		tell(l -> l.onJoinChannel(true));
		tell(l -> l.onGetChannelMember(login.userId));
		tell(l -> l.onGetUserNickname(Collections.singletonMap(login.userId, login.nickname)));
	}

	public void requestChannelDetail(String channelId) {
		if (channel != null && channel.getChannel().equals(channelId)) {
			channel.setName(channelId);
			tell(l -> l.onGetChannelDetail(channel));
		}
	}

	public void exitChannel() {
		boolean was = channel != null;
		channel = null;
		talking = false;
		tell(l -> l.onExitChannel(was));
	}

	public void startTalking() {
		talking = channel != null;
		tell(l -> l.onStartTalking(login.userId));
	}

	public void stopTalking() {
		talking = false;
		tell(l -> l.onStopTalking(login.userId));
	}

	public void mute() {
		muted = true;
		tell(l -> l.onMuteStateChanged(true));
	}

	public void restore() {
		muted = false;
		tell(l -> l.onMuteStateChanged(false));
	}
}
