/*
 * Drives the event-sharing screens under Robolectric and calls each screen's JavaScript bridge
 * object directly, as its page would. The path runs from the editor's share row into
 * ShareEventActivity, then into ShareMembersActivity for picking friends, and separately through
 * CalCategoryActivity for calendars. setUp registers three users with ServerStandIn and opens the
 * event "读书会", so every test starts from that editor. runPage loads a real asset page into
 * HtmlUnit with a scripted AndroidFunction, so the page's own script can turn what Java answered
 * into what it hands back. runLastUrl then replays the Java side's latest javascript: url into
 * that page.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.utils.Setting;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Screens {

	/**
	 * JSON array of both friends, in the shape the invite page hands back. Tests cut it at the
	 * first "},": "[" plus the tail gives a list holding only the second friend, and the head plus
	 * "]" gives a list holding only the first.
	 */
	private static final String FRIENDS = "[{\"userId\":\"13900000001\",\"nickName\":\"小王\",\"mobile\":\"13900000001\"},"
			+ "{\"userId\":\"13900000002\",\"nickName\":\"小李\",\"mobile\":\"13900000002\"}]";
	/**
	 * Context returned by Phone.setUp; used to open the app's SQLite database and system services.
	 */
	private Context app;
	/**
	 * Editor for the event opened in setUp; each test opens the share screen from it.
	 */
	private FormatActivity editor;

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
		ServerStandIn.user(Phone.DEVICE_ID, "13800000000", "我");
		ServerStandIn.user("device2", "13900000001", "小王");
		ServerStandIn.user("device3", "13900000002", "小李");
		editor = openEvent("读书会", null);
	}

	/**
	 * Looks up the object the screen registered in its WebView under the name AndroidFunction and
	 * casts it to the expected bridge class, so the wrong class fails with ClassCastException.
	 */
	private static <T> T page(WebView view, Class<T> type) {
		return type.cast(shadowOf(view).getJavascriptInterface("AndroidFunction"));
	}

	/**
	 * Runs an asset page's script in HtmlUnit, as the phone's WebView would. Its AndroidFunction is the
	 * given script object: it answers with what the Java side answered and keeps the page's calls in handed.
	 */
	private static HtmlPage runPage(String name, String bridge) throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root to find the assets.
		String html = new String(Files.readAllBytes(Paths.get("src/main/assets/html/" + name)), StandardCharsets.UTF_8);
		MockWebConnection web = new MockWebConnection();
		// Inserts a script before the page's first script tag so that handed and AndroidFunction
		// exist when the page's own code runs; quoteReplacement stops a $ or backslash in the
		// bridge text being read as a group reference. A page with no script tag gets nothing
		// inserted.
		web.setDefaultResponse(html.replaceFirst("<script>", Matcher.quoteReplacement("<script>var handed = []; var AndroidFunction = "
				+ bridge + ";</script><script>")), "text/html", StandardCharsets.UTF_8);
		WebClient browser = new WebClient();
		browser.setWebConnection(web);
		// MockWebConnection answers every url with the default response, so the host only needs to
		// be well formed.
		return browser.getPage("http://localhost/" + name);
	}

	/** Runs in the page the javascript: url that the Java side last loaded into its WebView. */
	private static void runLastUrl(HtmlPage page, WebView view) {
		// Assumes the last loaded url starts with javascript:; the scheme is cut off and the rest
		// runs as script in the HtmlUnit page.
		page.executeJavaScript(shadowOf(view).getLastLoadedUrl().substring("javascript:".length()));
	}

	private static String handed(HtmlPage page, int i) {
		// Reads the i-th value the page pushed into handed; an index past the end reads undefined.
		return page.executeJavaScript("handed[" + i + "]").getJavaScriptResult().toString();
	}

	private ShareEventActivity.JavaScriptInterface invitePage(ShareEventActivity share) {
		WebView view = (WebView) share.findViewById(R.id.webview_share_event);
		// Fails here if the share screen loaded anything other than invite.htm with os=1, before
		// any bridge call is made.
		assertEquals("file:///android_asset/html/invite.htm?os=1", shadowOf(view).getLastLoadedUrl());
		return page(view, ShareEventActivity.JavaScriptInterface.class);
	}

	@Test
	public void invitingFriendsStoresTheInviteAndTheEditorShowsThem() throws Exception {
		ShareEventActivity share = click(editor, R.id.ll_shareList, ShareEventActivity.class);
		ShareEventActivity.JavaScriptInterface js = invitePage(share);
		// A new event has no invitees yet, so the bridge answers an empty array.
		assertEquals("[]", js.getParticipationData());
		// The one-argument overload submits the chosen invitees; the screen finishes once the
		// share is done, which is what the next line waits for.
		js.getParticipationData(FRIENDS);
		Phone.await(share::isFinishing);
		// The server keeps the share under the event key DEVICE_ID_1. Its list must start with the
		// first friend, include the second, and name the organizer "我".
		String list = Phone.get("http://www.calendar-service.example/smartv-web/schedule/" + Phone.DEVICE_ID + "_1/share_list/v2");
		assertTrue(list, list.contains("\"inviteeList\":[{\"userId\":\"13900000001\"") && list.contains("小李") && list.contains("\"nickName\":\"我\""));
		// The share is also recorded locally: the ShareEventReceipt row for event 1 holds sid s1
		// and the share url built from it.
		Cursor receipt = app.openOrCreateDatabase(Setting.DB_NAME, 0, null).rawQuery("SELECT sid, shareUrl FROM ShareEventReceipt WHERE eventId='1'", null);
		receipt.moveToFirst();
		assertEquals("s1", receipt.getString(0));
		assertEquals("http://www.calendar-share.example/s/s1", receipt.getString(1));
		back(editor, share);
		// The editor joins the invitees' nicknames with a full-width comma.
		assertEquals("小王，小李", text(editor, R.id.tv_sharelist));

		// opened again, the editor shows who is invited; an invite without 小王 takes the event from him
		FormatActivity again = start(FormatActivity.class, editor.getIntent());
		// Awaited, since the reopened editor does not show the list at once.
		Phone.await(() -> text(again, R.id.tv_sharelist).equals("小王，小李"));
		ShareEventActivity reshare = click(again, R.id.ll_shareList, ShareEventActivity.class);
		assertEquals(FRIENDS, invitePage(reshare).getParticipationData());
		// Resubmits with only the second friend, which drops the first from the share.
		invitePage(reshare).getParticipationData("[" + FRIENDS.substring(FRIENDS.indexOf("},") + 2));
		Phone.await(reshare::isFinishing);
		String sync = "http://www.calendar-sync.example/smartv-web/schedule/sync?deviceUUID=";
		// The dropped friend's device now syncs an empty list, while the kept friend still
		// receives the event.
		assertEquals("{\"list\":[]}", Phone.get(sync + "device2"));
		assertTrue(Phone.get(sync + "device3").contains("读书会"));
	}

	@Test
	public void smsInviteCarriesTheShareUrlOrAsksForASim() {
		ShareEventActivity share = click(editor, R.id.ll_shareList, ShareEventActivity.class);
		// With the default SIM state, the call starts an SMS compose intent whose body is the
		// share url, three spaces, a fixed suffix and the event title.
		invitePage(share).getSMSData();
		Phone.await(() -> shadowOf(share).peekNextStartedActivity() != null);
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("http://www.calendar-share.example/s/s1   ——来自说说日历的日程分享: 读书会", sms.getStringExtra("sms_body"));

		// With the SIM marked absent, the same call shows a toast instead of starting an activity.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		invitePage(share).getSMSData();
		Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请确认sim卡是否插入或者sim卡暂时不可用！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsArePickedAndComeBackIntoThePage() throws Exception {
		ShareEventActivity share = click(editor, R.id.ll_shareList, ShareEventActivity.class);
		// Type "ssrl" opens the friend picker; the int argument comes back as the flag extra.
		invitePage(share).shareSkip(1, "ssrl", "");
		Phone.await(() -> shadowOf(share).peekNextStartedActivity() != null);
		// opening is a field inherited from Screens.
		opening = shadowOf(share).getNextStartedActivity();
		assertEquals(1, opening.getIntExtra("flag", -1));
		ShareMembersActivity members = start(ShareMembersActivity.class, opening);
		WebView view = (WebView) members.findViewById(R.id.wv_memberlist);
		String data = page(view, ShareMembersActivity.JavaScriptInterface.class).getData();
		// Nobody is invited yet, so all friends are offered and sharedMemberList is empty.
		assertTrue(data, data.startsWith("{\"allMemberList\":" + FRIENDS) && data.endsWith("\"sharedMemberList\":[]}"));

		members.findViewById(R.id.btn_save).performClick();
		// Save does not return by itself: it asks the page to run getSharedListFun, and the page
		// answers through getBackData.
		assertEquals("javascript:getSharedListFun()", shadowOf(view).getLastLoadedUrl());
		String picked = FRIENDS.substring(0, FRIENDS.indexOf("},") + 1) + "]";
		page(view, ShareMembersActivity.JavaScriptInterface.class).getBackData(picked);
		back(share, members);
		// On return, the share page is refreshed with the picked list: quotes are escaped and the
		// whole list is wrapped in double quotes.
		assertEquals("javascript:refreshData(\"" + picked.replace("\"", "\\\"") + "\")",
				shadowOf((WebView) share.findViewById(R.id.webview_share_event)).getLastLoadedUrl());

		// 最近邀请 hands the picker only those invited: the page lists them ticked and 保存 gives them back
		ShareEventActivity again = click(editor, R.id.ll_shareList, ShareEventActivity.class);
		// Type "favorite" hands the picker the given list.
		invitePage(again).shareSkip(1, "favorite", FRIENDS);
		Phone.await(() -> shadowOf(again).peekNextStartedActivity() != null);
		opening = shadowOf(again).getNextStartedActivity();
		ShareMembersActivity favorites = start(ShareMembersActivity.class, opening);
		WebView list = (WebView) favorites.findViewById(R.id.wv_memberlist);
		ShareMembersActivity.JavaScriptInterface js = page(list, ShareMembersActivity.JavaScriptInterface.class);
		// JSONObject.quote turns the Java answer into a JavaScript string literal for the scripted
		// bridge.
		HtmlPage html = runPage("ssrl_address_book.htm", "{getData: function () { return " + JSONObject.quote(js.getData())
				+ "; }, getBackData: function (s) { handed.push(s); }}");
		// The rendered page shows each friend as nickname and mobile.
		assertTrue(html.asNormalizedText(), html.asNormalizedText().contains("小李 13900000002"));
		favorites.findViewById(R.id.btn_save).performClick();
		// Save loads javascript:getSharedListFun() into the WebView. Replaying it in HtmlUnit
		// makes the page push its selection, and that selection is passed to Java as getBackData
		// would receive it.
		runLastUrl(html, list);
		js.getBackData(handed(html, 0));
		back(again, favorites);
		// Both friends come back unchanged, which shows the page listed them ticked.
		assertEquals("javascript:refreshData(" + JSONObject.quote(FRIENDS) + ")",
				shadowOf((WebView) again.findViewById(R.id.webview_share_event)).getLastLoadedUrl());
	}

	@Test
	public void aDeviceWithoutABoundPhoneIsToldToBindOne() {
		// With the server's users cleared, this device has no bound phone, so the picker is
		// refused with a toast.
		ServerStandIn.reset();
		ShareEventActivity share = click(editor, R.id.ll_shareList, ShareEventActivity.class);
		invitePage(share).shareSkip(1, "ssrl", "");
		Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未绑定手机无法使用说说通讯录，请在辅助功能中进行绑定", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calendarsAreListedCreatedChangedDeletedAndShared() throws Exception {
		// Gives calendar 1 one member, which getCategoryInfo and shareSkip later report.
		ServerStandIn.categoryMembers.put("1", Arrays.<Object>asList(ServerStandIn.contact("13900000001")));
		CalCategoryActivity categories = start(CalCategoryActivity.class, null);
		WebView view = (WebView) categories.findViewById(R.id.wv_category);
		CalCategoryActivity.JavaScriptInterface js = page(view, CalCategoryActivity.JavaScriptInterface.class);
		// Only the built-in calendar exists at the start.
		assertEquals("[{\"cId\":1,\"cName\":\"手机日历\",\"cColor\":\"#2e9e6b\",\"cType\":\"original\",\"accessable\":true}]", js.getCategoryData());
		// The new calendar's id comes back as a string.
		assertEquals("2", js.createCalCategory("工作", "#ff0000"));
		assertTrue(js.getCategoryData().contains("{\"cId\":2,\"cName\":\"工作\",\"cColor\":\"#ff0000\""));
		js.updateCalCategory(2, "项目", "#0000ff");
		Cursor c = row(Setting.calendarURL, "_id=2");
		assertEquals("项目", column(c, "calendar_displayName"));
		// The colour is stored as the integer of the hex value: 0x0000ff gives "255".
		assertEquals(String.valueOf(0x0000ff), column(c, "calendar_color"));
		js.deleteCalCategory(2);
		// Deleting calendar 2 leaves only the built-in one.
		assertEquals(1, Phone.query(Setting.calendarURL, null).getCount());

		// The answer arrives as a javascript:getCDetail call with the JSON in single quotes,
		// including memberList.
		js.getCategoryInfo(1);
		Phone.await(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:getCDetail"));
		assertEquals("javascript:getCDetail('{\"cid\":1,\"name\":\"手机日历\",\"color\":\"#2e9e6b\",\"memberList\":["
				+ "{\"userId\":\"13900000001\",\"nickName\":\"小王\",\"mobile\":\"13900000001\"}]}')", shadowOf(view).getLastLoadedUrl());

		// renamed on the page, the calendar keeps its colour
		HtmlPage html = runPage("category.htm", "{getCategoryData: function () { return " + JSONObject.quote(js.getCategoryData())
				+ "; }, getCategoryInfo: function (id) {}, updateCalCategory: function (id, name, color) { handed.push([id, name, color].join('|')); }}");
		((HtmlElement) html.querySelector("#list div")).click();
		// Clicking a list row calls the empty getCategoryInfo stub. The detail view therefore
		// needs Java's getCDetail url replayed here before the rename form can be filled in.
		runLastUrl(html, view);
		((HtmlInput) html.getElementById("newName")).setValue("我的日历");
		((HtmlElement) html.querySelector("#detail button")).click();
		// split takes a regex, so the pipe is escaped; the page joined id, name and colour with
		// it.
		String[] update = handed(html, 0).split("\\|");
		js.updateCalCategory(Integer.parseInt(update[0]), update[1], update[2]);
		c = row(Setting.calendarURL, "_id=1");
		assertEquals("我的日历", column(c, "calendar_displayName"));
		// The page passed the old colour back, so 0x2e9e6b is kept.
		assertEquals(String.valueOf(0x2e9e6b), column(c, "calendar_color"));

		// Shares calendar "1"; the picker's inviteeList extra already lists the calendar's member
		// as shared.
		js.shareSkip(0, "1", "");
		Phone.await(() -> shadowOf(categories).peekNextStartedActivity() != null);
		opening = shadowOf(categories).getNextStartedActivity();
		ShareMembersActivity members = start(ShareMembersActivity.class, opening);
		assertTrue(opening.getStringExtra("inviteeList").contains("\"sharedMemberList\":[{\"userId\":\"13900000001\""));
		page((WebView) members.findViewById(R.id.wv_memberlist), ShareMembersActivity.JavaScriptInterface.class).getBackData("[]");
		back(categories, members);
		// Unlike the share page, this page is refreshed with the list in single quotes.
		assertEquals("javascript:refreshData('[]')", shadowOf(view).getLastLoadedUrl());
	}
}
