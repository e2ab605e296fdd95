/*
 * Recursive file-tree helpers. DeleteDirectory removes a tree depth-first, children before their
 * parent. CopyDirectory mirrors a tree, creating folders as needed and streaming each file through
 * Utils.CopyStream. Both throw IOException at the first failure.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DirectoryUtil
{
	// 递归删除目录
	public static void DeleteDirectory(File dir) throws IOException
	{
		// listFiles gives null for a plain file or an unreadable folder, so a file skips the loop
		// and goes straight to its own delete.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				DeleteDirectory(child);
			}
		}
		// The exists() check lets a path that is already gone pass without an error.
		if (dir.exists() && !dir.delete())
		{
			throw new IOException("can't delete " + dir.getAbsolutePath());
		}
	}

	// 递归拷贝目录，已有的文件被覆盖
	public static void CopyDirectory(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			if (!to.isDirectory() && !to.mkdirs())
			{
				throw new IOException("can't create " + to.getAbsolutePath());
			}
			String[] names = from.list();
			if (names == null)
			{
				throw new IOException("can't list " + from.getAbsolutePath());
			}
			for (String name : names)
			{
				CopyDirectory(new File(from, name), new File(to, name));
			}
			return;
		}
		Utils.CopyStream(new FileInputStream(from), to);
	}
}
