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
		context.sendBroadcast(intent.setClass(context, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification posted(int id) {
		Notification notification = shadowOf(manager).getNotification(id);
		assertNotNull("notification " + id, notification);
		return notification;
	}

	private void assertOpensLoader(Notification notification) {
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Loader.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void eachAlarmPostsItsReminderAndMarksItActive() {
		deliver(new Intent().putExtra("requestCode", 7).putExtra("title", "Keynote").putExtra("subtitle", "Hall A, 9:00"));
		deliver(new Intent().putExtra("requestCode", 12).putExtra("title", "Lunch").putExtra("subtitle", "Terrace"));

		assertEquals(2, shadowOf(manager).size());
		Notification first = posted(7);
		assertEquals("Keynote", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hall A, 9:00", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notification_icon, first.getSmallIcon().getResId());
		assertNotNull(context.getDrawable(first.getSmallIcon().getResId()));
		assertOpensLoader(first);
		Notification second = posted(12);
		assertEquals("Lunch", second.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Terrace", second.extras.getString(Notification.EXTRA_TEXT));
		assertOpensLoader(second);
		assertTrue(ReminderSettings.isActive(7));
		assertTrue(ReminderSettings.isActive(12));
	}

	@Test
	public void alarmWithoutExtrasPostsTheDefaultReminder() {
		deliver(new Intent());

		Notification notification = posted(0);
		assertEquals("Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
		assertOpensLoader(notification);
		assertTrue(ReminderSettings.isActive(0));
	}

	@Test
	public void loaderOpensAsTheLauncherActivity() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Loader.class.getName(), launch.getComponent().getClassName());
		Activity loader = Robolectric.buildActivity(Loader.class, launch).setup().get();
		assertFalse(loader.isFinishing());
		assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
				shadowOf(loader).getLastRequestedPermission().requestedPermissions);
	}
}
