/*
 * Android service that polls a sync endpoint once a minute for calendar events shared to this
 * device and writes them into the system calendar provider. onCreate sets up the HTTP and database
 * helpers and starts a Timer whose task only posts REQUESTEVENT to the handler, so
 * requestEventFromServer runs on the handler's thread and not on the timer thread. Each returned
 * item is inserted or updated through the content resolver; then its attachment is downloaded, a
 * receipt is stored and posted back, and one notification sums up the batch. If an item's local
 * event no longer exists, shareDelete runs instead. onStart separately queries and stores the
 * phone binding status.
 */
package com.telririo.talkcal.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.telririo.talkcal.activity.EventListActivity;
import com.telririo.talkcal.activity.FormatActivity;
import com.telririo.talkcal.activity.R;
import com.telririo.talkcal.model.AttachmentImage;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.model.ShareEventReceipt;
import com.telririo.talkcal.utils.LogUtil;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.afinal.FinalDb;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {
	/**
	 * Message code that the timer task posts and the handler matches; the handler ignores any
	 * other what value.
	 */
	private static final int REQUESTEVENT = 0x3e8;
	/**
	 * The service itself, used as the Context for device id lookups, the database helper,
	 * notifications and toasts.
	 */
	private Context context = this;
	/**
	 * Only one Timer is kept: startRequest cancels any earlier one, and onDestroy cancels the
	 * current one.
	 */
	private Timer timer;
	private String requestEventUrl = "http://www.calendar-sync.example/smartv-web/schedule/sync";
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the service,
	 * which is the main thread on Android; each poll therefore starts there and not on the timer
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUESTEVENT:
				requestEventFromServer();
				break;

			default:
				break;
			}
		}
	};
	private FinalHttp finalHttp;
	/**
	 * Refreshed from Utils.getDeviceId on each poll and used to build the identities of new
	 * events.
	 */
	private String deviceId;
	private String lastSyncTime;
	private FinalDb finalDb; // 本地日历数据库
	/**
	 * Calendar id taken from SpUtils.getCalId, or 1 when that string is empty; it is rewritten for
	 * every item.
	 */
	private int calId;
	/**
	 * Local event id of the item being processed. It is overwritten for each item, which is why
	 * downloadAttach and shareDelete receive it as a final parameter for their callbacks.
	 */
	private String eventId = "";
	private File sdCardDir = Environment.getExternalStorageDirectory();// 外存目录
	/**
	 * Computed once at construction from the external storage directory; attachments are written
	 * under it.
	 */
	private String targetDir = sdCardDir.getPath() + "/TalkCal/images/";
	/**
	 * Id of the last item kept in the current batch, used only when the batch produces exactly one
	 * notification.
	 */
	private String eventIden = "";
	/**
	 * Reset to false for each item and set to true when the update matched no row. While it is
	 * true, the attachment, receipt and eventIden steps are skipped.
	 */
	private boolean deleted = false;

	/**
	 * Returns null, so the service offers no binding interface and is driven by start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Cancels the timer so that no further REQUESTEVENT messages are posted after the service
		// ends.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		finalHttp = new FinalHttp();
		finalDb = FinalDb.create(context, Setting.DB_NAME);
		
		Log.v("serviceCreated", "success");
		// Polling starts once per service instance, here; onStart may run many times and does not
		// restart it.
		startRequest();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Runs on every start request, so the binding status is refreshed each time the service is
		// started.
		checkIsBinding();
		Log.v("serviceStarted", "success");
		super.onStart(intent, startId);
	}

	private void startRequest() {
		// Cancelling first keeps a second call from leaving two timers that both post requests.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(REQUESTEVENT);
			}
		};

		// The first poll comes one second after start and then every 60 seconds; schedule uses a
		// fixed delay, so one late run shifts all the later ones.
		timer.schedule(task, 1000, 60000);
	}

	/**
	 * <p>
	 * 该方法实现检测是否已绑定
	 */
	public void checkIsBinding() {
		AjaxParams params = new AjaxParams();
		// This local variable shadows the deviceId field, which this method leaves unchanged.
		String deviceId = Utils.getDeviceId(context);
		params.put("deviceUUID", deviceId);
		finalHttp.get("http://www.calendar-sync.example/smartv-web/schedule/mobile/has_binding", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject obj = new JSONObject(t.toString());
							int code = obj.getInt("code");
							// Only a code of 0 updates the stored values; any other code, or a
							// JSON error, leaves the previous binding info as it was.
							if (code == 0) {
								JSONObject result = obj
										.getJSONObject("result");
								// Defaults apply when a key is missing: without hasBinding the
								// device counts as unbound, and the stored phone number becomes
								// empty.
								boolean binded = false;
								String phoneNumber = "";
								if (result.has("hasBinding")) {
									binded = result.getBoolean("hasBinding");
								}
								if (result.has("phoneNumber")) {
									phoneNumber = result
											.getString("phoneNumber");
								}
								// The status is stored as the string "true" or as an empty string,
								// not as a boolean.
								if (binded) {
									SpUtils.setBindInfo("mobile_bind_status",
											"true");
									SpUtils.setBindInfo("mobile_detail",
											phoneNumber);
								} else {
									SpUtils.setBindInfo("mobile_bind_status",
											"");
									SpUtils.setBindInfo("mobile_detail", "");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}

	/**
	 * 显示通知栏,当有日历分享时，向通知栏发送信息提醒用户前往查看
	 */
	public void showNotification(boolean isOnlyOne, String eventId) {

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		// Needed because the activity is started from a service, which has no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A single new event opens FormatActivity directly with its id and fromWhere 2; several
		// new events open the event list instead.
		if (isOnlyOne) {
			/**
			 * 单个通知
			 */
			intent.setClass(context, FormatActivity.class);
			intent.putExtra("eventId", eventId);
			intent.putExtra("fromWhere", 2);
		} else {
			/**
			 * 群组通知
			 */
			intent.setClass(context, EventListActivity.class);
		}
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
		// carries the latest extras.
		PendingIntent pendingintent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		// The vibration pattern waits 100 ms and then vibrates for 300 ms; auto-cancel removes the
		// notification once it is tapped.
		builder.setSmallIcon(R.drawable.icon).setTicker("说说日历日程分享")
				.setVibrate(new long[] { 100, 300 }).setContentTitle("来自说说日历日程分享")
				.setContentText("日程详细").setContentIntent(pendingintent)
				.setNumber(0).setWhen(0L).setAutoCancel(true);

		// The fixed id 1109 means each batch replaces the previous notification instead of adding
		// another one.
		manager.notify(1109, builder.build());
	}

	/**
	 * 从服务器请求分享过来的日程信息
	 */
	private void requestEventFromServer() {
		// Refreshed on every poll; the identities of new events are built from this value.
		deviceId = Utils.getDeviceId(context);
		AjaxParams params = new AjaxParams();
		params.put("deviceUUID", deviceId);
		Log.v("requestEventUrl", requestEventUrl);
		finalHttp.get(requestEventUrl, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				// Exact-text check for the not-synced reply; any other body is parsed as JSON and
				// must contain a list array.
				if (!t.toString().equals("此设备尚未同步!")) {
					LogUtil.v("haha", t.toString());
					try {
						JSONObject json = new JSONObject(t.toString());
						JSONArray array = json.getJSONArray("list");
						// Counts the items that end up in the calendar: it goes up for each item
						// and down again when an update finds no local event.
						int newComedEvent = 0;
						for (int i = 0; i < array.length(); i++) {

							// Every item targets the calendar events URI from Setting.
							Uri uri = Uri.parse(Setting.calendarEventURL);
							JSONObject result = (JSONObject) array.get(i);
							String syncId = result.getString("sid");
							String eventIdentity = "";
							// A missing or empty eventIdentity marks an event that is new to this
							// device; otherwise the identity names a local event created earlier.
							if (result.has("eventIdentity")) {
								eventIdentity = result
										.getString("eventIdentity");
							}
							ContentValues event = new ContentValues();
							CalendarEvent calEvent = new CalendarEvent();
							if (result.has("title")) {
								String title = result.getString("title");
								event.put("title", title);
								calEvent.setTitle(title);
							}
							// Times arrive as strings and are parsed to long; a non-numeric value
							// throws NumberFormatException, which the JSONException catch does not
							// handle.
							if (result.has("startTime")) {
								event.put("dtstart", Long.parseLong(result
										.getString("startTime")));
								
							}
							if (result.has("endTime")) {
								String endTime = result.getString("endTime");
								event.put("dtend", Long.parseLong(endTime));
								calEvent.setEndDate(Long.parseLong(endTime));
							}
							// allDay is stored as the int received, and any non-zero value counts
							// as all-day for calEvent.
							if (result.has("allDay")) {
								int isAllDay = result.getInt("allDay");
								event.put("allDay", isAllDay);
								calEvent.setAllDay(!(isAllDay == 0));
							}

							if (result.has("remarks")) {
								String remark = result.getString("remarks");
								// Strips any existing share suffix in both dash styles before
								// appending one, so re-shared text does not pile up suffixes. The
								// longer forms are removed first, because removing the short form
								// first would leave 的分享 behind. Example: 会议--来自说说日历的分享 becomes
								// 会议——来自说说日历的分享.
								remark = remark.replace("——来自说说日历的分享", "");
								remark = remark.replace("——来自说说日历", "");
								remark = remark.replace("--来自说说日历的分享", "");
								remark = remark.replace("--来自说说日历", "");
								event.put("description", remark + "——来自说说日历的分享");
								calEvent.setDescription(event
										.getAsString("description"));
							} else {
								// Without remarks, the description is the suffix alone.
								event.put("description", "——来自说说日历的分享");
								calEvent.setDescription(event
										.getAsString("description"));
							}
							deleted = false;
							newComedEvent++;
							String calString;
							if (eventIdentity.length() == 0) {
								// 新增事件
								calString = SpUtils.getCalId();
								// An empty stored calendar id falls back to 1; a non-numeric one
								// throws NumberFormatException.
								calId = calString.equals("") ? 1 : Integer
										.parseInt(calString);
								event.put("calendar_id", calId);
								// New events get the device's default time zone id.
								event.put("eventTimezone", TimeZone.getDefault()
										.getID());
								calEvent.setCalendarId(String.valueOf(calId));
								calEvent.setTimeZone(event
										.getAsString("eventTimezone"));

								// The last segment of the returned URI is the new row id, and the
								// identity becomes deviceId_rowId. For example, device abc and row
								// 57 give abc_57, which later syncs send back to route the item to
								// the update branch.
								Uri insertUrl = getContentResolver().insert(
										uri, event);
								eventId = insertUrl.getLastPathSegment();
								eventIdentity = deviceId + "_" + eventId;
							} else {
								calString = SpUtils.getCalId();
								calId = calString.equals("") ? 1 : Integer
										.parseInt(calString);
								// Takes the text after the last underscore, so abc_57 yields 57;
								// with no underscore, lastIndexOf returns -1 and the whole
								// identity is used.
								eventId = eventIdentity.substring(eventIdentity
										.lastIndexOf("_") + 1);
								// Rows flagged as deleted are excluded, so an event removed
								// locally matches nothing and counts as gone.
								int updated = getContentResolver().update(uri,
										event,
										"_id=? and deleted=0",
										new String[] { eventId });
								if (updated == 0) {
									// 本地日程已不存在，退出共享
									newComedEvent--;
									deleted = true;									
									// Asks the server to quit sharing for this identity; on
									// success, the local receipt for the event id is removed.
									shareDelete(eventIdentity, eventId);
								}
							}
							if (!deleted) {
								// Attachments are fetched only for kept events and are keyed by
								// the local event id.
								if (result.has("attachment")) {
									downloadAttach(result.getString("attachment"), eventId);
								}
								// The receipt holds the raw stored calendar string, which may be
								// empty even though calId fell back to 1.
								ShareEventReceipt receipt = new ShareEventReceipt();
								receipt.setEventId(eventId);
								receipt.setCalendarId(calString);
								receipt.setSid(syncId);
								Utils.dealWithReceipt(finalDb, eventId, receipt);
								// Confirms the item to the server with its identity, including one
								// just built for a new event, and the item's sid.
								SendReceipt(eventIdentity, syncId);
								eventIden = eventId;
							}
							
						}
						// Exactly one kept event makes the notification open that event; two or
						// more open the event list; zero shows nothing. Example: three items with
						// one gone locally give 2, so the list notification is shown.
						if (newComedEvent == 1) {
							/**
							 * 单独通知
							 */
							showNotification(true, eventIden);
						} else if (newComedEvent > 1) {
							/**
							 * 一组通知
							 */
							showNotification(false, "");
						}
					} catch (JSONException e) {
						// A JSON error stops the rest of the batch. Items already handled keep
						// their inserts and receipts, but no notification is shown.
						e.printStackTrace();
					}
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	/**
	 * 退出日历共享
	 * 
	 * @param eventId
	 */
	public void shareDelete(String eventIdentity, final String eventId) {
		// The identity goes into the URL path, and the device id is sent as udid.
		String url = "http://www.calendar-sync.example/smartv-web/schedule/"
				+ eventIdentity + "/quit";
		AjaxParams params = new AjaxParams();
		params.put("udid", Utils.getDeviceId(context));
		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				LogUtil.d("WebSockerService", t.toString());
				// Quotes in the id are doubled inside the where text; for example, id 57 gives
				// eventId='57'.
				finalDb.deleteById(ShareEventReceipt.class, "eventId='"
						+ eventId.replace("'", "''") + "'");
				// 删除成功
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A failure only shows a toast and leaves the local receipt in place.
				Toast.makeText(context, "网络状况不好，请稍后再试",
						Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * <p>
	 * 将同步回执的信息发送给服务器
	 * <ul>
	 * <li>触发条件：日历同步成功</li>
	 * </ul>
	 */
	private void SendReceipt(String eventIdentity, String sid) {
		AjaxParams params = new AjaxParams();
		params.put("udid", Utils.getDeviceId(context));
		params.put("sid", sid);
		params.put("eventIdentity", eventIdentity);
		LogUtil.d("SendReceipt", eventIdentity);
		LogUtil.d("SendReceipt", sid);
		LogUtil.d("SendReceipt", Utils.getDeviceId(context));
		String url = "http://www.calendar-sync.example/smartv-web/app/invite/receipt";
		// Nothing is retried; a failure only shows a toast.
		finalHttp.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				LogUtil.d("SendReceipt", t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, "网络状况不好，请稍后再试",
						Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * 下载分享对方日历的附件
	 * 
	 * @param url
	 */
	private void downloadAttach(String url, final String eventId) {
		// Makes sure the image folder exists before a file is created in it.
		Utils.createSDCardDir(targetDir);
		// The file name comes from Utils.getNowStr plus a .jpg suffix; an existing file with that
		// name is deleted and recreated empty before the download writes into it.
		final String attachPath = targetDir + "/" + Utils.getNowStr() + ".jpg";
		File outputImage = new File(attachPath);
		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalHttp.download(url, attachPath,
				new AjaxCallBack<File>() {

					@Override
					public void onSuccess(File t) {
						super.onSuccess(t);
						AttachmentImage attach = new AttachmentImage();
						// Parses the local event id as a long for the attachment record (for
						// example 57) and saves the path that was computed before the download.
						attach.setEventId(Long.parseLong(eventId));
						attach.setPath(attachPath);
						finalDb.save(attach);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}
}
