/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns it from
 * anywhere afterwards.
 */
package com.telririo.talkcal.activity;

import android.app.Application;

public class TalkCalApp extends Application {
	//定义app
	private static TalkCalApp instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//app 赋值
		instance = this;
	}
	
	//获取app实例
	public static TalkCalApp getInstance(){
		return instance;
	}
}
