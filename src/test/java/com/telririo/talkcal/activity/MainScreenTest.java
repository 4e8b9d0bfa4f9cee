/*
 * Tests the main screen and the screens it leads to. setUp launches TalkCalActivity as the
 * launcher would. The tests click its buttons, start the next screen from the intent that was
 * sent, and read settings back through SpUtils. Robolectric does not run the sync service by
 * itself, so the test builds it from the recorded intent and waits for its server request. A week
 * start chosen in the personal settings later shows up in the repeat rules written by
 * RepeatActivity.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.service.WebSocketService;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.SpUtils;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Screens {

	private TalkCalActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		main = start(TalkCalActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void theMainScreenOpensTheListAndStartsTheSync() {
		assertEquals("日程列表", text(main, R.id.btn_eventlist));
		click(main, R.id.btn_eventlist, EventListActivity.class);
		Intent sync = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(WebSocketService.class.getName(), sync.getComponent().getClassName());
		// Robolectric only records the service start, so create and startCommand (flags 0, start
		// id 1) run it here. destroy stops it once its first request has arrived.
		ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class, sync).create().startCommand(0, 1);
		Phone.await(() -> ServerStandIn.count("/smartv-web/schedule/mobile/has_binding") == 1);
		service.destroy();
		// The first recorded request carries this phone's device id.
		assertEquals(Phone.DEVICE_ID, ServerStandIn.requests.get(0).param("deviceUUID"));
	}

	@Test
	public void theSettingsPopUpOpensEachPage() {
		// Each entry pairs a label with the type extra it sends to the web page screen, in the
		// same order as ids.
		String[][] entries = { { "帮助手册", "help" }, { "关于说说日历", "about" }, { "版本检查", "version" } };
		int[] ids = { R.id.tv_helpmanual, R.id.tv_about, R.id.tv_version_check };
		for (int i = 0; i < ids.length; i++) {
			// The pop-up is opened again on each pass, and the latest one is read.
			main.findViewById(R.id.btn_setting).performClick();
			View entry = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(ids[i]);
			assertEquals(entries[i][0], ((TextView) entry).getText());
			entry.performClick();
			Intent web = shadowOf(main).getNextStartedActivity();
			assertEquals(entries[i][1], web.getStringExtra("type"));
			WebView page = (WebView) start(CommonWebViewActivity.class, web).findViewById(R.id.webview_common);
			// The second &-separated part of the page URL is the type parameter.
			assertEquals("type=" + entries[i][1], shadowOf(page).getLastLoadedUrl().split("&")[1]);
		}
	}

	/**
	 * Returns the text of a view inside row i of a settings list.
	 */
	private static String row(ViewGroup rows, int i, int id) {
		return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** Picks a choice in the personal setting of row i, and saves (or leaves without saving). */
	private IndividuationActivity choose(int i, int choice, boolean commit) {
		IndividuationActivity indiv = start(IndividuationActivity.class, null);
		ViewGroup rows = (ViewGroup) indiv.findViewById(R.id.time_indiv_lin);
		rows.getChildAt(i).findViewById(R.id.property_value).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		// The row is marked as changed as soon as a choice is made, before commit or back.
		assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.property_modified).getVisibility());
		indiv.findViewById(commit ? R.id.btn_commit : R.id.btn_back).performClick();
		return indiv;
	}

	@Test
	public void personalSettingsShowDefaultsAndCommitStoresAChoice() {
		IndividuationActivity indiv = start(IndividuationActivity.class, null);
		ViewGroup rows = (ViewGroup) indiv.findViewById(R.id.time_indiv_lin);
		// These are the defaults for the six time rows: four hours of the day, the week start and
		// the default time zone.
		String[] values = { "8点", "12点", "16点", "21点", "周一", TimeZone.getDefault().getID() };
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], row(rows, i, R.id.property_value));
		assertEquals("上午", row(rows, 0, R.id.property_key));
		ViewGroup places = (ViewGroup) indiv.findViewById(R.id.location_indiv_lin);
		assertEquals("家", row(places, 0, R.id.property_key));
		assertEquals("未设置", row(places, 0, R.id.property_value));
		assertEquals("未设置", row(places, 1, R.id.property_value));

		// Leaving with back stores nothing, so the value stays NOTSET although the screen showed
		// the 8点 default.
		choose(0, 6, false);
		assertEquals("NOTSET", SpUtils.getIndividuation("INDIV_MORNING"));
		choose(0, 6, true);
		// Item 6 of the morning list is 7点30分, and it is stored only on commit.
		assertEquals("7点30分", SpUtils.getIndividuation("INDIV_MORNING"));
	}

	@Test
	public void sundayAsWeekStartGoesIntoRepeatRules() {
		// Row 4 is the week start, and item 0 (Sunday) is committed.
		choose(4, 0, true);
		RepeatActivity repeat = click(openEvent("晨跑", null), R.id.ll_repeat, RepeatActivity.class);
		((RepeatActivity.JavaScriptInterface) shadowOf((WebView) repeat.findViewById(R.id.webview_repeat))
				.getJavascriptInterface("AndroidFunction")).getData("1");
		// Choice 1 on the repeat page is daily; the rule is written for the new event _id 1 with
		// the chosen week start.
		assertEquals("FREQ=DAILY;WKST=SU", column(row(Setting.calendarEventURL, "_id=1"), "rrule"));
	}
}
