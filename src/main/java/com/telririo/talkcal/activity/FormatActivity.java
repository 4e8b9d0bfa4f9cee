/*
 * Shows one calendar event and opens an editor screen for each of its rows, all working on the
 * event object shared through Setting. When the intent asks for it, loadEvent first reads the
 * event and its reminders from the calendar provider into Setting.calEvent and Setting.event, and
 * the screen closes if no row matches. Drawing happens only in showEvent, which onResume calls and
 * the invitee request calls again when it answers. Because of this, edits made by other screens to
 * the shared event appear as soon as the user returns. Editor results either notify
 * Setting.callback or, for sharing, replace the invitee list.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.model.ShareListCallBack;
import com.telririo.talkcal.model.TalkCalContact;
import com.telririo.talkcal.ui.pop.ShareToWxPop;
import com.telririo.talkcal.utils.JsonTools;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.TimeFormatUtil;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.WeChatUtil;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;

import java.util.ArrayList;

/**
 * 日程详情：显示日程，并打开各项的编辑界面。
 * fromWhere 1: 从日程列表打开，日程在 Setting.calEvent / Setting.event；
 * fromWhere 2: 从分享通知打开，按 eventId 从日历中读取。
 */
public class FormatActivity extends Activity {

	/**
	 * Indexed by the value getRepeatMode returns, so the order must match its codes 0 to 5; for
	 * example, index 3 is the every-two-weeks entry.
	 */
	private static final String[] REPEAT_TEXT = { "不重复", "每天", "每周", "每两周", "每月", "每年" };

