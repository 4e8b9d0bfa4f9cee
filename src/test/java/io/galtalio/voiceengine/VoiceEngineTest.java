package io.galtalio.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telririo.talkcal.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {

	private Context app;
	private AgoraAudio audio;
	private final List<String> events = new ArrayList<String>();
	private IAudioEventHandler.SessionStats left;

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
		// a normal permission, which the phone grants at install
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.BLUETOOTH);
		audio = new AgoraAudio(app, new IAudioEventHandler() {
			public void onLoadAudioEngineSuccess() {
				events.add("loaded");
			}

			public void onJoinSuccess(String sid, int uid, int elapsed) {
				events.add("joined " + sid + " " + uid);
			}

			public void onLeaveChannel(SessionStats stats) {
				left = stats;
			}
		});
	}

	private String parameters(String query) {
		final String[] answer = new String[1];
		audio.getParameters(query, result -> answer[0] = result);
		Phone.await(() -> answer[0] != null);
		return answer[0];
	}

	private void join() {
		audio.joinChannel("vendor-key", "room1", "", 42);
		Phone.await(() -> events.size() == 2);
	}

	@Test
	public void joiningLoadsTheEngineAndReportsTheSession() {
		join();
		assertEquals("loaded", events.get(0));
		assertTrue(events.get(1), events.get(1).matches("joined [0-9a-f]{32} 42"));
		Phone.await(() -> ServerStandIn.count("/service/service_call.php") == 1);
		assertEquals("vendor-key", ServerStandIn.requests.get(ServerStandIn.requests.size() - 1).param("VENDOR"));
	}

	@Test
	public void parametersSetAreWhatTheEngineGivesBack() {
		audio.setParameters("{\"audioEngine\":{\"enableRecapFunction\":5}}");
		assertEquals("{\"audioEngine\":{\"enableRecapFunction\":5}}", parameters("enableRecapFunction"));
		audio.mute(true);
		assertEquals("{\"mediaSdk\":{\"mute\":true}}", parameters("mute"));
		audio.mute(false);
		assertEquals("{\"mediaSdk\":{\"mute\":false}}", parameters("mute"));
	}

	@Test
	public void outputFollowsTheSpeakerAndAPluggedHeadset() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setSpeaker(true);
		assertTrue(am.isSpeakerphoneOn());
		join();
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Phone.await(() -> parameters("audioOutputRouting").endsWith(":0}}"));
		assertFalse(am.isSpeakerphoneOn());
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		Phone.await(() -> parameters("audioOutputRouting").endsWith(":3}}"));
		assertTrue(am.isSpeakerphoneOn());
	}

	@Test
	public void aLeaveBeforeAnyJoinAndAJoinWithoutBluetoothGoThrough() {
		audio.leaveChannel();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		join();
		audio.leaveChannel();
		Phone.await(() -> left != null && left.totalDuration >= 0 && events.size() == 2);
	}

	@Test
	public void leavingReportsTheSessionStats() {
		audio.setParameters("{\"audioEngine\":{\"codec\":\"SILK\"}}");
		join();
		audio.leaveChannel();
		Phone.await(() -> left != null);
		assertEquals("SILK", left.codec);
		assertEquals("SILK", audio.getVoipStats().codec);
		assertEquals(left.networkQuality, audio.getVoipStats().networkQuality);
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
	}
}
