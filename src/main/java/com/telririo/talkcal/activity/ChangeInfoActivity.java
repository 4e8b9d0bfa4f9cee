/*
 * Edits the title, start, end and all-day state of a calendar event that another screen has placed
 * in Setting.calEvent and Setting.event, with its end in Setting.endMill, and writes the change to
 * the calendar provider. init fills the labels and the tempStart/tempEnd date and time strings
 * from the event. Tapping the start or end block sets chooseFlag and opens the date picker;
 * onDateSet then opens the time picker unless the event is all-day, and onTimeSet stores the
 * chosen time in the matching string. The save button rebuilds millis from those strings, rejects
 * a start after the end, writes DTSTART with either DURATION or DTEND, and returns with result
 * code 1003. A swipe to the right closes the screen without saving.
 */
package com.telririo.talkcal.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.talkcal.fourmob.datetimepicker.date.DatePickerDialog;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.telririo.talkcal.sleepbot.datetimepicker.time.TimePickerDialog;
import com.telririo.talkcal.utils.DensityUtil;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.TimeFormatUtil;
import com.telririo.talkcal.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChangeInfoActivity extends FragmentActivity implements TimePickerDialog.OnTimeSetListener,DatePickerDialog.OnDateSetListener,GestureDetector.OnGestureListener{
 
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private RelativeLayout startLin,endLin;
    private TextView startDateTv, startTimeTv,endDateTv,endTimeTv;
    private Button backBtn, saveBtn,allDayBtn;
    private EditText titleEt;
    private CalendarEvent calEvent;
    private ContentValues event;
    private SimpleDateFormat formatter;
    /**
     * Which block is being edited: -1 none, 0 start, 1 end; onTimeSet resets it, while onDateSet
     * resets it only for all-day events, because for timed events the time picker still needs it.
     */
    private int chooseFlag = -1;
    /**
     * 1 when all-day is selected, 0 otherwise; the all-day button flips it modulo 2 and
     * updateAllDayInfo copies it into allDayFlag.
     */
    private int clickFlag = 0;
    private boolean allDayFlag = false;
    private String dateText;
    private String timeText;
    private InputMethodManager imm;
    private int timeChangedFlag = 0;
    
    /**
     * Dates are kept as "yyyy-MM-dd" and times as "HH:mm" in the event's time zone, the forms the
     * save handler parses back into millis.
     */
    private String tempStartTime = "";
    private String tempStartDate = "";
    private String tempEndTime = "";
    private String tempEndDate = "";
    
    /**
     * The last time picked, passed to setStartTime when the time picker opens for the next date
     * choice.
     */
    private int hourOfDay = 0;
    private int minutes = 0;
    
    /**
     * Set when the event has a duration, which sends saving down the DTSTART plus DURATION branch
     * instead of DTSTART plus DTEND.
     */
    private boolean isRepeatEvent = false;
    	private GestureDetector mDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changeinfo_layout);
		
		// Both pickers are created with the current date and time.
		Calendar calendar  = Calendar.getInstance();
		datePickerDialog = DatePickerDialog.newInstance(ChangeInfoActivity.this,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),true);
		timePickerDialog = TimePickerDialog.newInstance(ChangeInfoActivity.this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE), false,false);
		
		// Setting.calEvent and Setting.event must be filled before this screen starts; allDayFlag
		// is read from the event here, before init runs.
		calEvent = Setting.calEvent;
		event = Setting.event;		
		allDayFlag = calEvent.isAllDay();
		
		// This activity is the gesture listener, so touches passed on by onTouchEvent reach
		// onFling.
		mDetector = new GestureDetector(this);
	       
	        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		init();		
		
		setListener();
	}
	
	private void init(){
		startLin = (RelativeLayout) findViewById(R.id.ll_start);
		endLin = (RelativeLayout) findViewById(R.id.ll_end);
		startDateTv = (TextView) findViewById(R.id.tv_startdate);
		startTimeTv = (TextView) findViewById(R.id.tv_starttime);
		endDateTv = (TextView) findViewById(R.id.tv_enddate);
		endTimeTv = (TextView) findViewById(R.id.tv_endtime);
		backBtn = (Button) findViewById(R.id.btn_back);
		saveBtn = (Button) findViewById(R.id.btn_save);
		allDayBtn = (Button) findViewById(R.id.btn_allday);
		titleEt = (EditText) findViewById(R.id.et_title);
		 
		titleEt.setText(calEvent.getTitle());
		
		titleEt.setSelection(titleEt.getText().length());
		// Each of the two blocks gets half the width left after 115 dp; for example, on a 1080 px
		// display where dip2px returns 345, each block is (1080-345)/2 = 367 px wide.
		int dis = DensityUtil.dip2px(ChangeInfoActivity.this, 115);
		int widthC = getWindowManager().getDefaultDisplay().getWidth();
		int width = (widthC-dis)/2;
		RelativeLayout.LayoutParams start = (RelativeLayout.LayoutParams) startLin.getLayoutParams();
		start.width = width;
		start.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		startLin.setLayoutParams(start);
		RelativeLayout.LayoutParams end = (RelativeLayout.LayoutParams) endLin.getLayoutParams();
		end.width = width;
		end.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		endLin.setLayoutParams(end);
		
		// The all-day button starts in the event's state, and updateAllDayInfo hides the time
		// labels when the event is all-day.
		clickFlag = calEvent.isAllDay()?1:0;
		updateAllDayInfo();
		startDateTv.setText(TimeFormatUtil.millisFormatDate(String.valueOf(calEvent.getStartDate()),calEvent.getTimeZone()));
		// an all-day event ends at the start of the day after its last day, which is shown
		long lastMill = calEvent.isAllDay() ? Setting.endMill - 24*3600*1000 : Setting.endMill;
		endDateTv.setText(TimeFormatUtil.millisFormatDate(String.valueOf(lastMill),calEvent.getTimeZone()));
		
		startTimeTv.setText(TimeFormatUtil.millisFormatTime(String.valueOf(calEvent.getStartDate()),calEvent.getTimeZone()));
		// The end time uses Setting.endMill unchanged; for all-day events this label is hidden
		// anyway.
		endTimeTv.setText(TimeFormatUtil.millisFormatTime(String.valueOf(Setting.endMill), calEvent.getTimeZone()));
		
		// A non-null duration marks a repeating event.
		isRepeatEvent = calEvent.getDuration()!=null?true:false;
		Date date = new Date();
		date.setTime(calEvent.getStartDate());
		// The temp strings come from the same instants as the labels and use the event's zone, so
		// saving without picking anything writes back the same start and the same last day.
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		
		formatter.setTimeZone(TimeZone.getTimeZone(calEvent.getTimeZone()));
		tempStartDate = formatter.format(date);
		
		formatter = new SimpleDateFormat("HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone(calEvent.getTimeZone()));
		tempStartTime = formatter.format(date);
		
		date.setTime(lastMill);
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setTimeZone(TimeZone.getTimeZone(calEvent.getTimeZone()));
		tempEndDate = formatter.format(date);
		
		formatter = new SimpleDateFormat("HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone(calEvent.getTimeZone()));
		tempEndTime = formatter.format(date);
		
		
		
	}
	
	/**
	 * Brings the button image, the time labels' visibility and allDayFlag into line with
	 * clickFlag; it is called from init and from each toggle.
	 */
	private void updateAllDayInfo(){
		if(clickFlag==1){
			allDayBtn.setBackgroundResource(R.drawable.changeinfo_allday_selected);
			startLin.setGravity(Gravity.CENTER_VERTICAL);
			endLin.setGravity(Gravity.CENTER_VERTICAL);
			startTimeTv.setVisibility(View.GONE);
			endTimeTv.setVisibility(View.GONE);
			allDayFlag = true;			
		}else if(clickFlag==0){
			allDayBtn.setBackgroundResource(R.drawable.changeinfo_allday_normal);
			startTimeTv.setVisibility(View.VISIBLE);
			endTimeTv.setVisibility(View.VISIBLE);
			allDayFlag = false;
			timeChangedFlag = 1;
		}
			
	}
	
	private void setListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				finish();
				
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				// The trimmed title goes into both the ContentValues and the model object.
				event.put("title", titleEt.getText().toString().trim());
				
				calEvent.setTitle(event.getAsString("title"));
				long startMill, endMill;
				// All-day dates are parsed as midnight GMT; timed events join the date and time
				// and parse them in the event's own zone.
				if(allDayFlag){
					// all day event
					startMill = TimeFormatUtil.dateToMillis(tempStartDate,"GMT");
					endMill = TimeFormatUtil.dateToMillis(tempEndDate,"GMT");
					
					
				}else{
					startMill = TimeFormatUtil.dateTimeToMillis(tempStartDate+" "+tempStartTime,calEvent.getTimeZone());
					endMill = TimeFormatUtil.dateTimeToMillis(tempEndDate+" "+tempEndTime,calEvent.getTimeZone());
				}
				
				
				// Repeating events keep DTSTART plus DURATION with DTEND cleared, while single
				// events keep DTSTART plus DTEND with DURATION cleared.
				if(isRepeatEvent){
					String durationStr = "";
					if(compareTime(startMill,endMill)){
						// The span in seconds; for example, 09:00 to 10:30 gives 5400 and
						// "P5400S".
						Long durationlong = (endMill-startMill)/1000;
						
						if(allDayFlag){
							// All-day spans count both end days; for example, a last day two days
							// after the start is 172800 s, giving 2 + 1 and "P3D".
							durationlong = durationlong/3600/24+1;
							durationStr = "P"+durationlong+"D";
						}else{
							durationStr = "P"+durationlong+"S";
						}
						
						event.put(CalendarContract.Events.DTSTART, startMill);
						event.putNull(CalendarContract.Events.DTEND);
						
						event.put(CalendarContract.Events.DURATION, durationStr);
						event.put(CalendarContract.Events.ALL_DAY, allDayFlag);
						
						calEvent.setDuration(durationStr);
						calEvent.setStartDate(startMill);
						// The model marks a repeating event's end as -1, since its end comes from
						// the duration.
						calEvent.setEndDate(-1);
						calEvent.setAllDay(allDayFlag);
						Uri uri = Uri.parse(Setting.calendarEventURL);						
				    	 
				    	// Repeating events are updated directly through the ContentResolver at
				    	// Setting.calendarEventURL, with the event id placed in the selection.
				    	getContentResolver().update(uri, event, CalendarContract.Events._ID + "=" + calEvent.getEventId(), null); 
				    	Intent resultIntent = new Intent();
						ChangeInfoActivity.this.setResult(1003, resultIntent);
				    	finish();
					}else{
						showAlert();
					}
					
				}else{
					// compareTime accepts a start equal to the end, so a zero-length event can be
					// saved.
					if(compareTime(startMill,endMill)){
						// an all-day event ends at the start of the day after its last day
						if(allDayFlag)
							endMill += 24*3600*1000;
						event.put(CalendarContract.Events.DTEND, endMill);
						event.put(CalendarContract.Events.DTSTART, startMill);
						event.putNull(CalendarContract.Events.DURATION);
						event.put(CalendarContract.Events.ALL_DAY, allDayFlag);
						
						
						calEvent.setEndDate(endMill);
						calEvent.setStartDate(startMill);
						calEvent.setAllDay(allDayFlag);
						calEvent.setDuration(null);
				    	
				    	// Single events are updated through Utils.updateEvent with the same
				    	// id-based selection.
				    	Utils.updateEvent(ChangeInfoActivity.this, event, CalendarContract.Events._ID + "=" + calEvent.getEventId());
				    	Intent resultIntent = new Intent();
						ChangeInfoActivity.this.setResult(1003, resultIntent);
				    	finish();
					}else{
						showAlert();
						
					}
				}
				
				
				
			}
		});
		
		startLin.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Marks the start block as the target of the coming date and time choice and
				// highlights it while greying out the end block.
				chooseFlag=0;
				startLin.setBackgroundResource(R.drawable.green_white_1);
				endLin.setBackgroundResource(R.drawable.green_white_2);
				datePickerDialog.setCloseOnSingleTapDay(false);
				datePickerDialog.show(getSupportFragmentManager(), "aaa");
				startTimeTv.setTextColor(Color.WHITE);
				startDateTv.setTextColor(Color.WHITE);
				endTimeTv.setTextColor(Color.GRAY);
				endDateTv.setTextColor(Color.GRAY);
			}
		});
		
		endLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same as the start block, but it targets the end date and time.
				chooseFlag=1;
				startLin.setBackgroundResource(R.drawable.white_green_1);
				endLin.setBackgroundResource(R.drawable.white_green_2);
				datePickerDialog.setCloseOnSingleTapDay(false);
				datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);				
				startTimeTv.setTextColor(Color.GRAY);
				startDateTv.setTextColor(Color.GRAY);
				endTimeTv.setTextColor(Color.WHITE);
				endDateTv.setTextColor(Color.WHITE);
			}
		});
		
		allDayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickFlag = (clickFlag+1)%2;
				updateAllDayInfo();
			}
		});
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		
		this.hourOfDay = hourOfDay;
		this.minutes = minute;
		// Pads to two digits; for example, 9 and 5 become "09:05".
		String hoursStr = hourOfDay>9?hourOfDay+"":"0"+hourOfDay;
		String minuteStr = minute>9?minute+"":"0"+minute;
		String timeString = hoursStr+":"+minuteStr;
		if(chooseFlag==0){
			startTimeTv.setText(timeString);	
			tempStartTime = timeString;
		}else if(chooseFlag==1){
			endTimeTv.setText(timeString);
			tempEndTime = timeString;
		}
		chooseFlag = -1;
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		
		// For timed events the time picker follows straight after the date, so each block is
		// edited as a date and then a time.
		if(!allDayFlag){
			timePickerDialog.setCloseOnSingleTapMinute(false);
			timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
			timePickerDialog.setStartTime(hourOfDay, minutes);
			timeChangedFlag = 1;
		}
		// The picker's month is zero-based; adding 1 gives the calendar month used in the strings
		// below.
		month = month + 1;		
		String dateStr = year+"-"+month+"-"+day;
		String weekText = TimeFormatUtil.formatDateTimePicker(dateStr,calEvent.getTimeZone());
		// The label has the padded month and day followed by the weekday text that
		// formatDateTimePicker returns for the event's zone.
		dateText = (month>9?month+"":"0"+month)+"月"+(day>9?day+"":"0"+day)+"日"+" "+weekText;
		
		
		// Zero-padded so it matches the "yyyy-MM-dd" form that the save handler parses; for
		// example, month 3 and day 7 become "03" and "07".
		String tempD = year+"-"+(month>9?month+"":"0"+month)+"-"+(day>9?day+"":"0"+day);
		
		
		
		if(chooseFlag==0){
			startDateTv.setText(dateText);
			tempStartDate = tempD;
		}
		else if(chooseFlag==1){
			endDateTv.setText(dateText);
			tempEndDate = tempD;
		}
		
		// No time picker follows for all-day events, so the choice ends here.
		if(allDayFlag){
			chooseFlag = -1;
		}
	}
	
	/**
	 * A modal notice with one dismiss button, shown when the start is after the end; nothing is
	 * saved and the screen stays open.
	 */
	public void showAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ChangeInfoActivity.this);
		builder.setTitle("温馨提示"); 
		builder.setMessage("起始时间不能超过结束时间~");
		builder.setCancelable(false);
		builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			}
		 });
		builder.show();
}
	
	/**
	 * Returns true when the start is not after the end; for example, equal millis give 0 and
	 * return true.
	 */
	public boolean compareTime(long startMill, long endMill){
		
		if(startMill-endMill<=0){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics calls are paired: onResume and onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch the views don't consume goes to the gesture detector, and its result is
		// returned.
		return mDetector.onTouchEvent(event);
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
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	        return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	    }

	    /**
	     * For example, a fling from x=100 to x=300 with 40 px of vertical drift closes the screen,
	     * while one with 200 px of drift does not.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	boolean result = false;
	    	// a mostly horizontal swipe to the right closes the screen
			if (e1.getX() - e2.getX() < -120 && Math.abs(e1.getY() - e2.getY()) < 150 ) {
			    this.finish();
			    result = true;
			}
	        return result;
	    }
}
