/*
 * Tests that alarm broadcasts delivered to AlarmReceiver post reminder notifications with the
 * given or default content and mark them active in ReminderSettings. Also tests that Loader starts
 * as the launcher activity and requests the notification permission.
 */
package com.selbero.azimov.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.adobe.adobemax.R;
import com.selbero.azimov.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.ReminderSettings;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = context.getSystemService(NotificationManager.class);

	private void deliver(Intent intent) {
		// Targets AlarmReceiver explicitly, then idles the main looper so onReceive has run before
		// any assertion.
		context.sendBroadcast(intent.setClass(context, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that reminder id is posted with this title and text, the app's icon, and opens Loader. */
	private void assertReminder(int id, String title, String text) {
		Notification notification = shadowOf(manager).getNotification(id);
		assertNotNull("notification " + id, notification);
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
		// Checks both the icon id and that it resolves to a real drawable.
		assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
		assertNotNull(context.getDrawable(notification.getSmallIcon().getResId()));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Loader.class.getName(), opened.getComponent().getClassName());
		// Active state is kept by request code, which these tests treat as the notification id.
		assertTrue(ReminderSettings.isActive(id));
	}

	@Test
	public void eachAlarmPostsItsReminderAndMarksItActive() {
		deliver(new Intent().putExtra("requestCode", 7).putExtra("title", "Keynote").putExtra("subtitle", "Hall A, 9:00"));
		deliver(new Intent().putExtra("requestCode", 12).putExtra("title", "Lunch").putExtra("subtitle", "Terrace"));

		// The distinct request codes 7 and 12 give two notifications; a repeated code would
		// replace the earlier notification instead.
		assertEquals(2, shadowOf(manager).size());
		assertReminder(7, "Keynote", "Hall A, 9:00");
		assertReminder(12, "Lunch", "Terrace");
	}

	@Test
	public void alarmWithoutExtrasPostsTheDefaultReminder() {
		// With no extras, the expected reminder has id 0, the title "Reminder" and empty text.
		deliver(new Intent());

		assertReminder(0, "Reminder", "");
	}

	@Test
	public void loaderOpensAsTheLauncherActivity() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest must route the launcher intent to Loader.
		assertEquals(Loader.class.getName(), launch.getComponent().getClassName());
		Activity loader = Robolectric.buildActivity(Loader.class, launch).setup().get();
		// Loader stays open after setup rather than finishing.
		assertFalse(loader.isFinishing());
		// Loader requests this grant only on Android 13 or later and only when it is not yet held,
		// so this check expects that case.
		assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
				shadowOf(loader).getLastRequestedPermission().requestedPermissions);
	}
}
