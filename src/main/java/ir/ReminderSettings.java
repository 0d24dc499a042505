package ir;

import android.util.SparseBooleanArray;

/** Whether each reminder, by its request code, is active, for the app's process. */
public class ReminderSettings {
	private static final SparseBooleanArray active = new SparseBooleanArray();

	public static synchronized void setActive(int requestCode, boolean isActive) {
		active.put(requestCode, isActive);
	}

	public static synchronized boolean isActive(int requestCode) {
		return active.get(requestCode);
	}
}
