/*
 * A singleton that creates the notification channel on API 26 and later and hands out increasing
 * ids, so callers never get the same id twice.
 */
package com.privotix.unityplugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.raldator.sweetopia.resources.R;

/**
 * The notification channel of the local notifications, and the ids they are posted under.
 */
public class PushNotification {
	private static PushNotification mInstance = new PushNotification();
	
	private static int mNotifacationId = 0;
	
	public static PushNotification getInstance() {
		return mInstance;
	}
	
	// API 26+ 的通知必须有 channel
	public void init(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
			manager.createNotificationChannel(new NotificationChannel(getChannelId(context), name, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
	
	public static String getChannelId(Context context) {
		try {
			// The channel id comes from a string resource, and the package name is used if that
			// lookup throws. init and other callers agree on the id as long as all of them go
			// through this method.
			return context.getString(R.string.notification_channelid);
		} catch (Throwable e) {
			return context.getPackageName();
		}
	}
	
	/**
	 * synchronized so callers on different threads can't get the same id. The pre-increment makes
	 * the first id 1.
	 */
	public static synchronized int incNotifacationId() {
		return ++mNotifacationId;
	}
}
