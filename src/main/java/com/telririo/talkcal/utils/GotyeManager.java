/*
 * Keeps one process-wide view of the voice channel and passes every channel callback on to
 * whichever listener is set as mProxy. init registers this object with the VoiChannelAPI
 * singleton, so it must run before any callback can arrive. Callbacks that report state first
 * update inChannel, mute, speak or the member list and then forward; the rest only forward. With
 * no proxy set, the state is still kept. Members and nicknames can arrive in either order, because
 * each side consults or patches the other.
 */
package com.telririo.talkcal.utils;

import android.content.Context;

import com.gotye.api.voichannel.ChannelInfo;
import com.gotye.api.voichannel.ErrorType;
import com.gotye.api.voichannel.MemberType;
import com.gotye.api.voichannel.TalkMode;
import com.gotye.api.voichannel.VoiChannelAPI;
import com.gotye.api.voichannel.VoiChannelAPIListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好声音语音频道：记住频道中的成员和状态，再把每个回调转给当前界面（mProxy）。
 */
public class GotyeManager implements VoiChannelAPIListener {

	private static GotyeManager instance;

	private VoiChannelAPI voichannelapi = VoiChannelAPI.getInstance();
	private VoiChannelAPIListener mProxy;
	//频道成员，给 SimpleAdapter 用，每项的 "Nickname" 是昵称
	private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
	/**
	 * Nicknames received so far, keyed by user id. Leaving a channel does not clear it, so a
	 * member who rejoins gets their name at once.
	 */
	private Map<String, String> nicknames = new HashMap<String, String>();
	private boolean inChannel = false;
	private boolean mute = false;
	private boolean speak = false;
	private String appKey, username, nickname, channelID;

	/**
	 * Creates the single instance on first call; every caller after that gets the same object and
	 * the state it holds.
	 */
	public static GotyeManager getInstance() {
		if (instance == null) {
			instance = new GotyeManager();
		}
		return instance;
	}

	public VoiChannelAPI getVoichannelapi() {
		return voichannelapi;
	}

	/**
	 * Registers the manager itself as the API listener; screens receive events through setmProxy
	 * instead.
	 */
	public void init(Context context) {
		voichannelapi.addListener(this);
	}

	/**
	 * Replaces any earlier proxy, so only one listener receives forwarded callbacks at a time;
	 * null stops forwarding.
	 */
	public void setmProxy(VoiChannelAPIListener mProxy) {
		this.mProxy = mProxy;
	}

	/**
	 * Returns the live list, so callers see later additions and removals.
	 */
	public List<Map<String, Object>> getUserList() {
		return userList;
	}

	public boolean isInChannel() {
		return inChannel;
	}

	public boolean isMute() {
		return mute;
	}

	public boolean isSpeak() {
		return speak;
	}

	public void setSpeak(boolean speak) {
		this.speak = speak;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	/**
	 * A linear search on the "UserId" entry that returns null when nothing matches; every entry
	 * has a UserId, since onGetChannelMember is the only place entries are added.
	 */
	private Map<String, Object> findUser(String userId) {
		for (Map<String, Object> user : userList)
			if (user.get("UserId").equals(userId))
				return user;
		return null;
	}

	@Override
	public void notifyChannelMemberTypes(Map<String, MemberType> memberTypes) {
		if (mProxy != null)
			mProxy.notifyChannelMemberTypes(memberTypes);
	}

	@Override
	public void notifyChannelTalkMode(TalkMode talkMode) {
		if (mProxy != null)
			mProxy.notifyChannelTalkMode(talkMode);
	}

	@Override
	public void onChannelRemoved() {
		// Unlike onExitChannel, this leaves speak unchanged.
		inChannel = false;
		userList.clear();
		if (mProxy != null)
			mProxy.onChannelRemoved();
	}

	@Override
	public void onError(ErrorType errorType) {
		if (mProxy != null)
			mProxy.onError(errorType);
	}

	@Override
	public void onExit(boolean success) {
		if (mProxy != null)
			mProxy.onExit(success);
	}

	@Override
	public void onExitChannel(boolean success) {
		inChannel = false;
		speak = false;
		userList.clear();
		if (mProxy != null)
			mProxy.onExitChannel(success);
	}

	@Override
	public void onGetChannelDetail(ChannelInfo channelInfo) {
		if (mProxy != null)
			mProxy.onGetChannelDetail(channelInfo);
	}

	@Override
	public void onGetChannelMember(String userId) {
		// A repeated member notice adds nothing. A new entry takes a cached nickname or falls back
		// to the user id, so "u7" shows as "u7" until a name arrives.
		if (findUser(userId) == null) {
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("UserId", userId);
			user.put("Nickname", nicknames.containsKey(userId) ? nicknames.get(userId) : userId);
			userList.add(user);
		}
		if (mProxy != null)
			mProxy.onGetChannelMember(userId);
	}

	@Override
	public void onGetUserNickname(Map<String, String> names) {
		// Caches the names first so members who join later get them, then patches entries that are
		// already listed.
		nicknames.putAll(names);
		for (Map<String, Object> user : userList)
			if (names.containsKey(user.get("UserId")))
				user.put("Nickname", names.get(user.get("UserId")));
		if (mProxy != null)
			mProxy.onGetUserNickname(names);
	}

	@Override
	public void onJoinChannel(boolean success) {
		// A failed join sets inChannel to false even if it was true before.
		inChannel = success;
		if (mProxy != null)
			mProxy.onJoinChannel(success);
	}

	@Override
	public void onMuteStateChanged(boolean muted) {
		mute = muted;
		if (mProxy != null)
			mProxy.onMuteStateChanged(muted);
	}

	@Override
	public void onRemoveChannelMember(String userId) {
		// For an unknown id, findUser returns null, and removing null from the list changes
		// nothing.
		userList.remove(findUser(userId));
		if (mProxy != null)
			mProxy.onRemoveChannelMember(userId);
	}

	@Override
	public void onSilencedStateChanged(boolean silenced, String userId) {
		if (mProxy != null)
			mProxy.onSilencedStateChanged(silenced, userId);
	}

	@Override
	public void onStartTalking(String userId) {
		if (mProxy != null)
			mProxy.onStartTalking(userId);
	}

	@Override
	public void onStopTalking(String userId) {
		if (mProxy != null)
			mProxy.onStopTalking(userId);
	}
}
