/*
 * Shows a local HTML repeat picker and rewrites the shared event's recurrence in the calendar
 * provider from the code the page sends back. The current repeat code from the intent is appended
 * to the page URL, and the page calls getData on the "AndroidFunction" bridge with "0" for no
 * repeat or "1" to "5" for a rule. A non-repeating event gets a fixed dtend and no rrule or
 * duration, and a repeating one gets an rrule, a duration in seconds and no dtend. Both branches
 * update the provider row and the shared CalendarEvent, then finish with result 1001; a rightward
 * swipe also closes the screen.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.TimeFormatUtil;
import com.umeng.analytics.MobclickAgent;

public class RepeatActivity extends Activity implements GestureDetector.OnGestureListener{

	private WebView showWebView;
	private ContentValues event;
	private GestureDetector mGestureDetector;
	/**
	 * The URL ends in "repeat=", so the code appended in onCreate fills that parameter, e.g.
	 * "repeat=2".
	 */
	private String url = "file:///android_asset/html/repeat.htm?os=1&repeat=";
	private int repeatMode;
	private CalendarEvent calEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		event = Setting.event;
		calEvent = Setting.calEvent;

		setContentView(R.layout.repeat_layout);

		// Bundle.getInt gives 0 when the extra is missing, the same as "no repeat".
		repeatMode = getIntent().getExtras().getInt("repeat");

		url += repeatMode;               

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

		// LOAD_CACHE_ONLY makes the WebView use cached content and not the network.
		showWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

		showWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

		showWebView.setBackgroundColor(Color.TRANSPARENT); 

		showWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Setting a client keeps page loads inside this WebView; both overrides only call super.
		showWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});

		showWebView.loadUrl(url);
	}

	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@android.webkit.JavascriptInterface 
		public void getData(String webMessage)
		{
			Log.v("webMsg",webMessage);
			if(webMessage.equals("0"))//不重复
			{
				String duration;
				try {
					// dtend is recomputed only when the event holds a duration; otherwise dtend
					// stays as the event already has it.
					duration = event.getAsString("duration");

					if(duration!=null)
					{
						// Duration is an RFC 5545 one: "P3600S" makes dtend dtstart plus
						// 3,600,000 ms, and "P1D" one day after it.
						Long endTime = event.getAsLong("dtstart")+TimeFormatUtil.durationMillis(duration);						
						event.put("dtend",endTime);
					}
				} 
				catch (Exception e) {
					// On an error dtend falls back to one hour after dtstart.
					event.put("dtend",event.getAsLong("dtstart")+60*60*1000);
				}

				// putNull rather than remove makes the update clear these columns in the provider
				// row.
				event.putNull("rrule");
				event.putNull("duration");
				repeatMode = 0;

				Uri uri = Uri.parse(Setting.calendarEventURL);				
				getContentResolver().update(uri, event, "_id="+calEvent.getEventId(), null);

				// Keeps calEvent in step with the row just written.
				calEvent.setEndDate(event.getAsLong("dtend"));
				calEvent.setDuration(null);
				calEvent.setrRule(null);
			}
			else
			{				
				// Seconds from the event start to Setting.endMill: an end 5,400,000 ms after the
				// start gives "P5400S", and integer division drops any leftover milliseconds.
				String duration = "P"+(Setting.endMill-calEvent.getStartDate())/1000+ "S";

				// Codes 1 to 5 map to daily, weekly, every two weeks, monthly and yearly rules,
				// each with the week start from Setting; any other code leaves the event's rrule
				// as it was, though duration and dtend are still rewritten below.
				if(webMessage.equals("1"))
				{
					event.put("rrule","FREQ=DAILY;WKST="+Setting.WEEK_START);
					repeatMode = 1;
				}
				else if(webMessage.equals("2"))
				{
					event.put("rrule","FREQ=WEEKLY;WKST="+Setting.WEEK_START);
					repeatMode = 2;
				}
				else if(webMessage.equals("3"))
				{
					event.put("rrule","FREQ=WEEKLY;INTERVAL=2;WKST="+Setting.WEEK_START);
					repeatMode = 3;
				}
				else if(webMessage.equals("4"))
				{
					event.put("rrule","FREQ=MONTHLY;WKST="+Setting.WEEK_START);
					repeatMode = 4;
				}
				else if(webMessage.equals("5"))
				{
					event.put("rrule","FREQ=YEARLY;WKST="+Setting.WEEK_START);
					repeatMode = 5;
				}

				event.put("duration",duration);
				// The calendar provider expects a recurring event to carry a duration instead of
				// dtend, so dtend is cleared.
				event.putNull("dtend");

				Uri uri = Uri.parse(Setting.calendarEventURL);				
				getContentResolver().update(uri, event, "_id="+calEvent.getEventId(), null);

				// calEvent gets end -1 along with the duration and rule just written.
				calEvent.setEndDate(-1l);
				calEvent.setDuration(event.getAsString("duration"));
				calEvent.setrRule(event.getAsString("rrule"));
			}

			Intent intent = new Intent();
			// Result 1001 with an empty intent is returned whichever branch ran.
			RepeatActivity.this.setResult(1001, intent);
			RepeatActivity.this.finish();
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
		// Each touch goes to the detector before normal dispatch, so a swipe over the WebView is
		// still seen.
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
