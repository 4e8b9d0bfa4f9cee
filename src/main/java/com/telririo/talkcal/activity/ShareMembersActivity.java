/*
 * Shows a friend-picker page from the app's assets and returns the chosen list to the activity
 * that opened it. The opener's inviteeList JSON is handed to the page unchanged through getData.
 * The save button runs the page's getSharedListFun, and a selection passed to getBackData is
 * returned as the backData extra, with result code 1012 for flag 0 or 1013 for flag 1.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 分享选择好友
 */
public class ShareMembersActivity extends Activity {
	private WebView memberListWebView;
	private String url = "file:///android_asset/html/ssrl_address_book.htm?os=1";
	/**
	 * JSON passed in as the inviteeList extra; the page receives it as is.
	 */
	private String invitee_list;
	private Button backBtn,saveBtn;
	private String backData;
	/**
	 * Set by the opener; it chooses the result code in getBackData.
	 */
	private int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharemember_layout);
		invitee_list = getIntent().getExtras().getString("inviteeList");
		flag = getIntent().getExtras().getInt("flag");
		init();
		setListener();
	}
	
	private void init() {
		backBtn = (Button)findViewById(R.id.btn_back);
		saveBtn = (Button)findViewById(R.id.btn_save);
		memberListWebView = (WebView)findViewById(R.id.wv_memberlist);
		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
		memberListWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction"); 
		memberListWebView.getSettings().setLightTouchEnabled(true);  
		memberListWebView.getSettings().setJavaScriptEnabled(true);  
		memberListWebView.setBackgroundColor(Color.TRANSPARENT);
		memberListWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		memberListWebView.loadUrl(url);
		memberListWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		
	}
	
	/**
	 * 设置监听事件
	 */
	private void setListener() {
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only triggers page script; the selection arrives asynchronously through
				// getBackData, not here.
				memberListWebView.loadUrl("javascript:getSharedListFun()");
			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without setting a result, so the opener gets a cancel with no data.
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so MobclickAgent can time this screen's sessions.
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/**
	 * 处理Android与js之间的交互
	 */
	public class JavaScriptInterface { 
		Context mContext;  
		    
		JavaScriptInterface(Context c) {  
			mContext = c;
	    }
		
		@JavascriptInterface
	    public String getData(){
			return invitee_list;
	    }
		
		@JavascriptInterface
		public void getBackData(String data){
			backData = data;
			// Any flag other than 0 or 1 stores the data but leaves the screen open.
			if(flag == 0){
				Intent intent = new Intent();
				intent.putExtra("backData", data);
				setResult(1012, intent);
				finish();
			}else if(flag == 1){
				Intent intent = new Intent();
				intent.putExtra("backData", data);
				setResult(1013, intent);
				finish();
			}
		}
	}
}
