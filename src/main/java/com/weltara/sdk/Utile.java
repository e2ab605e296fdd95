/*
 * Logging wrappers around the platform log, a debug-build check, a FileProvider URI builder, and a
 * foreground test for a process name. The log methods always write. Callers such as ShareFacebook
 * check isDebug themselves before logging debug text.
 */
package com.weltara.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.raldator.sweetopia.BuildConfig;

import java.io.File;
import java.util.List;

public class Utile
{
	// 调试包才打日志
	public static boolean isDebug()
	{
		return BuildConfig.DEBUG;
	}

	public static void LogDebug(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void LogWarn(String tag, String message)
	{
		Log.w(tag, message);
	}

	public static void LogError(String tag, String message)
	{
		Log.e(tag, message);
	}

	/**
	 * A content URI of the file through the app's FileProvider (authority: package name +
	 * ".fileprovider"). Null when the file does not exist or lies outside file_paths.
	 */
	public static Uri UriFromFile(Context context, String path)
	{
		try
		{
			File file = new File(path);
			if (!file.exists())
				return null;
			// getUriForFile throws for a file outside the provider's configured paths, and the
			// catch below turns that into null.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		}
		catch (Throwable e)
		{
			LogError("Utile", "UriFromFile " + path + ": " + e.toString());
			return null;
		}
	}

	// 应用进程是否在前台
	public static boolean isAppInForeground(Context context, String packageName)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, which reads as not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes)
		{
			// The first process whose name equals packageName decides the answer. A process of
			// that app that is running but not in the foreground gives false.
			if (process.processName.equals(packageName))
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}
}
