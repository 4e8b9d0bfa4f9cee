/*
 * Main screen with two actions: one opens the event list, and the other shows the settings popup.
 * In the popup, the help, about and version entries each open CommonWebViewActivity with a type
 * extra naming the page. Creating the screen also starts WebSocketService.
 */
package com.telririo.talkcal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telririo.talkcal.service.WebSocketService;
import com.telririo.talkcal.ui.pop.SettingPop;

public class TalkCalActivity extends Activity {

	private Button eventListBtn, settingBtn;
	private SettingPop settingPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recognizer_layout);
		init();
		setListener();
		//同步分享给本机的日程
		startService(new Intent(this, WebSocketService.class));
	}

	private void init() {
		eventListBtn = (Button) findViewById(R.id.btn_eventlist);
		settingBtn = (Button) findViewById(R.id.btn_setting);
		settingPop = new SettingPop(this, settingBtn);
	}

	private void setListener() {
		eventListBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(TalkCalActivity.this, EventListActivity.class));
			}
		});

		settingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				settingPop.ShowWin();
				// Listeners are set again each time the popup is shown; a new listener replaces
				// the old one, so repeated taps do not stack handlers.
				setWebEntry(settingPop.helpManualTv, "help");
				setWebEntry(settingPop.aboutTv, "about");
				setWebEntry(settingPop.checkVersionTv, "version");
			}
		});
	}

	//设置菜单的一项打开对应的网页
	private void setWebEntry(View entry, final String type) {
		entry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed before the web page opens.
				settingPop.dismiss();
				Intent intent = new Intent(TalkCalActivity.this, CommonWebViewActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
	}
}
