/*
 * Holds a process-wide string map of device parameters and answers lookups on it. Init records the
 * activity in mStaticContext on every call, but only the first call starts a RunnableThread on a
 * one-thread executor. Until SetParams has stored a map, IsFinished is false and GetParams and
 * LazyGetAll return an empty string. The add helpers normalise values into a caller's map, and
 * SetParams, the helpers and the lookups take one shared lock.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

// 收集设备信息
public class DeviceInformation
{
	static private boolean mIsInited = false;
	static private Map<String, String> mDeviceParameters;
	static private ReentrantLock mThreadLock = new ReentrantLock();

	static private RunnableThread mRunnableThread = null;

    public static Activity mStaticContext    = null;

	static public void SetParams(Map<String, String> param)
	{
		mThreadLock.lock();
		mDeviceParameters = param;
		mThreadLock.unlock();
	}

	/**
	 * A null value is stored as an empty string, and any exception from put is swallowed.
	 */
	public static void addString(Map<String, String> param, String Key, String value)
	{
		mThreadLock.lock();
		try
		{
			if(value == null)
			{
				param.put(Key, "");
			}
			else
			{
				param.put(Key, value);
			}
		}
		catch(Exception e)
		{

		}
		mThreadLock.unlock();
	}

	/**
	 * Stores true as "1", false as "0" and null as an empty string.
	 */
	public static void addBoolean(Map<String, String> param, String Key, Boolean in)
	{
		if(in == null)
			addString(param, Key, "");
		else
		{
			long temp = 0;
			if(in == true)
				temp = 1;

			addLong(param, Key, temp);
		}
	}

	/**
	 * Zero and positive values are written in decimal, so 42 becomes "42".
	 */
	public static void addLong(Map<String, String> param, String Key, long in)
	{
		if(in < 0)//无效值记为空串
		{
			addString(param, Key, "");
		}
		else
		{
			addString(param, Key, Long.toString(in));
		}
	}

	static public void Init(Context context, Activity statctActivity)
	{
        mStaticContext = statctActivity;
		if(mIsInited == true)
			return;

		ExecutorService singleThreadExecutor = Executors.newFixedThreadPool(1);

		mRunnableThread = new RunnableThread(context);
		singleThreadExecutor.execute(mRunnableThread);//交给线程池
		// The worker thread ends once the collection has run.
		singleThreadExecutor.shutdown();

		mIsInited = true;//防两次触发
	}

	// 查询单个值
	static public String GetParams(String param)
	{
		// An empty result comes back before Init, before SetParams, for a null or empty key and
		// for an unknown key, so it cannot be told apart from a stored empty value.
		String getResult = "";

		if(mIsInited == false)
		{
			MufLog.error("Must init first");
			return getResult;
		}

		if(mDeviceParameters == null)
		{
			MufLog.error("Please wait util thread finish");
			return getResult;
		}

		if(param == null || param.isEmpty())
		{
			MufLog.error("param must not be nil or empty");
			return getResult;
		}

        mThreadLock.lock();
		if(mDeviceParameters.containsKey(param))
		{
			getResult = mDeviceParameters.get(param);
		}
		else
		{
			MufLog.error("Don't have key " + param);
		}
		mThreadLock.unlock();

		return getResult;
	}

	// 查询当前是否可以开始获取参数了
	static public boolean IsFinished()
	{
		boolean result;
		mThreadLock.lock();
		result = (mDeviceParameters != null);
		mThreadLock.unlock();

		return result;
	}

	// 批量快速
	static public String LazyGetAll()
	{
		String getResult = "";

		if(mIsInited == false)
		{
			Log.e("Native", "Must init first");
			return getResult;
		}

		if(mDeviceParameters == null)
		{
			Log.e("Native", "Please wait util thread finish");
			return getResult;
		}

		mThreadLock.lock();

		// Joins entries as key=value pairs separated by &, in the map's own iteration order and
		// without escaping, so {a=1, b=} gives "a=1&b=".
		for(Map.Entry<String, String> entry : mDeviceParameters.entrySet())
		{
			String temp = entry.getKey() + "=" + entry.getValue();

			if(getResult.isEmpty() == true)
				getResult = temp;
			else
				getResult += "&" + temp;
		}

		mThreadLock.unlock();
		return getResult;
	}
	  
}
