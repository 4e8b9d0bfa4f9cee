/*
 * Stand-in for the Gotye voice-channel SDK (an outside voice service): a channel and its password.
 */
package com.gotye.api.voichannel;

public class ChannelInfo {

	private final String channel;
	private final String password;
	private String name;

	public ChannelInfo(String channel, String password) {
		this.channel = channel;
		this.password = password;
	}

	public String getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
}
