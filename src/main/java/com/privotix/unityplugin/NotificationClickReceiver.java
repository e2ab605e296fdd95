/*
 * Handles the broadcasts sent when a posted notification is tapped or cancelled. A
 * "notification_clicked" action brings the app's launcher activity forward and passes on the
 * notification's name. A "notification_cancelled" action is only logged. The name travels in a
 * nested Bundle stored under the BUNDLE key, both on the incoming broadcast and on the activity
 * intent, so the launched activity reads it with the same key. The TYPE extra is logged but does
 * not change what happens.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.weltara.sdk.Utile;

public class NotificationClickReceiver extends BroadcastReceiver {
	public final static String   TAG = "NotificationClickReceiver";
	
	/**
	 * Extra key for an int tag. The senders in this code put 0x400, and a missing extra reads as
	 * -1.
	 */
	public final static String   TYPE = "type";
	
	/**
	 * Extra key of the nested Bundle whose "name" string identifies the notification. It is used
	 * on the incoming intent and on the activity intent built below.
	 */
	public final static String   BUNDLE = "NotificationClickReceiver-bundle";
	
	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        // A missing action becomes "" so the equals checks below cannot throw; an empty action
        // matches neither branch.
        if (action == null) {
        	action = "";
        }
        
        int type = intent.getIntExtra(TYPE, -1);
        
    	Bundle bundle = intent.getBundleExtra(BUNDLE);
    	// The name stays "" when there is no bundle or no "name" entry, so the forwarded Bundle
    	// always holds a non-null string.
    	String name = "";
    	if (bundle != null) {
    		name = bundle.getString("name");
    		if (name == null) {
    			name = "";
    		}
    	}
    	
    	if (Utile.isDebug()) {
    		Utile.LogDebug(TAG, "onReceive, action: " + action + ", type: " + type + ", name: " + name);
		}
    	
    	if (action.equals("notification_clicked")) {
    		if (Utile.isDebug()) {
        		Utile.LogDebug(TAG, "onReceive, notification_clicked");
    		}
    		try {
    			Context app_context = context.getApplicationContext();
    			String package_name = app_context.getPackageName();
        		
    			PackageManager packageManager = app_context.getPackageManager();
    	        // The launcher activity's class is looked up at run time, so the receiver follows
    	        // whichever activity the manifest declares as the entry point.
    	        Intent localIntent = packageManager.getLaunchIntentForPackage(package_name);
    	        String activityName = localIntent.getComponent().getClassName();
    	        
    			Intent intent1 = new Intent(Intent.ACTION_MAIN);
				intent1.addCategory(Intent.CATEGORY_LAUNCHER);	        
		        // NEW_TASK is needed to start an activity from a receiver's context. With the
		        // MAIN/LAUNCHER pair this launches the app the way the home screen does.
		        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
		        intent1.setComponent(new ComponentName(package_name, activityName));
		        
		    	Bundle bundle1 = new Bundle();
				bundle1.putString("name", name);
				
				intent1.putExtra(BUNDLE, bundle1);
				
				context.startActivity(intent1);			
				
				// On API 29 and up, the close-system-dialogs broadcast is sent after the start so
				// the notification shade collapses.
				if (Build.VERSION.SDK_INT >= 29) {
					context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				}
			} catch (Throwable e) {
				// Any failure is only logged, and only in debug builds; the receiver still returns
				// normally.
				if (Utile.isDebug()) {
            		Utile.LogError(TAG, "onReceive, notification_clicked, Throwable: " + e.toString());
        		}
			}
    	} else if (action.equals("notification_cancelled")) {
    		if (Utile.isDebug()) {
        		Utile.LogDebug(TAG, "onReceive, notification_cancelled");
    		}
		}
    }
}
