/*
 * Checks utilities shared across the app directly rather than through screens. It covers FinalDb
 * receipt storage, FinalHttp GET, POST, download and failure callbacks against a local HttpServer,
 * time formatting in two zones, and CalendarUtil create, update and delete. It also covers SMS
 * reply XML parsing and SpUtils defaults together with the week-start setting.
 */
package com.telririo.talkcal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.telririo.talkcal.Phone;
import com.telririo.talkcal.model.ShareEventReceipt;
import com.telririo.talkcal.utils.afinal.FinalDb;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class SharedGapsTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
	}

	private static ShareEventReceipt receipt(String eventId, String sid) {
		ShareEventReceipt r = new ShareEventReceipt();
		r.setEventId(eventId);
		r.setSid(sid);
		return r;
	}

	@Test
	public void finalDbKeepsOneReceiptPerEvent() {
		// Uses the same database name that the raw queries below open.
		FinalDb db = FinalDb.create(app, Setting.DB_NAME);
		Utils.dealWithReceipt(db, "7", receipt("7", "s1"));
		// A second receipt for event 7 replaces the first, so sid s2 is kept; event 8 adds its own
		// row.
		Utils.dealWithReceipt(db, "7", receipt("7", "s2"));
		Utils.dealWithReceipt(db, "8", receipt("8", "s3"));
		SQLiteDatabase raw = app.openOrCreateDatabase(Setting.DB_NAME, 0, null);
		Cursor c = raw.rawQuery("SELECT eventId, sid FROM ShareEventReceipt ORDER BY eventId", null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("s2", c.getString(1));
		// deleteById is given a where clause here rather than an id.
		db.deleteById(ShareEventReceipt.class, "eventId='8'");
		assertEquals(1, raw.rawQuery("SELECT * FROM ShareEventReceipt", null).getCount());
	}

	@Test
	public void finalHttpGetPostDownloadAndFailures() throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes "method query body". The /echo context also catches /echo/missing, which gets 404
		// because only the exact path returns 200.
		server.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + new String(body, "UTF-8")).getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/echo") ? 200 : 404, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		final List<Object> got = new ArrayList<Object>();
		AjaxCallBack<Object> cb = new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				got.add(t);
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				got.add(errorNo);
			}
		};
		AjaxParams params = new AjaxParams();
		// The value holds an ampersand and spaces to check form encoding: the & becomes %26 and
		// spaces become +.
		params.put("title", "开会 & 吃饭");
		FinalHttp http = new FinalHttp();
		http.get(base + "/echo", params, cb);
		Phone.await(() -> got.size() == 1);
		http.post(base + "/echo", params, cb);
		Phone.await(() -> got.size() == 2);
		http.get(base + "/echo/missing", cb);
		Phone.await(() -> got.size() == 3);
		File target = new File(app.getCacheDir(), "a.txt");
		http.download(base + "/echo?x=1", target.getPath(), new AjaxCallBack<File>() {
			public void onSuccess(File t) {
				got.add(t);
			}
		});
		Phone.await(() -> got.size() == 4);
		server.stop(0);
		http.get(base + "/echo", cb);
		Phone.await(() -> got.size() == 5);
		// GET puts the params in the query and sends an empty body, hence the trailing space; POST
		// has a null query and the params in the body.
		assertEquals("GET title=%E5%BC%80%E4%BC%9A+%26+%E5%90%83%E9%A5%AD ", got.get(0));
		assertEquals("POST null title=%E5%BC%80%E4%BC%9A+%26+%E5%90%83%E9%A5%AD", got.get(1));
		assertEquals(404, got.get(2));
		assertEquals("GET x=1 ", new String(Files.readAllBytes(((File) got.get(3)).toPath()), "UTF-8"));
		// Once the server is stopped, the connection failure reaches onFailure with errorNo 0.
		assertEquals(0, got.get(4));
	}

	@Test
	public void timeFormatRoundTripsInTwoZones() {
		for (String zone : new String[] { "Asia/Shanghai", "America/New_York" }) {
			long t = TimeFormatUtil.dateTimeToMillis("2026-03-02 08:05", zone);
			assertEquals("08:05", TimeFormatUtil.millisFormatTime(String.valueOf(t), zone));
			assertEquals("03月02日 星期一", TimeFormatUtil.millisFormatDate(String.valueOf(t), zone));
			// dateToMillis gives midnight, 8 h 5 min before 08:05 on the same day.
			assertEquals(t - 8 * 3600000L - 5 * 60000L, TimeFormatUtil.dateToMillis("2026-03-02", zone));
			assertEquals("星期一", TimeFormatUtil.formatDateTimePicker("2026-3-2", zone));
		}
		// On that date Shanghai is UTC+8 and New York is on standard time, UTC-5, so the same wall
		// time is 13 hours apart.
		assertEquals(13 * 3600000L, TimeFormatUtil.dateTimeToMillis("2026-03-02 08:00", "America/New_York")
				- TimeFormatUtil.dateTimeToMillis("2026-03-02 08:00", "Asia/Shanghai"));
	}

	@Test
	public void calendarUtilCreatesChangesAndDeletesCalendars() {
		Uri uri = CalendarUtil.createCalendar(app, "工作", "工作", Color.parseColor("#ff0000"));
		String id = uri.getLastPathSegment();
		Cursor c = Phone.query(Setting.calendarURL, "_id=" + id);
		c.moveToFirst();
		assertEquals("工作", c.getString(c.getColumnIndex("calendar_displayName")));
		// The colour reads back as 0xff0000.
		assertEquals(0xff0000, c.getInt(c.getColumnIndex("calendar_color")));
		CalendarUtil.updateCalendar(app, Integer.parseInt(id), "工作2", Color.parseColor("#0000ff"));
		c = Phone.query(Setting.calendarURL, "_id=" + id);
		c.moveToFirst();
		assertEquals("工作2", c.getString(c.getColumnIndex("calendar_displayName")));
		assertEquals(0x0000ff, c.getInt(c.getColumnIndex("calendar_color")));
		CalendarUtil.deleteCalendar(app, Integer.parseInt(id));
		// Only the built-in calendar remains after the delete.
		assertEquals(1, Phone.query(Setting.calendarURL, null).getCount());
	}

	@Test
	public void parsesTheSmsReply() throws Exception {
		ParsingXMLElements handler = new ParsingXMLElements();
		SAXParserFactory.newInstance().newSAXParser()
				.parse(new InputSource(new StringReader("<xml><code>2</code><msg>ok</msg></xml>")), handler);
		assertEquals("2", handler.getElement().get("code"));
		assertEquals("ok", handler.getElement().get("msg"));
	}

	@Test
	public void settingsDefaultsAndWeekStart() {
		// Unset keys fall back to per-group defaults: "NOTSET", "0" and "".
		assertEquals("NOTSET", SpUtils.getIndividuation("INDIV_MORNING"));
		assertEquals("0", SpUtils.getWeChatInfo("access_token"));
		assertEquals("", SpUtils.getBindInfo("mobile_detail"));
		// WEEK_START follows the stored individuation setting: MO by default, SU once 周日 is set.
		assertEquals("MO", "" + Setting.WEEK_START);
		SpUtils.setIndividuation("INDIV_WEEKSTART", "周日");
		assertEquals("SU", "" + Setting.WEEK_START);
		// The device id comes from Phone's setup and is also stored as device_id.
		assertEquals(Phone.DEVICE_ID, Utils.getDeviceId(app));
		assertTrue(SpUtils.getDeviceInfo("device_id").equals(Phone.DEVICE_ID));
	}
}
