package com.privotix.unityplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DynamicSOLoader
{
	/**
	 * The file in the app's native library folder, or null when it isn't there.
	 */
	public static File GetLibFile(Context context, String name)
	{
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		if (libDir == null)
		{
			return null;
		}
		File file = new File(libDir, name);
		return file.isFile() ? file : null;
	}

	/**
	 * Copies the assets' comlibs/ and UnityData/ into the persistent assets folder. bOverwrite
	 * false keeps files that are already there. False when a folder is missing or a copy fails.
	 */
	public static boolean CheckIfCopyUnityIL2CPPAssets(Context context, boolean bOverwrite)
	{
		AssetManager assets = context.getAssets();
		String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		String[] folders = { "comlibs", "UnityData" };
		try
		{
			for (String folder : folders)
			{
				String[] names = assets.list(folder);
				if (names == null || names.length == 0)
				{
					Log.e("DynamicSOLoader", "no " + folder + " in the assets");
					return false;
				}
				if (!CopyAssetTree(assets, folder, persistentPath + folder, bOverwrite))
				{
					return false;
				}
			}
			return true;
		}
		catch (Throwable e)
		{
			Log.e("DynamicSOLoader", "CheckIfCopyUnityIL2CPPAssets: " + e.toString());
			return false;
		}
	}

	// assets里的目录用list列出子项，文件没有子项
	private static boolean CopyAssetTree(AssetManager assets, String assetPath, String destPath, boolean bOverwrite) throws Exception
	{
		String[] names = assets.list(assetPath);
		if (names == null || names.length == 0)
		{
			if (!bOverwrite && new File(destPath).exists())
			{
				return true;
			}
			int slash = destPath.lastIndexOf('/');
			return Utils.CopyAsset(assets, assetPath, destPath.substring(0, slash), destPath.substring(slash + 1));
		}
		for (String name : names)
		{
			if (!CopyAssetTree(assets, assetPath + "/" + name, destPath + "/" + name, bOverwrite))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the libraries the APK ships (lib/<abi>/*.so of the first supported ABI that has any,
	 * libResources.so among them) into the native library folder where GetLibFile looks, when
	 * they aren't there yet.
	 */
	public static void CopyUnityIL2CPPLibResources(Context context)
	{
		String apkPath = context.getApplicationInfo().sourceDir;
		String libDir = context.getApplicationInfo().nativeLibraryDir;
		if (apkPath == null || libDir == null || !new File(apkPath).isFile())
		{
			Log.w("DynamicSOLoader", "CopyUnityIL2CPPLibResources, no APK or library folder");
			return;
		}
		ZipFile apk = null;
		try
		{
			apk = new ZipFile(apkPath);
			for (String abi : Build.SUPPORTED_ABIS)
			{
				String prefix = "lib/" + abi + "/";
				boolean found = false;
				Enumeration<? extends ZipEntry> entries = apk.entries();
				while (entries.hasMoreElements())
				{
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					if (entry.isDirectory() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0)
					{
						continue;
					}
					found = true;
					File dest = new File(libDir, name.substring(prefix.length()));
					if (dest.exists())
					{
						continue;
					}
					dest.getParentFile().mkdirs();
					Utils.CopyStream(apk.getInputStream(entry), dest);
				}
				if (found)
				{
					return;
				}
			}
		}
		catch (Throwable e)
		{
			Log.e("DynamicSOLoader", "CopyUnityIL2CPPLibResources: " + e.toString());
		}
		finally
		{
			try
			{
				if (apk != null)
				{
					apk.close();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}
}
