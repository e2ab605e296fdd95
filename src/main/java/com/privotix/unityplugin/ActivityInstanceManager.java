package com.privotix.unityplugin;

import android.app.Activity;

import java.io.File;

public class ActivityInstanceManager
{
	private static Activity mCurrentActivity = null;

	/**
	 * Keeps the activity and sets the persistent path: the app's external files folder, or the
	 * internal one when there is none.
	 */
	public static void SetupEnvironment(Activity activity)
	{
		mCurrentActivity = activity;
		File dir = activity.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = activity.getFilesDir();
		}
		DeviceEnvironment.SetPersistentDataPath(dir.getAbsolutePath());
	}

	public static Activity GetCurrentActivity()
	{
		return mCurrentActivity;
	}
}
