/*
 * Puts one event in the phone calendar and builds a launch intent for the activity named by the
 * screen property, adding extras parsed from the extras property. It starts that activity through
 * Phone.launch, then prints its visible texts and page URLs and draws it into a PNG. Phone.setUp
 * has to come first, because both the insert and the launch use the context it returns. The main
 * looper is idled before anything is read, so work the screen posted while starting has already
 * run.
 */
package com.telririo.talkcal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the phone's part only (the calendar provider and server stand-ins, see Phone) and
 * launches the app under Robolectric.
 * mvn -B test -Dtest=TalkCalStart                       launcher screen
 * mvn -B test -Dtest=TalkCalStart -Dscreen=X -Dextras=k=v,k2=i:2   another screen, with the extras its
 *                                                       caller sends (i: marks an int)
 * The phone's calendar holds one event, tomorrow 10:00-11:00 (_id 1). It prints the texts on screen
 * and writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkCalStart {

	@Test
	public void start() throws Exception {
		Context app = Phone.setUp();
		// This is tomorrow at 10:00 in the default zone; seconds and milliseconds keep their
		// values from run time.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", "示例日程");
		event.put("dtstart", c.getTimeInMillis());
		// The end is one hour later, 3600000 ms after the start.
		event.put("dtend", c.getTimeInMillis() + 3600000);
		event.put("eventTimezone", TimeZone.getDefault().getID());
		app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
		String screen = System.getProperty("screen", "TalkCalActivity");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Only the launcher screen gets the launcher category; any other screen gets a plain MAIN
		// intent.
		if (screen.equals("TalkCalActivity"))
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("com.telririo.talkcal.activity", "com.telririo.talkcal.activity." + screen);
		// An unset extras property splits into one empty string, which has no '=' and is skipped,
		// so no extras are added. Example: "k=v,k2=i:2" gives the string extra k="v" and the int
		// extra k2=2.
		for (String extra : System.getProperty("extras", "").split(",")) {
			// The limit of 2 keeps any later '=' as part of the value.
			String[] kv = extra.split("=", 2);
			if (kv.length < 2)
				continue;
			if (kv[1].startsWith("i:"))
				intent.putExtra(kv[0], Integer.parseInt(kv[1].substring(2)));
			else
				intent.putExtra(kv[0], kv[1]);
		}
		// Class.forName throws for an unknown screen name, but the unchecked cast checks nothing
		// at run time.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Phone.launch(cls, intent).get();
		// A screen that finishes while it is being created has nothing to draw, so the run stops
		// after saying so.
		if (activity.isFinishing()) {
			System.out.println("== " + screen + " closed at once ==");
			return;
		}
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + screen + " ==");
		print(root);
		// The decor view is measured and laid out at exactly 480 by 800 pixels, the size of the
		// bitmap, so the drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; try-with-resources closes the stream even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/" + screen + ".png");
	}

	/**
	 * Walks the view tree depth-first and prints the text of each non-empty TextView and the last
	 * URL each WebView loaded. A view that is not VISIBLE is skipped along with its whole subtree.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof WebView)
			System.out.println("  [page] " + shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
