/*
 * Stand-in for the Gotye voice-channel SDK: why a call failed.
 */
package com.gotye.api.voichannel;

public enum ErrorType {
	NOT_LOGGED_IN, CHANNEL_NOT_FOUND, NOT_IN_CHANNEL
}
