/*
 * Asset and stream copy helpers. CopyAsset opens one asset and hands it to CopyStream, which
 * writes it to a file in 64 KB chunks and replaces whatever the file held.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	/**
	 * Copies one asset to destFolder/destName, creating the folder. False when that fails.
	 */
	public static boolean CopyAsset(AssetManager assets, String assetPath, String destFolder, String destName)
	{
		try
		{
			File folder = new File(destFolder);
			// isDirectory is checked first because mkdirs returns false for a folder that already
			// exists, which would otherwise look like a failure.
			if (!folder.isDirectory() && !folder.mkdirs())
			{
				Log.e("Utils", "CopyAsset, can't create " + destFolder);
				return false;
			}
			CopyStream(assets.open(assetPath), new File(folder, destName));
			return true;
		}
		catch (Throwable e)
		{
			Log.e("Utils", "CopyAsset " + assetPath + ": " + e.toString());
			return false;
		}
	}

	// 把流写到文件里，两头都会关闭
	static void CopyStream(InputStream in, File dest) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(dest);
			try
			{
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				// The nested finally blocks close the output before the input, and the input is
				// still closed when opening the output file throws.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
