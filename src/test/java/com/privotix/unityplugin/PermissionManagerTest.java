/*
 * Checks the messages PermissionManager sends toward Unity for runtime permissions and for the
 * write-settings screen, and the intent it uses to open notification settings. Every test runs
 * against a set-up MobaGameMainActivity with rationale turned off first. said() takes the next
 * line collected by the Printed rule, such as a UnitySendMessage call to PermissionManagerPlugin
 * with permission|result pairs joined by semicolons, where 0 means granted and -1 denied. answer()
 * replies the way the system dialog does, through the activity's result path, so the reply reaches
 * the manager the way a real user's would.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.weltara.sdk.Printed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;


@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String MIC = Manifest.permission.RECORD_AUDIO;
	@Rule
	public final Printed printed = new Printed();
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(MobaGameMainActivity.class).setup().get();
		// Rationale is a static setting, so each test starts with it off; the rationale case turns
		// it on itself.
		PermissionManager.SetShowRationale(false);
	}

	private String said()
	{
		// Trimmed to drop the line break at the end of each printed message.
		return printed.take().trim();
	}

	// Answers the pending request as the system dialog does: a result for the activity's
	// permission request, which Activity hands to the host's onRequestPermissionsResult.
	private void answer(boolean grant)
	{
		// Answers only the most recent request, so each call must follow the request it is meant
		// to reply to.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		String[] asked = request.requestedPermissions;
		int[] results = new int[asked.length];
		for (int i = 0; i < asked.length; i++)
		{
			// Granting also updates the shadow application, so a later IsPermissionGranted agrees.
			// Each granted entry keeps 0 (PERMISSION_GRANTED), and each denied one gets -1
			// (PERMISSION_DENIED).
			if (grant)
				shadowOf(activity.getApplication()).grantPermissions(asked[i]);
			else
				results[i] = -1;
		}
		// These are the extras that Activity reads from a permission result before calling
		// onRequestPermissionsResult.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
				request.requestCode, Activity.RESULT_OK, data);
	}

	@Test
	public void requestsAPermissionAndReportsTheGrant()
	{
		// Camera starts out not granted, so the request must reach the system dialog.
		assertFalse(PermissionManager.IsPermissionGranted(activity, CAMERA));
		PermissionManager.RequestUserPermissions(activity, CAMERA);
		answer(true);
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestSuccess(android.permission.CAMERA|0)", said());
		assertTrue(PermissionManager.IsPermissionGranted(activity, CAMERA));
	}

	@Test
	public void reportsDenialsRationaleAndEmptyLists()
	{
		// An empty list asks nothing and reports a failure with an empty name and -1.
		PermissionManager.RequestUserPermissions(activity, "");
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestFailed(|-1)", said());

		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		// Camera is already granted, so only the microphone is put to the dialog.
		PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + MIC);
		assertArrayEquals(new String[] { MIC }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		answer(false);
		// The failure names only the permission that was actually asked and denied.
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestFailed(android.permission.RECORD_AUDIO|-1)", said());

		PermissionManager.SetShowRationale(true);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
		// With rationale on and the system asking for one, the manager reports ShowRationale
		// instead of requesting.
		PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + MIC);
		assertEquals("UnitySendMessage PermissionManagerPlugin.ShowRationale(android.permission.RECORD_AUDIO|-1)", said());
		// This call asks directly, skipping the rationale check.
		PermissionManager.RequestPermissionsAfterShowRationale(activity, MIC);
		answer(true);
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestSuccess(android.permission.RECORD_AUDIO|0)", said());

		// When every permission is already held, success is reported at once for both, in the
		// order given, with no dialog.
		PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + MIC);
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestSuccess("
				+ "android.permission.CAMERA|0;android.permission.RECORD_AUDIO|0)", said());
	}

	@Test
	public void asksForWriteSettingsAndOpensNotificationSettings()
	{
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED for OP_WRITE_SETTINGS means the app may not write system settings, so the
		// request has to open the settings screen for a result.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
		PermissionManager.RequestWriteSettingPermission(activity);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
		// The result code is ignored; the outcome is read from the app op when the screen returns,
		// so canceling while the op is still errored reports a failure.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestFailed(android.permission.WRITE_SETTINGS|-1)", said());

		PermissionManager.RequestWriteSettingPermission(activity);
		started = shadowOf(activity).getNextStartedActivityForResult();
		// The op is allowed before the result arrives, so the same RESULT_CANCELED now reports
		// success.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("UnitySendMessage PermissionManagerPlugin.RequestSuccess(android.permission.WRITE_SETTINGS|0)", said());

		PermissionManager.LaunchNotificationSetting(activity);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// Expects the per-app notification settings action, with this package as
		// EXTRA_APP_PACKAGE.
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}
}
