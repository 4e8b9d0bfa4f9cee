/*
 * Stand-in for the Gotye voice-channel SDK: who joins a channel.
 */
package com.gotye.api.voichannel;

public class LoginInfo {

	String userId, nickname, password;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
