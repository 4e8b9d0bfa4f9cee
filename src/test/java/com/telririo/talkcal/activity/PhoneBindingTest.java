/*
 * Tests binding a phone number by SMS code against the server. send types a number and asks for a
 * code; the server records each message in smsSent by number, and the tests read the code back
 * from there to enter it. Binding and unbinding are each checked three ways: the screen's result
 * code, the bind info in SpUtils, and the server's has_binding answer for Phone.DEVICE_ID.
 * clockShift moves the server's clock so the tests can step past its sending limits.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.Utils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PhoneBindingTest extends Screens {

	/**
	 * Eleven digits, the length the screen accepts.
	 */
	private static final String NUMBER = "13800000000";

	@Before
	public void setUp() throws Exception {
		// the app's start has stored this device's id
		Utils.getDeviceId(Phone.setUp());
	}

	/** Types a number and asks for a code; returns the screen once the server has answered. */
	private SMSConfirmatoryActivity send(String number) {
		SMSConfirmatoryActivity sms = start(SMSConfirmatoryActivity.class, null);
		((TextView) sms.findViewById(R.id.phone_num_label)).setText(number);
		// Toasts are cleared so the wait below sees only the answer to this request.
		ShadowToast.reset();
		sms.findViewById(R.id.btn_commit).performClick();
		// Only an 11-digit number goes to the server; any other length is refused on the spot, so
		// there is no reply to wait for.
		if (number.length() == 11)
			Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
		return sms;
	}

	/**
	 * Each entry is one message sent to NUMBER, with its code at index 1.
	 */
	private static List<String[]> sent() {
		return ServerStandIn.smsSent.get(NUMBER);
	}

	@Test
	public void aNumberMustHaveElevenDigits() {
		send("1380000000");
		assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
		// A ten-digit number gets the length warning, and no SMS request is made.
		assertEquals(0, ServerStandIn.count("/smartv-web/sms"));
	}

	@Test
	public void theCodeSentBindsThisDevice() throws Exception {
		SMSConfirmatoryActivity sms = send(NUMBER);
		assertEquals(1, sent().size());
		String code = sent().get(0)[1];
		// Codes are four digits.
		assertTrue(code.matches("\\d{4}"));
		assertEquals(View.VISIBLE, sms.findViewById(R.id.check_identifier_lin).getVisibility());
		assertEquals(View.GONE, sms.findViewById(R.id.send_identifier_Lin).getVisibility());
		assertEquals("+86" + NUMBER, text(sms, R.id.phone_detail_label));
		// The countdown starts at 180 seconds and ticks in real time, so the wait ends after about
		// a second.
		assertEquals("180", text(sms, R.id.second_countdown_label));
		Phone.await(() -> text(sms, R.id.second_countdown_label).equals("179"));

		TextView entry = (TextView) sms.findViewById(R.id.confirm_id_label);
		// Picks a code that is wrong whatever the real one is.
		entry.setText(code.equals("1234") ? "4321" : "1234");
		sms.findViewById(R.id.id_check_btn).performClick();
		assertEquals("验证失败，请重新输入", ShadowToast.getTextOfLatestToast());
		// A failed check empties the entry field.
		assertEquals("", entry.getText().toString());

		entry.setText(code);
		sms.findViewById(R.id.id_check_btn).performClick();
		Phone.await(sms::isFinishing);
		// Binding and unbinding both finish with result code 1011.
		assertEquals(1011, shadowOf(sms).getResultCode());
		assertEquals("true", SpUtils.getBindInfo("mobile_bind_status"));
		assertEquals(NUMBER, SpUtils.getBindInfo("mobile_detail"));
		// The server now reports this device as bound to NUMBER.
		String binding = Phone.get("http://www.calendar-sync.example/smartv-web/schedule/mobile/has_binding?deviceUUID=" + Phone.DEVICE_ID);
		assertEquals("{\"code\":0,\"result\":{\"hasBinding\":true,\"phoneNumber\":\"" + NUMBER + "\"}}", binding);

		SMSEnbingActivity unbind = start(SMSEnbingActivity.class, null);
		assertEquals("+86" + NUMBER, text(unbind, R.id.phone_detail_label));
		unbind.findViewById(R.id.enbind_btn).performClick();
		Phone.await(unbind::isFinishing);
		assertEquals(1011, shadowOf(unbind).getResultCode());
		// Unbinding sets both bind values to empty strings.
		assertEquals("", SpUtils.getBindInfo("mobile_bind_status"));
		assertEquals("", SpUtils.getBindInfo("mobile_detail"));
		assertTrue(Phone.get("http://www.calendar-sync.example/smartv-web/schedule/mobile/has_binding?deviceUUID=" + Phone.DEVICE_ID)
				.contains("\"hasBinding\":false"));
	}

	@Test
	public void leavingTheCheckScreenStopsItsCountdown() throws Exception {
		SMSConfirmatoryActivity sms = send(NUMBER);
		// Leaving must stop the countdown: after 1.5 s of real time and an idle looper, the label
		// has not changed.
		leave(sms);
		String left = text(sms, R.id.second_countdown_label);
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(left, text(sms, R.id.second_countdown_label));
	}

	@Test
	public void aNumberBoundToAnotherDeviceIsRefused() {
		// NUMBER is already bound to another device, so even the correct code is refused.
		ServerStandIn.user("device2", NUMBER, "小王");
		SMSConfirmatoryActivity sms = send(NUMBER);
		TextView entry = (TextView) sms.findViewById(R.id.confirm_id_label);
		entry.setText(sent().get(0)[1]);
		// Toasts are reset so the wait sees this check's toast, not the one from sending.
		ShadowToast.reset();
		sms.findViewById(R.id.id_check_btn).performClick();
		Phone.await(() -> "该手机号已绑定其他设备".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", entry.getText().toString());
		assertEquals("", SpUtils.getBindInfo("mobile_bind_status"));
	}

	@Test
	public void aCodeAskedAgainSoonIsTheSameAndFiveADayIsTheLimit() {
		send(NUMBER);
		send(NUMBER);
		// A second request right away is refused as too soon after the first.
		assertEquals("与上次发送间隔过短！", ShadowToast.getTextOfLatestToast());
		for (int i = 2; i <= 5; i++) {
			// Moving the server clock 61 s ahead each time gets past the interval, so four more
			// sends succeed.
			ServerStandIn.clockShift += 61000;
			send(NUMBER);
			assertEquals("邀请码发送成功！", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(5, sent().size());
		// The refused request sent nothing, so five messages went out, and the fifth has the same
		// code as the first.
		assertEquals(sent().get(0)[1], sent().get(4)[1]);
		ServerStandIn.clockShift += 61000;
		send(NUMBER);
		// A sixth send on the same day hits the limit of five messages.
		assertEquals("每个手机号每天只可发送五条短信！", ShadowToast.getTextOfLatestToast());
	}
}
