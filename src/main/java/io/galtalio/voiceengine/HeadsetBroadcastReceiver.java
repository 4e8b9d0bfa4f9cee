/*
 * Turns the wired headset plug broadcast into an AgoraAudio routing choice.
 */
package io.galtalio.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A wired headset plugged in routes the call to it; pulled out, back to the chosen output.
 */
public class HeadsetBroadcastReceiver extends BroadcastReceiver {

	private final AgoraAudio audio;

	public HeadsetBroadcastReceiver(AgoraAudio audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The plug broadcast's state extra is 1 when a headset is plugged in; a missing extra
		// reads as 0 and picks Default.
		audio.notifyHeadsetEvent(intent.getIntExtra("state", 0) == 1 ? AgoraAudio.AudioOutputRouting.Headset
				: AgoraAudio.AudioOutputRouting.Default);
	}
}
