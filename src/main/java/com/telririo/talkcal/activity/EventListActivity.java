/*
 * Shows calendar events from four months before to four months after the moment the screen opens,
 * and scrolls the list to the event whose start is closest to that moment. onCreate records the
 * current time, then getCalendarEvents reads each event row and its reminders into calendarEvents,
 * calling getStartPosition as it goes to track the closest start. Only after loading does it build
 * the adapter and apply that position. The same list and this activity are then published through
 * Setting, so other code can change the list and report it through onDataChanged, which refreshes
 * the adapter.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.ui.adapter.EventListAdapter;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.callback.EventlistCallBack;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListActivity extends Activity implements EventlistCallBack{
	
	private Button backBtn;
	private ListView eventListView;
	private EventListAdapter adapter;
	private ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>() ;
	/**
	 * List position to scroll to once loading ends; it stays -1 when no event was read.
	 */
	private int selection=-1;
	private long todayDate;
	/**
	 * Start time of the event being compared, set just before each getStartPosition call.
	 */
	private long mills;
	/**
	 * Smallest distance in milliseconds from todayDate found so far; -1 means nothing has been
	 * compared yet.
	 */
	private long millsFromNow=-1;
	private Button notificationBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventlist_layout);
		// Set before loading, because getStartPosition measures every event's distance from this
		// value.
		todayDate = Calendar.getInstance().getTimeInMillis();
		init();
		setListener();
		getCalendarEvents();
		
	    Log.v("time2", ""+Calendar.getInstance().getTimeInMillis());
	    
		adapter = new EventListAdapter(this,calendarEvents);
		eventListView.setAdapter(adapter);
		// The position comes from the loading pass, so the adapter has to be filled before this
		// call.
		eventListView.setSelection(selection);
		
		Log.v("time3", ""+Calendar.getInstance().getTimeInMillis());
		
		// Other code reaches the live list through Setting and calls back here when it changes it.
		Setting.callback=this;
		Setting.calendarEvents=this.calendarEvents;
	}

	@Override
	protected void onDestroy() {
		// The check leaves alone a callback that a newer instance has already registered.
		if (Setting.callback == this)
			Setting.callback = null;
		super.onDestroy();
	}
	
	private void init(){
		backBtn = (Button) findViewById(R.id.btn_back);
		eventListView = (ListView) findViewById(R.id.event_listview);
		notificationBtn = (Button) findViewById(R.id.btn_notification);
	}
	
	private void setListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		notificationBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventListActivity.this,CommonWebViewActivity.class);
				intent.putExtra("type", "notification");
				intent.putExtra("from", 3);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void getCalendarEvents(){
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse(Setting.calendarEventURL); 
		Cursor cur= null;
		Cursor reminderCur = null;
		
		// load events from four months back to four months ahead
		Calendar c = Calendar.getInstance();
		// The window is built on one Calendar: -4 months, then +8. For example, opened in June it
		// runs from February to October.
		c.add(Calendar.MONTH, -4);
		Long start = c.getTimeInMillis();
		
		c.add(Calendar.MONTH, 8);
		Long end = c.getTimeInMillis();

			Log.v("time1", ""+Calendar.getInstance().getTimeInMillis());
			// Rows come back sorted by dtstart, so the counter i below matches each event's
			// position in calendarEvents and in the adapter.
			cur = cr.query(uri, null, "deleted = 0 and dtstart > "+start+" and dtstart < "+end, null, "dtstart");
		
		// A failure inside this block is caught and printed, and events added before it stay in
		// the list.
		try {
			int i = 0;
			while (cur.moveToNext()) {
				CalendarEvent cde = new CalendarEvent();
				cde.setCalendarId(cur.getString(cur.getColumnIndex("calendar_id")));
				cde.setTitle(cur.getString(cur.getColumnIndex("title")));
				cde.setStartDate(cur.getLong(cur.getColumnIndex("dtstart")));
				cde.setEndDate(cur.getLong(cur.getColumnIndex("dtend")));
				cde.setDuration(cur.getString(cur.getColumnIndex("duration")));
				cde.setCalendarColor(getcolorbyDecimal(cur.getInt(cur.getColumnIndex("calendar_color"))));
				cde.setrRule(cur.getString(cur.getColumnIndex("rrule")));
				cde.setTimeZone(cur.getString(cur.getColumnIndex("eventTimezone")));
				cde.setEventId(cur.getLong(cur.getColumnIndex("_id")));
				cde.setAllDay((cur.getInt(cur.getColumnIndex("allDay")) != 0));
				cde.setDescription((cur.getString(cur.getColumnIndex("description"))));
				cde.setHasAlarm(cur.getInt(cur.getColumnIndex("hasAlarm")));
				cde.setCalendarName(cur.getString(cur.getColumnIndex("calendar_displayName")));
				cde.setEventLocation(cur.getString(cur.getColumnIndex("eventLocation")));
				
				// Calendars at or below CAL_ACCESS_OVERRIDE are marked not accessible, and every
				// higher level is marked accessible.
				int level = cur.getInt(cur.getColumnIndex("calendar_access_level"));
				if(level <= CalendarContract.Calendars.CAL_ACCESS_OVERRIDE)
					cde.setAccessable(false);
				else
					cde.setAccessable(true);
				
				Uri reminderURI = Uri.parse(Setting.calendarReminderURL);
				// One extra query is made per event to collect all its reminders.
				reminderCur =  cr.query(reminderURI,null,"EVENT_ID = " + cde.getEventId(),null,null);
				Long alarmMinutes = 0l;
				while (reminderCur.moveToNext()) {
					// Reminder minutes are turned into seconds, so a 15-minute reminder is stored
					// as 900.
					alarmMinutes =(long)reminderCur.getInt(reminderCur.getColumnIndex("minutes"));
					alarmMinutes *= 60;
					cde.getAlertList().add(alarmMinutes);
				}
				// Each event's reminder cursor is closed before the next event opens its own. The
				// finally block only covers the last one.
				if(reminderCur!= null && !reminderCur.isClosed())
					reminderCur.close();
				
				// Only events with a real start take part in choosing the starting position.
				if(cde.getStartDate() != -1){
					mills = cde.getStartDate();
				    getStartPosition(i);
				}
				calendarEvents.add(cde);
				
				Log.v("fafaf"+cde.getEventId(), cur.getString(cur.getColumnIndex("_sync_id"))+cur.getString(cur.getColumnIndex("account_name"))+cde.getTitle()
						+cde.getStartDate()+cde.getEndDate()+
						cde.isAllDay()+cde.getrRule()+cur.getString(cur.getColumnIndex("duration"))+cde.getTimeZone()+cde.getEventId()+" "+cde.getCalendarId());
				i++;
			}
			
		} catch (Exception e) {
			// Nothing is shown to the user. The list keeps whatever events were read before the
			// failure.
			e.printStackTrace();
		}finally{
			if(cur!= null && !cur.isClosed())
				cur.close();
			if(reminderCur!= null && !reminderCur.isClosed())
				reminderCur.close();
		}
		
	}
	/**
	 * Formats the RGB part as six zero-padded lowercase hex digits, so 255 and 0xff0000ff both
	 * give "#0000ff".
	 */
	private String getcolorbyDecimal(int decInt){
		String color = "";
		// Masking drops the alpha byte and keeps the 24 colour bits.
		int rgb = decInt & 0xffffff;
		if(rgb < 16777216){
			String hex = Long.toHexString(rgb);
			// Pads on the left up to six digits, for example "ff" becomes "0000ff".
			int gap = 6 - hex.length();
			for (int i = 0; i < gap; i++) {
				hex = "0" + hex;
			}
			color = "#" + hex;
		}else{
			color = "#ffffff";
		}
		return color;
	}
	
	// remembers the position of the event closest to today
	private void getStartPosition(int i){
		// The first event compared always becomes the current best.
		if(millsFromNow == -1){
			millsFromNow = Math.abs(mills-todayDate);
			selection = i;   
		}else if(millsFromNow > Math.abs(mills-todayDate)){
			millsFromNow = Math.abs(mills-todayDate);
			selection = i;   
		}
	}

	@Override
	public void onDataChanged() {
		// Only the adapter is refreshed. selection is not worked out again.
		adapter.notifyDataSetChanged();
	}

}
