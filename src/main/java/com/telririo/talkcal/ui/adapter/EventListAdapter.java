/*
 * Shows a list of calendar events, one row for each, with the title, a date line ending in a
 * weekday name, and a start→end time or the all-day label. getView reuses rows through a
 * ViewHolder kept in the view tag and fills each row from the event at its position. It also
 * attaches a touch listener to the row's scroller: the listener drags the scroller sideways in
 * small animated steps, and a plain tap opens FormatActivity for that event. The gesture state
 * lives in fields of the adapter, so every row shares it. The static Setting fields carry the drag
 * flag, the pressed row and the chosen event to other code.
 */
package com.telririo.talkcal.ui.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.talkcal.activity.FormatActivity;
import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.TimeFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListAdapter extends BaseAdapter {

	/**
	 * Held by reference. Positions passed to getView and toFormatView index this list directly.
	 */
	private ArrayList<CalendarEvent> events;

	protected LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Reassigned on every getView call to the holder of the row being filled.
	 */
	private ViewHolder holder = null;

	private CalendarEvent event;

	private String title, timePart = "";

	private Calendar startDate, endDate;

	private boolean isAllDay;

	private Long mills;

	/**
	 * firstX is the x of the last applied drag step. It moves forward only when a step runs, so
	 * each offset is measured from that step and not from the original press.
	 */
	private float firstX = 0, secondX = 0, startX = 0, downX, upX;
	/**
	 * Set false when a step animation starts and true when it ends, so MOVE events that arrive
	 * mid-animation start no new step.
	 */
	private boolean animationCompleted = true;

	/**
	 * Counts MOVE events since the last DOWN.
	 */
	private int touchcount = 0;

	private boolean animCompleted = true;
	/**
	 * Cleared once a drag step runs. UP opens the editor only while it is still true.
	 */
	private boolean isClick = true;

	private String timeString;

	public EventListAdapter(Context context, ArrayList<CalendarEvent> items) {
		this.events = items;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Starts each new adapter with the drag flag cleared.
		Setting.isTransiting = false;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    
		// Only a freshly inflated row needs its child lookups; a recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.eventlist_item, null);

			holder.classifyBtn = (TextView) convertView
					.findViewById(R.id.classify_btn);
			holder.dateLabel = (TextView) convertView
					.findViewById(R.id.date_label);
			holder.timeLabel = (TextView) convertView
					.findViewById(R.id.time_label);
			holder.titleLabel = (TextView) convertView
					.findViewById(R.id.title_label);
			holder.scrollerLin = (LinearLayout) convertView
					.findViewById(R.id.scroller);
			holder.deleteBtn = (Button) convertView
					.findViewById(R.id.delete_btn);

			// The delete button's x is the row width minus the button width, which puts it at the
			// right edge. For example, 720 − 160 gives 560.
			int w = convertView.getWidth();
			holder.deleteBtn.setX(w - holder.deleteBtn.getWidth());
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every call, because a recycled row must capture its current position. The
		// listener returns true for every action, so the scroller keeps receiving the whole
		// gesture.
		holder.scrollerLin.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("NewApi")
            @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// Both the down point and the drag origin start here. touchcount and isClick
					// are reset below so that each new press starts fresh.
					downX = event.getX();
					firstX = event.getX();
					v.setBackgroundColor(Color.LTGRAY);

					Setting.selectedListItem  = v;

					Log.v("hand down at", firstX + "");
					
					touchcount = 0;
					isClick = true;
					break;
				case MotionEvent.ACTION_UP:

					upX = event.getX();
					v.setBackgroundColor(Color.WHITE);
					
					Log.v("hand up at", upX + "");
					
					Setting.isTransiting = false;
		
					// Opens the editor only for a tap on a scroller resting at x 0, so a drag or
					// a row left offset is not opened on release.
					if (isClick && v.getX() == 0) {
						toFormatView(position);
					}
					
					

					break;
				case MotionEvent.ACTION_CANCEL:
					// The list took the gesture over, as for a vertical scroll.
					v.setBackgroundColor(Color.WHITE);
					Setting.isTransiting = false;
					break;
				case MotionEvent.ACTION_MOVE:

					// The first five MOVE events are ignored, so small jitter during a tap does
					// not count as a drag. From the sixth on, isTransiting is raised.
					touchcount++;
					if(touchcount>5){
						
						Setting.isTransiting = true;
						
						secondX = event.getX();
	
						// This is the pixel offset from the last step, truncated to an int.
						int move = (int) (secondX - firstX);
						startX = v.getX();
	
						Log.v("hand move to", secondX + " " + move);
	
						if (move != 0 && animationCompleted) {
	
							// Steps happen only beyond 30 px. For example, firstX 100 and secondX
							// 140 give move 40, so the scroller is animated to startX + 40 over 50
							// ms. A secondX of 120 gives move 20, which does nothing, and the next
							// event is still measured from 100.
							if (move > 30 || move < -30) {
	
								v.clearAnimation();
								isClick = false;
	
								v.animate()
										.x(startX + move)
										.setDuration(50)
										.setListener(
												new Animator.AnimatorListener() {
	
													@Override
													public void onAnimationStart(
															Animator arg0) {
														animationCompleted = false;
													}
	
													@Override
													public void onAnimationRepeat(
															Animator arg0) {
	
													}
	
													@Override
													public void onAnimationEnd(
															Animator arg0) {
														animationCompleted = true;
													}
	
													@Override
													public void onAnimationCancel(
															Animator arg0) {
	
													}
												});
	
								// firstX advances only after a step, so small moves add up until
								// they pass the 30 px threshold.
								firstX = secondX;
	
							}
						}
					}
					break;
				}

				return true;
			}
		});

		event = events.get(position);
		title = event.getTitle();
		isAllDay = event.isAllDay();

		// Each call builds new Calendar instances in the default time zone and resets timeString
		// before filling this row.
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();
		timeString = "";

		startDate.setTimeInMillis(event.getStartDate());

		// The duration is an RFC 5545 one. For example, "P3600S" or "PT1H" gives end = start +
		// 3,600,000 ms. When there is no duration, the stored end time is used.
		String duration_raw = event.getDuration();
		if (duration_raw != null) {
			mills = event.getStartDate()
					+ TimeFormatUtil.durationMillis(duration_raw);
		} else {
			mills = event.getEndDate();
		}
		endDate.setTimeInMillis(mills);

		holder.titleLabel.setText(event.getTitle());

		if (startDate != null) {
			String dayOfWeek = "";

			// Maps Calendar's 1-to-7 weekday constants to the weekday names shown after the date.
			switch (startDate.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				dayOfWeek = "星期日";
				break;
			case Calendar.MONDAY:
				dayOfWeek = "星期一";
				break;
			case Calendar.TUESDAY:
				dayOfWeek = "星期二";
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = "星期三";
				break;
			case Calendar.THURSDAY:
				dayOfWeek = "星期四";
				break;
			case Calendar.FRIDAY:
				dayOfWeek = "星期五";
				break;
			case Calendar.SATURDAY:
				dayOfWeek = "星期六";
				break;
			}

			// Calendar.MONTH is zero-based, so 1 is added; a MONTH of 2 is shown as 3.
			String dateStr = startDate.get(Calendar.YEAR) + "年"
					+ (startDate.get(Calendar.MONTH) + 1) + "月"
					+ startDate.get(Calendar.DAY_OF_MONTH) + "日 "
					+ dayOfWeek;
			holder.dateLabel.setText(dateStr);

			// Hours and minutes are padded to two digits, so hour 7 becomes "07" and 14 stays
			// "14". The full string looks like "09:05→10:30".
			timePart = (startDate.get(Calendar.HOUR_OF_DAY) > 9) ? ""
					+ startDate.get(Calendar.HOUR_OF_DAY) : "0"
					+ startDate.get(Calendar.HOUR_OF_DAY);
			timeString = timePart + ":";

			timePart = (startDate.get(Calendar.MINUTE) > 9) ? ""
					+ startDate.get(Calendar.MINUTE) : "0"
					+ startDate.get(Calendar.MINUTE);
			timeString = timeString + timePart + "→";

		}

		if (endDate != null) {
			timePart = (endDate.get(Calendar.HOUR_OF_DAY) > 9) ? ""
					+ endDate.get(Calendar.HOUR_OF_DAY) : "0"
					+ endDate.get(Calendar.HOUR_OF_DAY);
			timeString = timeString + timePart + ":";

			timePart = (endDate.get(Calendar.MINUTE) > 9) ? ""
					+ endDate.get(Calendar.MINUTE) : "0"
					+ endDate.get(Calendar.MINUTE);
			timeString = timeString + timePart;

			holder.timeLabel.setText(timeString);
		}

		// For all-day events this replaces the time range set above.
		if (isAllDay)
			holder.timeLabel.setText("全天");

		return convertView;
	}

	/**
	 * Stores the position in Setting.calIndex and copies the event into ContentValues. The keys
	 * are the column names of Android's calendar provider events table. Both the copy and the
	 * original go into static Setting fields, and then FormatActivity is started with fromWhere
	 * set to 1.
	 */
	private void toFormatView(int position) {

		Setting.calIndex = position;

		CalendarEvent data = events.get(position);

		ContentValues newEvent = new ContentValues();
		newEvent.put("calendar_id", data.getCalendarId());
		newEvent.put("title", data.getTitle());
		newEvent.put("description", data.getDescription());
		newEvent.put("allDay", data.isAllDay());
		newEvent.put("dtstart", data.getStartDate());
		newEvent.put("dtend", data.getEndDate());
		newEvent.put("hasAlarm", data.getHasAlarm());
		newEvent.put("rrule", data.getrRule());
		newEvent.put("eventTimezone", data.getTimeZone());
		newEvent.put("duration", data.getDuration());
		newEvent.put("eventLocation", data.getEventLocation());

		Setting.event = newEvent;
		Setting.calEvent = data;

		Intent i = new Intent(mContext, FormatActivity.class);
		i.putExtra("fromWhere", 1);
		mContext.startActivity(i);
	}

	/**
	 * Caches one row's child views so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView classifyBtn;
		public TextView dateLabel;
		public TextView timeLabel;
		public TextView titleLabel = null;
		public LinearLayout scrollerLin;
		public Button deleteBtn;
	}

}
