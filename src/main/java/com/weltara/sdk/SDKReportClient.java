package com.weltara.sdk;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.lang.reflect.Method;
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
	private static boolean 		 mThreadIsRunging = false;						//当前线程是否激活
	private static List<SDKReportClientItem> mWaitSendList = new ArrayList<>();	//等待未发上的包
	private static long			 mCurrentStartTime= 0;							//当前开始的时间
	private static String		 mClientVersion   = "1.3.88.416.1";

	public static void MUFSend(String msg,HashMap<String,String> paramsMap)
	{
		checkMUFSDKSetup();
	}


	public static void MUFSendSDK(String msg,HashMap<String,String> paramsMap)
	{
		checkMUFSDKSetup();
	}

	private static boolean mIsMUFSDKSetup = false;

	// 通过反射初始化 ActivityUtil 和 MufSDKManager，只执行一次
	private static void checkMUFSDKSetup()
	{
		if(mIsMUFSDKSetup)
			return;

		try {
			Class mufReflipTool = Class.forName("com.weltara.sdk.tools.ActivityUtil");
			Method reflipGetInstance = mufReflipTool.getDeclaredMethod("getInstance");
			// invoke ignores its receiver for a static getInstance. If that call returns null, a
			// fresh no-argument instance is used instead.
			Object reflipInstance = (reflipGetInstance != null) ? reflipGetInstance.invoke(mufReflipTool) : null;
			if(reflipInstance == null) {
				reflipInstance = mufReflipTool.newInstance();
			}
			Method SetCurrentActivity = mufReflipTool.getDeclaredMethod("setCurrentActivity", Activity.class);
			// DeviceInformation.mStaticContext stays null until DeviceInformation.Init runs.
			// Calling this earlier passes null to both setters, and the flag then blocks any later
			// attempt.
			SetCurrentActivity.invoke(reflipInstance, DeviceInformation.mStaticContext);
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

		mIsMUFSDKSetup = true;
	}

	private static void SendReport(final String text,final int index) {}


	public static void SendLog(String log) {}
	
	public static void SendError(String error) {}
	

	public static void Init(SharedPreferences sharedReadReference,InputStream assetsMultilangHashInputStream,String token)
	{
		checkMUFSDKSetup();
	}
}
