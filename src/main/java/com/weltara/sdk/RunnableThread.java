/*
 * Collects device, locale, package, screen, memory and debug-flag facts into a string map on
 * whatever thread runs it, then hands the map to DeviceInformation.SetParams. Values go in through
 * DeviceInformation's addString, addLong and addBoolean helpers, so their string form is decided
 * there. The package and memory lookups fall back to placeholder values instead of dropping their
 * keys.
 */
package com.weltara.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// 收集设备信息的线程，完成后交给 DeviceInformation.SetParams
public class RunnableThread implements Runnable
{
	private final Context mContext;

	public RunnableThread(Context context)
	{
		mContext = context;
	}

	@Override
	public void run()
	{
		Map<String, String> param = new HashMap<String, String>();

		DeviceInformation.addString(param, "model", Build.MODEL);
		DeviceInformation.addString(param, "brand", Build.BRAND);
		DeviceInformation.addString(param, "manufacturer", Build.MANUFACTURER);
		DeviceInformation.addString(param, "os_version", Build.VERSION.RELEASE);
		DeviceInformation.addLong(param, "sdk_int", Build.VERSION.SDK_INT);

		Locale locale = Locale.getDefault();
		DeviceInformation.addString(param, "language", locale.getLanguage());
		DeviceInformation.addString(param, "country", locale.getCountry());

		String packageName = mContext.getPackageName();
		DeviceInformation.addString(param, "package_name", packageName);
		try
		{
			// Flags 0 asks for the basic package info only. versionCode is an int field and is
			// stored as a long.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
			DeviceInformation.addString(param, "version_name", info.versionName);
			DeviceInformation.addLong(param, "version_code", info.versionCode);
		}
		catch (Throwable e)
		{
			MufLog.error("getPackageInfo failed: " + e.toString());
			// On failure the keys are still added, with an empty name and version code -1, so the
			// map keeps the same key set.
			DeviceInformation.addString(param, "version_name", "");
			DeviceInformation.addLong(param, "version_code", -1);
		}

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		DeviceInformation.addLong(param, "screen_width", dm.widthPixels);
		DeviceInformation.addLong(param, "screen_height", dm.heightPixels);
		DeviceInformation.addLong(param, "density_dpi", dm.densityDpi);

		// Stays -1 when the memory query throws.
		long totalMemory = -1;
		try
		{
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			totalMemory = memoryInfo.totalMem;
		}
		catch (Throwable e)
		{
			MufLog.error("getMemoryInfo failed: " + e.toString());
		}
		DeviceInformation.addLong(param, "total_memory", totalMemory);

		ApplicationInfo appInfo = mContext.getApplicationInfo();
		// flags packs many booleans into one int, so the debuggable bit is tested with a mask.
		DeviceInformation.addBoolean(param, "is_debuggable", (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Called once, after every key is in, so the map is handed over complete.
		DeviceInformation.SetParams(param);
	}
}
