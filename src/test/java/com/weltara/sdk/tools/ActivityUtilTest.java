/*
 * Checks the activity helpers on the ActivityUtil singleton: toasts, progress notifications and
 * vibration. Each acts on the current activity, which setUp establishes the way the launcher does:
 * clearing mIsMUFSDKSetup, calling Init, then sending an empty MUFSend. ntf builds the JSON that
 * UpdateNotification takes, putting the progress text into both the content and the progress
 * fields.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;

import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest
{
	private Activity activity;

	@Before
	public void setTheCurrentActivityAsTheLauncherDoes()
	{
		ReflectionHelpers.setStaticField(SDKReportClient.class, "mIsMUFSDKSetup", false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInformation.Init(activity.getApplicationContext(), activity);
		SDKReportClient.MUFSend("Java", new HashMap<String, String>());
	}

	private static String ntf(String id, String progress)
	{
		// Every notification built here has the title "Download" and asks for vibration at the
		// end.
		return "{\"ntf_id\":\"" + id + "\",\"ntf_title\":\"Download\",\"ntf_content\":\"" + progress
				+ "\",\"ntf_progress\":\"" + progress + "\",\"ntf_vibrate_end\":\"true\"}";
	}

	@Test
	public void showsAToastOnTheCurrentActivity()
	{
		ActivityUtil.getInstance().ShowToast("Downloading");
		assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postsThenUpdatesAProgressNotificationUnderItsId()
	{
		ShadowNotificationManager manager = shadowOf(activity.getSystemService(NotificationManager.class));
		ActivityUtil.getInstance().UpdateNotification(ntf("7", "40"));
		// ntf_id "7" becomes notification id 7, and the package name serves as the channel id.
		Notification posted = manager.getNotification(7);
		assertEquals("Download", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(40, posted.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("com.raldator.sweetopia", posted.getChannelId());

		ActivityUtil.getInstance().UpdateNotification(ntf("7", "150"));
		// Progress 150 replaces the same notification rather than adding one, and shows a progress
		// of 0.
		assertEquals(1, manager.size());
		assertEquals(0, manager.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));

		ActivityUtil.getInstance().UpdateNotification(ntf("seven", "60"));
		assertEquals(1, manager.size());
		// A non-numeric id posts nothing, so notification 7 still shows "150".
		assertEquals("150", manager.getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void vibratesAndAtTheEndOfAProgressNotification()
	{
		ActivityUtil.vibrate(activity, 300L);
		// vibrate passes its duration on unchanged: 300 ms.
		assertEquals(300L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

		ActivityUtil.getInstance().UpdateNotification(ntf("8", "100"));
		// Reaching progress 100 with ntf_vibrate_end set vibrates for 500 ms.
		assertEquals(500L, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}
}
