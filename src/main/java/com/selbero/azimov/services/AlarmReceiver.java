/*
 * Turns an alarm broadcast into a notification built from the intent's extras, then marks the
 * reminder with that request code as active.
 */
package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.Loader;

import ir.ReminderSettings;

import tr.Logger;
import tr.NotificationHelper;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
       
        String title = "Reminder";
        String subtitle = "";
        int requestCode = 0;
    	// When the intent has no extras, getInt throws, so the defaults above stay: title
    	// "Reminder", an empty subtitle and request code 0.
    	try {
    		Bundle intentBundle = intent.getExtras();
            requestCode = intentBundle.getInt("requestCode");
            title = intentBundle.getString("title");
            subtitle = intentBundle.getString("subtitle");
    	} catch (Exception e) {
    		Logger.log("AlarmReceiver", e.toString());
    		subtitle = "";
    	}
    	
    	NotificationHelper.show(context, title, subtitle, Loader.getNotificationTarget(), requestCode);
                
    	// This runs even after an extras failure, so in that case reminder 0 is marked active.
    	ReminderSettings.setActive(requestCode, true);
    }
}
