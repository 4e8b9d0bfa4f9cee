/*
 * Stand-in for the Gotye voice-channel SDK: who may talk in a channel.
 */
package com.gotye.api.voichannel;

public enum TalkMode {
	FREE, ADMIN_ONLY
}
