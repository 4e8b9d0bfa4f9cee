package com.telririo.talkcal.activity;

import android.app.Activity;
import android.os.Bundle;

public class TalkCalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
