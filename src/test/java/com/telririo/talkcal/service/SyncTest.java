/*
 * Tests how WebSocketService pulls events other users share with this device's phone. Each pull
 * inserts or updates them in the calendar, sends receipts, posts a notification and downloads
 * attachments. invite posts a share to the sync server as device2; pull then restarts the service
 * and waits until the server has counted the expected total of receipts. Deleting a shared event
 * locally makes the next change to it quit the share instead of reinserting it.
 */
package com.telririo.talkcal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Looper;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.activity.EventListActivity;
import com.telririo.talkcal.activity.FormatActivity;
import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.SpUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends Screens {

	/**
	 * Base url of the schedule api on the sync server.
	 */
	private static final String SERVER = "http://www.calendar-sync.example/smartv-web/schedule/";
	private Context app;
	private ServiceController<WebSocketService> service;

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
		ServerStandIn.user(Phone.DEVICE_ID, "13800000000", "我");
		ServerStandIn.user("device2", "13900000001", "小王");
	}

	@After
	public void tearDown() {
		// Stops the service so it does not keep pulling into the next test.
		if (service != null)
			service.destroy();
	}

	/** Another user shares one of their events with this device's phone. */
	private static void invite(String event, String title, String more) throws Exception {
		// Starts at a fixed one-hour slot. eventIdentity is device2_ plus the event, so reposting
		// the same event is a change to it, not a new event. more is appended as is, so callers
		// start it with &.
		String form = "ssids=13800000000&udid=device2&eventIdentity=device2_" + event + "&allDay=0&start_time=1800000000000"
				+ "&end_time=1800003600000&remarks=" + URLEncoder.encode("带上书", "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") + more;
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "app/invite").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, conn.getResponseCode());
	}

	/** The service starts (again) and makes its first pull a second later. */
	private void pull(int receipts) {
		if (service != null)
			service.destroy();
		// Flags 0 and start id 1. A fresh service makes its first pull again, which is why pull
		// destroys any previous one.
		service = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
		// The receipt count is cumulative over the test, so callers pass totals: pull(3) after an
		// earlier pull(3) means no new receipt.
		Phone.await(() -> ServerStandIn.count("/smartv-web/app/invite/receipt") == receipts);
	}

	private Intent notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The share notification is posted with id 1109; its saved intent shows which screen it
		// opens.
		return shadowOf(shadowOf(nm).getNotification(1109).contentIntent).getSavedIntent();
	}

	@Test
	public void aSharedEventIsInsertedReceiptedAndNotified() throws Exception {
		invite("5", "读书会", "");
		pull(1);
		// The first shared event becomes row 1 in calendar 1.
		Cursor c = row(Setting.calendarEventURL, "_id=1");
		assertEquals("读书会", column(c, "title"));
		assertEquals("1800000000000", column(c, "dtstart"));
		assertEquals("1800003600000", column(c, "dtend"));
		// The remarks are stored with a fixed suffix appended.
		assertEquals("带上书——来自说说日历的分享", column(c, "description"));
		assertEquals("1", column(c, "calendar_id"));
		// After the receipt, this device's sync list is empty.
		assertTrue(Phone.get(SERVER + "sync?deviceUUID=" + Phone.DEVICE_ID).equals("{\"list\":[]}"));

		Intent open = notification();
		assertEquals(FormatActivity.class.getName(), open.getComponent().getClassName());
		// One invite opens the editor with fromWhere 2; two invites open the event list instead.
		assertEquals(2, open.getIntExtra("fromWhere", 0));
		FormatActivity editor = start(FormatActivity.class, open);
		assertEquals("读书会", text(editor, R.id.tv_title));
	}

	@Test
	public void twoInvitesOpenTheListAndChangesFollow() throws Exception {
		invite("5", "读书会", "");
		invite("6", "羽毛球", "");
		pull(2);
		assertEquals(EventListActivity.class.getName(), notification().getComponent().getClassName());

		invite("5", "读书会（改期）", "");
		pull(3);
		// The same eventIdentity updates row 1 in place.
		assertEquals("读书会（改期）", column(row(Setting.calendarEventURL, "_id=1"), "title"));

		// After a local delete, the organizer's change makes the service quit the share as
		// DEVICE_ID_2 rather than insert it again, leaving no invitees.
		app.getContentResolver().delete(Uri.parse(Setting.calendarEventURL), "_id=2", null);
		invite("6", "羽毛球（取消）", "");
		pull(3);
		Phone.await(() -> ServerStandIn.count("/smartv-web/schedule/" + Phone.DEVICE_ID + "_2/quit") == 1);
		String shareList = Phone.get(SERVER + "device2_6/share_list/v2");
		assertEquals("{\"code\":0,\"result\":{\"inviteeList\":[],\"organizer\":{\"userId\":\"13900000001\",\"nickName\":\"小王\",\"mobile\":\"13900000001\"}}}", shareList);
	}

	/** The file saved for an event, once its download's callback has stored the row (and the table with it). */
	private File attachment(long eventId) {
		// A one-element array lets the lambda pass the path out.
		String[] path = new String[1];
		Phone.await(() -> {
			try (SQLiteDatabase db = app.openOrCreateDatabase(Setting.DB_NAME, 0, null);
					Cursor c = db.rawQuery("SELECT path FROM AttachmentImage WHERE eventId=?", new String[] { "" + eventId })) {
				// The path is captured only when a row exists and its path is not null.
				return c.moveToFirst() && (path[0] = c.getString(0)) != null;
			} catch (SQLiteException noTableYet) {
				return false;
			}
		});
		return new File(path[0]);
	}

	@Test
	public void attachmentsGoToTheirOwnEventsAndNotToQuitOnes() throws Exception {
		ServerStandIn.files.put("/files/a.jpg", new byte[] { 1, 2, 3 });
		ServerStandIn.files.put("/files/b.jpg", new byte[] { 1, 2, 3, 4, 5 });
		invite("5", "读书会", "&attachment=" + URLEncoder.encode("http://www.calendar-sync.example/files/a.jpg", "UTF-8"));
		invite("6", "羽毛球", "&attachment=" + URLEncoder.encode("http://www.calendar-sync.example/files/b.jpg", "UTF-8"));
		pull(2);
		File file = attachment(1);
		// Files go under TalkCal/images and keep the served byte counts, 3 and 5.
		assertTrue(file.getPath(), file.getParent().endsWith("TalkCal/images"));
		assertEquals(3, file.length());
		assertEquals(5, attachment(2).length());

		// event 2 is deleted here, then changed by its organizer: the share is quit, nothing is downloaded
		app.getContentResolver().delete(Uri.parse(Setting.calendarEventURL), "_id=2", null);
		invite("6", "羽毛球（取消）", "");
		pull(2);
		Phone.await(() -> ServerStandIn.count("/smartv-web/schedule/" + Phone.DEVICE_ID + "_2/quit") == 1);
		// The sleep and looper idle give a late download time to happen; a count of 1 then shows
		// b.jpg was not fetched a second time.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ServerStandIn.count("/files/b.jpg"));
	}

	@Test
	public void theBindingIsAskedOnStart() {
		pull(0);
		// The start also fetches the binding: status "true" and the bound phone. After the server
		// is reset, both are cleared to "".
		Phone.await(() -> SpUtils.getBindInfo("mobile_bind_status").equals("true"));
		assertEquals("13800000000", SpUtils.getBindInfo("mobile_detail"));
		ServerStandIn.reset();
		pull(0);
		Phone.await(() -> SpUtils.getBindInfo("mobile_bind_status").equals(""));
		assertEquals("", SpUtils.getBindInfo("mobile_detail"));
	}
}