	private Button backBtn, shareBtn, voiceMeetingBtn;
	private LinearLayout eventInfoLin, alertLin, repeatLin, categoryLin, shareListLin;
	private RelativeLayout locationRel;
	private TextView titleTv, dateTv, timeTv, alertTv, repeatTv, locationTv, noteTv, categoryTv, shareListTv;
	/**
	 * Read from Setting.calEvent once in onCreate; all handlers and showEvent use this field, so
	 * if Setting.calEvent were later pointed at a different object, this screen would not see it.
	 */
	private CalendarEvent calEvent;
	//已邀请的人
	private ArrayList<TalkCalContact> talkCalContacts = new ArrayList<TalkCalContact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.format_layout);
		// fromWhere defaults to 1, and the && short-circuits, so loadEvent runs only for an
		// explicit 2. The early return matters: without it, init and loadInvitees would run on
		// whatever Setting.calEvent already held.
		if (getIntent().getIntExtra("fromWhere", 1) == 2 && !loadEvent(getIntent().getStringExtra("eventId"))) {
			finish();// 日程已不在日历中
			return;
		}
		// Has to come after loadEvent, because that call is what puts the notification's event
		// into Setting.calEvent.
		calEvent = Setting.calEvent;
		init();
		setListener();
		// Nothing is drawn here; onResume runs after onCreate and does the first showEvent, and a
		// successful invitee reply draws again.
		loadInvitees();
	}

	private void init() {
		backBtn = (Button) findViewById(R.id.btn_back);
		shareBtn = (Button) findViewById(R.id.btn_share);
		voiceMeetingBtn = (Button) findViewById(R.id.btn_voice_meeting);
		eventInfoLin = (LinearLayout) findViewById(R.id.ll_eventinfo);
		alertLin = (LinearLayout) findViewById(R.id.ll_alert);
		repeatLin = (LinearLayout) findViewById(R.id.ll_repeat);
		categoryLin = (LinearLayout) findViewById(R.id.ll_category);
		locationRel = (RelativeLayout) findViewById(R.id.location_rel);
		shareListLin = (LinearLayout) findViewById(R.id.ll_shareList);
		titleTv = (TextView) findViewById(R.id.tv_title);
		dateTv = (TextView) findViewById(R.id.tv_dateinfo);
		timeTv = (TextView) findViewById(R.id.tv_timeinfo);
		alertTv = (TextView) findViewById(R.id.tv_alertinfo);
		repeatTv = (TextView) findViewById(R.id.tv_repeatinfo);
		locationTv = (TextView) findViewById(R.id.location_view);
		noteTv = (TextView) findViewById(R.id.tv_noteinfo);
		categoryTv = (TextView) findViewById(R.id.tv_categoryinfo);
		shareListTv = (TextView) findViewById(R.id.tv_sharelist);
	}

	private void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		eventInfoLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every editor is started with request code 0; onActivityResult tells them apart
				// by result code instead.
				startActivityForResult(new Intent(FormatActivity.this, ChangeInfoActivity.class), 0);
			}
		});

		alertLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 页面需要的提醒单位是分钟
				ArrayList<Long> minutes = new ArrayList<Long>();
				// alertList is in seconds but ReminderActivity takes minutes, so 900 becomes 15;
				// integer division drops any leftover seconds.
				for (Long second : calEvent.getAlertList())
					minutes.add(second / 60);
				Intent intent = new Intent(FormatActivity.this, ReminderActivity.class);
				intent.putExtra("startTime", calEvent.getStartDate());
				// Setting.endMill is written by showEvent, which has already run in onResume by
				// the time this row can be clicked.
				intent.putExtra("meetingTime", Setting.endMill);
				intent.putExtra("reminderList", JsonTools.gson.toJson(minutes));
				startActivityForResult(intent, 0);
			}
		});

		repeatLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FormatActivity.this, RepeatActivity.class);
				intent.putExtra("repeat", getRepeatMode(calEvent.getrRule()));
				startActivityForResult(intent, 0);
			}
		});

		categoryLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(FormatActivity.this, CategoryActivity.class), 0);
			}
		});

		// 地点界面直接改 Setting 中的日程，返回时在 onResume 中显示
		locationRel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FormatActivity.this, LocationActivity.class));
			}
		});

		shareListLin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FormatActivity.this, ShareEventActivity.class);
				// Sent as a Serializable extra, which works because both ArrayList and
				// TalkCalContact are Serializable; changes come back under result code 1013.
				intent.putExtra("talkCalContact", talkCalContacts);
				startActivityForResult(intent, 0);
			}
		});

		//把说说日历分享到微信好友或朋友圈
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ShareToWxPop pop = new ShareToWxPop(FormatActivity.this, v);
				pop.ShowWin();
				// The click listeners are attached to the popup's public buttons after it is
				// shown; each one sends through WeChatUtil and then closes the popup.
				pop.wxBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WeChatUtil.getInstance(FormatActivity.this).sendWxInfo(FormatActivity.this);
						pop.dismiss();
					}
				});
				pop.friendsCircleBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WeChatUtil.getInstance(FormatActivity.this).sendpenyouquan(FormatActivity.this);
						pop.dismiss();
					}
				});
			}
		});

		//以日程为房间开语音会议，本机为用户
		voiceMeetingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String deviceId = Utils.getDeviceId(FormatActivity.this);
				Intent intent = new Intent(FormatActivity.this, VoiceMeetingActivity.class);
				// The room id is deviceId_eventId, for example "dev1_42". loadInvitees builds the
				// same key into its request path, so the room and the share list are tied to the
				// same event.
				intent.putExtra("roomId", deviceId + "_" + calEvent.getEventId());
				intent.putExtra("roomPwd", "");
				intent.putExtra("roomName", calEvent.getTitle());
				intent.putExtra("userName", deviceId);
				intent.putExtra("nickName", SpUtils.getUserInfo("user_nickname"));
				intent.putExtra("userPwd", "");
				startActivity(intent);
			}
		});
	}

	//从日历读取通知中的日程，与列表打开时一样放进 Setting
	private boolean loadEvent(String eventId) {
		// Looks up a single event row by _id. A null cursor or an empty result returns false, and
		// onCreate then closes the screen.
		Cursor cur = getContentResolver().query(Uri.parse(Setting.calendarEventURL), null, "_id=?",
				new String[] { eventId }, null);
		if (cur == null || !cur.moveToFirst())
			return false;
		CalendarEvent cde = new CalendarEvent();
		cde.setEventId(cur.getLong(cur.getColumnIndex("_id")));
		cde.setCalendarId(cur.getString(cur.getColumnIndex("calendar_id")));
		cde.setCalendarName(cur.getString(cur.getColumnIndex("calendar_displayName")));
		// Masking with 0xffffff keeps only red, green and blue, so the string always has six hex
		// digits. For example, 0xFF0000FF becomes "#0000ff", a form Color.parseColor in showEvent
		// accepts.
		cde.setCalendarColor(String.format("#%06x", cur.getInt(cur.getColumnIndex("calendar_color")) & 0xffffff));
		cde.setTitle(cur.getString(cur.getColumnIndex("title")));
		cde.setDescription(cur.getString(cur.getColumnIndex("description")));
		cde.setEventLocation(cur.getString(cur.getColumnIndex("eventLocation")));
		cde.setStartDate(cur.getLong(cur.getColumnIndex("dtstart")));
		cde.setEndDate(cur.getLong(cur.getColumnIndex("dtend")));
		cde.setDuration(cur.getString(cur.getColumnIndex("duration")));
		cde.setrRule(cur.getString(cur.getColumnIndex("rrule")));
		cde.setTimeZone(cur.getString(cur.getColumnIndex("eventTimezone")));
		// The provider stores both flags as integers; allDay becomes a boolean here, while
		// hasAlarm stays an int.
		cde.setAllDay(cur.getInt(cur.getColumnIndex("allDay")) != 0);
		cde.setHasAlarm(cur.getInt(cur.getColumnIndex("hasAlarm")));
		cur.close();

		cur = getContentResolver().query(Uri.parse(Setting.calendarReminderURL), null, "event_id=?",
				new String[] { eventId }, null);
		// Reminder rows hold minutes but alertList holds seconds, so 10 becomes 600; each reminder
		// row for the event adds one entry, in cursor order.
		while (cur.moveToNext())
			cde.getAlertList().add(cur.getLong(cur.getColumnIndex("minutes")) * 60);
		cur.close();

		// Mirrors cde as ContentValues, the form ContentResolver insert and update accept, leaving
		// out the id and the calendar name and color.
		ContentValues newEvent = new ContentValues();
		newEvent.put("calendar_id", cde.getCalendarId());
		newEvent.put("title", cde.getTitle());
		newEvent.put("description", cde.getDescription());
		newEvent.put("allDay", cde.isAllDay());
		newEvent.put("dtstart", cde.getStartDate());
		newEvent.put("dtend", cde.getEndDate());
		newEvent.put("hasAlarm", cde.getHasAlarm());
		newEvent.put("rrule", cde.getrRule());
		newEvent.put("eventTimezone", cde.getTimeZone());
		newEvent.put("duration", cde.getDuration());
		newEvent.put("eventLocation", cde.getEventLocation());
		// Both shared fields are set only after every read has finished, so the false return above
		// leaves Setting unchanged.
		Setting.event = newEvent;
		Setting.calEvent = cde;
		return true;
	}

	//从服务器读取已邀请的人，显示在分享一栏
	private void loadInvitees() {
		// The request is asynchronous and only onSuccess is overridden. The list and the screen
		// change only when a reply parses with a non-null result.
		String url = "http://www.calendar-service.example/smartv-web/schedule/" + Utils.getDeviceId(this) + "_"
				+ calEvent.getEventId() + "/share_list/v2";
		new FinalHttp().get(url, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				ShareListCallBack callBack = JsonTools.fromJson(t.toString(), ShareListCallBack.class);
				if (callBack.getResult() != null) {
					// Replaces the whole list and redraws, since showEvent rebuilds the sharing
					// row from talkCalContacts.
					talkCalContacts = callBack.getResult().getInviteeList();
					showEvent();
				}
			}
		});
	}

	//0 不重复，1 每天，2 每周，3 每两周，4 每月，5 每年
	private int getRepeatMode(String rRule) {
		// Checks run in this order using substring matching. For example, "FREQ=WEEKLY;INTERVAL=2"
		// gives 3, "FREQ=WEEKLY" gives 2, and null or any other rule gives 0.
		if (rRule == null)
			return 0;
		if (rRule.contains("FREQ=DAILY"))
			return 1;
		if (rRule.contains("FREQ=WEEKLY"))
			return rRule.contains("INTERVAL=2") ? 3 : 2;
		if (rRule.contains("FREQ=MONTHLY"))
			return 4;
		return rRule.contains("FREQ=YEARLY") ? 5 : 0;
	}

	private void showEvent() {
		// 重复日程没有 dtend，结束时间由 duration（如 "P3600S"、"P1D"）得出
		String duration = calEvent.getDuration();
		// This is the end time shared with the reminder screen: dtend when there is no duration,
		// otherwise the start plus the parsed duration.
		Setting.endMill = duration == null ? calEvent.getEndDate()
				: calEvent.getStartDate() + TimeFormatUtil.durationMillis(duration);

		// The start time is passed to TimeFormatUtil as a string of epoch milliseconds and
		// formatted in the event's own time zone.
		String start = String.valueOf(calEvent.getStartDate());
		titleTv.setText(calEvent.getTitle());
		dateTv.setText(TimeFormatUtil.millisFormatDate(start, calEvent.getTimeZone()));
		// All-day events show only "全天"; other events show start→end, both in the event's time
		// zone.
		timeTv.setText(calEvent.isAllDay() ? "全天"
				: TimeFormatUtil.millisFormatTime(start, calEvent.getTimeZone()) + "→"
						+ TimeFormatUtil.millisFormatTime(String.valueOf(Setting.endMill), calEvent.getTimeZone()));

		String alerts = "";
		// Builds, for example, "提前15分钟，提前60分钟" from 900 and 3600 seconds; with no alerts the row
		// reads "无提醒".
		for (Long second : calEvent.getAlertList())
			alerts += (alerts.length() > 0 ? "，" : "") + "提前" + second / 60 + "分钟";
		alertTv.setText(alerts.length() > 0 ? alerts : "无提醒");
		repeatTv.setText(REPEAT_TEXT[getRepeatMode(calEvent.getrRule())]);

		String location = calEvent.getEventLocation();
		// Only the text before the first & is shown, so "A&B" shows "A"; a null location shows an
		// empty row.
		locationTv.setText(location == null ? "" : location.split("&")[0]);
		noteTv.setText(calEvent.getDescription());
		categoryTv.setText(calEvent.getCalendarName());
		// Needs a color string Color.parseColor accepts, such as the "#rrggbb" form that loadEvent
		// produces.
		categoryLin.setBackgroundColor(Color.parseColor(calEvent.getCalendarColor()));

		String names = "";
		// Nicknames are joined with "，", so two contacts give "A，B"; an empty list clears the row.
		for (TalkCalContact contact : talkCalContacts)
			names += (names.length() > 0 ? "，" : "") + contact.getNickName();
		shareListTv.setText(names);
	}

	//各编辑界面改的是 Setting 中的同一个日程，回到本界面时重新显示
	@Override
	protected void onResume() {
		super.onResume();
		showEvent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, since every request here used code 0. onActivityResult runs
		// before onResume, so the redraw in onResume already shows a new invitee list.
		switch (resultCode) {
		case 1001:// 重复
		case 1002:// 提醒
		case 1003:// 时间、标题
		case 1004:// 分类
			// Only notifies a registered listener; the screen itself is redrawn by onResume.
			if (Setting.callback != null)
				Setting.callback.onDataChanged();
			break;
		case 1013:// 分享，back 为 0 时带回邀请的人
			// back defaults to 1, so the list is replaced only when the share screen explicitly
			// returns 0 together with a "list" extra.
			if (data.getIntExtra("back", 1) == 0)
				talkCalContacts = (ArrayList<TalkCalContact>) data.getSerializableExtra("list");
			break;
		}
	}
}
