/*
 * Prepares the Robolectric phone for tests. It registers CalendarProviderStandIn under the
 * calendar authority, starts ServerStandIn, and fixes ANDROID_ID. Helpers then launch screens,
 * pump the main looper until background answers land, and read from the server or the calendar.
 */
package com.telririo.talkcal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import dalvik.system.CloseGuard;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CalendarProviderStandIn;
import standin.ServerStandIn;

/**
 * The phone's part, for tests and the start: the calendar provider and the servers the app talks to.
 */
public class Phone {

	public static final String DEVICE_ID = "a1b2c3d4e5f60718";

	public static Context setUp() throws Exception {
		CloseGuard.setEnabled(false);
		// The authority matches the content URIs in Setting, so the app's calendar reads and
		// writes reach this provider.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		ServerStandIn.start();
		ServerStandIn.reset();
		Context app = RuntimeEnvironment.getApplication();
		// Utils.getDeviceId stores this value on its first call, so tests can expect DEVICE_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		return app;
	}

	/** Starts a screen as the phone does: one that finishes in onCreate goes no further. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return controller;
	}

	/** Runs the main thread until the condition holds, as background answers arrive. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs everything posted so far, including FinalHttp's callbacks. The loop
			// repeats because answers arrive from other threads over time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Gives up after 10000 ms, sleeping 20 ms between checks.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Asks the server stand-in directly, as another user or a check would. */
	public static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// Reads the whole body and decodes it as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public static Cursor query(String url, String selection) {
		// Rows come sorted by _id in ascending order.
		return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(url), null, selection, null, "_id");
	}
}
