/*
 * Queues text reports and ships them over a TCP socket, one line per report, from at most one
 * background sender thread. Each public entry point tags its text with a fixed index (SendLog 0,
 * SendError 1, MUFSend 2, MUFSendSDK 3) and hands it to SendReport. Init reads the client version,
 * loads the endpoint from SharedPreferences and sets mCurrentStartTime. Sending starts only after
 * that, and reports queued earlier wait for the next send.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SDKReportClient
{
	public static class SDKReportClientItem
	{
		public String mLogItem;
		public int mLogIndex;
		public long mCurrentTime;
	};

	public static boolean		 mIsDebugMode     = false;
	private static String		 mReportIP   	  = "report.example";
	private static int  		 mReportPort 	  = 30071;
	private static ReentrantLock mThreadLock 	  = new ReentrantLock();
	private static String 		 mToken   		  = "JavaActivity";
	/**
	 * Set by the caller that starts the sender thread, and cleared by that thread under
	 * mThreadLock when the queue is empty or a send fails.
	 */
	private static boolean 		 mThreadIsRunging = false;						//当前线程是否激活
	private static List<SDKReportClientItem> mWaitSendList = new ArrayList<>();	//等待未发上的包
	/**
	 * Stays zero until Init. A nonzero value lets the sender thread start and is the base for each
	 * report's millisecond offset.
	 */
	private static long			 mCurrentStartTime= 0;							//当前开始的时间
	private static String		 mClientVersion   = "1.3.88.416.1";

	public static void MUFSend(String msg,HashMap<String,String> paramsMap)
	{
		checkMUFSDKSetup();
		SendReport(MUFText(msg, paramsMap), 2);
	}


	public static void MUFSendSDK(String msg,HashMap<String,String> paramsMap)
	{
		checkMUFSDKSetup();
		SendReport(MUFText(msg, paramsMap), 3);
	}

	// msg 后接参数 k=v&k=v，有 rank 时按 rank 列出的顺序
	private static String MUFText(String msg,HashMap<String,String> paramsMap)
	{
		// Without a rank entry, every key is written in the map's iteration order. With one, only
		// the keys it lists are written, in that order, and a listed key missing from the map
		// prints as null. For example, msg "login" with {rank="b,a", a=1, b=2} gives "login
		// b=2&a=1".
		String[] keys = paramsMap.keySet().toArray(new String[0]);
		if(paramsMap.containsKey("rank"))
			keys = paramsMap.get("rank").split(",");

		String params = "";
		for(String key : keys)
		{
			if(!params.isEmpty())
				params += "&";
			params += key + "=" + paramsMap.get(key);
		}
		return msg + " " + params;
	}

	private static boolean mIsMUFSDKSetup = false;

	// 通过反射初始化 ActivityUtil 和 MufSDKManager，只执行一次
	private static void checkMUFSDKSetup()
	{
		if(mIsMUFSDKSetup)
			return;

		try {
			Class activityUtil = Class.forName("com.weltara.sdk.tools.ActivityUtil");
			Method activityUtilGetInstance = activityUtil.getDeclaredMethod("getInstance");
			Object activityUtilInstance = (activityUtilGetInstance != null) ? activityUtilGetInstance.invoke(activityUtil) : null;
			if(activityUtilInstance == null) {
				activityUtilInstance = activityUtil.newInstance();
			}
			Method setCurrentActivity = activityUtil.getDeclaredMethod("setCurrentActivity", Activity.class);
			setCurrentActivity.invoke(activityUtilInstance, DeviceInformation.mStaticContext);
		} catch (Throwable e) {
		}

		try {
			Class mufSDKManager = Class.forName("com.weltara.sdk.mufsdk.MufSDKManager");
			Method SDKGetInstance = mufSDKManager.getDeclaredMethod("getInstance");
			Object SDKInstance = (SDKGetInstance != null) ? SDKGetInstance.invoke(mufSDKManager) : null;
			if(SDKInstance == null) {
				SDKInstance = mufSDKManager.newInstance();
			}
			mufSDKManager.getDeclaredMethod("initReadWritePath", Activity.class).invoke(SDKInstance, DeviceInformation.mStaticContext);
		} catch (Throwable t) {
		}

		// Set even when both reflective calls failed, so they are tried only once.
		// DeviceInformation.mStaticContext is read at that moment, so a call before
		// DeviceInformation.Init passes null.
		mIsMUFSDKSetup = true;
	}

	// 入等待队列；Init 之后才起发送线程（之前的包等到下一次发送）
	private static void SendReport(final String text,final int index)
	{
		SDKReportClientItem item = new SDKReportClientItem();
		item.mLogItem = text;
		item.mLogIndex = index;
		item.mCurrentTime = System.currentTimeMillis();

		mThreadLock.lock();
		mWaitSendList.add(item);
		// The item is appended under the same lock the sender uses to decide to exit. It is
		// therefore either picked up on a running thread's next pass or starts a new thread.
		boolean startThread = !mThreadIsRunging && mCurrentStartTime != 0;
		if(startThread)
			mThreadIsRunging = true;
		mThreadLock.unlock();

		if(!startThread)
			return;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(true)
				{
					mThreadLock.lock();
					List<SDKReportClientItem> sendList = new ArrayList<>(mWaitSendList);
					if(sendList.isEmpty())
						mThreadIsRunging = false;
					mThreadLock.unlock();
					if(sendList.isEmpty())
						return;

					// 每个包一行：token|版本|index|距开始的毫秒|内容
					try
					{
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(mReportIP, mReportPort), 5000);
						Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
						for(SDKReportClientItem sendItem : sendList)
							writer.write(mToken + "|" + mClientVersion + "|" + sendItem.mLogIndex + "|" + (sendItem.mCurrentTime - mCurrentStartTime) + "|" + sendItem.mLogItem + "\n");
						writer.flush();
						socket.close();
					}
					catch(Throwable e)
					{
						// 发不出去的留在队列里，下次再发
						MufLog.error("SDKReportClient send failed: " + e.toString());
						mThreadLock.lock();
						mThreadIsRunging = false;
						mThreadLock.unlock();
						return;
					}

					mThreadLock.lock();
					// Other code only appends to the queue, so the first sendList.size() items are
					// exactly the ones just written.
					mWaitSendList.subList(0, sendList.size()).clear();
					mThreadLock.unlock();
				}
			}
		}).start();
	}


	public static void SendLog(String log)
	{
		SendReport(log, 0);
	}
	
	public static void SendError(String error)
	{
		SendReport(error, 1);
	}
	

	public static void Init(SharedPreferences sharedPreferences,InputStream versionInputStream,String token)
	{
		checkMUFSDKSetup();

		mToken = token;
		// version.xml: <version>x.x.x.x</version>
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(versionInputStream, "UTF-8"));
			String xml = "";
			String line;
			while((line = reader.readLine()) != null)
				xml += line;
			reader.close();
			// Takes the text between the first <version> and </version>, trimmed. When either tag
			// is missing or out of order, the default version stays.
			int begin = xml.indexOf("<version>");
			int end = xml.indexOf("</version>");
			if(begin >= 0 && end > begin)
				mClientVersion = xml.substring(begin + "<version>".length(), end).trim();
		}
		catch(Throwable e)
		{
			MufLog.error("SDKReportClient read version failed: " + e.toString());
		}

		mReportIP = sharedPreferences.getString("ReportIP", mReportIP);
		mReportPort = sharedPreferences.getInt("ReportPort", mReportPort);
		// Set last, so the first sender thread, which the next report starts, already uses the
		// stored endpoint and token.
		mCurrentStartTime = System.currentTimeMillis();
	}
}
