package com.privotix.unityplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.Utile;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Schedules local notifications with AlarmManager and loads their pictures.
 */
public class PushNotifacationManager {
	private static final String TAG = "PushNotifacationManager";
	
	/**
	 * Each push gets its own PendingIntent, so a later push does not replace an earlier alarm.
	 */
	private static int mRequestCode = 0;
	
	public interface ImageResult {
		void OnImageResult(Bitmap bitmap);
	}
	
	/**
	 * Posts the map's entries as extras "delay" seconds from now. From API 26 the alarm goes to
	 * PushNotifacationJobReceiver, below it to PushNotifacationAlarmService.
	 */
	public static void AddPush(HashMap<String, String> map) {
		try {
			Context context = DeviceInformation.mStaticContext.getApplicationContext();
			long delay = Long.parseLong(map.get("delay")) * 1000;
			
			Intent intent;
			if (Build.VERSION.SDK_INT >= 26) {
				intent = new Intent(context, PushNotifacationJobReceiver.class);
			} else {
				intent = new Intent(context, PushNotifacationAlarmService.class);
			}
			for (Map.Entry<String, String> entry : map.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			
			PendingIntent pendingIntent;
			if (Build.VERSION.SDK_INT >= 26) {
				pendingIntent = PendingIntent.getBroadcast(context, mRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getService(context, mRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
		} catch (Throwable e) {
			Utile.LogError(TAG, "AddPush, Throwable: " + e.toString());
		}
	}
	
	/**
	 * Runs on a new thread: the local file where it exists, else a download of the URL. The result
	 * is null when neither gives a picture.
	 */
	public static void GetImage(final String localPath, final String url, final ImageResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					if (localPath != null && !localPath.isEmpty() && new File(localPath).exists()) {
						bitmap = BitmapFactory.decodeFile(localPath);
					} else if (url != null && !url.isEmpty()) {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(10 * 1000);
						connection.setReadTimeout(10 * 1000);
						InputStream stream = connection.getInputStream();
						bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
						connection.disconnect();
					}
				} catch (Throwable e) {
					Utile.LogError(TAG, "GetImage, Throwable: " + e.toString());
				}
				result.OnImageResult(bitmap);
			}
		}).start();
	}
}
