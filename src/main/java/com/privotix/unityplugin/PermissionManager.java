/*
 * Static bridge between Unity scripts and the Permission singleton. The public methods forward
 * requests and settings. The private On* methods turn results into UnitySendMessage calls to the
 * "PermissionManagerPlugin" game object. Every result reaches Unity as one string of
 * "permission|code" entries joined by "@". The write-settings path builds such an entry itself, so
 * Unity parses it like any runtime result. The two setters change the shared singleton, so they
 * apply to the requests made after them.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.weltara.sdk.Utile;
import com.weltara.sdk.permission.Permission;
import com.weltara.sdk.permission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

/**
 * UNITY API类
 */
public class PermissionManager {
	private final static String   TAG = "PermissionManager";
	
	//Unity层接收权限信息的对象名称
	private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
	
	//权限结果回调函数名
	private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
	private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";
	private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";
		
	//Public interface
	
	/**
     * 设置Android 6.0以下权限申请是否不需要弹窗
     *
     * @param flag 设置标志值，为true表示Android 6.0以下权限申请也需要弹窗，为false时就不需要弹窗了，直接返回都有权限
     * @return none
     */
	public static void SetSDKINTBelow23Required(boolean flag) {
		// Stored on the shared Permission instance, so it affects every later request, not just
		// the next one.
		Permission.getInstance().setSDKINTBelow23Required(flag);
	}
	
	/**
     * 设置是否需要显示权限请求的说明
     *
     * @param show 设置标志值，为true时如果用户拒绝某个权限，下次申请时会出现说明并提示用户授权
     * @return none
     */
	public static void SetShowRationale(boolean show) {
		Permission.getInstance().setShowRationale(show);
	}
	
	/**
     * 权限申请，通过回调返回申请结果
     *
     * @param activity 用于申请权限的Activity
     * @param permissions 要申请的权限列表，允许的权限字符串请参考https://developer.android.google.cn/reference/android/Manifest.permission ，列表间用@分隔。
     * @return none
     */
	public static void RequestUserPermissions(Activity activity, String permissions) {
		// Each of the three outcomes maps to its own private sender. The result reaches Unity only
		// through these callbacks, never as a return value, so scripts must listen for
		// RequestSuccess, RequestFailed or ShowRationale.
		Permission.getInstance().requestUserPermissions(activity, permissions, new Permission.RequestCallback() {
            @Override
            public void onSuccess(String permissionResults) {
                OnRequestSuccess(permissionResults);
            }

            @Override
            public void onFailed(String permissionResults) {
                OnRequestFailed(permissionResults);
            }

            @Override
            public void onShowRequestPermissionRationale(String permissionResults) {
                OnRequestShowPermissionRationale(permissionResults);
            }
        });
	}
	
	/**
     * 显示权限说明后再次申请权限，当被拒绝权限再次重试时可以使用本接口申请权限
     *
     * @param activity 用于申请权限的Activity
     * @param permissions 要申请的权限列表，允许的权限字符串请参考https://developer.android.google.cn/reference/android/Manifest.permission ，列表间用@分隔。
     * @return none
     */
	public static void RequestPermissionsAfterShowRationale(Activity activity, String permissions) {
		// Unlike RequestUserPermissions, no callback object is passed here.
		Permission.getInstance().requestPermissionsAfterShowRationale(activity, permissions);
	}
	
	/**
     * 是否具备指定权限
     *
     * @param activity 调用Activity
     * @param permission 要检查的权限
     * @return 是否授权
     */
	public static boolean IsPermissionGranted(Activity activity, String permission) {
		// Answers synchronously, unlike the request methods, so Unity gets the boolean directly.
		return PermissionUtil.isPermissionGranted(activity, permission);
	}
	
	/**
     * 打开消息管理设置界面
     *
     * @param activity 调用Activity
     * @return none
     */
	public static void LaunchNotificationSetting(Activity activity) {
		PermissionUtil.LaunchNotificationSetting(activity);
	}
	
