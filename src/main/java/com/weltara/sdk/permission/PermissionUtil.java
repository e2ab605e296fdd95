/*
 * Wraps the platform's permission checks and opens the system screen where the user can change
 * this app's notifications. The two query methods pass straight through to ContextCompat and
 * ActivityCompat. The launcher picks its intent by API level and swallows any failure to start it,
 * logging only in debug builds.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltara.sdk.Utile;

public class PermissionUtil {

    /**
     * Tag for Utile.LogError in the launcher's failure path.
     */
    private static final String TAG = "PermissionUtil";

    public static boolean isPermissionGranted(Activity activity, String permission) {
        // checkSelfPermission gives either PERMISSION_GRANTED or PERMISSION_DENIED, so a denied
        // permission yields false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True once the user has denied the permission without choosing "don't ask again".
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Opens the app's notification settings screen (API 26+), or the app's details screen below.
     */
    public static void LaunchNotificationSetting(Activity activity) {
        Intent intent;

        // API 26 (Android 8.0) added ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE; older
        // systems only offer the app's details screen.
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }
        else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The details screen takes its app from a package: URI rather than from an extra.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }

        try {
            activity.startActivity(intent);
        }
        catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "LaunchNotificationSetting, Throwable: " + t.toString());
            }
        }
    }
}
