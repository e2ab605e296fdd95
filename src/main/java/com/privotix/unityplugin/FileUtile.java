/*
 * Holds one AssetManager set by SetAssetManager and answers whether an asset exists by trying to
 * open it and closing it at once.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import java.io.InputStream;

public class FileUtile
{
	private static AssetManager mAssetManager = null;

	public static void SetAssetManager(AssetManager assetManager)
	{
		mAssetManager = assetManager;
	}

	// APK的assets里是否有这个文件
	public static boolean IsFileExist(String assetName)
	{
		// Until SetAssetManager has run, every asset reads as missing.
		if (mAssetManager == null)
		{
			return false;
		}
		try
		{
			InputStream is = mAssetManager.open(assetName);
			is.close();
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}
}
