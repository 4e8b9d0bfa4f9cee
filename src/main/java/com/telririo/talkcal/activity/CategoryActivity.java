/*
 * Lets the user move the event held in Setting to another device calendar. getCalendars builds one
 * CategoryItemView row per calendar and preselects the event's current calendar. Taps go through
 * setSelectedItem, which tracks the selected and default indexes and updates the header colour and
 * label. The commit button writes the chosen calendar id into the event's provider row, copies the
 * calendar's id, colour and name onto the shared CalendarEvent, and finishes with result 1004. A
 * rightward swipe closes the screen without saving.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.talkcal.model.Calendar;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.utils.Setting;

import java.util.ArrayList;
import java.util.Random;

public class CategoryActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Index-aligned with the rows in categoryLin: each calendar and its row are added in the same
	 * loop, so one index names both.
	 */
	private ArrayList<Calendar> calendars;

	private TextView categoryLabel;
	private LinearLayout categoryLL, categoryLin;
	private Button backBtn;
	private Button commitBtn;
	private GestureDetector mDetector;

	private String colorString = "";
	/**
	 * Chosen calendar id as a string; starts as the event's current calendar and is the value
	 * updateCalendarInfo writes.
	 */
	private String calendarId = "";
	/**
	 * Index of the highlighted row, -1 until the first selection; defaultIndex keeps that first
	 * one, the event's original calendar.
	 */
	private int selectedCal=-1;
	private int defaultIndex=-1;

	final Random ran = new Random(123);
	private ContentValues event;
	private CalendarEvent calEvent;
	private Context context;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);
		mDetector = new GestureDetector(this);
		init();
		setListener();
		getCalendars();
	}


	private void init() {
		context=getApplicationContext();
		categoryLL = (LinearLayout) findViewById(R.id.ll_category);
		categoryLabel = (TextView) findViewById(R.id.tv_categoryinfo);
		categoryLin = (LinearLayout) findViewById(R.id.category_lin);
		
		calendars = new ArrayList<Calendar>();
		
		backBtn = (Button) findViewById(R.id.btn_back);
		commitBtn = (Button) findViewById(R.id.btn_commit);
		
		// Reads the event shared through Setting; it must be set before this screen starts, and
		// init must run before getCalendars because calendarId is taken from it here.
		calEvent = Setting.calEvent;
		event = Setting.event;
		calendarId = calEvent.getCalendarId();
	}

	private void getCalendars() {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse(Setting.calendarURL);
		Cursor cur = cr.query(uri, null, null, null, null);

		while (cur.moveToNext()) {
			Log.v("calAcc", cur.getString(cur.getColumnIndex("account_name"))
					+ "  " + cur.getString(cur.getColumnIndex("account_type"))
					+ " " + cur.getString(cur.getColumnIndex("_id")));
			Calendar cal = new Calendar();
			cal.setAccountName(cur.getString(cur
					.getColumnIndex("account_name")));
			// Converted to #rrggbb because CategoryItemView and the header both pass it to
			// Color.parseColor.
			colorString = getcolorbyDecimal(cur.getString(cur
					.getColumnIndex("calendar_color")));
			cal.setCalendarColor(colorString);
			cal.setCalendarDisplayName(cur.getString(cur
					.getColumnIndex("calendar_displayName")));
			cal.setCalendarId(cur.getInt(cur.getColumnIndex("_id")));
			cal.setCalendarName(cur.getString(cur.getColumnIndex("name")));
			cal.setDeleted(cur.getInt(cur.getColumnIndex("deleted")) != 0);
			cal.setVisible(cur.getInt(cur.getColumnIndex("visible")) != 0);
			cal.setCalendarAccessLevel(cur.getInt(cur
					.getColumnIndex("calendar_access_level")));
			
			calendars.add(cal);
			
			CategoryItemView categoryView=new CategoryItemView(context, cal.getCalendarColor(), cal.getCalendarDisplayName());
			categoryView.setVisible(cal.getCalendarAccessLevel());
			categoryView.setCalendarId(cal.getCalendarId());
			// Final copy of this row's index for the click listener below.
			final int id=calendars.size()-1;
			//设置默认日志聚类背景
			if(cal.getCalendarId() ==Long.parseLong(calendarId)){
				// Selecting the event's current calendar on load is also what fixes defaultIndex.
				setSelectedItem(categoryView, id);
			}
			
			//item点击事件
			categoryView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CategoryItemView categoryView=(CategoryItemView)v;
					// Rows for calendars at or below override access ignore taps.
					if(categoryView.accessable==true){
						setSelectedItem(categoryView, id);
					}					
				}
			});
			
			categoryLin.addView(categoryView);
		}
		cur.close();

	}

	/**
	 * Highlights the tapped row and makes its calendar current; tapping the row that is already
	 * selected reverts to the default. Example: default 0, selected 2, tapping 2 clears row 2,
	 * sets selectedCal back to 0 and restores row 0's highlight, colour and name.
	 */
	private void setSelectedItem(CategoryItemView view, int id) {
		Calendar cal=calendars.get(id);
		// The first call comes from the preselection in getCalendars and also records
		// defaultIndex.
		if (selectedCal == -1) {
			view.categoryRel.setBackgroundColor(Color.LTGRAY);
			categoryLL.setBackgroundColor(Color.parseColor(cal.getCalendarColor()));
			categoryLabel.setText(cal.getCalendarDisplayName());
			calendarId = String.valueOf(cal.getCalendarId());
			selectedCal=id;
			defaultIndex=id;			
		}else {
			view.categoryRel.setBackgroundColor(Color.LTGRAY);
			// Clears the previous row; when id equals selectedCal this is the row just
			// highlighted, and the branch below re-highlights the default instead.
			CategoryItemView preView=(CategoryItemView)categoryLin.getChildAt(selectedCal);
			preView.categoryRel.setBackgroundColor(Color.WHITE);
			if(selectedCal==id){
				selectedCal=defaultIndex;
				((CategoryItemView)categoryLin.getChildAt(selectedCal)).categoryRel.setBackgroundColor(Color.LTGRAY);
				cal=calendars.get(selectedCal);
				calendarId = String.valueOf(cal.getCalendarId());
				categoryLL.setBackgroundColor(Color.parseColor(cal.getCalendarColor()));
				categoryLabel.setText(cal.getCalendarDisplayName());
			}else{
				categoryLL.setBackgroundColor(Color.parseColor(cal.getCalendarColor()));
				categoryLabel.setText(cal.getCalendarDisplayName());				
				selectedCal=id;
				calendarId = String.valueOf(cal.getCalendarId());
			}
			
		}
	}

	private void updateCalendarInfo() {
		// Writes the chosen id into the shared ContentValues and updates the event row matched by
		// its _id with every value those ContentValues hold.
		event.put(Events.CALENDAR_ID, calendarId);
		Uri eventsUri = Uri.parse(Setting.calendarEventURL);
		getContentResolver().update(eventsUri, event,"_id="+ calEvent.getEventId(), null);

		// With no selection, only the provider row is updated, and the shared CalendarEvent keeps
		// its old calendar fields.
		if (selectedCal == -1)
			return;
		Calendar cal=calendars.get(selectedCal);
		calEvent.setCalendarId(String.valueOf(cal.getCalendarId()));
		calEvent.setCalendarColor(cal.getCalendarColor());
		calEvent.setCalendarName(cal.getCalendarDisplayName());
	}

	private void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CategoryActivity.this.finish();
			}
		});

		commitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateCalendarInfo();
				// 1004 tells the caller that the event's calendar may have changed.
				setResult(1004);
				CategoryActivity.this.finish();
			}
		});
	}

	private String getcolorbyDecimal(String decString) {
		String result = "#ffffff";
		try {
			long color = Long.parseLong(decString) & 0xffffff;
			if (color < 16777216) {
				result = Long.toHexString(color);
				int length = result.length();
				for (int i = 0; i < 6 - length; i++) {
					result = "0" + result;
				}
				result = "#" + result;
			} else {
				return result;
			}
		} catch (NumberFormatException e) {

		}
		return result;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeding every touch to the detector before normal dispatch lets flings be seen even over
		// child rows, while clicks still reach them.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}


	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Fires when the finger moved more than 120 px to the right with under 150 px of vertical
		// drift, e.g. x going from 50 to 200 gives -150.
		if (e1.getX() - e2.getX() < -120
				&& Math.abs(e1.getY() - e2.getY()) < 150) {
			finish();
			return true;
		}
		return false;
	}

}
