/*
 * Checks the voice meeting screen reached from the event editor: first the intent the editor
 * builds, then joining, speaking, muting and leaving. Results are read from the VoiChannelAPI
 * singleton's talking, muted and channel fields and from the on-screen count and speak-button
 * image. The main looper is idled after each step whose effect is posted rather than immediate.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gotye.api.voichannel.VoiChannelAPI;
import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceMeetingTest extends Screens {

	/**
	 * The same singleton the activity uses, so its fields show what the activity did.
	 */
	private VoiChannelAPI channel = VoiChannelAPI.getInstance();

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		SpUtils.setUserInfo("user_nickname", "小明");
	}

	private int speakImage(VoiceMeetingActivity room) {
		// Identifies the speak button's state by the drawable resource its background was created
		// from.
		return shadowOf(room.findViewById(R.id.speak_btn).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theRoomJoinsTalksMutesAndIsLeft() {
		FormatActivity editor = openEvent("周会", null);
		editor.findViewById(R.id.btn_voice_meeting).performClick();
		Intent open = shadowOf(editor).getNextStartedActivity();
		// The room is named by the event key, device id plus "_1", the same key the share list
		// uses.
		assertEquals(Phone.DEVICE_ID + "_1", open.getStringExtra("roomId"));
		assertEquals("周会", open.getStringExtra("roomName"));
		assertEquals(Phone.DEVICE_ID, open.getStringExtra("userName"));
		assertEquals("小明", open.getStringExtra("nickName"));

		// setup() runs the activity through create, start and resume, so the room is joined before
		// the looper is idled.
		ActivityController<VoiceMeetingActivity> controller = Robolectric.buildActivity(VoiceMeetingActivity.class, open).setup();
		VoiceMeetingActivity room = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1人", text(room, R.id.user_count_tv));
		ListView users = (ListView) room.findViewById(R.id.user_list);
		assertEquals("小明", ((TextView) users.getAdapter().getView(0, null, users).findViewById(R.id.name_label)).getText());
		// After joining, talking is on and the button shows the pressed image.
		assertTrue(channel.talking);
		assertEquals(R.drawable.voice_talk_btn_click, speakImage(room));

		// Each click toggles talking and swaps the image.
		room.findViewById(R.id.speak_btn).performClick();
		assertFalse(channel.talking);
		assertEquals(R.drawable.voice_talk_btn_normal, speakImage(room));
		room.findViewById(R.id.speak_btn).performClick();
		assertTrue(channel.talking);

		room.findViewById(R.id.btn_mute).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(channel.muted);
		room.findViewById(R.id.btn_mute).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(channel.muted);

		// Pausing leaves the channel: channel becomes null and the count drops to 0人.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, channel.channel);
		assertEquals("0人", text(room, R.id.user_count_tv));
	}

	@Test
	public void withoutAChannelTheSpeakButtonSaysSo() {
		// The intent has a userName but no roomId, so no channel is joined and the speak button
		// only shows a toast.
		VoiceMeetingActivity room = start(VoiceMeetingActivity.class, new Intent().putExtra("userName", Phone.DEVICE_ID));
		shadowOf(Looper.getMainLooper()).idle();
		room.findViewById(R.id.speak_btn).performClick();
		assertEquals("加入频道失败，请退出重试！", ShadowToast.getTextOfLatestToast());
	}
}
