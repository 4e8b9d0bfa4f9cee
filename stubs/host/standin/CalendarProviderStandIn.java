/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: calendars, events and reminders in SQLite. Event rows come with the columns of
 * their calendar (calendar_color, calendar_displayName, calendar_access_level, account_name), as on
 * a phone; calendar_color holds an opaque ARGB value, as a phone's does. A phone-like local calendar exists from the start. Registered by the tests and the start
 * with Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " ownerAccount TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
				+ " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
				+ " deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
				+ " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
				+ " allDay INTEGER DEFAULT 0, rrule TEXT, eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0,"
				+ " deleted INTEGER DEFAULT 0, _sync_id TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
				+ " method INTEGER)");
		db.execSQL("CREATE VIEW event_rows AS SELECT events.*, calendar_color, calendar_displayName,"
				+ " calendar_access_level, account_name, account_type FROM events LEFT JOIN calendars"
				+ " ON calendars._id = events.calendar_id");
		ContentValues phone = new ContentValues();
		phone.put("account_name", "手机");
		phone.put("account_type", "LOCAL");
		phone.put("ownerAccount", "手机");
		phone.put("name", "手机日历");
		phone.put("calendar_displayName", "手机日历");
		phone.put("calendar_color", 0xff2e9e6b);
		db.insert("calendars", null, phone);
		return true;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events") && !table.equals("reminders"))
			throw new IllegalArgumentException("unknown uri " + uri);
		return table;
	}

	//content://com.android.calendar/<table>/<id> names one row
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri).equals("events") ? "event_rows" : table(uri);
		return db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// as on a phone, a calendar's events and their reminders go with it
		if (table(uri).equals("calendars")) {
			Cursor calendars = db.query("calendars", new String[] { "_id" }, where(uri, selection), selectionArgs, null, null, null);
			while (calendars.moveToNext()) {
				String[] calendar = { calendars.getString(0) };
				db.delete("reminders", "event_id IN (SELECT _id FROM events WHERE calendar_id=?)", calendar);
				db.delete("events", "calendar_id=?", calendar);
			}
			calendars.close();
		}
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