	/**
     * 是否允许打开消息管理设置界面
     *
     * @param activity 调用Activity
     * @return 始终为true
     */
	public static boolean IsEnableLaunchNotificationSetting(Activity activity) {
		return true;
	}
	
	/**
     * 申请系统权限（设置界面）
     *
     * @param activity 用于申请权限的Activity
     * @return none
     */
	public static void RequestWriteSettingPermission(Activity activity) {
		// The boolean from the settings screen goes to OnRequestWriteSettingsResult, which encodes
		// it in the same result-string format as runtime permissions.
		Permission.getInstance().requestWriteSettings(activity, new Permission.SettingsCallback() {
			@Override
			public void onWriteResult(boolean success) {
				OnRequestWriteSettingsResult(success);
			}
		});
	}
	
	//Inner interface
	
	/**
     * 权限申请通过
     *
     * @param permissionResults 权限申请结果，每个结果用@分隔它组成的字符串格式为权限名称|返回值（0表示成功返回其它失败），如：android.permission.READ_PHONE_STATE|-1@android.permission.CAMERA|0
     * @return none
     */
	private static void OnRequestSuccess(String permissionResults) {
		// Null becomes "" so Unity always receives a string; an empty string means no entries.
		if (permissionResults == null) {
			permissionResults = "";
		}
		
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "OnRequestSuccess, permissionResults:" + permissionResults);
		}
		
		// The object name and method name must match the Unity scene object and its script method
		// exactly, or the message is not delivered.
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);	
	}
	
	/**
     * 权限申请失败
     *
     * @param permissionResults 权限申请结果，每个结果用@分隔它组成的字符串格式为权限名称|返回值（0表示成功返回其它失败），如：android.permission.READ_PHONE_STATE|-1@android.permission.CAMERA|0
     * @return none
     */
	private static void OnRequestFailed(String permissionResults) {
		// Same null handling as the success path, so the Unity side can parse both alike.
		if (permissionResults == null) {
			permissionResults = "";
		}
		
		if (Utile.isDebug()) {
			Utile.LogWarn(TAG, "OnRequestFailed, permissionResults:" + permissionResults);
		}
		
		// Failures go to a separate Unity method, so scripts can react without parsing the codes
		// first.
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
	}
	
	/**
     * 需要显示权限申请说明
     *
     * @param permissionResults 权限申请结果，每个结果用@分隔它组成的字符串格式为权限名称|返回值（0表示成功返回其它失败），如：android.permission.READ_PHONE_STATE|-1@android.permission.CAMERA|0
     * @return none
     */
	private static void OnRequestShowPermissionRationale(String permissionResults) {
		// Same null handling as the success path.
		if (permissionResults == null) {
			permissionResults = "";
		}
		
		if (Utile.isDebug()) {
			Utile.LogWarn(TAG, "OnRequestShowPermissionRationale, permissionResults:" + permissionResults);
		}
		
		// Sent when the user should see an explanation first. A script can then call
		// RequestPermissionsAfterShowRationale.
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
	}
	
	/**
     * 系统权限申请设置结果
     *
     * @param result 设置结果
     */
	private static void OnRequestWriteSettingsResult(boolean result) {
		// Example: true gives "android.permission.WRITE_SETTINGS|0" and goes to RequestSuccess;
		// false gives "android.permission.WRITE_SETTINGS|-1" and goes to RequestFailed.
		String permissionResults = "android.permission.WRITE_SETTINGS|" + (result ? "0" : "-1");
		if (Utile.isDebug()) {
			Utile.LogWarn(TAG, "OnRequestWriteSettingsResult, permissionResults:" + permissionResults);
		}
		
		if (result) {
			OnRequestSuccess(permissionResults);
		} else {
			OnRequestFailed(permissionResults);
		}
	}
}
