/*
 * Runs one reminder end to end under Robolectric. It launches Loader from the manifest's launch
 * intent, then schedules an immediate alarm broadcast to AlarmReceiver carrying requestCode, title
 * and subtitle extras. It fires that alarm by hand and prints the id, title, text and target
 * activity of every active notification.
 */
package com.selbero.azimov;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.selbero.azimov.services.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does the host's part. Opens Loader as the launcher does, fires one reminder alarm at
 * AlarmReceiver as AlarmManager does, and prints the notification that it posts.
 * Run: mvn -B -q test -Dtest=ReminderExample [-DrequestCode=N] [-Dtitle=...] [-Dsubtitle=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderExample {
	@Test
	public void run() {
		Application context = RuntimeEnvironment.getApplication();
		// The intent is resolved from the manifest, so Loader must be declared as the launcher
		// activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Robolectric.buildActivity(Loader.class, launch).setup();

		// System properties override these values; with none set, code 1 and the sample title and
		// subtitle are used.
		int requestCode = Integer.getInteger("requestCode", 1);
		Intent alarm = new Intent(context, AlarmReceiver.class)
				.putExtra("requestCode", requestCode)
				.putExtra("title", System.getProperty("title", "Opening keynote"))
				.putExtra("subtitle", System.getProperty("subtitle", "Main hall, in 15 minutes"));
		AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PendingIntent.getBroadcast(context,
				requestCode, alarm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// The shadow never fires alarms on its own, so the next scheduled one is fired here.
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Running the pending main-looper work delivers the broadcast; without it, nothing would
		// be posted yet.
		shadowOf(Looper.getMainLooper()).idle();

		for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			System.out.println("notification id: " + posted.getId());
			System.out.println("title: " + notification.extras.getString(Notification.EXTRA_TITLE));
			System.out.println("text: " + notification.extras.getString(Notification.EXTRA_TEXT));
			// The saved intent's component names the activity that a tap would open.
			System.out.println("opens: " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}
}
