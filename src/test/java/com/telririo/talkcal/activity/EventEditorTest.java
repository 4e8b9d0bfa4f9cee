/*
 * Checks the event list and the event editor against the calendar provider. setUp adds two
 * calendars and three events. The tests open the list or the editor and drive the time, reminder,
 * repeat and calendar screens, then read the stored rows back through the row and column helpers
 * of Screens. Events get _id 1, 2 and 3 in insertion order and the tests use those ids directly: 1
 * is the all-day 年会, 2 the weekly 周会, 3 开会, tomorrow from 10:00 to 11:30. Each change is checked
 * in the database and then in the editor after going back.
 */
package com.telririo.talkcal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telririo.talkcal.Phone;
import com.telririo.talkcal.Screens;
import com.telririo.talkcal.utils.Setting;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventEditorTest extends Screens {

	private Context app;
	/**
	 * Tomorrow at exactly 10:00:00.000 local time; seconds and milliseconds are cleared so stored
	 * times can be compared for equality.
	 */
	private long tomorrow10;
	private String tz = TimeZone.getDefault().getID();

	@Before
	public void setUp() throws Exception {
		app = Phone.setUp();
		ContentValues shared = new ContentValues();
		shared.put("calendar_displayName", "别人的日历");
		// 200 is CalendarContract's read access level, so this calendar cannot be written to; the
		// category screen lists it but does not let it be chosen.
		shared.put("calendar_access_level", 200);
		ContentValues work = new ContentValues();
		work.put("calendar_displayName", "工作");
		work.put("calendar_color", 0xffff0000);
		// 工作 is inserted first so it becomes calendar 2, which anotherCalendarMovesTheEvent
		// expects.
		app.getContentResolver().insert(Uri.parse(Setting.calendarURL), work);
		app.getContentResolver().insert(Uri.parse(Setting.calendarURL), shared);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		tomorrow10 = c.getTimeInMillis();
		long day = 24 * 3600000L;
		// tomorrow10 / day is the UTC day number of tomorrow 10:00. This all-day event therefore
		// runs from UTC midnight 20 days earlier to the next UTC midnight, matching the UTC zone
		// that event() gives all-day rows.
		event("年会", (tomorrow10 / day - 20) * day, (tomorrow10 / day - 19) * day, null, null, true);
		// A repeating row has no dtend. Its length is the duration P3600S, one hour, and its first
		// start is ten days before tomorrow at 10:00.
		event("周会", tomorrow10 - 10 * day, null, "P3600S", "FREQ=WEEKLY;WKST=MO", false);
		// 5400000 ms is 90 minutes, so this meeting ends at 11:30.
		event("开会", tomorrow10, tomorrow10 + 5400000, null, null, false);
	}

	/**
	 * Inserts one event into calendar 1; a null end, duration or rrule is stored as NULL. All-day
	 * rows get the UTC zone and the others get the default zone.
	 */
	private void event(String title, long start, Long end, String duration, String rrule, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		v.put("dtstart", start);
		v.put("dtend", end);
		v.put("duration", duration);
		v.put("rrule", rrule);
		v.put("allDay", allDay);
		v.put("eventTimezone", allDay ? "UTC" : tz);
		app.getContentResolver().insert(Uri.parse(Setting.calendarEventURL), v);
	}

	private FormatActivity openEditor(int row) {
		EventListActivity list = start(EventListActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.event_listview);
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one.
		View scroller = lv.getChildAt(row - lv.getFirstVisiblePosition()).findViewById(R.id.scroller);
		// A down and an up at the same point 50 ms apart make a tap rather than a drag, and the
		// list answers it by starting the editor with fromWhere 1.
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		scroller.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("fromWhere", 0));
		return start(FormatActivity.class, intent);
	}

	@Test
	public void listShowsEventsNearestNowSelectedAndOpensTheEditor() {
		long day = 24 * 3600000L;
		// Adds twelve weekly trips 7 to 84 days out, single events 150 days either side, an
		// untitled one at 100 days and a daily one from 30 days, for 19 events in all.
		for (int i = 1; i <= 12; i++)
			event("出差" + i, tomorrow10 + i * 7 * day, tomorrow10 + i * 7 * day + 3600000, null, null, false);
		event("五个月前", tomorrow10 - 150 * day, tomorrow10 - 150 * day + 3600000, null, null, false);
		event("五个月后", tomorrow10 + 150 * day, tomorrow10 + 150 * day + 3600000, null, null, false);
		event(null, tomorrow10 + 100 * day, tomorrow10 + 100 * day + 3600000, null, null, false);
		event("读书", tomorrow10 + 30 * day, null, "PT2H", "FREQ=DAILY", false);
		EventListActivity list = start(EventListActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.event_listview);
		// Only 17 rows appear because the two events 150 days away are left out. In start order: 0
		// 年会, 1 周会 (placed by its first start), 2 开会, 3-6 trips 1-4, 7 读书, 8-15 trips 5-12, 16 the
		// untitled event.
		assertEquals(17, lv.getCount());
		// The list opens scrolled so that 开会, the event nearest now at position 2, is the first
		// visible row.
		assertEquals(2, lv.getFirstVisiblePosition());
		assertEquals("全天", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.time_label)).getText());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("周会", ((TextView) row.findViewById(R.id.title_label)).getText());
		// Passing the 周会 row as convertView checks that a reused row loses its old title when the
		// event has none.
		assertEquals("", ((TextView) lv.getAdapter().getView(16, row, lv).findViewById(R.id.title_label)).getText().toString());
		// The daily event shows its 10:00 start and an end two hours later, from PT2H.
		assertEquals("10:00→12:00", ((TextView) lv.getAdapter().getView(7, null, lv).findViewById(R.id.time_label)).getText());
		assertEquals("10:00→11:30", ((TextView) lv.getChildAt(0).findViewById(R.id.time_label)).getText());

		FormatActivity editor = openEditor(2);
		assertEquals("开会", text(editor, R.id.tv_title));
		assertEquals("10:00→11:30", text(editor, R.id.tv_timeinfo));
		assertEquals("手机日历", text(editor, R.id.tv_categoryinfo));
		// The category background takes calendar 1's colour.
		assertEquals(0xff2e9e6b, ((ColorDrawable) editor.findViewById(R.id.ll_category).getBackground()).getColor());
		// Opening the editor stores the event's end in Setting.endMill, here 11:30 tomorrow.
		assertEquals(tomorrow10 + 5400000, Setting.endMill);
	}

	private static void touch(View v, int action, float x) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
	}

	@Test
	public void aDraggedRowMovesWithoutOpeningAndACancelledTouchLetsGo() {
		EventListActivity list = start(EventListActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.event_listview);
		View scroller = lv.getChildAt(0).findViewById(R.id.scroller);
		touch(scroller, MotionEvent.ACTION_DOWN, 5);
		for (int i = 1; i <= 6; i++)
			touch(scroller, MotionEvent.ACTION_MOVE, 5 - 10 * i);
		touch(scroller, MotionEvent.ACTION_UP, -55);
		// A drag must not count as a tap, so no editor is started.
		assertNull(shadowOf(list).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// After 100 ms of looper time the row rests shifted by the full 60 pixels.
		assertEquals(-60f, scroller.getX(), 0);

		View other = lv.getChildAt(1).findViewById(R.id.scroller);
		touch(other, MotionEvent.ACTION_DOWN, 5);
		touch(other, MotionEvent.ACTION_CANCEL, 5);
		// After a down followed by a cancel, the row's background is white again.
		assertEquals(android.graphics.Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());
	}

	/**
	 * Sets an event's end through the date dialog and then the time dialog that follows. The
	 * looper is idled after each click so the next dialog fragment is attached before it is looked
	 * up. The date is tomorrow10's date moved by dayOffset days, and the time is hour:15.
	 */
	private ChangeInfoActivity pickEnd(FormatActivity editor, int dayOffset, int hour) {
		ChangeInfoActivity change = click(editor, R.id.ll_eventinfo, ChangeInfoActivity.class);
		change.findViewById(R.id.ll_end).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment date = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag(ChangeInfoActivity.DATEPICKER_TAG);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(tomorrow10);
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		((DatePicker) date.getView().findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getView().findViewById(R.id.done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment time = (DialogFragment) change.getSupportFragmentManager().findFragmentByTag(ChangeInfoActivity.TIMEPICKER_TAG);
		TimePicker picker = (TimePicker) time.getView().findViewById(R.id.time_picker);
		picker.setHour(hour);
		picker.setMinute(15);
		time.getView().findViewById(R.id.done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return change;
	}

	@Test
	public void newTitleAndLaterEndAreSavedAndShown() {
		FormatActivity editor = openEditor(2);
		ChangeInfoActivity change = pickEnd(editor, 1, 12);
		assertEquals("12:15", text(change, R.id.tv_endtime));
		((TextView) change.findViewById(R.id.et_title)).setText("部门会");
		change.findViewById(R.id.btn_save).performClick();
		Cursor c = row(Setting.calendarEventURL, "title='部门会'");
		// pickEnd(editor, 1, 12) sets the end to the day after tomorrow at 12:15, which is
		// tomorrow10 plus 24 h, 2 h and 15 min. The row is found by its new title, which shows
		// that title and end were saved together.
		assertEquals(tomorrow10 + 24 * 3600000L + 2 * 3600000L + 15 * 60000L, c.getLong(c.getColumnIndex("dtend")));
		back(editor, change);
		assertEquals("部门会", text(editor, R.id.tv_title));
		// The time line shows only clock times, so an end on another day still reads 10:00→12:15.
		assertEquals("10:00→12:15", text(editor, R.id.tv_timeinfo));
	}

	@Test
	public void allDayAndRepeatingEventsAreSavedTheirOwnWay() {
		FormatActivity editor = openEditor(2);
		ChangeInfoActivity change = click(editor, R.id.ll_eventinfo, ChangeInfoActivity.class);
		change.findViewById(R.id.btn_allday).performClick();
		assertEquals(View.GONE, change.findViewById(R.id.tv_starttime).getVisibility());
		change.findViewById(R.id.btn_save).performClick();
		Cursor c = row(Setting.calendarEventURL, "_id=3");
		// An all-day row is stored from the UTC midnight of the event's local date to exactly one
		// day later.
		assertEquals("1", column(c, "allDay"));
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(tomorrow10);
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.clear();
		gmt.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		assertEquals(String.valueOf(gmt.getTimeInMillis()), column(c, "dtstart"));
		assertEquals(String.valueOf(gmt.getTimeInMillis() + 24 * 3600000L), column(c, "dtend"));
		back(editor, change);
		change = click(editor, R.id.ll_eventinfo, ChangeInfoActivity.class);
		// The end one day later is shown as the same date as the start.
		assertEquals(text(change, R.id.tv_startdate), text(change, R.id.tv_enddate));

		// Row 1 is the weekly 周会, whose first start is ten days before tomorrow at 10:00.
		editor = openEditor(1);
		change = pickEnd(editor, 1, 12);
		change.findViewById(R.id.btn_save).performClick();
		c = row(Setting.calendarEventURL, "_id=2");
		// For a repeating event the new end becomes a duration counted from the first start. From
		// 10:00 ten days before tomorrow to 12:15 the day after tomorrow is 11 days, 2 h and 15
		// min, which is 958500 s; dtend stays null.
		assertEquals("P" + (11 * 24 * 3600 + 2 * 3600 + 15 * 60) + "S", column(c, "duration"));
		assertNull(column(c, "dtend"));
	}

	@Test
	public void endBeforeStartWarnsAndSavesNothing() {
		FormatActivity editor = openEditor(2);
		ChangeInfoActivity change = pickEnd(editor, -1, 9);
		change.findViewById(R.id.btn_save).performClick();
		// The end picked is today at 9:15, before the start at 10:00 tomorrow, so save shows a
		// warning dialog and writes nothing.
		assertEquals("温馨提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(!change.isFinishing());
		// The stored end is still 11:30 tomorrow.
		assertEquals(String.valueOf(tomorrow10 + 5400000), column(row(Setting.calendarEventURL, "title='开会'"), "dtend"));
	}

	@Test
	public void remindersAreWrittenAndShown() {
		FormatActivity editor = openEditor(2);
		ReminderActivity reminder = click(editor, R.id.ll_alert, ReminderActivity.class);
		WebView page = (WebView) reminder.findViewById(R.id.webview_repeat);
		// The reminder page receives the event's start time in its URL.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/html/remind.htm?os=1&startTime=" + tomorrow10));
		((ReminderActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction")).getData("[15,60]");
		Cursor c = Phone.query(Setting.calendarReminderURL, "event_id=3");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("15", column(c, "minutes"));
		// Method 1 is CalendarContract's alert method.
		assertEquals("1", column(c, "method"));
		c.moveToNext();
		assertEquals("60", column(c, "minutes"));
		back(editor, reminder);
		assertEquals("提前15分钟，提前60分钟", text(editor, R.id.tv_alertinfo));
	}

	@Test
	public void repeatWeeklyUsesDurationAndNoRepeatGivesBackTheEnd() {
		FormatActivity editor = openEditor(2);
		RepeatActivity repeat = click(editor, R.id.ll_repeat, RepeatActivity.class);
		WebView page = (WebView) repeat.findViewById(R.id.webview_repeat);
		// repeat=0 marks an event that has no repeat rule.
		assertEquals("file:///android_asset/html/repeat.htm?os=1&repeat=0", shadowOf(page).getLastLoadedUrl());
		((RepeatActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction")).getData("2");
		Cursor c = row(Setting.calendarEventURL, "_id=3");
		assertEquals("FREQ=WEEKLY;WKST=MO", column(c, "rrule"));
		// Once the event repeats, its dtend is replaced by its length: 90 minutes, or 5400 s.
		assertEquals("P5400S", column(c, "duration"));
		assertNull(column(c, "dtend"));
		back(editor, repeat);
		assertEquals("每周", text(editor, R.id.tv_repeatinfo));

		repeat = click(editor, R.id.ll_repeat, RepeatActivity.class);
		page = (WebView) repeat.findViewById(R.id.webview_repeat);
		// The page reopens showing the current choice, 2.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("repeat=2"));
		((RepeatActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("AndroidFunction")).getData("0");
		c = row(Setting.calendarEventURL, "_id=3");
		assertNull(column(c, "rrule"));
		// Choice 0 removes the rule and turns the duration back into an end, the start plus 5400
		// s.
		assertEquals(String.valueOf(tomorrow10 + 5400000), column(c, "dtend"));
	}

	@Test
	public void anotherCalendarMovesTheEvent() {
		FormatActivity editor = openEditor(2);
		CategoryActivity category = click(editor, R.id.ll_category, CategoryActivity.class);
		android.widget.LinearLayout items = (android.widget.LinearLayout) category.findViewById(R.id.category_lin);
		// There is one entry per calendar: 手机日历, 工作 and the read-only shared calendar.
		assertEquals(3, items.getChildCount());
		items.getChildAt(2).performClick();
		// Clicking the read-only calendar leaves the choice on 手机日历.
		assertEquals("手机日历", text(category, R.id.tv_categoryinfo));
		items.getChildAt(1).performClick();
		category.findViewById(R.id.btn_commit).performClick();
		// Committing 工作 moves event 3 to calendar 2.
		assertEquals("2", column(row(Setting.calendarEventURL, "_id=3"), "calendar_id"));
		back(editor, category);
		assertEquals("工作", text(editor, R.id.tv_categoryinfo));
		assertEquals(0xffff0000, ((ColorDrawable) editor.findViewById(R.id.ll_category).getBackground()).getColor());
	}

	@Test
	public void notificationOpensTheEventFromTheCalendar() {
		// The event id is passed as a string, and fromWhere 2 is the path the test name calls the
		// notification. The editor loads the event by id without going through the list.
		Intent intent = new Intent(app, FormatActivity.class).putExtra("eventId", "2").putExtra("fromWhere", 2);
		FormatActivity editor = start(FormatActivity.class, intent);
		assertEquals("周会", text(editor, R.id.tv_title));
		assertEquals("每周", text(editor, R.id.tv_repeatinfo));
		assertEquals("周会", Setting.calEvent.getTitle());
		// The end is the first start plus the one-hour duration.
		assertEquals(tomorrow10 - 10 * 24 * 3600000L + 3600000, Setting.endMill);

		// an event deleted here: the editor closes at once
		assertTrue(start(FormatActivity.class, intent.putExtra("eventId", "99")).isFinishing());
	}
}
