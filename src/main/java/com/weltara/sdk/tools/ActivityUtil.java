/*
 * Helpers tied to the app's current activity, which a singleton holds weakly; the toast,
 * notification and UI-thread helpers read it at run time instead of taking a context.
 * runTaskOnUIThread runs work at once on the main thread or posts it through that activity.
 * UpdateNotification turns a JSON string into a progress notification, so setCurrentActivity must
 * come first: it needs a live activity for the package name and system services.
 */
package com.weltara.sdk.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityUtil {

    private static ActivityUtil mInstance = new ActivityUtil();
    private ActivityUtil() {

    }
    public static ActivityUtil getInstance() {
        return mInstance;
    }

    /**
     * Weak, so a finished activity is not kept alive here; reads return null once it has been
     * collected.
     */
    private WeakReference<Activity> sCurrentActivityWeakRef;

    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        if (sCurrentActivityWeakRef != null && sCurrentActivityWeakRef.get() != null) {
            return sCurrentActivityWeakRef.get();
        }
        return null;
    }



    /**
     * Off the main thread with no current activity, the task goes to a new background thread, so
     * the runnable cannot count on being on the UI thread.
     */
    public static void runTaskOnUIThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }

        Activity currentActivity = ActivityUtil.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    public void ShowToast(final String sContent) {
        runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Uses the current activity as context; any error is swallowed, so nothing is
                // shown or logged.
                try {
                    Context context=ActivityUtil.getInstance().getCurrentActivity();
                    Toast.makeText(context, sContent, Toast.LENGTH_LONG).show();

                }catch (Throwable e){

                }
            }
        });
    }

    /**
     * Overwritten on each UpdateNotification call, so they hold only the last built notification
     * and its manager.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    Notification notify;
    public void UpdateNotification(final String ntfJson) {
        runTaskOnUIThread(new Runnable() {
            @SuppressLint({"NewApi", "WrongConstant"})
            @Override
            public void run() {
                try {
                    Activity activity = ActivityUtil.getInstance().getCurrentActivity();

                    JSONObject json=new JSONObject(ntfJson);
                    HashMap<String, Object> map =  JsonUtil.jsonToHashMap(json);

                    // ntf_id and ntf_progress are cast to String and parsed, so a missing or
                    // non-numeric value throws into the catch below, which logs it and posts
                    // nothing.
                    int ntfId=Integer.valueOf((String)map.get("ntf_id"));
                    String ntfTitle=(String)map.get("ntf_title");
                    String ntfContent=(String)map.get("ntf_content");
                    // A missing channel id or name falls back to the package name.
                    String ntfChannelId=null==map.get("ntf_channel_id")? activity.getPackageName() :(String)map.get("ntf_channel_id");
                    String ntfChannelName=null==map.get("ntf_channel_name")? activity.getPackageName() :(String)map.get("ntf_channel_name");
                    // Only the exact string "true" turns on the end vibration.
                    boolean ntfVibrateEnd="true".equals(map.get("ntf_vibrate_end"));
                    int ntfProgress=Integer.valueOf((String)map.get("ntf_progress"));
                    // Out-of-range progress resets to 0, not to the nearest bound: 150 and -5 both
                    // show 0, so neither triggers the vibration.
                    if (ntfProgress > 100 || ntfProgress < 0){
                        ntfProgress = 0;
                    }

                    Intent intentThis = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    PendingIntent pendingIntent;
                    // Using ntfId as the request code gives each notification id its own pending
                    // intent to the app's launch activity.
                    pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), ntfId,
                            intentThis, PendingIntent.FLAG_IMMUTABLE);
                    mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(activity);
                    // getIdentifier returns 0 when the app has no drawable of this name.
                    int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());

                    mBuilder.setContentTitle(ntfTitle)
                            .setContentText(ntfContent)
                            .setSmallIcon(icon)
                            .setContentIntent(pendingIntent);

                    mBuilder.setProgress(100, ntfProgress, false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Low importance with vibration and lights off keeps repeated progress
                        // updates quiet; the builder gets the same id so the notification posts
                        // into this channel.
                        NotificationChannel channel = new NotificationChannel(ntfChannelId, ntfChannelName, NotificationManager.IMPORTANCE_LOW);
                        channel.enableVibration(false);
                        channel.enableLights(false);
                        channel.setVibrationPattern(new long[]{0});
                        mNotifyManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(ntfChannelId);
                        notify = mBuilder.build();
                    }else{
                        notify = mBuilder.build();
                    }
                    notify.flags = notify.flags | Notification.FLAG_AUTO_CANCEL;

                    // Fires only at exactly 100 with the flag set, e.g. ntf_progress "100" and
                    // ntf_vibrate_end "true"; 99 does not.
                    if (ntfProgress == 100 && ntfVibrateEnd){
                        vibrate(activity,500L);
                    }

                    // Reusing an ntfId replaces the earlier notification, so repeated calls update
                    // one progress bar.
                    mNotifyManager.notify(ntfId,notify);
                }catch (Throwable e){
                    Log.e("Notification", "Notification error = " + e.toString());
                }
            }
        });
    }

    public static void vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator=(Vibrator)(activity.getSystemService(Service.VIBRATOR_SERVICE));
        vibrator.vibrate(milliseconds);
    }

}
