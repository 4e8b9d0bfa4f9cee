package io.galtalio.voiceengine;

import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;

import com.telririo.talkcal.Phone;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The voice engine as a caller uses it: mvn -B test -Dtest=VoiceEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineExample {

	@Test
	public void joinMuteLeave() throws Exception {
		Context context = Phone.setUp();

		final CountDownLatch left = new CountDownLatch(1);
		AgoraAudio audio = new AgoraAudio(context, new IAudioEventHandler() {
			public void onLoadAudioEngineSuccess() {
				System.out.println("onLoadAudioEngineSuccess");
			}

			public void onJoinSuccess(String sid, int uid, int elapsed) {
				System.out.println("onJoinSuccess sid=" + sid + " uid=" + uid + " elapsed=" + elapsed + "ms");
			}

			public void onLeaveChannel(SessionStats stats) {
				System.out.println("onLeaveChannel " + stats.totalDuration + "s codec=" + stats.codec);
				left.countDown();
			}
		});
		audio.joinChannel("vendor-key", "talkcal-room", "", 0);
		audio.mute(true);
		audio.leaveChannel();
		left.await(10, SECONDS);
	}
}
