/*
 * Copies a 7z asset out of the APK into the cache folder and unpacks it into the persistent assets
 * folder on a worker thread. Progress goes through an IExtractCallback, whose methods StartExtract
 * turns into ExtractProgressHandler messages. JavaExtractFile first walks the entry list to count
 * files, then streams each entry in order. Its errorType tracks whether an archive read or a file
 * write was under way when an exception hit. The archive is closed on both paths, and a run ends
 * with either onError or onSucceed.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Unpacks 7z archives with Apache Commons Compress.
 */
public class Z7Extractor
{
	// onError的类型：读压缩包失败 / 写文件失败
	static final int ERROR_ARCHIVE = 1;
	static final int ERROR_WRITE = 2;

	/**
	 * Extracts the 7z asset into GetPersistentAssetsDataPath() on a worker thread and tells the
	 * handler the file count, each file, the end, or an error. The asset is copied to the cache
	 * folder first, since 7z needs random access.
	 */
	public static void StartExtract(final Handler handler, final String assetName)
	{
		// ActivityInstanceManager.SetupEnvironment must have run before this, since both the
		// activity and the output folder come from it.
		final Activity activity = ActivityInstanceManager.GetCurrentActivity();
		final String outFolder = DeviceEnvironment.GetPersistentAssetsDataPath();
		final IExtractCallback callback = new IExtractCallback()
		{
			public void onStart()
			{
			}

			public void onGetFileNum(int fileNum)
			{
				// The count travels in arg1. onProgress sends only the name, so the size is
				// dropped.
				handler.obtainMessage(ExtractProgressHandler.MSG_TOTAL_COUNT, fileNum, 0).sendToTarget();
			}

			public void onProgress(String name, long size)
			{
				handler.obtainMessage(ExtractProgressHandler.MSG_PROGRESS, name).sendToTarget();
			}

			public void onError(int type, String name)
			{
				// arg1 carries ERROR_ARCHIVE or ERROR_WRITE, and obj carries the message text.
				handler.obtainMessage(ExtractProgressHandler.MSG_ERROR, type, 0, name).sendToTarget();
			}

			public void onSucceed()
			{
				handler.obtainMessage(ExtractProgressHandler.MSG_FINISHED).sendToTarget();
			}
		};
		new Thread(new Runnable()
		{
			public void run()
			{
				File cacheDir = activity.getCacheDir();
				// Only the last path segment is kept, so an asset "data/res.7z" lands as res.7z in
				// the cache folder.
				File archive = new File(cacheDir, new File(assetName).getName());
				if (!Utils.CopyAsset(activity.getAssets(), assetName, cacheDir.getAbsolutePath(), archive.getName()))
				{
					callback.onError(ERROR_WRITE, "can't copy " + assetName + " to " + cacheDir.getAbsolutePath());
					return;
				}
				JavaExtractFile(archive.getAbsolutePath(), outFolder, callback);
				// JavaExtractFile catches its own failures, so the cache copy is removed after
				// either outcome.
				archive.delete();
			}
		}, "Z7Extractor").start();
	}

	/**
	 * Extracts the 7z file into outFolder on the calling thread, telling the callback the start,
	 * the file count, each file, and the end or an error.
	 */
	public static void JavaExtractFile(String archivePath, String outFolder, IExtractCallback callback)
	{
		callback.onStart();
		// Starts as ERROR_ARCHIVE because opening and scanning the archive come first.
		int errorType = ERROR_ARCHIVE;
		SevenZFile sevenZFile = null;
		try
		{
			sevenZFile = SevenZFile.builder().setFile(new File(archivePath)).get();
			// Only file entries are counted, which matches the number of onProgress calls on
			// success. Folders are created but not reported.
			int fileNum = 0;
			for (SevenZArchiveEntry entry : sevenZFile.getEntries())
			{
				if (!entry.isDirectory())
				{
					fileNum++;
				}
			}
			callback.onGetFileNum(fileNum);

			byte[] buffer = new byte[64 * 1024];
			SevenZArchiveEntry entry;
			while ((entry = sevenZFile.getNextEntry()) != null)
			{
				// Creating folders and opening the output file count as write failures.
				errorType = ERROR_WRITE;
				File out = new File(outFolder, entry.getName());
				// A folder entry needs the folder itself created; a file entry needs its parent.
				File dir = entry.isDirectory() ? out : out.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
				{
					throw new java.io.IOException("can't create " + dir.getAbsolutePath());
				}
				if (entry.isDirectory())
				{
					continue;
				}
				FileOutputStream fos = new FileOutputStream(out);
				try
				{
					while (true)
					{
						// errorType flips around each read and each write, so an exception is
						// blamed on the side that threw it.
						errorType = ERROR_ARCHIVE;
						// read returns bytes of the current entry only, and -1 at the end of that
						// entry.
						int n = sevenZFile.read(buffer);
						if (n < 0)
						{
							break;
						}
						errorType = ERROR_WRITE;
						fos.write(buffer, 0, n);
					}
					// Set before the finally block, so a failing close is reported as a write
					// error.
					errorType = ERROR_WRITE;
				}
				finally
				{
					fos.close();
				}
				callback.onProgress(entry.getName(), entry.getSize());
				// Reset so a failure while moving to the next entry counts as an archive error.
				errorType = ERROR_ARCHIVE;
			}
		}
		catch (Throwable e)
		{
			Log.e("Z7Extractor", "JavaExtractFile " + archivePath + ": " + e.toString());
			closeQuietly(sevenZFile);
			// onError receives the exception's text, not the entry name.
			callback.onError(errorType, e.toString());
			return;
		}
		closeQuietly(sevenZFile);
		callback.onSucceed();
	}

	/**
	 * Close failures are swallowed so they can't change the result that was already decided.
	 */
	private static void closeQuietly(SevenZFile sevenZFile)
	{
		try
		{
			if (sevenZFile != null)
			{
				sevenZFile.close();
			}
		}
		catch (Throwable e)
		{
		}
	}
}
