/*
 * The events JavaExtractFile reports: start, file count, each written file, error or success.
 */
package com.privotix.unityplugin;

public interface IExtractCallback
{
	void onStart();

	void onGetFileNum(int fileNum);

	void onProgress(String name, long size);

	void onError(int type, String name);

	void onSucceed();
}
