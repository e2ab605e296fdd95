/*
 * Runs runtime-permission and write-settings requests for an activity and reports results through
 * callbacks. A lazily created singleton keeps the activity and the pending callbacks between a
 * request and its answer, which arrives only when the host forwards to the static
 * onRequestPermissionsResult and onActivityResult. Permission results are text of the form
 * name|code joined by ';', where 0 means granted. Permissions are checked in order and only the
 * first one not yet granted is requested; if none is missing, success is reported at once. The
 * success, failure and write-settings paths clear their callback after one use.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.weltara.sdk.Utile;

public class Permission {

    private static final String TAG = "Permission";

    /**
     * Created by getInstance without locking; the static result handlers ignore events until it
     * exists.
     */
    private static Permission mPermission = null;
    private static final int kPERMISSION_REQUEST_CODE = 10001;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 99001;

    /**
     * When false, devices below API 23, which grant permissions at install time, report success
     * without asking.
     */
    private boolean mIsSDKINTBelow23Required = false;
    /**
     * When true, a permission needing a rationale is handed to the caller's
     * onShowRequestPermissionRationale instead of being requested directly.
     */
    private boolean mShouldShowRationale = false;
    private Activity mActivity = null;
    private RequestCallback mRequestCallback = null;
    private SettingsCallback mSettingsCallback = null;

    private Permission() {
    }

    public static Permission getInstance() {
        if (mPermission == null) {
            mPermission = new Permission();
        }

        return mPermission;
    }

    public void setSDKINTBelow23Required(boolean isRequired) {
        mIsSDKINTBelow23Required = isRequired;
    }

    public void setShowRationale(boolean isTrue) {mShouldShowRationale = isTrue; }

    public void requestUserPermissions(Activity activity, String permissions, RequestCallback callback) {
        String permission = (permissions == null ? "" : permissions);

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestUserPermissions, permission: " + permissions);
        }

        mActivity = activity;
        mRequestCallback = callback;

        if (Build.VERSION.SDK_INT < 23) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RequestUserPermissions, SDK_INT: " + Build.VERSION.SDK_INT
                        + ", isRequired: " + mIsSDKINTBelow23Required);
            }

            if (!mIsSDKINTBelow23Required) {
                // The whole input gets a single |0 suffix, so "A;B" is reported as "A;B|0".
                onSuccess(permission + "|" + 0);

                return;
            }
        }

        // Null was turned into an empty string above, so both fail here with the text "|-1".
        if (permission.isEmpty()) {
            onFailed(permission + "|" + -1);

            return;
        }

        // Entries are split on ';' only; whitespace around names is kept.
        String[] srcPermissions = permission.split(";");

        requestPermissions(activity, srcPermissions);
    }

    /**
     * Public so a caller can resume after showing its own rationale; it requests all given
     * permissions without checking grants or replacing the stored callback, so the answer goes to
     * the callback from the earlier requestUserPermissions.
     */
    public void requestPermissionsAfterShowRationale(Activity activity, String permissions) {
        String permission = (permissions == null ? "" : permissions);

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "RequestPermissionAfterShowRationale, permission: " + permissions);
        }

        if (permission.isEmpty()) {
            onFailed(permission + "|" + -1);

            return;
        }

        String[] srcPermissions = permission.split(";");

        ActivityCompat.requestPermissions(activity, srcPermissions, kPERMISSION_REQUEST_CODE);
    }

    public void requestWriteSettings(Activity activity, SettingsCallback callback) {
        mActivity = activity;
        mSettingsCallback = callback;

        // Settings.System.canWrite exists from API 23; when writing is already allowed the
        // callback fires at once with true.
        if (!Settings.System.canWrite(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            try {
                // The answer comes back through onActivityResult with this request code; if the
                // settings screen cannot start, false is reported right away.
                activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            }
            catch (Throwable t) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "requestWriteSettings, Throwable: " + t.toString());
                }
                
                onWriteSettingsResult(false);
            }
        }
        else {
            onWriteSettingsResult(true);
        }
    }

    private void requestPermissions(Activity activity, String[] permissions) {
        String permission = "";
        boolean isGranted = true;

        try {
            // Walks the list in order and stops at the first permission not granted, asking for
            // that one alone; its result later arrives through onRequestPermissionsResult.
            for (int i = 0; i < permissions.length; ++ i) {
                permission = permissions[i];
                isGranted = PermissionUtil.isPermissionGranted(activity, permission);

                if (!isGranted) {
                    if (PermissionUtil.shouldShowRequestPermissionRationale(activity, permission)) {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted + ", should show request permission rationale");
                        }

                        // Opting into rationale ends this request with name|-1 passed to the
                        // rationale callback, which stays registered.
                        if (mShouldShowRationale) {
                            onShowRequestPermissionRationale(permission + "|" + -1);
                        }
                        else {
                            requestPermissionsAfterShowRationale(activity, permission);
                        }
                    }
                    else {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted);
                        }
                        
                        requestPermissionsAfterShowRationale(activity, permission);
                    }

                    return;
                }
            }
        }
        catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "requestPermissions, Throwable: " + t.toString());
            }
        }

        // Reached when the loop finished or threw; isGranted holds the last checked value, and a
        // success report lists every input entry with code 0, such as
        // "android.permission.CAMERA|0;android.permission.RECORD_AUDIO|0".
        if (isGranted) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < permissions.length; ++ i) {
                if (i > 0) {
                    builder.append(";");
                }

                permission = permissions[i];

                builder.append(permission);
                builder.append("|");
                builder.append(0);
            }

            permission = builder.toString();

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "requestPermissions, all granted, permissionResults: " + permission);
            }
            onSuccess(permission);
        }
    }

    private void onSuccess(String info) {
        if (info == null) {
            info = "";
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSuccess, permissionResults:" + info);
        }

        if (mRequestCallback != null) {
            mRequestCallback.onSuccess(info);
            // Clearing the callback makes each request report success or failure once.
            mRequestCallback = null;
        }

        mActivity = null;
    }

    private void onFailed(String info) {
        if (info == null) {
            info = "";
        }

        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onFailed, permissionResults:" + info);
        }

        if (mRequestCallback != null) {
            mRequestCallback.onFailed(info);
            mRequestCallback = null;
        }

        mActivity = null;
    }

    private void onShowRequestPermissionRationale(String info) {
        if (info == null) {
            info = "";
        }

        if (Utile.isDebug()) {
            Utile.LogWarn(TAG, "onShowRequestPermissionRationale, permissionResults:" + info);
        }

        // Unlike success and failure, this keeps the callback and activity so the follow-up
        // request still has a receiver.
        if (mRequestCallback != null) {
            mRequestCallback.onShowRequestPermissionRationale(info);
        }
    }

    private void onWriteSettingsResult(boolean isGranted) {
        if (mSettingsCallback != null) {
            mSettingsCallback.onWriteResult(isGranted);
            mSettingsCallback = null;
        }

        mActivity = null;
    }

    private void checkWriteSettings() {
        // Reads mActivity before onWriteSettingsResult clears it; requestUserPermissions also
        // writes that field, so a permission request in between changes which activity is checked.
        onWriteSettingsResult(Settings.System.canWrite(mActivity));
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers carrying this class's own request code are handled; others are ignored.
        if (requestCode != kPERMISSION_REQUEST_CODE) {
            return;
        }

        if (mPermission == null) {
            return;
        }

        boolean isSucceed = true;
        String permission = "";
        StringBuilder builder = new StringBuilder();

        // Null arrays fail the pending request with empty text.
        if (permissions == null || grantResults == null) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissions or grantResults is null");
            }

            mPermission.onFailed("");

            return;
        }

        // The full list is built first, e.g.
        // "android.permission.CAMERA|0;android.permission.RECORD_AUDIO|-1", for logging and for a
        // success report.
        for (int i = 0; i < permissions.length; ++ i) {
            if (i > 0) {
                builder.append(";");
            }

            permission = permissions[i];

            builder.append(permission);
            builder.append("|");
            builder.append(grantResults[i]);
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissionResults: " + builder.toString());
        }

        try {
            // The first code other than 0, which is PackageManager.PERMISSION_GRANTED, fails the
            // request with just that entry, e.g. "android.permission.RECORD_AUDIO|-1", and stops
            // the scan.
            for (int i = 0; i < grantResults.length; ++ i) {
                int result = grantResults[i];

                if (result != 0) {
                    isSucceed = false;
                    permission = permissions[i];

                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "onRequestPermissionsResult, permission: " + permission + ", result: " + result  + ", was not be granted");
                    }

                    mPermission.onFailed(permission + "|" + result);

                    break;
                }
            }
        }
        catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onRequestPermissionsResult, Throwable: " + t.toString());
            }
        }

        // An empty permissions array leaves isSucceed true and reports success with empty text.
        if (isSucceed) {
            String permissionResults = builder.toString();

            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "onRequestPermissionsResult, all granted, permissionResults: " + permissionResults);
            }
            
            mPermission.onSuccess(permissionResults);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        do {
            // The do-while(false) lets break leave early; only the write-settings request code is
            // handled, and the result code is not used, since canWrite is checked again instead.
            if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
                if (mPermission == null) {
                    break;
                }

                mPermission.checkWriteSettings();
            }
        } while (false);
    }

    /**
     * Each method receives name|code entries joined by ';', possibly empty.
     */
    public interface RequestCallback {
        void onSuccess(String permissionResults);
        void onFailed(String permissionResults);
        void onShowRequestPermissionRationale(String permissionResults);
    }

    public interface SettingsCallback {
        void onWriteResult(boolean isGranted);
    }
}
