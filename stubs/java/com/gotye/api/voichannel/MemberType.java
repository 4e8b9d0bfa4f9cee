/*
 * Stand-in for the Gotye voice-channel SDK: a member's role in a channel.
 */
package com.gotye.api.voichannel;

public enum MemberType {
	NORMAL, ADMIN
}
