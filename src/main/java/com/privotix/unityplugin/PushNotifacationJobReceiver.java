/*
 * Receives a broadcast with notification extras. If the title and body are non-empty, it schedules
 * PushNotifacationJobService through JobScheduler to post the notification five to six seconds
 * later. The extras are copied into a PersistableBundle, the only extras type JobInfo carries,
 * under the same keys the job service reads.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.weltara.sdk.Utile;

public class PushNotifacationJobReceiver extends BroadcastReceiver {
	private static final String TAG = "PushNotifacationJobReceiver";
	
	/**
	 * Shared by all receiver instances, as Android makes one per broadcast. schedule() replaces a
	 * pending job that has the same id.
	 */
	private static int mJobId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
        		return;
        	}
        	
			String name = bundle.getString("name");
			String title = bundle.getString("title");
			String body = bundle.getString("body");
			String pic_addr = bundle.getString("pic_addr");			
			String pic_addr_local = bundle.getString("pic_addr_local");

			// Name and picture fields may be null. Only a null or empty title or body stops
			// scheduling, and the job service repeats these checks.
			if (body == null || body.length() == 0 || title == null || title.length() == 0) {
				return;
			}
			
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("name", name);
            persistableBundle.putString("body", body);
            persistableBundle.putString("title", title);
            persistableBundle.putString("pic_addr", pic_addr);
            persistableBundle.putString("pic_addr_local", pic_addr_local);

            ComponentName com = new ComponentName(context.getPackageName(), PushNotifacationJobService.class.getName());

            // The post-increment gives each broadcast the next id, counting from 0. The counter
            // lives only as long as the process.
            JobInfo.Builder builder = new JobInfo.Builder(mJobId++, com);
			
			// The job may run no earlier than 5 s and must run by 6 s after scheduling.
			builder.setMinimumLatency(5 * 1000);
			builder.setOverrideDeadline(6 * 1000);
            builder.setExtras(persistableBundle);
			
            JobScheduler localJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            localJobScheduler.schedule(builder.build());
            
            // setResultCode is valid only for ordered broadcasts, hence the guard. RESULT_OK is
            // what later receivers in the chain see.
            if (isOrderedBroadcast()) {
            	setResultCode(Activity.RESULT_OK);
            }
        } catch (Exception e) {
            // Any failure, including a missing JobScheduler, is only logged in debug builds, and
            // no job is scheduled.
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onReceive,Exception :" + e);
            }
        }
	}
}
