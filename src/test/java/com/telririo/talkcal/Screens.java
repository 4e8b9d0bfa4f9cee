/*
 * A test subclass drives screens through start, click and back. Each started activity's controller
 * is kept by activity, so its lifecycle can be stepped later. opening keeps the Intent of the last
 * click so back can return a result against it. openEvent seeds the calendar provider and opens
 * the editor, while text, find, row and column read what a screen or the calendar shows.
 */
package com.telririo.talkcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telririo.talkcal.activity.FormatActivity;
import com.telririo.talkcal.utils.Setting;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Moves between screens as a user does: starts a screen with the Intent its caller sends, clicks,
 * and hands results back.
 */
public abstract class Screens {

	protected Intent opening;
	/**
	 * Keyed by activity instance. back and leave look up controllers here, so they work only for
	 * screens opened with start.
	 */
	private Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Phone.launch(cls, intent);
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Puts an event into the phone's calendar and opens it in the editor, as the sync notification
	 * does.
	 */
	protected FormatActivity openEvent(String title, String location) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", 1);
		v.put("title", title);
		v.put("dtstart", 1800000000000L);
		// dtend is 3600000 ms after dtstart, making a one-hour event.
		v.put("dtend", 1800003600000L);
		v.put("eventTimezone", "Asia/Shanghai");
		v.put("eventLocation", location);
		Uri event = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(Setting.calendarEventURL), v);
		// The new row's id is the last path segment of the URI that insert returns.
		return start(FormatActivity.class, new Intent().putExtra("fromWhere", 2).putExtra("eventId", event.getLastPathSegment()));
	}

	/** Clicks a control of the screen and starts the screen it opens. */
	protected <T extends Activity> T click(Activity from, int id, Class<T> opened) {
		from.findViewById(id).performClick();
		// The Intent is kept in opening for back; the assertion fails if the click opened a
		// different screen.
		opening = shadowOf(from).getNextStartedActivity();
		assertEquals(opened.getName(), opening.getComponent().getClassName());
		return start(opened, opening);
	}

	/** Hands the finished screen's result back to the one that opened it, which comes back to the front. */
	protected void back(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		// Pausing before the result and resuming after it follows the order a phone uses when a
		// screen returns.
		controllers.get(to).pause();
		shadowOf(to).receiveResult(opening, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		controllers.get(to).resume();
	}

	/** The user leaves the screen for good. */
	protected void leave(Activity a) {
		controllers.get(a).pause().stop().destroy();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first view of that type on the screen, for views whose id the screen changes. */
	protected static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root))
			return type.cast(root);
		// Searches depth-first, parent before children, so the earliest such view in layout order
		// wins; returns null when there is none.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	protected static Cursor row(String url, String where) {
		Cursor c = Phone.query(url, where);
		// The result of moveToFirst is not checked, so callers expect at least one matching row.
		c.moveToFirst();
		return c;
	}

	protected static String column(Cursor c, String name) {
		// getColumnIndex gives -1 for an unknown column name.
		return c.getString(c.getColumnIndex(name));
	}
}
