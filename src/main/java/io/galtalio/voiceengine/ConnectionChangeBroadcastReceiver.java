/*
 * Every broadcast it receives, whatever its action, makes AgoraAudio read the network type again
 * and pass it to notifyNetworkChange.
 */
package io.galtalio.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the engine the network type whenever the connection changes.
 */
public class ConnectionChangeBroadcastReceiver extends BroadcastReceiver {

	private final AgoraAudio audio;

	public ConnectionChangeBroadcastReceiver(AgoraAudio audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		audio.notifyNetworkChange(audio.getNetworkType());
	}
}
