/*
 * Binds a phone number to this device by checking a code sent over SMS. The user types an 11-digit
 * number. getIdentifier makes a 4-digit code, and setRequestToSMSServer posts the number and code
 * to the SMS service. When the service answers code 2, the screen switches to the verification
 * pane and starts a 180-second retry countdown. The typed code is compared with the generated code
 * in the app; on a match, bindPhoneAndDevice posts the device ID, number and code to the validate
 * endpoint, and on success it stores the bind state and finishes with result 1011. A Timer thread
 * posts a tick message to the handler once per second, so every countdown change to the views runs
 * on the UI thread.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.talkcal.utils.ParsingXMLElements;
import com.telririo.talkcal.utils.SpUtils;
import com.telririo.talkcal.utils.afinal.FinalHttp;
import com.telririo.talkcal.utils.afinal.http.AjaxCallBack;
import com.telririo.talkcal.utils.afinal.http.AjaxParams;

import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SMSConfirmatoryActivity extends Activity{

	/**
	 * True while the send pane is shown; it turns false only when the SMS service answers code 2,
	 * and initView reads it to pick the pane.
	 */
	private boolean isInSend = true;
	private LinearLayout sendIdentifierLin, checkIdentifierLin;
	
	private TextView countrySelectBtn, phoneDetailLabel, secondCountDownLabel,countDownTextLabel;
	private EditText countryIdLabel, phoneNumEditText, confirmIdLabel;
	private Button backBtn, commitBtn, commitCheckBtn;
	/**
	 * checker is the code made in the app and sent to the SMS service; recievedChecker is what the
	 * user typed, trimmed before it is compared.
	 */
	private String areaId = "", phoneNum = "", checker = "", recievedChecker = "", deviceId = "";
	private Context context;
	private LinearLayout tryAgainLin;
	private FinalHttp finalHttp;
	/**
	 * Seconds left before a resend is allowed; resetCountDown sets it back to 180, and each
	 * handler tick takes one off.
	 */
	private int countDown = 180;
	/**
	 * Set true only when the countdown reaches zero, and false again by resetCountDown; it gates
	 * the retry touch listener.
	 */
	private boolean retryClickable = false;
	
	//倒计时通知常量
	private static final int COUNTDOWN = 1000;
	private Timer timer;
	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread even though the ticks come from the Timer thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNTDOWN:
				countDown -- ;
				secondCountDownLabel.setText(countDown + "");
				// Only at exactly zero does the seconds label hide and the text turn into a blue,
				// tappable resend prompt.
				if(countDown == 0){
					secondCountDownLabel.setVisibility(View.GONE);
					countDownTextLabel.setText("重新发送");
					retryClickable = true;
					countDownTextLabel.setTextColor(context.getResources().getColor(R.color.little_soft_blue));
				}
				
				break;

			}
		};
	};

	/**
	 * startCountDown replaces this task with a new one every time it schedules.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			handler.sendEmptyMessage(COUNTDOWN);
		}
	};
	
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_confirmatory_layout);
		// init must run first, because setListener and initView both use the views it looks up.
		init();
		setListener();
		initView();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer thread so no further ticks are posted to the handler after the activity
		// is gone.
		if(timer != null){
			timer.cancel();
		}
		super.onDestroy();
	}

	private void init(){
		context = this;
		backBtn = (Button)findViewById(R.id.btn_back);
		commitBtn = (Button)findViewById(R.id.btn_commit);
		commitCheckBtn = (Button)findViewById(R.id.id_check_btn);
		sendIdentifierLin = (LinearLayout)findViewById(R.id.send_identifier_Lin);
		checkIdentifierLin = (LinearLayout)findViewById(R.id.check_identifier_lin);
		countrySelectBtn = (TextView)findViewById(R.id.country_select_btn);
		phoneDetailLabel = (TextView)findViewById(R.id.phone_detail_label);
		secondCountDownLabel = (TextView)findViewById(R.id.second_countdown_label);
		countDownTextLabel = (TextView)findViewById(R.id.countdown_text_label);
		countryIdLabel = (EditText)findViewById(R.id.country_id_label);
		phoneNumEditText = (EditText)findViewById(R.id.phone_num_label);
		confirmIdLabel = (EditText)findViewById(R.id.confirm_id_label);
		tryAgainLin = (LinearLayout)findViewById(R.id.try_again_lin);
		
		finalHttp = new FinalHttp();
	}
	
	private void initView(){
		if(isInSend){
			sendIdentifierLin.setVisibility(View.VISIBLE);
			checkIdentifierLin.setVisibility(View.GONE);
		}else{
			sendIdentifierLin.setVisibility(View.GONE);
			checkIdentifierLin.setVisibility(View.VISIBLE);
			// The area code and number are joined with no separator, e.g. "+86" and "13812345678"
			// show as "+8613812345678".
			phoneDetailLabel.setText(areaId + phoneNum);
			resetCountDown();
		}
	}
	
	/**
	 * Puts the retry prompt back into its gray waiting state, resets the count to 180 and restarts
	 * the timer. It is reached through initView after each successful send, including a resend.
	 */
	private void resetCountDown(){
		secondCountDownLabel.setVisibility(View.VISIBLE);
		countDownTextLabel.setTextColor(context.getResources().getColor(R.color.gray_line_bg_color));
		countDown = 180;
		secondCountDownLabel.setText(countDown + "");
		countDownTextLabel.setText("秒后重试");
		retryClickable = false;
		startCountDown();
	}
	
	private void setListener(){
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button always returns 1011, whether or not a bind happened.
				setResult(1011);
				finish();
			}
		});
		
		commitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断条件，这次可能是发邀请码，或者验证邀请码
				if(isInSend){
					phoneNum = phoneNumEditText.getText().toString();
					areaId = countryIdLabel.getText().toString();
					// Only the length is checked, e.g. a 10-digit entry shows a toast and sends no
					// request; the area code is not checked.
					if(phoneNum.length() != 11){
						Toast.makeText(context, "请输入11位手机号", Toast.LENGTH_SHORT).show();
					}else{
						// getIdentifier must run first, because the request sends the checker it
						// sets.
						getIdentifier();
						setRequestToSMSServer();
					}
				}else{  
					recievedChecker = confirmIdLabel.getText().toString();
					// The check is done in the app against the code that was sent; only a match
					// goes on to the server bind.
					if(recievedChecker.trim().equals(checker)){
						//验证成功
						Toast.makeText(context, "验证成功正在绑定...", Toast.LENGTH_SHORT).show();
						bindPhoneAndDevice();
					}else {
						Toast.makeText(context, "验证失败，请重新输入", Toast.LENGTH_SHORT).show();
						confirmIdLabel.setText("");
					}
				}
			}
		});
		
		// A touch listener rather than a click listener: on press the prompt turns gray, and on
		// release it turns blue again and resends. Returning true takes the whole gesture, so the
		// release event arrives. The countdown restarts only if the resend gets code 2.
		tryAgainLin.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(retryClickable){
						countDownTextLabel.setTextColor(context.getResources().getColor(R.color.gray_line_bg_color));
					}
					break;
				case MotionEvent.ACTION_UP:
					if(retryClickable){
						countDownTextLabel.setTextColor(context.getResources().getColor(R.color.little_soft_blue));
						getIdentifier();
						setRequestToSMSServer();
					}
					break;
				}
				return true;
			}
		});
		
		// Checks the code the same way as the commit button's verification branch.
		commitCheckBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recievedChecker = confirmIdLabel.getText().toString();
				if(recievedChecker.trim().equals(checker)){
					//验证成功
					Toast.makeText(context, "验证成功正在绑定...", Toast.LENGTH_SHORT).show();
					bindPhoneAndDevice();
				}else {
					Toast.makeText(context, "验证失败，请重新输入", Toast.LENGTH_SHORT).show();
					confirmIdLabel.setText("");
				}
			}
		});
		
		
	}
	
	private void startCountDown(){
		// Cancels any earlier timer so that two timers never count down at once.
		if(timer != null){
			timer.cancel();
		}
		// A daemon timer, so it cannot keep the process alive.
		timer = new Timer(true);
		// 已调度过的TimerTask不能再次调度，每次使用新的任务
		task = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(COUNTDOWN);
			}
		};
		// The first tick comes after one second and then one per second, so reaching zero takes
		// 180 ticks.
		timer.schedule(task, 1000, 1000);
	}
	
	/**
	 * Reuses the stored code for 10 minutes from when it was first made, and makes a new one after
	 * that. Example: made at minute 0, a resend at 9m59s gives timeDiff 9 and the same code; at
	 * 10m it gives 10, a new code and a new timestamp. A reuse does not move the timestamp.
	 */
	private void getIdentifier() {
		long nowmill = Calendar.getInstance().getTimeInMillis();
		String lastTime = SpUtils.getCheckIdentifier("timemill");
		Random rand = new SecureRandom();
		// An empty stored timestamp means no code has been stored yet.
		if (lastTime.equals("")) {
			// nextInt(9000) gives 0 to 8999, so adding 1000 always gives four digits, 1000 to
			// 9999.
			checker = String.valueOf(rand.nextInt(9000) + 1000);
			SpUtils.setCheckIdentifier("identifier", checker);
			SpUtils.setCheckIdentifier("timemill", nowmill + "");
		} else {
			// Integer division rounds down to whole minutes.
			int timeDiff = (int) ((nowmill - Long.parseLong(lastTime)) / (1000 * 60));
			if (timeDiff < 10) {
				checker = SpUtils.getCheckIdentifier("identifier");
			} else {
				checker = String.valueOf(rand.nextInt(9000) + 1000);
				SpUtils.setCheckIdentifier("identifier", checker);
				SpUtils.setCheckIdentifier("timemill", nowmill + "");
			}
		}
	}

	private void setRequestToSMSServer() {
		String finalUrlString = "http://www.calendar-service.example/smartv-web/sms";
		
		AjaxParams params = new AjaxParams();
		params.put("mobile", phoneNum);
		params.put("code", checker);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
				
				// The reply is JSON whose "msg" field holds an XML string; that XML is SAX-parsed
				// into a map, and the real "code" and "msg" are read from the map.
				JSONObject result = new JSONObject(t.toString());
				String message = result.getString("msg");
				
				StringReader read = new StringReader(message);
				//创建新的输入源SAX 解析器将使用 InputSource 对象来确定如何读取 XML 输入
				InputSource source = new InputSource(read);
				//创建一个新的SAXParserFactory实例并返回，以便生成一个SAXParser
		        SAXParserFactory spf = SAXParserFactory.newInstance();
		        //使用当前配置的工厂参数创建SAXParser的一个新实例。
		        SAXParser saxParser  = spf.newSAXParser();
		        ParsingXMLElements xmlHandler = new ParsingXMLElements();
                //将给定的 InputSource 解析为 XML，并且使用指定的处理器处理所有XML事件。
		        saxParser.parse(source,xmlHandler);
				Map<String, String> map = xmlHandler.getElement();
				// If the map has no "code", this throws; the general catch below logs it and no
				// toast appears.
				int code = Integer.valueOf(map.get("code"));
				String msg = map.get("msg");
				Log.v("msg", msg + code);
				// Only code 2 moves on to verification. For 400, 403 and 406 the server's own
				// message is shown; the other listed codes have fixed messages, and 0 or any
				// unknown code shows a general error.
				switch (code) {
				case 0:
					Toast.makeText(context, "错误，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, "邀请码发送成功！", Toast.LENGTH_SHORT).show();
					// Flipping the flag before initView makes it show the verification pane and
					// restart the countdown.
					isInSend = false;
					initView();
					break;
				case 400:
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					break;
				case 403:
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					break;
				case 406:
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					break;
				case 4085:
					Toast.makeText(context, "每个手机号每天只可发送五条短信！", Toast.LENGTH_SHORT).show();
					break;
				case 4010:
					Toast.makeText(context, "与上次发送间隔过短！", Toast.LENGTH_SHORT).show();
					break;
				case 4030:
					Toast.makeText(context, "您的手机号无法完成绑定，请更换手机号以重试", Toast.LENGTH_SHORT).show();
					break;
				case 4086:
					Toast.makeText(context, "与上次发送间隔过短！", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(context, "错误，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
				
				
			} catch (ParserConfigurationException e) {
		           e.printStackTrace();
		           } catch (SAXException e) {
		           e.printStackTrace();
		           } catch (IOException e) {
		           e.printStackTrace();
		           }
			  catch (Exception e) {
		           e.printStackTrace();
		           }

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// On a network failure only a toast is shown, so the user can press commit again.
				Toast.makeText(context, "错误，请重试", Toast.LENGTH_SHORT).show();
			}

		});

	}

	private void bindPhoneAndDevice() {
		// The device ID is cached in preferences; the first time, it comes from TelephonyManager,
		// or from the ANDROID_ID setting when that returns null.
		deviceId = SpUtils.getDeviceInfo("device_id");
		if (deviceId.length() == 0) {
			TelephonyManager TelephonyMgr = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = TelephonyMgr.getDeviceId();
			if (deviceId == null) {
				deviceId = Settings.System.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			SpUtils.setDeviceInfo("device_id", deviceId);
		}
		
		AjaxParams params = new AjaxParams();
		params.put("deviceUUID", deviceId);
		params.put("mobile", phoneNum);
		// Sends the trimmed typed code, which has already matched checker.
		params.put("code", recievedChecker.trim());
		finalHttp.post("http://www.calendar-service.example/smartv-web/schedule/mobile/validate", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject result = new JSONObject(t.toString());
							int code = result.getInt("code");
							String msg = result.getString("msg");
							
							// Code 0 saves the bind status and number and finishes with 1011; code
							// 1 shows the server message and clears the input so the user can
							// retry; other codes do nothing.
							switch (code) {
							case 0:
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								SpUtils.setBindInfo("mobile_bind_status", "true");
								SpUtils.setBindInfo("mobile_detail", phoneNum);
								setResult(1011);
								finish();
								break;
							case 1:
								Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								confirmIdLabel.setText("");
								break;

							default:
								break;
							}
							 
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
						super.onFailure(t, errorNo, strMsg);
					}

				});
	}


	
	

}
