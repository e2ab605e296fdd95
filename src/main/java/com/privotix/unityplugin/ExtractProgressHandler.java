/*
 * Z7Extractor's worker thread sends the four message codes below, and handleMessage runs on the
 * given looper and hands each one to the activity. arg1 carries the file count, and obj carries
 * the file name or the error text.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Turns Z7Extractor's messages into the activity's calls on the looper's thread.
 */
public class ExtractProgressHandler extends Handler
{
	static final int MSG_TOTAL_COUNT = 1;
	static final int MSG_PROGRESS = 2;
	static final int MSG_FINISHED = 3;
	static final int MSG_ERROR = 4;

	private MobaGameMainActivityWithExtractor mActivity;

	public ExtractProgressHandler(Looper looper, MobaGameMainActivityWithExtractor activity)
	{
		super(looper);
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Unknown codes are ignored. The error type that MSG_ERROR carries in arg1 is not passed
		// on to the activity.
		switch (msg.what)
		{
			case MSG_TOTAL_COUNT:
				mActivity.SetExtractTotalCount(msg.arg1);
				break;
			case MSG_PROGRESS:
				mActivity.SetExtractorProgress((String) msg.obj);
				break;
			case MSG_FINISHED:
				mActivity.SetExtractorFinished();
				break;
			case MSG_ERROR:
				mActivity.SetExtractorError((String) msg.obj);
				break;
		}
	}
}
