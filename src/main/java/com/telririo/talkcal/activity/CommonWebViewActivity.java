/*
 * Shows a web page in a WebView, built from a fixed base address plus the "type" intent extra and
 * the device id. The page's JavaScript can close the screen or share to WeChat through an object
 * named AndroidFunction. onCreate finishes the url before init sets up the WebView and loads it.
 * The Back key steps back through the page history before it leaves the activity.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telririo.talkcal.utils.Utils;
import com.telririo.talkcal.utils.WeChatUtil;

public class CommonWebViewActivity extends Activity{
	
	private WebView showWebView;
	private Context context;
	private Intent intent;
	private String type;
	private String deviceId;
	private int fromWhere;
	
	/**
	 * The query ends with "type=", so onCreate completes it by appending the type and the udid
	 * parameter.
	 */
	private String url = "http://www.calendar-app.example/smartv-static/template/index.html?os=1&type=";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	    setContentView(R.layout.common_web_view_layout);
	    intent = getIntent();	    
	    deviceId = Utils.getDeviceId(this);
	    
	    fromWhere = intent.getIntExtra("from", 0);
	    
	    type = intent.getStringExtra("type");	    
	    // This runs once per instance, before init loads the page.
	    url += type+"&udid="+deviceId;
	    
		init();	

	}
	
	private void init(){
		showWebView = (WebView) findViewById(R.id.webview_common);
		
		JavaScriptInterface myJavaScriptInterface = 
                new JavaScriptInterface(this);  
        WebSettings webSetting = showWebView.getSettings();        
        webSetting.setJavaScriptEnabled(true);
        // The interface is registered before loadUrl, so the page can call it from its first load.
        showWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");  
        showWebView.setBackgroundColor(Color.TRANSPARENT);
        showWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webSetting.setDomStorageEnabled(true);
        // 8 MB
        webSetting.setAppCacheMaxSize(8388608L);

        // The app cache is kept in the application's cache directory.
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();  
        showWebView.getSettings().setAppCachePath(appCachePath);  
        showWebView.getSettings().setAllowFileAccess(true);  
        showWebView.getSettings().setAppCacheEnabled(true);  
        
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        showWebView.setWebViewClient(new WebViewClient(){
        	 
        });
        
        showWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged at verbose level with its line number and source.
                Log.v(
                	"webMsg" +
                	" at line" + 
                	consoleMessage.lineNumber() +
                	" sourceId " +
                	consoleMessage.sourceId(), 
                consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });  

        showWebView.loadUrl(url);

		
	}
	
	private void buildURL(){
	}
	
	// API exposed to the page's JavaScript as "AndroidFunction"
	public class JavaScriptInterface {
		  
        Context mContext;  
  
        /** Instantiate the interface and set the context */  
        JavaScriptInterface(Context c) {  
            mContext = c;  
        }  
  
        /**
         * Lets the page close this activity.
         */
        @JavascriptInterface  
        public void getData(){  
            finish();
        }
        
        @JavascriptInterface
        public void shareToWeChat(String content,String url,int type,String title){
        	WeChatUtil weChat = WeChatUtil.getInstance(context);        	
        	weChat.sendTextRequest(content, url, type, title);
        }
  
    }
	  
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back navigates within the page history while there is any; otherwise the default
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && showWebView.canGoBack()) {  
            showWebView.goBack();  
            return true;  
        }  
  
        return super.onKeyDown(keyCode, event);  
    }
	  
}
