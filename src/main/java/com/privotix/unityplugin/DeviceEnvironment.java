package com.privotix.unityplugin;

/**
 * The game's storage paths, set by ActivityInstanceManager.SetupEnvironment, and the engine's
 * native facts.
 */
public class DeviceEnvironment
{
	private static String mPersistentDataPath = "";

	static void SetPersistentDataPath(String path)
	{
		mPersistentDataPath = path;
	}

	// 外部files目录，没有时用内部files目录
	public static String GetPersistentDataPath()
	{
		return mPersistentDataPath;
	}

	public static String GetPersistentAssetsDataPath()
	{
		return mPersistentDataPath + "/dragon2019/assets/";
	}

	// 引擎的native方法：2 = armeabi-v7a, 3 = arm64-v8a
	public static native int NativeGetCPUArchitecture();

	public static native int NativeGetIL2CPPVersion();
}
