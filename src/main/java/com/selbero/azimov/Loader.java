package com.selbero.azimov;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class Loader extends Activity {
	private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

	/** The activity that a reminder notification opens. */
	public static Class<? extends Activity> getNotificationTarget() {
		return Loader.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Android 13 on, no reminder shows without this grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST);
		}
	}
}
