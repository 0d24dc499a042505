/*
 * Posts a tap-to-open reminder notification on a high-importance channel and creates the channel
 * on first use; the request code is used both as the notification id and as the pending-intent
 * code.
 */
package tr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.adobe.adobemax.R;

public class NotificationHelper {
	private static final String CHANNEL_ID = "reminders";

	/** Posts a reminder with id requestCode that opens target when tapped. */
	public static void show(Context context, String title, String subtitle, Class<?> target, int requestCode) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// The channel is created only when absent, so repeat calls keep the existing channel and
		// any settings the user changed on it.
		if (manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH));
		}
		// Using requestCode here keeps each reminder's intent separate; FLAG_UPDATE_CURRENT
		// refreshes the one that has the same code.
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, target),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(subtitle)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();
		manager.notify(requestCode, notification);
	}
}
