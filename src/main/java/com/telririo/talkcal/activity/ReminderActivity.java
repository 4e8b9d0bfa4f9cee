/*
 * Shows a local HTML reminder picker in a WebView and writes the chosen reminders for the shared
 * event into the calendar provider. onCreate builds the page URL from the intent's startTime,
 * meetingTime and reminderList extras, and init loads it with a JavaScript bridge named
 * "AndroidFunction". The page calls getData with a JSON array of minutes to save, or the
 * no-argument getData to close with no changes, and showMessage with code 0 shows a toast. Every
 * touch also passes through a gesture detector, so a rightward swipe closes the screen.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Reminders;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.utils.JsonTools;
import com.telririo.talkcal.utils.Setting;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ReminderActivity extends Activity implements GestureDetector.OnGestureListener{

	private WebView showWebView;

	private GestureDetector mGestureDetector;
	private long meetingTime;
	private String reminderList;
	private long startTime;
	private Intent intent;
	/**
	 * The base ends with "&" so the parameters appended in onCreate continue the query string.
	 */
	private String url = "file:///android_asset/html/remind.htm?os=1&";
	private CalendarEvent calEvent;
	private ContentValues event;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		event = Setting.event;
		calEvent = Setting.calEvent;

		setContentView(R.layout.repeat_layout);

		intent = getIntent();

		meetingTime = intent.getExtras().getLong("meetingTime");
		reminderList = intent.getExtras().getString("reminderList");
		// A missing startTime falls back to 0; Bundle.getLong likewise gives 0 for a missing
		// meetingTime.
		startTime = intent.getLongExtra("startTime", 0);

		// E.g. startTime 1000, meetingTime 30 and reminderList "[10]" give
		// "...?os=1&startTime=1000&meetingTime=30&selectedRemindLists=[10]", with reminderList
		// added as is.
		url = url + "startTime="+startTime+"&meetingTime="+meetingTime+"&selectedRemindLists="+reminderList;       

		mGestureDetector = new GestureDetector(this);

		init();
	}

	private void init()
	{
		showWebView = (WebView)findViewById(R.id.webview_repeat);

		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(
				this);
		showWebView.getSettings().setLightTouchEnabled(true);

		showWebView.getSettings().setJavaScriptEnabled(true);
		// The page's script reaches the annotated methods of the inner class as
		// window.AndroidFunction.
		showWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

		// The page draws over the layout background.
		showWebView.setBackgroundColor(Color.TRANSPARENT); 

		showWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		showWebView.loadUrl(url);
	}

	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@android.webkit.JavascriptInterface 
		public void showMessage(int index)
		{
			switch (index)
			{
			case 0://最多可以选取三个
				Toast.makeText(mContext, "最多选择三个提醒", Toast.LENGTH_SHORT).show();				
				break;

			default:
				break;
			}
		}

		@android.webkit.JavascriptInterface 
		public void getData(String webMessage)
		{
			Log.v("webMsg",webMessage);
			
			// E.g. "[10,60]" deletes every reminder row of this event, inserts two alert rows with
			// MINUTES 10 and 60, and leaves the alert list as 600 and 3600.
			ArrayList<Long> alertTimeList = JsonTools.gson.fromJson(webMessage,
					new TypeToken<ArrayList<Long>>(){}.getType());

			Uri reminderURI = Uri.parse(Setting.calendarReminderURL);
			// Deleting first leaves the provider with exactly the new list; an empty array removes
			// all of the event's reminders.
			getContentResolver().delete(reminderURI, "event_id = " + calEvent.getEventId(), null);

			if(calEvent.getAlertList() == null)
				calEvent.setAlertList(new ArrayList<Long>());
			// The in-memory list is reset too, so it mirrors the rows written below.
			calEvent.getAlertList().clear();

			for(int x=0;x<alertTimeList.size();x++)
			{
				ContentValues reminderEvent = new ContentValues();
				reminderEvent.put(Reminders.EVENT_ID, calEvent.getEventId());
				reminderEvent.put(Reminders.MINUTES, alertTimeList.get(x));
				reminderEvent.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				getContentResolver().insert(reminderURI,reminderEvent);

				// The provider row keeps minutes while the alert list keeps seconds.
				Long alertTime = alertTimeList.get(x)*60;

				calEvent.getAlertList().add(alertTime);
			}		
			
			// Result code 1002 with the launch intent is returned only after the reminders were
			// written.
			ReminderActivity.this.setResult(1002, intent);
			ReminderActivity.this.finish();
		}

		@android.webkit.JavascriptInterface 
		public void getData()
		{
			// Closes without touching the provider or calEvent and sets no result.
			ReminderActivity.this.finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch goes to the detector before normal dispatch, so a fling is seen even over the
		// WebView; the return value still comes from normal dispatch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
			float velocityX, float velocityY) {
		boolean ret =false;
		//向右滑动时关闭
		if(motionEvent1.getX()- motionEvent2.getX()<-120&& Math.abs(motionEvent1.getY()-motionEvent2.getY())<150){
			finish();
			ret=true;
		}
		return ret;
	}


	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
