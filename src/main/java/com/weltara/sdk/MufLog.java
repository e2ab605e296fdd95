/*
 * Sends error messages to the platform log under one fixed tag.
 */
package com.weltara.sdk;

import android.util.Log;

public class MufLog
{
	private static final String TAG = "MufLog";

	public static void error(String message)
	{
		Log.e(TAG, message);
	}
}
