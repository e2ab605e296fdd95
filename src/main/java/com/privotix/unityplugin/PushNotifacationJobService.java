/*
 * JobService that posts the notification for a job scheduled by PushNotifacationJobReceiver,
 * reading title, body, name and picture addresses from the job extras. onStartJob defers the work
 * by one second through a Handler and returns true to keep the job open. The Runnable then closes
 * the job with jobFinished in its finally block. Posting is skipped when the app is in the
 * foreground or when the title or body is empty. When a picture address is present,
 * PushNotifacationManager.GetImage supplies the bitmap first. DoSendNotification uses a
 * channel-bound platform builder on API 26 and up, and NotificationCompat below that.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltara.sdk.R;
import com.weltara.sdk.Utile;

import java.util.Iterator;
import java.util.List;

public class PushNotifacationJobService extends JobService {
	private static final String TAG = "PushNotifacationJobService";
	
	//前台App不发通知
	public boolean isAppOnForeground(String package_name) {
		// Same rule as in the alarm service: foreground importance for the package process or its
		// ":UnityKillsMe" process counts. Here no try/catch wraps the loop, so an exception goes
		// to the Runnable's catch.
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

		return false;
	}
	
	/**
	 * Static, so every instance shares it. DoSendNotification overwrites it, and builds the
	 * notification from its own text argument.
	 */
	private static String notifacationText = "";
	
	private void resetNotifacation() {
        notifacationText = "";
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        resetNotifacation();
        
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public boolean onStartJob(final JobParameters jobParameters) {
		// new Handler() binds to the calling thread's looper. onStartJob runs on the main thread,
		// so the Runnable runs there one second later.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
        	@Override
            public void run() {
        		try {
					final Context context = getApplicationContext();

					if (context == null) {
						return;
					}
					
					final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					if (manager == null) {
						return;
					}

					final String package_name = context.getPackageName();

					// A foreground app gets no notification. The finally block still closes the
					// job.
					if (isAppOnForeground(package_name)) {
						return;
					}
					
					// These extras are the PersistableBundle the receiver attached with setExtras.
					PersistableBundle bundle = jobParameters.getExtras();
		            if (bundle == null) {
		            	return;
		            }
		            
		            String name = bundle.getString("name");
		            if (name == null) {
		            	// The same "defaultName" fallback as in the alarm service, so the click
		            	// receiver always gets a name.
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
					
					// The "" defaults cover keys that are absent from the bundle, so isEmpty below
					// can be called without a null check.
					String pic_addr = bundle.getString("pic_addr", "");
					
					String pic_addr_local = bundle.getString("pic_addr_local", "");
					
					if (pic_addr.isEmpty() && pic_addr_local.isEmpty()) {
						DoSendNotification(context, manager, package_name, notificationName, title, body, null);
					} else {					
						// Any outcome from GetImage, a null bitmap included, still posts a
						// notification.
						PushNotifacationManager.GetImage(pic_addr_local, pic_addr, new PushNotifacationManager.ImageResult() {
							@Override
							public void OnImageResult(Bitmap bitmap) {
								if (bitmap != null) {
									DoSendNotification(context, manager, package_name, notificationName, title, body, bitmap);
								} else {
									DoSendNotification(context, manager, package_name, notificationName, title, body, null);
								}
							}
						});
					}
        		} catch (Exception e) {
                    // Any exception is logged in debug builds and printed; the finally block still
                    // ends the job.
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "onStartJob Exception " + e);
                    }
                    
                    e.printStackTrace();
                } finally {
					// Also after an early return. With reschedule set to false, a failed run is
					// not retried.
					jobFinished(jobParameters, false);
                }
            }
        }, 1 * 1000);
        
        // This log runs right away, before the delayed Runnable.
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStartJob");
        }
        
        // 如果在onStartJob()内查实处理逻辑，则返回false
        // 如果使用单独线程进行异步处理逻辑，则返回true
        return true;
    }
	
	@Override
    public boolean onStopJob(final JobParameters jobParameters) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onStopJob");
        }
        
		// Returning false means a job stopped by the system is not rescheduled.
		return false;
	}
	
	private void DoSendNotification(final Context context, final NotificationManager manager, String package_name, final String notificationName, final String title, final String notifacationText, Bitmap bitmap) {
		// getIdentifier returns 0 when no drawable of that name exists, and that 0 switches to the
		// fallback name.
		int smallIconResId = context.getResources().getIdentifier("not", "drawable", package_name);
        if (smallIconResId == 0) {
            smallIconResId = context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName());
        }
        
		// The channel id is used only on the API 26+ path, where a notification needs a channel.
		String channelid = PushNotification.getChannelId(context);
		Intent intent = new Intent(context, NotificationClickReceiver.class);
		intent.setAction("notification_clicked");
		intent.putExtra(NotificationClickReceiver.TYPE, 0x400);
		
		Bundle bundle = new Bundle();
		bundle.putString("name", notificationName);
		
		intent.putExtra(NotificationClickReceiver.BUNDLE, bundle);
		
		// The id is taken before the intent is wrapped, so the PendingIntent request code and the
		// notify() id are the same number.
		int notifacationId = PushNotification.incNotifacationId();
		// The notification id as request code gives each notification its own PendingIntent, so a
		// tap delivers that notification's name.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, notifacationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);		
		
		PushNotifacationJobService.notifacationText = notifacationText;
		
		Notification notification = null;
		
        // On API 26 and up the platform builder takes the channel. No sound or light defaults are
        // set on this path, unlike the older one.
        if (Build.VERSION.SDK_INT >= 26) {
        	Notification.Builder builder = new Notification.Builder(context, channelid);
        	builder.setContentIntent(contentIntent)
        	.setAutoCancel(true)
        	.setContentTitle(title)
          	.setContentText(notifacationText)
          	.setTicker(title)
          	.setSmallIcon(smallIconResId)
          	.setGroup("_NOTIFACATIONS_")
        	.setVisibility(Notification.VISIBILITY_PRIVATE)
        	.setChannelId(channelid);
        	
        	// With a bitmap, the custom layout replaces the standard content and its root view
        	// also gets the tap intent. This path applies no big-text style either way.
        	if (bitmap != null) {
            	RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.remoteviews);
            	rv.setTextViewText(R.id.title, title);
        		rv.setTextViewText(R.id.text, notifacationText);
        		rv.setImageViewResource(R.id.image, smallIconResId);	
        		rv.setImageViewBitmap(R.id.bg, bitmap);		
        		rv.setOnClickPendingIntent(R.id.layout, contentIntent);	
        		
        		builder.setContent(rv);
            }
        	
        	notification = builder.build();
        } else {
        	// Below API 26 the compat builder takes no channel and gets big-text style plus
        	// default sound and lights.
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        	builder.setContentIntent(contentIntent)
        	.setAutoCancel(true)
        	.setContentTitle(title)
          	.setContentText(notifacationText)
          	.setTicker(title)
          	.setSmallIcon(smallIconResId)
          	.setGroup("_NOTIFACATIONS_");
        	
        	notification = builder.setStyle(new NotificationCompat.BigTextStyle()
        	.bigText(notifacationText))
        	.setVisibility(Notification.VISIBILITY_PRIVATE)
        	.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
        	.build();
        }
       
        // The id from incNotifacationId is passed to notify() as the notification's id.
        manager.notify(notifacationId, notification);
	}
}
