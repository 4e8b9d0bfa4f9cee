/*
 * Hosts a local HTML category page in a WebView and serves it through a JavaScript bridge that
 * reads, creates, updates and deletes device calendars and fetches category members over HTTP.
 * Page calls enter through JavaScriptInterface, where calendar rows become CalCategory or
 * CategoryInfo objects and go back to the page as Gson JSON. Sharing chains two requests, first
 * the invitee list and then the full contact list, which fill the shared calMemberList before
 * ShareMembersActivity opens. That screen's reply comes back through onActivityResult into the
 * page's refreshData. Category detail arrives asynchronously: the HTTP callback stores JSON in the
 * json field, and the handler pushes it into getCDetail on the UI thread.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.telririo.talkcal.model.CalCategory;
import com.telririo.talkcal.model.CalCategoryShare;
import com.telririo.talkcal.model.CalMemberList;
import com.telririo.talkcal.model.CallBackInfo;
import com.telririo.talkcal.model.CategoryInfo;
import com.telririo.talkcal.model.TalkCalContact;
import com.telririo.talkcal.utils.CalendarUtil;
import com.telririo.talkcal.utils.JsonTools;
import com.telririo.talkcal.utils.LogUtil;
import com.telririo.talkcal.utils.Setting;
import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.afinal.FinalDb;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CalCategoryActivity extends Activity{
	private WebView categoryWebView;
	private String url="file:///android_asset/html/category.htm?os=1";
	/**
	 * Filled by getCategoryData and serialised whole; rows are appended on every call.
	 */
	private List<CalCategory> categories=new ArrayList<CalCategory>();
	private CalCategory category;
	private String allMemberList;
	/**
	 * Collects the shared list in shareSkip and the full contact list in getAllMemberList; both
	 * are serialised together and sent to ShareMembersActivity.
	 */
	private CalMemberList calMemberList;
	private CalCategoryShare categoryShare;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	/**
	 * Detail JSON written by the getCategoryInfo callback and read by the handler for message
	 * 1000; this field is the only hand-off between them.
	 */
	private String json;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.calcategory_layout);	
		finalHttp=new FinalHttp();
		calMemberList=new CalMemberList();
		categoryShare=new CalCategoryShare();
		finalDb=FinalDb.create(this, Setting.DB_NAME);
		init();
	}

	private void init(){
		categoryWebView=(WebView)findViewById(R.id.wv_category);
		JavaScriptInterface myJavaScriptInterface=new JavaScriptInterface(this);
		// Exposes the bridge to page scripts under the name AndroidFunction; only
		// @JavascriptInterface methods are callable, and JavaScript must be enabled for the page
		// to reach them.
		categoryWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
		categoryWebView.getSettings().setLightTouchEnabled(true);
		categoryWebView.getSettings().setJavaScriptEnabled(true);
		categoryWebView.setBackgroundColor(Color.TRANSPARENT); 
		categoryWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		categoryWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);				
				return true;
			}			
		});
		categoryWebView.loadUrl(url);
		
	}
	
	private String getcolorbyDecimal(String decString){
		String result="#ffffff";
		try{
			// Masking keeps only the low 24 RGB bits and drops the alpha byte, e.g. -16776961
			// masks to 255.
			long color=Long.parseLong(decString) & 0xffffff;
			if(color<16777216){
				result=Long.toHexString(color);
				int length=result.length();
				// Left-pads to six hex digits, so 255 gives ff, then 0000ff, and the method
				// returns #0000ff.
				for(int i=0;i<6-length;i++){
					result="0"+result;
				}
				result="#"+result;				
			}else {
				return result;
			}			
		}
		catch(NumberFormatException e){			
		}
		// A non-numeric or null value throws NumberFormatException, which leaves the white
		// default.
		return result;
	}
	
	/**
	 * The page calls these methods from a WebView bridge thread, not the UI thread, which is why
	 * detail results go through the handler.
	 */
	public class JavaScriptInterface{  
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}
		
		@JavascriptInterface
		public String getCategoryData(){		
			Uri calendars = Uri.parse(Setting.calendarURL);
			// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
			Cursor cur = managedQuery(calendars, null, null, null, null);		
			if (cur.getCount()>0) {			
				while (cur.moveToNext()) {
					category=new CalCategory();
					category.setcId(Integer.valueOf(cur.getString(cur.getColumnIndex("_id"))));
					category.setcName(cur.getString(cur.getColumnIndex("calendar_displayName")));
					category.setcColor(getcolorbyDecimal(cur.getString(cur.getColumnIndex("calendar_color"))));
					category.setcType("original");
					int calAccess=cur.getInt(cur.getColumnIndex("calendar_access_level"));
					// Levels at or below CAL_ACCESS_OVERRIDE are flagged not accessible;
					// contributor level and above are accessible.
					if(calAccess<=CalendarContract.Calendars.CAL_ACCESS_OVERRIDE){
						category.setAccessable(false);
					}else {
						category.setAccessable(true);
					}
					categories.add(category);
				}
			}
			return JsonTools.gson.toJson(categories);
		}
		
		@JavascriptInterface
		public void shareSkip(int flag, String id, String json){
			Utils.getDeviceId(CalCategoryActivity.this);		
			String url="http://calendar-sync.example/smartv-web/category/"+id+"/invitee_list";
			finalHttp.get(url, new AjaxCallBack<Object>() {	
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					CallBackInfo callBack=JsonTools.fromJson(t.toString(), CallBackInfo.class);					
					calMemberList.setSharedMemberList(callBack.getResult());
					// A non-empty json from the page overrides the server's invitee list; an empty
					// string keeps the server result.
					if(!json.isEmpty()){
						Type contactList = new TypeToken<ArrayList<TalkCalContact>>(){}.getType();
						ArrayList<TalkCalContact> tempList = JsonTools.gson.fromJson(json, contactList);
						calMemberList.setSharedMemberList(tempList);
					}
					// Runs only after the shared list is set, so the combined member object
					// carries both lists.
					getAllMemberList(flag);				
				}			
				@Override
				public void onFailure(Throwable t, int errorNo,
						String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Toast.makeText(CalCategoryActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
				}
			});
					
		}
				
		@JavascriptInterface
		public String createCalCategory(String calDisplayName, String color){
			String cid=null;
			CalendarUtil.createCalendar(CalCategoryActivity.this, calDisplayName, calDisplayName, Color.parseColor(color));
			Uri calendars = Uri.parse(Setting.calendarURL);
			String selection="calendar_displayName=?";
			System.out.println("selection: "+selection);
			Cursor cur = managedQuery(calendars, null, selection, new String[]{String.valueOf(calDisplayName)}, null);								
			if(cur.moveToFirst()){
				cid=cur.getString(cur.getColumnIndex("_id"));		
			}				
			return cid;
		}
		
		@JavascriptInterface
		public void updateCalCategory(int calId, String calDisplayName, String color){		
			CalendarUtil.updateCalendar(CalCategoryActivity.this, calId, calDisplayName, Color.parseColor(color));
		}
		
		@JavascriptInterface
		public void deleteCalCategory(int calId){
			CalendarUtil.deleteCalendar(CalCategoryActivity.this, calId);
		}
		
		@JavascriptInterface
		public void goBack(){			
			CalCategoryActivity.this.finish();		
		}
		
		@JavascriptInterface
		public void getCategoryInfo(int cid){
			System.out.println("cid: "+cid);
			final CategoryInfo categoryInfo=new CategoryInfo();
			Uri calendars=Uri.parse(Setting.calendarURL);
			String selection="_id="+cid;
			System.out.println("selection: "+selection);
			Cursor cur=managedQuery(calendars, null, selection, null, null);
			// If no calendar matches cid, the info has no name, colour or id, but the member
			// request still runs.
			if(cur.moveToFirst()){
				String name=cur.getString(cur.getColumnIndex("calendar_displayName"));
				String color=cur.getString(cur.getColumnIndex("calendar_color"));
				categoryInfo.setCid(cid);
				categoryInfo.setColor(getcolorbyDecimal(color));
				categoryInfo.setName(name);
			}
			String url="http://calendar-sync.example/smartv-web/category/"+cid+"/invitee_list";
			finalHttp.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					CallBackInfo info=JsonTools.fromJson(t.toString(), CallBackInfo.class);
					categoryInfo.setMemberList(info.getResult());
					// Stored in the shared field because the handler reads it when message 1000
					// arrives.
					json=JsonTools.gson.toJson(categoryInfo);	
					// Hands off to the handler so the WebView is touched only on the thread that
					// created it.
					handler.sendEmptyMessage(1000);
										
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo,
						String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					Toast.makeText(CalCategoryActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
				}
			});
		}	
		
	}
	
	/**
	 * Created with the activity on its main thread, so loadUrl here runs on the thread the WebView
	 * requires.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				 // The JSON is embedded in single quotes inside a javascript: URL and passed to
				 // the page function getCDetail.
				 categoryWebView.loadUrl("javascript:getCDetail('"+json+"')");				
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Requests up to 1000 contacts for this device id and stores them alongside the shared list.
	 * It then opens ShareMembersActivity with the combined JSON and flag under request code 40.
	 */
	public void getAllMemberList(final int flag){
		String deviceId=Utils.getDeviceId(this);	
		String url="http://calendar-sync.example/smartv-web/sys/contact/"+deviceId;
		System.out.println(url);
		AjaxParams params=new AjaxParams();
		params.put("pageSize", "1000");	
		finalHttp.get(url, params, new AjaxCallBack<Object>() {	
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				CallBackInfo callBack=JsonTools.fromJson(t.toString(), CallBackInfo.class);
				calMemberList.setAllMemberList(callBack.getResult());
				allMemberList=JsonTools.gson.toJson(calMemberList);
				Intent intent=new Intent(CalCategoryActivity.this,ShareMembersActivity.class);				
				intent.putExtra("inviteeList", allMemberList);
				intent.putExtra("flag", flag);
				LogUtil.d("ALLMember", allMemberList);
				startActivityForResult(intent, 40);				
			}			
			@Override
			public void onFailure(Throwable t, int errorNo,
					String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(CalCategoryActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code; 1012 carries backData from the member
		// screen into the page's refreshData.
		switch (resultCode) {
		case 1012:			
			Bundle bundle=data.getExtras();
			String backData=bundle.getString("backData");
			categoryWebView.loadUrl("javascript:refreshData('"+backData+"')");
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports session start and end to the Umeng analytics agent, paired with onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
