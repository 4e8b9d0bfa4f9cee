/*
 * Shows the stored bound phone number with a "+86" prefix and unbinds it from this device.
 * enbindDeviceAndPhone posts the cached device ID to the unbinding endpoint while the button is
 * disabled. On code 0 it clears the bind status and number in preferences and finishes with result
 * 1011. It reads the preference keys that the SMS confirm screen writes.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import org.json.JSONObject;

public class SMSEnbingActivity extends Activity{
 
	private Context context = this;
	private Button enbindBtn, backBtn;
	private TextView phoneText;
	private String phoneNum, deviceId;
	private FinalHttp finalHttp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_enbing_layout);
		init();
		setListener();
	}
	
	private void init(){
		enbindBtn = (Button)findViewById(R.id.enbind_btn);
		backBtn = (Button)findViewById(R.id.btn_back);
		phoneText = (TextView)findViewById(R.id.phone_detail_label);
		// The number and device ID are read once, when the screen is created.
		phoneNum = SpUtils.getBindInfo("mobile_detail");
		deviceId = SpUtils.getDeviceInfo("device_id");
		phoneText.setText("+86"+phoneNum);
		finalHttp = new FinalHttp();
	}
	
	private void setListener(){
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(1011);
				finish();
			}
		});
		
		enbindBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot send another request; both callbacks enable it
				// again.
				enbindBtn.setClickable(false);
				enbindDeviceAndPhone();
			}
		});
		
		
	}
	private void enbindDeviceAndPhone(){
		AjaxParams params = new AjaxParams();
		params.put("deviceUUID", deviceId);
		finalHttp.post("http://www.calendar-service.example/smartv-web/schedule/mobile/unbinding", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						// Enabled again before parsing, so a malformed reply cannot leave the
						// button dead.
						enbindBtn.setClickable(true);
						try {
							JSONObject result = new JSONObject(t.toString());
							int code = result.getInt("code");
							String msg = result.getString("msg");
							// Code 0 clears the stored bind status and number and closes the
							// screen; code 1 only shows the server message and stays; other codes
							// are ignored.
							switch (code) {
							case 0:
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								SpUtils.setBindInfo("mobile_bind_status", "");
								SpUtils.setBindInfo("mobile_detail", "");
								setResult(1011);
								finish();
								break;
							case 1:
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								break;

							default:
								break;
							}

						} catch (Exception e) {
							// A reply that does not parse is only logged, and the screen stays
							// open.
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						enbindBtn.setClickable(true);
						// On a network failure the screen stays open with the button enabled, so
						// the user can try again.
						Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}
	
	
	
	
}
