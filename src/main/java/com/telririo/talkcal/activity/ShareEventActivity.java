/*
 * Hosts the bundled invite page in a WebView and connects it to the server that records event
 * shares. The event comes from static fields on Setting, and the first contact list comes from the
 * launching intent. The page reads and replaces that list through the AndroidFunction bridge.
 * Every share route (platform friends as type 0, SMS as type 1, WeChat as type 2) goes through
 * sendEventInvite, which posts the event, stores the returned receipt and then acts on the route.
 * Friend picking is handed to ShareMembersActivity through shareSkip or getAllMemberList, and a
 * 1013 result from it is pushed back into the page through refreshData.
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.talkcal.model.CalMemberList;
import com.telririo.talkcal.model.CalendarEvent;
import com.telririo.talkcal.model.CallBackInfo;
import com.telririo.talkcal.model.ShareEventReceipt;
import com.telririo.talkcal.model.ShareListCallBack;
import com.telririo.talkcal.model.TalkCalContact;
import com.telririo.talkcal.utils.JsonTools;
import com.telririo.talkcal.utils.LogUtil;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.WeChatUtil;
import com.telririo.talkcal.utils.afinal.FinalDb;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEventActivity extends Activity {
	private WebView showWebView;
	private ArrayList<TalkCalContact> talkCalContacts;
	/**
	 * Same object as the activity, so inner callbacks can use it for Toasts, the device id and the
	 * database without qualifying this.
	 */
	private Context context = this;//上下文
	private FinalHttp finalHttp;
	private FinalDb db;
	private Intent intent;
	private ContentValues event;
	private CalendarEvent calEvent;
	/**
	 * JSON form of calMemberList, rebuilt just before each launch of ShareMembersActivity and
	 * passed as its inviteeList extra.
	 */
	private String allMemberList;
	private final String TAG = ShareEventActivity.class.getSimpleName();
	private WeChatUtil weChat;
	/**
	 * Holds both the shared list and the full contact list for the activity's lifetime, so a list
	 * set by one shareSkip or getAllMemberList call is still present on the next.
	 */
	private CalMemberList calMemberList;
	//默认从asset栏中加载出来的主列表界面
	private String url = "file:///android_asset/html/invite.htm?os=1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The event is read from static fields, not from the intent, so Setting.event and
		// Setting.calEvent must be set before this activity starts; every share route dereferences
		// calEvent.
		event = Setting.event;
		calEvent = Setting.calEvent;
		calMemberList = new CalMemberList();
		
		setContentView(R.layout.share_event_layout);
		intent = getIntent();
		// getExtras() is dereferenced directly, so the launching intent must carry a
		// talkCalContact extra holding an ArrayList.
		talkCalContacts = (ArrayList<TalkCalContact>) intent.getExtras().get("talkCalContact");
		finalHttp = new FinalHttp();
		db  = FinalDb.create(context, Setting.DB_NAME);
		weChat = WeChatUtil.getInstance(context);
		init();
	}

	private void init() {
		showWebView = (WebView) findViewById(R.id.webview_share_event);
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);  
	    
		showWebView.getSettings().setLightTouchEnabled(true);  
		showWebView.getSettings().setJavaScriptEnabled(true);  
		// In cache-only mode the WebView does not fetch page resources from the network.
		showWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		// Page scripts reach the @JavascriptInterface methods below as window.AndroidFunction.
		showWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction"); 
		showWebView.setBackgroundColor(Color.TRANSPARENT);
		showWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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
	/**
	 * 处理Android与js之间的交互方法
	 */
	public class JavaScriptInterface { 
		Context mContext;  
		    
		JavaScriptInterface(Context c) {  
			mContext = c;
	    }
		//点击完成，返回上一界面
	    @JavascriptInterface
	    public void getData(){
	    	// back=1 marks a plain exit, unlike the exit after a successful type 0 invite, which
	    	// sets back=0 and adds the list.
	    	intent.putExtra("back", 1);
	    	// The original launching intent is returned, so its talkCalContact extra goes back to
	    	// the caller as well.
	    	setResult(1013, intent);
	    	finish();
	    }
	    //调用Android发送短信邀请
	    @JavascriptInterface
	    public void getSMSData(){
	    	// Type 1 posts the event without ssids, and the SMS screen opens only after the server
	    	// returns a share URL.
	    	sendEventInvite(1, null);
	    }
	    //将邀请列表转换成json字符串，供js获取
	    @JavascriptInterface
	    public String getParticipationData(){
	    	// A null list becomes "[]", so the page always receives a valid JSON array.
	    	return talkCalContacts == null? "[]":JsonTools.gson.toJson(talkCalContacts);
	    }
	    //接收js返回的邀请列表，开始邀请，提交服务器
	    @JavascriptInterface
	    public void getParticipationData(String inviteList){
    		LogUtil.d("InviteList", inviteList);
	    	// The page's selection replaces the whole list, and the type 0 invite then sends the
	    	// userIds of these contacts as ssids.
	    	talkCalContacts = JsonTools.gson.fromJson(inviteList,
			  		new TypeToken<ArrayList<TalkCalContact>>() {
			}.getType());
			sendEventInvite(0, null);
	    }
	    //调用分享界面
	    @JavascriptInterface
	    public void shareSkip(final int flag, final String type, final String json){
	    	// The server-side key is the device id and the local event id joined by an underscore,
	    	// so device abc and event 42 give abc_42. sendEventInvite builds the same key.
	    	String eventId = Utils.getDeviceId(context) + "_"
	                + calEvent.getEventId();
	    	String url = "http://www.calendar-service.example/smartv-web/schedule/" + eventId + "/share_list/v2";
	    	System.out.println(url);
			// Fetches who already has the event before the picker is shown. The callback runs
			// later, so flag, type and json are captured as finals.
			finalHttp.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						// Only a response with a result key overwrites the shared list. A parse
						// error is logged, and the flow continues with whatever list is already
						// held.
						if(jsonObject.has("result")){
							ShareListCallBack callBack = JsonTools.fromJson(t.toString(),
									ShareListCallBack.class);
							calMemberList.setSharedMemberList(callBack.getResult().getInviteeList());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ArrayList<TalkCalContact> sharedList = null;
					// A non-empty list from the page wins over the server's list because it is set
					// afterwards.
					if(json!=null &&  !json.isEmpty()){
				  		sharedList = JsonTools.gson.fromJson(json,
				  		  		new TypeToken<ArrayList<TalkCalContact>>() {
				  			}.getType());
					}
					if(sharedList != null && sharedList.size()!=0){
						calMemberList.setSharedMemberList(sharedList);
					}
					// For ssrl, the full contact list is fetched first, and getAllMemberList opens
					// the picker itself. For favorite, the picker opens with what is held now. Any
					// other type does nothing.
					if(type.equals("ssrl")){//调用通讯录
						
						getAllMemberList(flag);
					}else if(type.equals("favorite")){// 调用最爱列表
						allMemberList = JsonTools.gson.toJson(calMemberList);
						// The picker is skipped when both lists are empty.
						if(calMemberList.getAllMemberList().size() == 0 && calMemberList.getSharedMemberList().size() == 0){
							Toast.makeText(context, "您还没有好友使用说说日历", Toast.LENGTH_LONG).show();
						}else{
							Intent intent = new Intent(ShareEventActivity.this, ShareMembersActivity.class);
							intent.putExtra("inviteeList", allMemberList);
							intent.putExtra("flag", flag);
							// onActivityResult checks only the result code, not request code 50.
							startActivityForResult(intent, 50);
						}
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Toast.makeText(ShareEventActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
				}
			});
	    	
	    }
	    
	    //请求最近邀请人列表
	    @JavascriptInterface
	    public void getFavoriteList(){
	    	String url = "http://www.calendar-service.example/smartv-web/schedule/"
					+ Utils.getDeviceId(context) + "/latest_invitee";
	    	
	    	finalHttp.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onFailure(Throwable t, int errorNo,
						String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}
			});
	    }
	    public void returnFavoriteList(){
	    	showWebView.loadUrl("javascript:returnFavoriteList");
	    }
	    //获取分享微信的内容
	    @JavascriptInterface
	    public void getWeChatData(){
	    	String title = calEvent.getTitle();
	    	long startTime = calEvent.getStartDate();
	    	long endTime = calEvent.getEndDate();
	    	Date start = new Date(startTime);  
	    	Date end = new Date(endTime);
	    	// SimpleDateFormat uses the device's default locale and time zone, so the text follows
	    	// local time.
	    	SimpleDateFormat timeFormater = new SimpleDateFormat("yyyy年MM月dd日");
	    	String startDate = timeFormater.format(start);
	    	String endDate = timeFormater.format(end);
	    	
	    	timeFormater = new SimpleDateFormat("HH时mm分");
	    	String starttime = timeFormater.format(start);
	    	String endtime = timeFormater.format(end);
	    	String detail = "事项："+title + "\n时间："+startDate+" ";
	    	
	    	// For a same-day event from 09时00分 to 10时30分, the text ends with a new line, a tab and
	    	// 09时00分~10时30分. Otherwise the start time follows the start date, and the end date and
	    	// time go on a second line after a tilde.
	    	if(startDate.equals(endDate)){
	    		detail +="\n\t" +starttime+"~"+endtime;
	    	}else{
	    		detail +=starttime+"\n\t~\t"+endDate +" "+endtime;
	    	}
	    	
	    	// The text is passed on so it can be sent together with the share URL that the server
	    	// returns.
	    	sendEventInvite(2, detail);
	    }
	    
	    @JavascriptInterface
	    public void showLog(String text){
	    	Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	    }
	    
	} 
	
	
	/**
	 * 通过网络请求获取全部好友列表
	 */
	public void getAllMemberList(final int flag){
		// Sends pageSize=1000 to fetch the device's contacts in one request, then opens the picker
		// under the same empty-list rule as shareSkip.
		String deviceId = Utils.getDeviceId(this);
		String url = "http://www.calendar-service.example/smartv-web/sys/contact/" + deviceId;
		AjaxParams params = new AjaxParams();
		params.put("pageSize", "1000");
		finalHttp.get(url, params,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				CallBackInfo callBack = JsonTools.fromJson(t.toString(),CallBackInfo.class);
				// Code 1 is treated as a phone not yet bound, as the Toast says, and no list is
				// stored. Any other code is taken as success.
				if(callBack.getCode() ==1 ){
					 Toast.makeText(context, "未绑定手机无法使用说说通讯录，请在辅助功能中进行绑定",
		                        Toast.LENGTH_LONG).show();
				}else{
					calMemberList.setAllMemberList(callBack.getResult());
					allMemberList = JsonTools.gson.toJson(calMemberList);
					LogUtil.d("AllMember", allMemberList);
					if(calMemberList.getAllMemberList().size() == 0 && calMemberList.getSharedMemberList().size() == 0){
						Toast.makeText(context, "您还没有好友使用说说日历", Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent(ShareEventActivity.this, ShareMembersActivity.class);
						intent.putExtra("inviteeList", allMemberList);
						intent.putExtra("flag", flag);
						startActivityForResult(intent, 50);
					}
					
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo,
					String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(ShareEventActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 提交邀请列表
	 */
	public void sendEventInvite(final int type, final String detail) {
		// 提交邀请列表
		final String eventId = Utils.getDeviceId(context) + "_"
				+ calEvent.getEventId();
		// Comma-joined userIds. Contacts without one are skipped, so ids 7, null and 9 build
		// "7,9," and the trim below gives "7,9".
		String ssids = "";
		final String udid = Utils.getDeviceId(context);
		LogUtil.d("eventid", eventId);
		if(type == 0){
			for (TalkCalContact c : talkCalContacts) {
				if (c.getUserId() != null)
					ssids += c.getUserId() + ",";
			}
		}
		// Only the final separator is removed; an empty string stays empty.
		if (ssids.endsWith(","))
			ssids = ssids.substring(0, ssids.length() - 1);
		AjaxParams params = new AjaxParams();
		// Only type 0 sends ssids; SMS and WeChat shares post the event fields alone.
		if(type == 0)
			params.put("ssids", ssids);
		params.put("title", calEvent.getTitle());

		params.put("remarks", calEvent.getDescription());
		// allDay is sent as "1" or "0", and the start and end times as the raw long values from
		// calEvent.
		params.put("allDay", calEvent.isAllDay() ? "1" : "0");
		params.put("start_time", String.valueOf(calEvent.getStartDate()));
		params.put("end_time", String.valueOf(calEvent.getEndDate()));
		params.put("eventIdentity", eventId);
		params.put("udid", udid);
		LogUtil.d("eventId", eventId);
		finalHttp.post("http://www.calendar-service.example/smartv-web/schedule/app/invite", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						try {
							
							// Code 0 means success, and any other code shows the server's msg
							// text. A missing key or a body that is not JSON throws JSONException,
							// which is only logged.
							JSONObject json = new JSONObject(t.toString());
							int code = json.getInt("code");
							if(code == 0){
								JSONObject obj = json.getJSONObject("result");
								String sid = obj.getString("sid");
									
								// The receipt links the local event and calendar to the server's
								// sid and share URL. It is saved through Utils.dealWithReceipt
								// before the route-specific step, so it is kept even if the SIM
								// check below fails.
								final ShareEventReceipt receipt = new ShareEventReceipt();
								receipt.setCalendarId(calEvent.getCalendarId());
								receipt.setShareUrl(obj.getString("url"));
								receipt.setEventId(String.valueOf(calEvent
										.getEventId()));
								receipt.setSid(sid);
								Utils.dealWithReceipt(db, receipt.getEventId(),
										receipt);
								switch(type){
							  	  	case 0:// 邀约平台好友的方式
										Toast.makeText(context, "分享状态更新成功！",
												Toast.LENGTH_SHORT).show();
										
										// Returns back=0 with the updated list so the caller
										// learns which friends were invited, then closes.
										intent.putExtra("back", 0);
								    	intent.putExtra("list", talkCalContacts);
								    	setResult(1013, intent);
								    	finish();
										break;
									case 1:// 通过短信的方式邀请
										TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
										// SMS needs a usable SIM. An absent or unknown state only
										// shows a notice, and no compose screen opens.
										int state = manager.getSimState();
										if (state == TelephonyManager.SIM_STATE_ABSENT
												|| state == TelephonyManager.SIM_STATE_UNKNOWN) {
											Toast.makeText(context,
													"请确认sim卡是否插入或者sim卡暂时不可用！",
													Toast.LENGTH_LONG).show();
										} else {
											// This local Intent shadows the intent field, so the
											// launching intent is left unchanged.
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_SENDTO);
											// smsto: with no number opens a compose screen where
											// the user picks recipients. The body is the share URL
											// followed by the event title.
											intent.setData(Uri.parse("smsto:"));
											intent.putExtra(
													"sms_body",
													receipt.getShareUrl()
															+ "   ——来自说说日历的日程分享: "
															+ calEvent.getTitle());
											startActivity(intent);
										}
										break;
									case 2://通过微信分享
										
										// Sends the detail text built by getWeChatData together
										// with the server's share URL through WeChatUtil.
										weChat.sendTextRequest(detail, receipt.getShareUrl(), 0, "说说日历");
										break;
							  	}
							}else{
								Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// Any transport failure shows a network error, and no receipt is stored.
						Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, so only 1013 (the picker opened with flag 1) is handled.
		// 1012 and a back press, which sets no result, fall through.
		switch (resultCode) {
		case 1013:
			// backData is a JSON array of contacts. It replaces talkCalContacts, so a later type 0
			// invite uses the new selection.
			String backData = data.getExtras().getString("backData");
			talkCalContacts= JsonTools.gson.fromJson(backData, new TypeToken<ArrayList<TalkCalContact>>() {
			}.getType());
			// 以转义后的字符串字面量传给js，避免数据中的引号破坏脚本
			showWebView.loadUrl("javascript:refreshData(" + JSONObject.quote(backData) + ")");
			break;
		}
	}
}
