/*
 * IntentService that posts a notification built from title, body and optional picture extras,
 * unless the app is in the foreground. onHandleIntent checks the extras and then posts in one of
 * two ways. Without a picture address it posts at once. Otherwise it asks
 * PushNotifacationManager.GetImage for a bitmap and posts from that callback. DoSendNotification
 * takes an id from PushNotification.incNotifacationId and wires a tap to
 * NotificationClickReceiver. It then chooses either a custom picture layout or a big-text style.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.R;
import com.weltara.sdk.Utile;

import java.util.Iterator;
import java.util.List;

public class PushNotifacationAlarmService extends IntentService {
	static final String TAG = "PushNotifacationAlarmService";
	
	/**
	 * Static, so every instance shares it. It is cleared on each start command and overwritten by
	 * each posted notification, which itself is built from its own text argument.
	 */
	private static String notifacationText = "";
	
	public PushNotifacationAlarmService() {
		// The name labels the IntentService worker thread, on which onHandleIntent handles queued
		// intents one at a time.
		super("PushNotifacationAlarmService");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// The reset runs on the main thread each time a start command arrives, before the intent
		// reaches the worker.
		resetNotifacation();
		
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}
	
	private void resetNotifacation() {		
		notifacationText = "";	
    }
	
	/**
	 * Returns true when the package's process, or its ":UnityKillsMe" process, reports foreground
	 * importance. A missing service or list, or any exception, gives false, so a notification is
	 * then posted.
	 */
	public boolean isAppOnForeground(String package_name) {
        try {
        	ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

    		if(am == null) {
    			return false;
    		}

    		List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

    		if (runningProcesses == null) {
    			return false;
    		}

    		Iterator<RunningAppProcessInfo> iterator = runningProcesses.iterator();

    		while (iterator.hasNext()) {
    			RunningAppProcessInfo info = iterator.next();
    			if (info.processName.equals(package_name) && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    				return true;
    			} else if(info.processName.equals(package_name + ":UnityKillsMe") && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    				return true;
    			}
    		}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + e.toString());
			}
		}

		return false;
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		try {
			final Context context = this.getApplicationContext();
			if (context == null) {
				return;
			}
			
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				return;
			}
			
			// No notification is posted while the app is in the foreground; this check runs before
			// any extras are read.
			if (isAppOnForeground(context.getPackageName())) {
                return;
            }
			
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			
			// A missing name becomes "defaultName" so the click receiver always gets one. Title
			// and body, by contrast, are required: a null or empty one drops the notification.
			String name = bundle.getString("name");
			if (name == null) {
				name = "defaultName";
			}
			final String notificationName = name;
			
			final String title = bundle.getString("title");
			if (title == null || title.isEmpty()) {
				return;
			}
			
			final String body = bundle.getString("body");
			if (body == null || body.isEmpty()) {
				return;
			}
			
			// The "" defaults let the isEmpty test below treat a missing address like an empty
			// one.
			String pic_addr = bundle.getString("pic_addr", "");
			
			String pic_addr_local = bundle.getString("pic_addr_local", "");
			
			Utile.LogDebug(TAG, pic_addr);
			Utile.LogDebug(TAG, pic_addr_local);
			
			if (pic_addr.isEmpty() && pic_addr_local.isEmpty()) {
				DoSendNotification(context, manager, notificationName, title, body, null);
			} else {				
				// GetImage receives the local path first and the remote address second. Any
				// outcome, a null bitmap included, still posts a notification; a null bitmap only
				// means no picture layout.
				PushNotifacationManager.GetImage(pic_addr_local, pic_addr, new PushNotifacationManager.ImageResult() {
					@Override
					public void OnImageResult(Bitmap bitmap) {
						if (bitmap != null) {
							DoSendNotification(context, manager, notificationName, title, body, bitmap);
						} else {
							DoSendNotification(context, manager, notificationName, title, body, null);
						}
					}
				});
			}	
		} catch (Exception e) {
            // Any exception is logged in debug builds and printed, and no notification is posted
            // for this intent.
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
            }
            
            e.printStackTrace();
        }
    }
	
	/**
	 * The notifacationText parameter shadows the static field. The static is assigned from it, and
	 * the builder reads the parameter.
	 */
	private void DoSendNotification(final Context context, final NotificationManager manager, final String notificationName, final String title, final String notifacationText, Bitmap bitmap) {
		int notifacationId = PushNotification.incNotifacationId();
		PushNotifacationAlarmService.notifacationText = notifacationText;
		
		String packageName = context.getPackageName();
        // getIdentifier returns 0 when no drawable of that name exists in the package, and that 0
        // switches to the fallback name.
        int smallIconResId = context.getResources().getIdentifier("not", "drawable", packageName);
        if (smallIconResId == 0) {
            smallIconResId = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName());
        }
		
		Intent intent = new Intent(PushNotifacationAlarmService.this, NotificationClickReceiver.class);
		intent.setAction("notification_clicked");
		// The receiver only logs this 0x400 tag.
		intent.putExtra(NotificationClickReceiver.TYPE, 0x400);
		
		Bundle bundle = new Bundle();
		bundle.putString("name", notificationName);
		
		intent.putExtra(NotificationClickReceiver.BUNDLE, bundle);
		
		// The notification id as request code gives each notification its own PendingIntent, so a
		// tap delivers that notification's name.
		PendingIntent contentIntent = PendingIntent.getBroadcast(PushNotifacationAlarmService.this, notifacationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Notification notification = null;
		// The result of the trailing build() is discarded. The builder keeps its settings and is
		// built again in one of the branches below.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(PushNotifacationAlarmService.this);
		builder.setContentIntent(contentIntent)
		  .setAutoCancel(true)
		  .setContentTitle(title)
		  .setContentText(notifacationText)
		  .setTicker(title)
		  .setSmallIcon(smallIconResId)
		  .setGroup("_NOTIFACATIONS_")
		  .setVisibility(Notification.VISIBILITY_PRIVATE)
		  .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		  .build();
		
		// With a picture, the custom RemoteViews layout carries the title, text, icon and bitmap.
		// Its root view also gets the tap intent, so a click anywhere on the layout opens the app.
		if (bitmap != null) {
        	RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.remoteviews);
        	rv.setTextViewText(R.id.title, title);
    		rv.setTextViewText(R.id.text, notifacationText);
    		rv.setImageViewResource(R.id.image, smallIconResId);	
    		rv.setImageViewBitmap(R.id.bg, bitmap);		
    		rv.setOnClickPendingIntent(R.id.layout, contentIntent);	
    		
    		builder.setContent(rv);
    		notification = builder.build();
        } else {        	
        	// Without a picture, BigTextStyle lets the full body show when the notification is
        	// expanded.
        	notification = builder.setStyle(new NotificationCompat.BigTextStyle()
        	.bigText(notifacationText)).build();
        }

		// The id from incNotifacationId is passed to notify() as the notification's id.
		manager.notify(notifacationId, notification);
	}
}
