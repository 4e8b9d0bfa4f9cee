/*
 * Stand-in for the Gotye voice-channel SDK: what the channel tells the app, on the main thread.
 */
package com.gotye.api.voichannel;

import java.util.Map;

public interface VoiChannelAPIListener {

	void notifyChannelMemberTypes(Map<String, MemberType> memberTypes);

	void notifyChannelTalkMode(TalkMode talkMode);

	void onChannelRemoved();

	void onError(ErrorType errorType);

	void onExit(boolean success);

	void onExitChannel(boolean success);

	void onGetChannelDetail(ChannelInfo channelInfo);

	void onGetChannelMember(String userId);

	void onGetUserNickname(Map<String, String> nicknames);

	void onJoinChannel(boolean success);

	void onMuteStateChanged(boolean muted);

	void onRemoveChannelMember(String userId);

	void onSilencedStateChanged(boolean silenced, String userId);

	void onStartTalking(String userId);

	void onStopTalking(String userId);
}
