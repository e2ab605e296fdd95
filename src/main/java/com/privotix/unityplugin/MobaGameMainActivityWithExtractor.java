/*
 * Prepares game data on first launch and hides the work behind a splash screen and a progress bar.
 * onCreate chooses one of three sources: copy from the APK assets, copy from a packaged
 * libResources.so, or unpack the Resources.dat archive. Two flag files in the persistent assets
 * path, _extractor_ and _Copy_XML_V1_, record finished work; startup checks delete them when
 * realversion.xml, both liblogic.bytes libraries or global-metadata.dat are missing, or when the
 * library folder for the detected CPU is absent, so the work is redone. The extractor reports back
 * through SetExtractTotalCount, SetExtractorProgress, SetExtractorFinished and SetExtractorError,
 * and OnExtractorFinished writes the flags on the UI thread before calling LoadDexFromAPK. The
 * progress bar is a Runnable reposted every 100 ms; it calls CheckNextLoadStep once the bar is
 * full after the target has reached 100.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements Animation.AnimationListener 
{
	/**
	 * Name of the archive looked up through FileUtile.IsFileExist after FileUtile.SetAssetManager
	 * is given this activity's assets. Its presence selects the Resources.dat unpack path rather
	 * than the copy paths in onCreate.
	 */
	public static String Z7RESOURCE_NAME = "Resources.dat";

	/**
	 * Passed as the last argument to SDKReportClient.Init in onCreate.
	 */
	private static String mUnityLogTAG = "JavaClass2";
	
	/**
	 * Read by dispatchKeyEvent; while true every back key event is consumed. It is public and
	 * static, so any code can change it for all instances.
	 */
	public static boolean mDisableBackButton = true;

	//Animation
	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut = null;
	/**
	 * Root view of the splash layout. It stays null until ShowSplashScreen inflates it, and
	 * onAnimationEnd returns early while it is null.
	 */
	private View mViewSlpash = null;
	/**
	 * Advanced by the progress Runnable and wrapped back to 0 after 5, so it cycles through 0..5.
	 */
	private int mImageIndex = 0;
	/**
	 * Drawable of the progress ImageView. Its level runs from 0 (empty) to 10000 (full), which is
	 * why mCurrentProgress uses the same scale.
	 */
	private ClipDrawable mProgressBar = null;
	/**
	 * Bar position in ClipDrawable level units, where 10000 means 100 percent. It is reset to 0 by
	 * ShowSplashScreen and by ShowLoadAnimation.
	 */
	private int mCurrentProgress = 0;
	private TextView mProgressBarLabel = null;
	/**
	 * Percentage, 0..100, that the bar chases. SetExtractorProgress caps it at 99, and only
	 * OnExtractorFinished sets it to 100, which lets the bar finish.
	 */
	private int mTargetPercent = 0;
	/**
	 * Makes sure the progress Runnable calls CheckNextLoadStep only once per run of the bar.
	 */
	private boolean mIsPercentChecked = false;
	/**
	 * Set when an unpack starts, so that the end of the splash (or a skipped splash) switches to
	 * the loading bar instead of moving to the next load step. It is cleared once the bar is
	 * shown.
	 */
	private boolean mNeedExtratDataAndShowLoadingAnimation = false;
	/**
	 * True from the start of an extraction or copy until OnExtractorFinished runs on the UI
	 * thread. SetExtractorFinished and OnExtractorFinished both return at once while it is false,
	 * so a repeated finish is ignored.
	 */
	private boolean mIsExtracting = false;
	/**
	 * Stops TryToDeleteUnity4 from starting a second cleanup thread; the cleanup thread clears it
	 * when it ends.
	 */
	private boolean mIsCleaningUnity4 = false;
	/**
	 * Path of the _extractor_ flag file, which marks Resources.dat as fully unpacked. onCreate and
	 * CheckNeedReExtratResource set it under the persistent assets path.
	 */
	private String mExtratorPath = "";
	/**
	 * Path of the _Copy_XML_V1_ flag file, written once assets have been copied without
	 * Resources.dat.
	 */
	private String mExtratorPath_XML = "";
    
    /**
     * Reason passed to __DeleteExtractorFile__. It only selects the log line; the deletion is the
     * same for every value.
     */
    private enum DeleteExtractorType
    {
        DELETE_EXTRACTOR_TYPE_NO_RealVersion,
        DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,
        DELETE_EXTRACTOR_TYPE_NO_MetaData,
        DELETE_EXTRACTOR_TYPE_Archit_Not_Match,
    };
    
    /**
     * Number of archive entries reported so far through SetExtractorProgress. It is never reset
     * here, so it counts across the life of this instance.
     */
    protected int mCurrentUnZipCnt = 0;
	/**
	 * Total entry count from SetExtractTotalCount, used as the divisor for the target percentage.
	 */
	protected int mAllNeedUnzipCnt = 0;
	/**
	 * Non-null while the progress loop is running. ShowLoadAnimation refuses to start a second
	 * loop while it is set. ShowSplashScreen nulls it, which stops the loop after its current tick
	 * because the loop reposts only through a non-null handler.
	 */
	private Handler mHandler;
    /**
     * One tick of the progress bar, rescheduled every 100 ms through mHandler. Each tick adds 25
     * to mCurrentProgress, adds 100 more while the shown percent has not passed mTargetPercent,
     * and adds another 100 and then 500 once the target is 100. Example with target 40 and
     * progress 2000: progress becomes 2025, so the level is 2025 and the label shows 20%; 20 <=
     * 40, so progress becomes 2125.
     */
    private Runnable mRunnable = new Runnable()
	{
		public void run() 
		{
        	// After the no-space error has been shown the loop ends here without reposting, so the
        	// bar freezes.
        	if(m_bIsNoSpaceErrorShown == true)
        	{
        		return;
        	}
			
        	mImageIndex = mImageIndex + 1;
        	mCurrentProgress = mCurrentProgress + 25;
        	
            
			if(mImageIndex == 6)
			{
	        	mImageIndex = 0;
			}
			// The level is set before the catch-up steps below, so the drawable shows the value
			// from before this tick's extra steps.
			mProgressBar.setLevel(mCurrentProgress);
			
        	
			// Converts the 0..10000 level scale to a fraction, clamped to 1.0 so the label never
			// shows more than 100%.
			float number = 1.0f * mCurrentProgress / 10000;
			float f = (number >= 1.0f) ? 1.0f : number;
			int percent = (int) (f * 100);
			if (percent <= mTargetPercent) {
				mCurrentProgress += 100;
				// Last Step
				if (mTargetPercent == 100) {
					mCurrentProgress += 100;
				}
			}
			
			mProgressBarLabel.setText(percent + "%");
			
			
			int leftMargin = (int) (mScreenWidth * f * mDensity)
					- (int) (25 * mDensity);
			if (leftMargin <= 0) {
				leftMargin = 0;
			}
			if (leftMargin >= mWidthPixels - (int) (50 * mDensity)) {
				leftMargin = mWidthPixels - (int) (50 * mDensity);
			}
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "mCurrentProgress = " + mCurrentProgress + "  mIsPercentChecked= "
					+ mIsPercentChecked + "  mTargetPercent = " + mTargetPercent);
			
			// Once extraction has finished, each tick jumps ahead by 500 more so the bar fills
			// fast. Example: 9500 goes to 9525, then 9725 after the two 100 steps, then 10225,
			// which meets the exit test below.
			if(mTargetPercent >= 100){
				mCurrentProgress = mCurrentProgress + 500;
			}
			// The exit needs the bar full, the target at 100 and mNeedWaitPercentFinished still
			// set. Clearing both flags here makes CheckNextLoadStep run only once; the loop stops
			// because this branch does not repost.
			if(mCurrentProgress >= 10000 && mIsPercentChecked== false && mTargetPercent >= 100 && mNeedWaitPercentFinished == true){
				mIsPercentChecked = true;
				mNeedWaitPercentFinished = false;
	            // CheckNextLoadStep is posted to the UI thread rather than called in place, so it
	            // runs outside this tick.
	            runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						CheckNextLoadStep("mTargetPercent>=100");
					}
				});
			}
			else 
			{
	        	if(mHandler != null)
	        	{
		            mHandler.postDelayed(this, 100);
	        	}
			}
		}
	};
    
    /**
     * Screen size in pixels and the display density, filled by InitScreenWidth before the loading
     * bar is shown.
     */
    protected int mWidthPixels = 0;
	protected int mHeightPixels = 0;
	protected float mDensity = 0;
	/**
	 * Screen width in density-independent pixels, that is, mWidthPixels divided by mDensity and
	 * truncated.
	 */
	protected int mScreenWidth = 0;
	
    // 重命名文件
    protected void RenameFile(String filePath)
	{
		String strFileNewPath = filePath + ".new";
		File fFileOld = new File(filePath);
		File fFileNew = new File(strFileNewPath);
		if(false == fFileNew.exists())
		{
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "don't have " + strFileNewPath);
			return;
		}
		try
		{
			if(fFileOld.exists() == true)
			{
				String strFileDelPath = filePath + ".tem";
				File fFileDel = new File(strFileDelPath);
				if(fFileOld.renameTo(fFileDel) == true)
				{
					fFileDel.delete();
				}
				else
				{
					fFileOld.delete();
				}
			}
			else
			{
				if(Utile.isDebug())
					Utile.LogDebug("MobaGameMainActivity", "don't have " + filePath);
			}
		}
		catch (Throwable err)
		{
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "rename failed:" + err.toString());
			SDKReportClient.SendError("RenameFile 1:" + err.toString());
		}

		try
		{
			// The result of renameTo is not checked, so a failed rename leaves both the ".new"
			// file and a missing original.
			fFileNew.renameTo(fFileOld);
		}
		catch (Throwable err)
		{
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "rename failed2 :" + err.toString());
			SDKReportClient.SendError("RenameFile 2:" + err.toString());
		}
	}
    
    /**
     * Starts a background delete of the "dragon2017" folder when it exists under either the
     * persistent data path or the activity's files directory. Each existence check sits in its own
     * try, so a failure in one still lets the other decide.
     */
    protected void TryToDeleteUnity4()
	{
		// if exist ?
    	if(mIsCleaningUnity4 == true)
    	{
    		return;
    	}
		boolean bIsNeedDeleteUnity4 = false;
		try
		{
			String unityPath4 = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";	// old name
			File file = new File(unityPath4);
			if (true == file.exists())
			{
				bIsNeedDeleteUnity4 = true;
			}
		}
		catch (Throwable fod)
		{
		}
		try
		{
			String unityPath4 = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";	// old name
			File file = new File(unityPath4);
			if (true == file.exists())
			{
				bIsNeedDeleteUnity4 = true;
			}
			
		}
		catch (Throwable fod)
		{
		}
		
		if(bIsNeedDeleteUnity4 == false)
		{
			return;
		}
		
		try
		{
			// The thread lowers its priority and waits 500 ms before deleting anything. It then
			// deletes both folders in turn, each in its own try, so a failure on the first still
			// lets the second be removed.
			final Thread cleanthread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Set a lower priority than UI thread
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 
					}
					catch (Throwable e){}
					
					try
					{
						Thread.sleep(500);
					}
					catch (Throwable e) {}
					
					try 
					{
						long start = System.currentTimeMillis();
						String unityPath4 = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";	// old name
						File file = new File(unityPath4);
						try
						{
							DirectoryUtil.DeleteDirectory(file);
						}
						catch (Throwable fod2)
						{
							Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + unityPath4 + " Throwable: " + fod2.toString());
						}
						long delta = System.currentTimeMillis() - start;
						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + delta + " milliseconds, folder: " + unityPath4);
					} 
					catch (Throwable e1) 
					{
						e1.printStackTrace();
					}
					
					
					try 
					{
						long start = System.currentTimeMillis();
						String unityPath4 = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";	// old name
						File file = new File(unityPath4);
						try
						{
							DirectoryUtil.DeleteDirectory(file);
						}
						catch (Throwable fod2)
						{
							Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + unityPath4 + " Throwable2: " + fod2.toString());
						}
						long delta = System.currentTimeMillis() - start;
						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + delta + " milliseconds, folder2: " + unityPath4);
					} 
					catch (Throwable e1) 
					{
						e1.printStackTrace();
					}
					
					mIsCleaningUnity4 = false;
				}
			});
			cleanthread.start();
			// Set only after start() succeeds; if creating or starting the thread throws, the flag
			// stays false and a later call may try again.
			mIsCleaningUnity4 = true;
		}
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "TryToDeleteUnity4, Throwable: " + e.toString());
		}
	}
    
    /**
     * Deletes both flag files so the next check redoes the copy or unpack. Each file is renamed to
     * a "_temp" name before deletion, with a direct delete when the rename fails. Only removal of
     * the _extractor_ flag is reported with SDKReportClient.SendError, and any Throwable is logged
     * and swallowed.
     */
    protected void __DeleteExtractorFile__(DeleteExtractorType type)
    {
    	if(type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion)
        {
            Log.v("MobaGameMainActivity", "Delete By no realversion.xml");
        }
        else if(type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match)
        {
            Log.v("MobaGameMainActivity", "Delete By Archit not match");
        }
        else if(type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData)
        {
            Log.v("MobaGameMainActivity", "Delete By no meta data");
        }
        else if(type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile)
        {
            Log.v("MobaGameMainActivity", "Delete By no any so file");
        }

        try
        {
            File extractor_flag_xml = new File(mExtratorPath_XML);
            if (extractor_flag_xml.exists())
	        {
                Log.v("MobaGameMainActivity", "Delete " + mExtratorPath_XML);
				File fFileDel = new File(mExtratorPath_XML + "_temp");
				if(extractor_flag_xml.renameTo(fFileDel) == true)
				{
					fFileDel.delete();
				}
				else
				{
					extractor_flag_xml.delete();
				}
	        }

            File extractor_flag = new File(mExtratorPath);
            if (extractor_flag.exists())
	        {
                Log.v("MobaGameMainActivity", "Delete " + mExtratorPath);
        		SDKReportClient.SendError("Delete Extractor Flag");
        		File fFileDel = new File(mExtratorPath + "_temp");
				if(extractor_flag.renameTo(fFileDel) == true)
				{
					fFileDel.delete();
				}
				else
				{
					extractor_flag.delete();
				}
	        }
        }
        catch(Throwable e)
        {
            Log.e("MobaGameMainActivity", "__DeleteExtractorFile__, Throwable: " + e.toString());
        }
    }
    
    /**
     * Returns false both when the file is absent and when exists() throws, so a path that cannot
     * be checked counts as missing.
     */
    private boolean IsFileExist(String path)
    {
    	File file = new File(path);
    	boolean isExist = false;
    	try
    	{
	    	isExist = file.exists();
    	}
    	catch (Throwable e) 
    	{
			e.printStackTrace();
		}
    	finally
    	{
			
		}
    	return isExist;
    }
    
    /**
     * Removes the flag files when the unpacked data is gone. It checks the liblogic.bytes
     * libraries first: if neither architecture's copy exists, it returns after deleting. Otherwise
     * it checks global-metadata.dat. Deleting the flags makes onCreate copy or unpack again on
     * this launch, because it tests the flags after this call.
     */
    protected void CheckIsFileDeleteed()
    {
     	String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		String comlibs_luacode_32 = persistentPath + "comlibs/armeabi-v7a/liblogic.bytes";			
		String comlibs_luacode_64 = persistentPath + "comlibs/arm64-v8a/liblogic.bytes";
     	if(IsFileExist(comlibs_luacode_32) == false && IsFileExist(comlibs_luacode_64) == false)
     	{
     		__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile);
     		return;
     	}
     	String meta_path = persistentPath + "UnityData/Managed/Metadata/global-metadata.dat";
     	if(IsFileExist(meta_path) == false)
     	{
     		__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData);
     	}
    }
    
    /**
     * Checks that the flags still match the data on disk. Without realversion.xml it deletes both
     * flags and returns before any ".new" files are promoted. Otherwise it promotes pending ".new"
     * copies of the two libraries and the metadata, then checks the library folder for the CPU. It
     * reads mExtratorPath and mExtratorPath_XML as they stand when it is called; onCreate sets
     * both first.
     */
    protected void CheckNeedDeleteExtractorFlag()
    {
        try
        {
            Log.v("MobaGameMainActivity", "check need delete extract tag...");

            String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            File extractor_flag = new File(mExtratorPath);
            File extractor_flag_xml = new File(mExtratorPath_XML);
            String realversion_path = persistentPath + "version/android/realversion.xml";
            File check_realversion = new File(realversion_path);

            if (!check_realversion.exists())
            {
                Log.v("MobaGameMainActivity", "can not find realversion.xml at path: " + realversion_path);
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion);
                return;
            }

            String comlibs_luacode_32 = persistentPath + "comlibs/armeabi-v7a/liblogic.bytes";			
			String comlibs_luacode_64 = persistentPath + "comlibs/arm64-v8a/liblogic.bytes";
			String meta_path = persistentPath + "UnityData/Managed/Metadata/global-metadata.dat";
			RenameFile(comlibs_luacode_32);
			RenameFile(comlibs_luacode_64);
			RenameFile(meta_path);

            // check extractor builded libs.... arch not matched!!!
            int arch = 0;
            try
            {
                // arch stays 0 when the native call throws. Only 2 and 3 are tested below, so any
                // other value skips the library check.
                arch = DeviceEnvironment.NativeGetCPUArchitecture();
            }
            catch (Throwable e)
            {
                Log.e("MobaGameMainActivity", e.toString());
            }

            // CPU Architecture: 2 = armeabi-v7a, 3 = arm64-v8a
            Log.v("MobaGameMainActivity", "CPUArchitecture: " + arch);
            String check_lib = "";

            // false means the extracted libs do not match the architecture
            boolean bNeedDeleteExtractor = true;
            if (arch == 2)
            {
            	// The library check runs only if a flag exists, since with no flag there is
            	// nothing to remove.
            	if(extractor_flag.exists() || extractor_flag_xml.exists())
            	{
	                check_lib = persistentPath + "comlibs/armeabi-v7a/liblogic.bytes";
	                File check_lib_file = new File(check_lib);
	                if (!check_lib_file.exists())
	                {
	                    Log.v("MobaGameMainActivity", "Can't find armeabi-v7a");
	                    SDKReportClient.SendError("32 Bit Replace 64 bit");
	                    bNeedDeleteExtractor = false;
	                }
            	}
            }
            else if (arch == 3)
            {
            	if(extractor_flag.exists() || extractor_flag_xml.exists())
            	{
	                check_lib = persistentPath + "comlibs/arm64-v8a/liblogic.bytes";
	                File check_lib_file = new File(check_lib);
	                if (!check_lib_file.exists())
	                {
	                    Log.v("MobaGameMainActivity", "Can't find arm64-v8a");
	                    SDKReportClient.SendError("64 Bit Replace 32 bit");
	                    bNeedDeleteExtractor = false;
	                }
            	}
            }

            // Any Throwable from the checks above is logged and reported, and the flags are left
            // as they are.
            if (!bNeedDeleteExtractor)
            {
                __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
                return;
            }
        }
        catch (Throwable e)
        {
            Log.e("MobaGameMainActivity", "CheckNeedDeleteExtractorFlag, Throwable: " + e.toString());
			SDKReportClient.SendError("CheckNeedDeleteExtractorFlag Exception 1:" + e.toString());
        }
    }
	
	/**
	 * Creates the persistent data path, its "dragon2019" folder and that folder's "assets"
	 * subfolder when missing. Any failure is reported and not rethrown, so onCreate continues.
	 */
	private void CreateAssetsFolders()
	{
    	try
    	{
			File datapath = new File(DeviceEnvironment.GetPersistentDataPath());
	    	if (false == datapath.exists())
	    	{
				datapath.mkdirs();
	    	}
	    	File savepath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
	    	if (false == savepath.exists())
	    	{
	    		savepath.mkdirs();
	    	}
	    	File assetpath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
	    	if (false == assetpath.exists())
	    	{
	    		assetpath.mkdirs();
	    	}
		}
		catch (Throwable err)
		{
			SDKReportClient.SendError("Exception 2 : " + err.toString());
		}
	}
	

	@Override
	protected boolean CheckNeedReExtratResource() 
	{
		if(Utile.isDebug())
			Utile.LogDebug("MobaGameMainActivity", "CheckNeedReExtratResource start");
		
		//如果已经进入解压流程：
		if (mIsExtracting) {
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "mIsExtracting is true");
			return false;
		}
		if (mNeedWaitExtrat || mNeedExtratDataAndShowLoadingAnimation || mIsExtracting)
		{
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "reenter CheckNeedReExtratResource");
			return true;
		}
		
		// Clears the state from any earlier run, so the guards above see a clean start on the next
		// call.
		mNeedWaitExtrat = false;
		mNeedExtratDataAndShowLoadingAnimation = false;
		mIsExtracting = false;
		mTargetPercent = 0;
		mIsPercentChecked = false;
		// 初始化环境
		ActivityInstanceManager.SetupEnvironment(this);
		FileUtile.SetAssetManager(this.getAssets());
    	// 删除异常的解压标记：
        CheckNeedDeleteExtractorFlag();
    	// Both flag paths are reassigned here, after CheckNeedDeleteExtractorFlag has already run
    	// with their earlier values.
    	mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";
		mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_";
		
		File checkFile = new File(mExtratorPath);
		boolean isNeedExtratResource = false;
		try {
			// If exists() throws, the trace is printed and the check falls through as if the flag
			// were absent.
			if (checkFile.exists())
			{
				if (Utile.isDebug())
				{
					Utile.LogDebug("MobaGameMainActivity", "already have " + mExtratorPath);
				}
				return false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
		}

		if (!FileUtile.IsFileExist(Z7RESOURCE_NAME))
		{
			if (Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "don't have " + Z7RESOURCE_NAME);
			return false;
		}
		else
		{
			isNeedExtratResource = true;
		}

		// Set before LoadDexFromAPK so that code which consults it sees that the splash must
		// finish first.
		mNeedWaitSplashFinished = true;
		LoadDexFromAPK("CheckNeedReExtratResource");
		
		if (isNeedExtratResource)
		{
			mNeedWaitExtrat = true;
			if (Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
			SDKReportClient.SendError("Start unzip Resources.dat");

			mNeedExtratDataAndShowLoadingAnimation = true;
			mIsExtracting = true;
			mTargetPercent = 0;
			mIsPercentChecked = false;
			mNeedWaitPercentFinished = true;
			ShowSplashScreen("CheckNeedReExtratResource");
			// Progress comes back through ExtractProgressHandler, built on the current thread's
			// Looper, so its callbacks run on this thread.
			Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);
		}
		return true;
	}
	
	/**
	 * Runs the whole startup decision. After setting up reporting and trying to load the il2cpp
	 * library, it runs the flag and folder checks and then picks a path. Without Resources.dat,
	 * the copy is skipped when realversion.xml and the XML flag both exist; otherwise assets are
	 * copied. With Resources.dat, the archive is unpacked unless the _extractor_ flag exists. When
	 * nothing is pending, LoadDexFromAPK is called here; otherwise it is called again after the
	 * work finishes.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DeviceInformation.Init(getApplicationContext(), this);
		HashMap<String, String> stat = new HashMap<String, String>();
		stat.put("className", MobaGameMainActivityWithExtractor.class.toString());
		stat.put("methodName", "onCreate");
		stat.put("rank", "className,methodName");
		SDKReportClient.MUFSend("Java", stat);
		try 
		{
			// Reporting reads version/android/version.xml from the APK assets; if opening it
			// throws, the trace is printed and startup continues.
			SDKReportClient.Init(getSharedPreferences("LaunchLog", Context.MODE_PRIVATE), getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
			SDKReportClient.SendLog("Enter Application");
		} catch (Throwable e) {
			
			e.printStackTrace();
		}
		if(Utile.isDebug())
			Utile.LogDebug("MobaGameMainActivity", "MobaGameMainActivityWithExtractor created");
		
		// 默认都要等待处理
		mNeedWaitSplashFinished = true;
		mNeedExtratDataAndShowLoadingAnimation = false;
		mIsExtracting = false;
        
        int il2cpp_version = 0;
		// il2cpp_version stays 0 when the library or native call fails; that failure is reported
		// but does not stop the checks below.
		try
		{
			System.loadLibrary("il2cpp");
			il2cpp_version = DeviceEnvironment.NativeGetIL2CPPVersion();
        }
		catch (Throwable e)
		{
			if(Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "onCreate, This is MONO version");
			SDKReportClient.SendError("JavaActivity LoadIL2CPP Error:" + e.toString());
		}
		finally 
		{
			
		}

        if(Utile.isDebug())
        	Utile.LogDebug("MobaGameMainActivity", "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + il2cpp_version);
		
		try
		{
			mNeedWaitExtrat = false;
			mNeedWaitPercentFinished = false;
			// 初始化环境
			ActivityInstanceManager.SetupEnvironment(this);
			FileUtile.SetAssetManager(this.getAssets());
			//先看是否需要解压
			mExtratorPath =  DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_";
			mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_V1_";
			boolean isNeedReExtractResource = false;

			//创建所有目录：
			CreateAssetsFolders();
			
			//检查是否需要删除解压标识：
			CheckNeedDeleteExtractorFlag();
			
			// 检测是否被删除
			CheckIsFileDeleteed();
			
			// 尝试删除老版本的缓存目录
			TryToDeleteUnity4();
			
			// 检查资源打包
			if(!FileUtile.IsFileExist(Z7RESOURCE_NAME))
			{
				SDKReportClient.SendError(Z7RESOURCE_NAME + "NOT EXIST");
				String persistentPath = DeviceEnvironment.GetPersistentAssetsDataPath();
				File check_realversion = new File(persistentPath + "version/android/realversion.xml");
				File check_flag_xml = new File(mExtratorPath_XML);
				if(true == check_realversion.exists() && true == check_flag_xml.exists())
				{
					// 已有标记，无需拷贝
				}
				else
				{
					if(Utile.isDebug())
						Log.e("MobaGameMainActivity", "Don't have xml, copy");
					
					// ************ 解压libResources.so
					File cachedZ7ResourcesFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
					// With libResources.so the copy runs on a background thread behind the splash,
					// and the method returns early. LoadDexFromAPK then runs only from
					// OnExtractorFinished, reached through SetExtractorFinished.
					if (cachedZ7ResourcesFile != null)
					{
						isNeedReExtractResource = true;
						mNeedWaitSplashFinished = true;
						//开始读条解压
						mNeedWaitExtrat = true;
						mNeedExtratDataAndShowLoadingAnimation = true;
						// mIsExtracting must be true before the thread starts, because
						// SetExtractorFinished returns at once while it is false.
						mIsExtracting = true;
						mTargetPercent = 0;
						mIsPercentChecked = false;
						mNeedWaitPercentFinished = true;
						ShowSplashScreen("onCreate-libResources.so");
						try 
			            {
							final Thread t = new Thread(new Runnable()
				        	{
				    			public void run() 
				    			{
				    				try
									{
				        				// Set a lower priority than UI thread
				        				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 
									}
				        			catch (Throwable e){}
				    				// sleep
				    				try 
				    				{
				    					Thread.sleep(500);
				    				} 
				    				catch (Exception e1) 
				    				{ 
				    					
				    				}
				    				
				    				// copy files
				    				if(CopyUnityIL2CPPAssets("onCreate-run") == true)
									{
				    					mNeedWaitExtrat = false;
				    					mNeedWaitSplashFinished = false;
				                		SetExtractorFinished();
									}
									else
									{
										// A failed copy leaves mIsExtracting set and the wait
										// flags raised, so no finish step runs on this path.
										ShowNoSpaceError();
									}
				    			}
				        	});
				        	t.start();
				        } catch (Exception e) 
			            {
							Log.e("MobaGameMainActivity", "onCreate, Exception22: " + e.toString());
						}
				        finally
						{
							
						}
						return;
					}
					else
					{
						// Without libResources.so the copy runs synchronously on this thread.
						// Library resources are copied only if the asset copy succeeded, and a
						// failure shows the no-space error while startup continues below.
						if(true == CopyUnityIL2CPPAssets("onCreate"))
						{
							// 1.2 copy libs and libResources.so
							long start = System.currentTimeMillis();
							DynamicSOLoader.CopyUnityIL2CPPLibResources(this);
							long delta = System.currentTimeMillis() - start;
							Log.d("MobaGameMainActivity", "onCreate, CopyUnityIL2CPPLibResources, elapsed time: " + delta + " milliseconds");
						}
						else
						{
							ShowNoSpaceError();
						}
					}
				}
			}
			else
			{
				File checkFile = new File(mExtratorPath);
				try
				{
					// If exists() throws, the error is logged and isNeedReExtractResource stays
					// false, so no unpack starts.
					if (checkFile.exists())
					{
						if (Utile.isDebug())
							Utile.LogDebug("MobaGameMainActivity", "Don't need unzip Resources,cause already did!");
					}
					else
					{
						isNeedReExtractResource = true;
					}
				}
				catch (Throwable e)
				{
					Log.e("MobaGameMainActivity", "onCreate, Exception: " + e.toString());
				}
				finally
				{
					
				}
			}
			
			//判断无需解压：
			if (!isNeedReExtractResource)
			{
				mNeedWaitSplashFinished = false;
				// UnityData is copied to UnityData_NEW before LoadDexFromAPK, the same step
				// OnExtractorFinished takes after an unpack.
				RenameUnityData("onCreate-canStartUnity");
				LoadDexFromAPK("onCreate-canStartUnity");
			}
			//已经要解压：
			else
			{
				mNeedWaitSplashFinished = true;
				LoadDexFromAPK("onCreate-canNotStartUnity");
				//开始读条解压
				mNeedWaitExtrat = true;
				if(Utile.isDebug())
					Utile.LogDebug("MobaGameMainActivity", "Start unzip Resources.dat");
				SDKReportClient.SendError("Start unzip Resources.dat2");
				mNeedExtratDataAndShowLoadingAnimation = true;
				mIsExtracting = true;
				mTargetPercent = 0;
				mIsPercentChecked = false;
				mNeedWaitPercentFinished = true;
				ShowSplashScreen("onCreate-canNotStartUnity");
				// Same unpack start as in CheckNeedReExtratResource; the callbacks later reach
				// SetExtractorFinished.
				Z7Extractor.StartExtract(new ExtractProgressHandler(Looper.myLooper(), this), Z7RESOURCE_NAME);
			}
		}
		catch(UnsatisfiedLinkError e)
		{
			if(Utile.isDebug())
				Utile.LogWarn("MobaGameMainActivity", "This is MONO version");
			
			SDKReportClient.SendError("onCreate 3:" + e.toString());
			LoadDexFromAPK("onCreate-mono");
		}
		catch(Throwable e)
		{
			// Any other failure is reported and shown in an error dialog, and LoadDexFromAPK is
			// not called.
			final String errorMsg = e.toString();
			Log.e("MobaGameMainActivity", "onCreate, Throwable: " + errorMsg);
			SDKReportClient.SendError("onCreate 2:" + errorMsg);
			ShowErrorDialog(errorMsg);
		}
	}
	
    // 包外目录的重命名
    protected void RenameUnityData(String info)
    {
    	try
    	{
	    	final String unityAssetPath = DeviceEnvironment.GetPersistentAssetsDataPath();
			// 源目录和原始目录
	    	final String strOldDirPath = unityAssetPath + "UnityData/";
			File oldflagpath = new File(strOldDirPath);
			if(oldflagpath.exists() && oldflagpath.isDirectory())
			{
				long start = System.currentTimeMillis();
				final String strNewDirPath = unityAssetPath + "UnityData_NEW/";
				File newflagpath = new File(strNewDirPath);
				try
				{
					long startCopy = System.currentTimeMillis();
					DirectoryUtil.CopyDirectory(oldflagpath, newflagpath);
					long deltaCopy = System.currentTimeMillis() - startCopy;
		    		Log.d("MobaGameMainActivity", "RenameUnityData: " + info + ", copy elapsed time: " + deltaCopy + " milliseconds, FROM " + strOldDirPath + " TO " + strNewDirPath);
				}
				catch (Throwable throwable) 
				{
		    		Log.e("MobaGameMainActivity", "RenameUnityData: " + info + ", CopyDirectory, Throwable: " + throwable.toString());
		    		SDKReportClient.SendError("RenameUnityData, CopyDirectory, Throwable:" + throwable.toString());
				}

		    	long delta = System.currentTimeMillis() - start;
	    		Log.d("MobaGameMainActivity", "RenameUnityData: " + info + ", elapsed time: " + delta + " milliseconds");
			}
    	}
    	catch (Throwable e)
    	{
    		Log.e("MobaGameMainActivity", "RenameUnityData: " + info + ", Throwable: " + e.toString());
    		SDKReportClient.SendError("RenameUnityData 1:" + e.toString());
    	}
		finally
		{

		}
    }
    
    /**
     * Copies the assets needed when Resources.dat is absent, in three steps. Step 1.1 copies
     * comlibs and UnityData through DynamicSOLoader; step 1.2 copies realversion.xml; step 1.3
     * writes the _Copy_XML_V1_ flag. The method returns false when 1.1 or 1.2 fails or anything
     * throws. A failure to write the flag in 1.3 is only logged, so the method can return true
     * with no flag.
     */
    private boolean CopyUnityIL2CPPAssets(String info)
    {
    	String tempInfo;
    	// A null info becomes "" so the log and report strings below never contain "null".
    	if(info == null)
    	{
    		tempInfo = "";
    	}
    	else
    	{
    		tempInfo = info;
    	}
    	
    	try
    	{
    		long start = System.currentTimeMillis();
			// 1.1 copy comlibs and UnityData
			if(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true) == false)
			{
	    		Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", Copy comlibs & UnityData failed");
				SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + tempInfo + ", Copy comlibs & UnityData failed");
				return false;
			}
			else
			{
				Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", Copy comlibs & UnityData OK");
			}

			try
			{
				// 1.2 copy realversion
				{
					String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
					if(!Utils.CopyAsset(getAssets(), "version/android/realversion.xml", rwPath + "version/android", "realversion.xml"))
					{
			    		Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", Copy realversion failed");
						SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + tempInfo + ", Copy realversion failed");
						return false;
					}
				}
					
				// 1.3 copy xml flag
				try 
				{
					File flag = new File(mExtratorPath_XML);
					// The flag is written only when absent; the single byte matters only in that
					// the file exists.
					if (!flag.exists()) 
					{
						flag.createNewFile();
						FileOutputStream fos = new FileOutputStream(flag, true);
						try
						{
							fos.write(1);
							fos.flush();
						}
						finally
						{
							fos.close();
						}
					}
				}
				catch (Throwable e) 
				{
		    		Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", Throwable 1: " + e.toString());
					SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + tempInfo + ", Throwable 1: " + e.toString());
				}
			}
			catch (Exception e1)
			{
				// 失败了，返回失败
    			throw e1;
			}
			finally 
			{
				
			}

            long delta = System.currentTimeMillis() - start;
    		Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", elapsed time: " + delta + " milliseconds");
    	}
    	catch (Throwable e)
    	{
    		Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + tempInfo + ", Throwable: " + e.toString());
    		SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + tempInfo + ", Throwable: " + e.toString());
    		return false;
    	}
		finally
		{
			
		}
    	
        return true;
    }


	/**
	 * Reports an extractor failure and shows the no-space error, which also halts the progress
	 * loop. It does not clear mIsExtracting.
	 */
	public void SetExtractorError(String info) 
	{
		Log.e("MobaGameMainActivity", "SetExtractorError: " + info);
		SDKReportClient.SendError("Extract Error:" + info);
		ShowNoSpaceError();
	}
	
	/**
	 * Sets the divisor for SetExtractorProgress; it must be set before the first progress call for
	 * the percentages to mean anything.
	 */
	public void SetExtractTotalCount(int iCount)
	{
		mAllNeedUnzipCnt = iCount;
		if(Utile.isDebug())
			Utile.LogDebug("MobaGameMainActivity", "SetExtractTotalCount: " + mAllNeedUnzipCnt);
	}
	
	/**
	 * Counts one finished entry and derives the target percent. Example: the 30th of 200 entries
	 * gives 100 * 30 / 200 = 15. A total of 0 gives Infinity, which the int cast turns into
	 * Integer.MAX_VALUE and the clamp turns into 99.
	 */
	public void SetExtractorProgress(String fileName)
	{
		mCurrentUnZipCnt++;
		float percent = 100.0f * mCurrentUnZipCnt / mAllNeedUnzipCnt;
		mTargetPercent = (int) percent;
		if (mTargetPercent >= 100)
		{
			// Capped at 99 so the bar cannot finish before OnExtractorFinished sets 100.
			mTargetPercent = 99;
			if(Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "ExtractorProgress is 100");
		}
		else if (mTargetPercent >= 50)
		{
			// Halfway through, the loading bar is started if it is not yet running, for example
			// while the splash is still showing.
			if(mHandler == null){
				ShowLoadAnimation("SetExtractorProgress-50");
			}
		}
	}

	/**
	 * Called once the main unpack or copy is done. If a packaged libResources.so exists, it is
	 * unpacked on a background thread into the persistent assets path before OnExtractorFinished
	 * runs; otherwise OnExtractorFinished is called directly. Both the success and the error
	 * callback end in OnExtractorFinished, and an error also goes through SetExtractorError first.
	 */
	public void SetExtractorFinished() 
	{
		if (!mIsExtracting)
		{
			//防止重复调用
			return;
		}
		Log.d("MobaGameMainActivity", "SetExtractorFinished");
		final File cachedZ7ResourcesFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
		if (cachedZ7ResourcesFile != null)
		{
			try 
			{
				final Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Set a lower priority than UI thread
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 
						}
						catch (Throwable e){}
						
						final long startExtractFilesTime = System.currentTimeMillis();
						final String persistentAssetsPath = DeviceEnvironment.GetPersistentAssetsDataPath();
						final String zipPath = cachedZ7ResourcesFile.getAbsolutePath();
						SDKReportClient.SendError("SetExtractorFinished, unzip: libResources.so");
						Z7Extractor.JavaExtractFile(zipPath, persistentAssetsPath, new IExtractCallback()
						{
							@Override
							public void onStart() 
							{
								if(Utile.isDebug())
									Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onStart");
								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onStart");
							}

							@Override
							public void onGetFileNum(int fileNum) 
							{
								if(Utile.isDebug())
									Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onGetFileNum, fileNum: " + fileNum);
							}

							@Override
							public void onProgress(String name, long size) 
							{
								if(Utile.isDebug())
									Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onProgress, fileName: " + name + ", size: " + size);
								
							}

							@Override
							public void onError(int type, String name) 
							{
								if(Utile.isDebug())
									Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onError: " + type + ", message: " + name);
								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onError: " + type + ", message: " + name);
								SetExtractorError(name);
								// OnExtractorFinished checks m_bIsNoSpaceErrorShown, so calling
								// SetExtractorError first makes it drop the XML flag instead of
								// writing _extractor_.
								OnExtractorFinished();
							}

							@Override
							public void onSucceed() 
							{
								if(Utile.isDebug())
									Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onSucceed");
								final long endExtractFilesTime = System.currentTimeMillis();
								final long allTimeToExtractFiles = endExtractFilesTime - startExtractFilesTime;
								if(Utile.isDebug())
									Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, elapsed time: " + allTimeToExtractFiles + " milliseconds, from: " + zipPath);
								SDKReportClient.SendError("SetExtractorFinished, unzip callback, onSucceed");
								OnExtractorFinished();
							}
						});
					}
				});
				t.start();
			}
			catch(Throwable e)
			{
				if(Utile.isDebug())
					Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip 2, Throwable: " + e.toString());
				SDKReportClient.SendError("SetExtractorFinished, unzip 2, Throwable: " + e.toString());
				// If the thread cannot be created or started, the second unpack is skipped and
				// finishing continues.
				OnExtractorFinished();
			}
		}
		else
		{
			OnExtractorFinished();
		}
	}
	
	/**
	 * Completes extraction on the UI thread. It clears the waiting state and sets the target to
	 * 100, which lets the progress loop fill the bar and call CheckNextLoadStep. It then copies
	 * UnityData, writes or removes flags, writes onceflag.dat and copies realversion.xml. A push
	 * is added when the app is in the background, and LoadDexFromAPK is always called at the end.
	 */
	private void OnExtractorFinished()
	{
		if (!mIsExtracting)
		{
			//防止重复调用
			return;
		}
		Log.d("MobaGameMainActivity", "OnExtractorFinished");
		final String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		
		try {
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// These flags are reset on the UI thread, where the progress loop also reads
					// them.
					mIsPercentChecked = false;
					mIsExtracting = false;
					mNeedWaitExtrat = false;
					mNeedExtratDataAndShowLoadingAnimation = false;
					//设置最终进度
					mTargetPercent = 100;

					try 
					{
						RenameUnityData("OnExtractorFinished");
						
						// The _extractor_ flag is written only after UnityData has been copied and
						// nothing failed to unpack. CheckNeedReExtratResource and onCreate skip
						// extraction while it exists. Only its presence matters; the single byte
						// written is arbitrary. After an unpack error (SetExtractorError shows the
						// no-space error) the _Copy_XML_V1_ flag goes too, so a launch without
						// Resources.dat copies and unpacks again.
						if (m_bIsNoSpaceErrorShown)
						{
							new File(mExtratorPath_XML).delete();
						}
						else
						{
							File flag = new File(mExtratorPath);
							flag.createNewFile();
							FileOutputStream fos = new FileOutputStream(flag, true);
							try
							{
								fos.write(1);
							}
							finally
							{
								fos.close();
							}
						}

						try
						{
							// onceflag.dat is written whatever the unpack outcome; a failure to
							// write it shows the no-space error.
							File newFlagFile = new File(rwPath + "/" + "onceflag.dat");
							newFlagFile.createNewFile();
							FileOutputStream newFos = new FileOutputStream(newFlagFile, true);
							try
							{
								newFos.write(1);
							}
							finally
							{
								newFos.close();
							}
						} catch(Throwable err)
						{
							SDKReportClient.SendError("Extract Error:" + err.toString());
							ShowNoSpaceError();
						}
							
						
						{
							Log.d("MobaGameMainActivity", "Copy realversion ...");
							// realversion.xml is copied after the flags. Its absence makes
							// CheckNeedDeleteExtractorFlag delete both flags on a later launch.
							if(!Utils.CopyAsset(getAssets(), "version/android/realversion.xml", rwPath + "version/android", "realversion.xml"))
							{
								Log.e("MobaGameMainActivity", "Copy realversion failed");
								SDKReportClient.SendError("Copy realversion failed");
								ShowNoSpaceError();
							}
						}
						
						Log.d("MobaGameMainActivity", "Extract Over");
						SDKReportClient.SendError("Extract Over");

					} 
					catch (Exception e) 
					{
						if(Utile.isDebug())
							Utile.LogError("MobaGameMainActivity", "Exception at SetExtractorFinished:" + e.toString());
						SDKReportClient.SendError("SetExtractorFinished 1:" + e.toString());
						ShowNoSpaceError();
					}
					finally 
					{
						
					}
					if(Utile.isDebug())
						Utile.LogDebug("MobaGameMainActivity", "set mTargetPercent to 100");

					// 应用在后台时发送解压完成的推送
					try 
					{
						// The push is built only when the app is not in the foreground, so a user
						// who is watching the bar gets no notification.
						if (!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, getPackageName()))
            			{
            				String packageName = getPackageName();
            				Context context = MobaGameMainActivityWithExtractor.this;
            				if(Utile.isDebug())
            					Utile.LogWarn("MobaGameMainActivity", "extractor finished, create background push notification");
            				PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);
            				// add push notification
            				HashMap<String, String> mapPush = new HashMap<String, String>();
							// Strings for title and body are looked up by resource name; when
							// lookup throws, the fixed English text is used instead.
							mapPush.put("name", "99");
							try
							{
								int resourceId = context.getResources().getIdentifier("app_name", "string", packageName);
								mapPush.put("title", context.getResources().getString(resourceId));
							}
							catch (Throwable throwable)
							{
								mapPush.put("title", "Mobile Legends: Bang Bang");
							}
							
							try 
							{
								int resourceId2 = context.getResources().getIdentifier("resource_unpack_finished_push", "string", packageName);
								mapPush.put("body", context.getResources().getString(resourceId2));
							} catch (Throwable throwable) {
								mapPush.put("body", "Resources extract completed. Log in the game now!>>>");
							}
							// These map entries are read by PushNotifacationManager.AddPush.
							mapPush.put("delay", "1");// 秒
							mapPush.put("repeat", "false");
							mapPush.put("priority", "2");
							mapPush.put("sound", "");
							mapPush.put("badge", "1");
							// 发起推送
							PushNotifacationManager.AddPush(mapPush);
            			}
					}
					catch (Throwable e) 
					{
						if(Utile.isDebug())
							Utile.LogError("MobaGameMainActivity", "Throwable at background push notification: " + e.toString());
						SDKReportClient.SendError("Throwable at background push notification: " + e.toString());
					}
					finally 
					{
						
					}
					

					// Runs even after a copy or flag failure, because the no-space error does not
					// stop this method.
					LoadDexFromAPK("OnExtractorFinished");
				}
			});
		} 
		catch (Exception e) 
		{
			ShowErrorDialog(e.toString());
			if(Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "Exception at SetExtractorFinished:" + e.toString());
			SDKReportClient.SendError("SetExtractorFinished 2:" + e.toString());
		}
		finally
		{
			
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
        if (mViewSlpash == null) 
        {
            if(Utile.isDebug())
            	Log.d("MobaGameMainActivity", "onAnimationEnd, mViewSlpash is null");
            return;
        }
		
        if (animation == mAnimationFadeIn) 
        {
			mViewSlpash.startAnimation(mAnimationFadeOut);
		} 
		else if (animation == mAnimationFadeOut) 
		{
			// Cleared before the branch so the splash no longer holds back whatever
			// CheckNextLoadStep or the progress loop decides.
			mNeedWaitSplashFinished = false;
			if (mNeedExtratDataAndShowLoadingAnimation) 
			{
				if(Utile.isDebug())
					Log.d("MobaGameMainActivity", "onAnimationEnd, Wait extract");
				mViewSlpash.setVisibility(View.INVISIBLE);
				
				ShowLoadAnimation("onAnimationEnd");
				// Cleared only after ShowLoadAnimation so a later check does not open the loading
				// bar twice.
				mNeedExtratDataAndShowLoadingAnimation = false;
			} 
			else 
			{
				if(Utile.isDebug())
					Log.d("MobaGameMainActivity", "onAnimationEnd, Go to next step");
				CheckNextLoadStep("onAnimationEnd");
				mViewSlpash.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		
	}
	
	

	/**
	 * After iDuration milliseconds, runs the position_animation animator on the view with id
	 * iResourceID. The no-argument Handler binds to the calling thread's Looper, so this must be
	 * called on a thread that has one, such as the UI thread.
	 */
	void PostDelayAnimation(final int iResourceID, final int iDuration) 
	{
		new Handler().postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				Animator animator = AnimatorInflater.loadAnimator(
						MobaGameMainActivityWithExtractor.this,
						R.anim.position_animation);
				animator.setTarget(findViewById(iResourceID));
				animator.start();
			}
		}, iDuration);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Sets all four margins and requests layout, but only when the view's layout params support
	 * margins; otherwise nothing changes.
	 */
	public static void setMargins(View v, int l, int t, int r, int b)
	{
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) 
		{
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
	}
	
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event) 
    {  
        if(mDisableBackButton && event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
        {
            return true;  
        }  
        return super.dispatchKeyEvent(event);  
    }
	
	/**
	 * Reads the default display's metrics. Example: 1080 px wide at density 2.625 gives 1080 /
	 * 2.625 = 411.4, so mScreenWidth is 411.
	 */
	protected void InitScreenWidth()
	{
		WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manage.getDefaultDisplay().getMetrics(dm);
		mWidthPixels = dm.widthPixels;
		mHeightPixels = dm.heightPixels;
		mDensity = dm.density;
		mScreenWidth = (int) (mWidthPixels / mDensity);
	}

	/**
	 * Shows the fading splash, or skips it when the show_splash resource is false; the skip
	 * mirrors what onAnimationEnd does after fade-out. Splash timing then goes through
	 * onAnimationEnd.
	 */
	void ShowSplashScreen(String info) 
	{
		if(info == null)
		{
			info = "";
		}
		
		// Dropping the handler stops any running progress loop at its next tick and lets
		// ShowLoadAnimation create a new one.
		mHandler = null;
        if(!this.getResources().getBoolean(R.bool.show_splash) ) 
        {
        	Log.d("MobaGameMainActivity", "ShowSplashScreen, show_splash == false");
            mNeedWaitSplashFinished = false;
            if (mNeedExtratDataAndShowLoadingAnimation) {
            	if(Utile.isDebug())
            		Log.d("MobaGameMainActivity", "Wait extract, info: " + info);
            	ShowLoadAnimation("ShowSplashScreen-" + info);
            	mNeedExtratDataAndShowLoadingAnimation = false;
            } else {
            	if(Utile.isDebug())
            		Log.d("MobaGameMainActivity", "Go to next step, info: " + info);
            	CheckNextLoadStep("ShowSplashScreen-" + info);
            }
        	return;
        }
        
        if(Utile.isDebug())
        	Log.d("MobaGameMainActivity", "ShowSplashScreen, info: " + info);
        
        mCurrentProgress = 0;
        
		setContentView(R.layout.splash_screen);
		mViewSlpash = findViewById(R.id.my_relative_layout_id);
        // Without the root view no animation starts. onAnimationEnd never runs, so the splash
        // never advances to the next step.
        if(mViewSlpash == null)
        {
        	Log.d("MobaGameMainActivity", "mViewSlpash is nill");
        	return;
        }
		mViewSlpash.setAlpha(1);
		mAnimationFadeIn = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		mAnimationFadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		mViewSlpash.startAnimation(mAnimationFadeIn);
		mAnimationFadeIn.setAnimationListener(this);
		mAnimationFadeOut.setAnimationListener(this);
	}
	
	/**
	 * Switches to the extraction layout and starts the progress loop with a fresh Handler, the bar
	 * at 0 and the target reset. It does nothing if a loop is already running, since
	 * SetExtractorProgress at 50 percent and the end of the splash can both call it.
	 * InitScreenWidth runs first so the loop has screen metrics.
	 */
	void ShowLoadAnimation(String info)
	{
		if(mHandler != null)
		{
			Log.w("MobaGameMainActivity", "ShowLoadAnimation, mHandler is not null");
			return;
		}
		
		if(info == null)
		{
			info = "";
		}
		
		if(Utile.isDebug())
			Log.d("MobaGameMainActivity", "ShowLoadAnimation, info: " + info);
		InitScreenWidth();
		setContentView(R.layout.extrat_screen);
		Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		findViewById(R.id.extrator_parent).startAnimation(animationFadeIn);
		ImageView ivLoading = (ImageView)findViewById(R.id.progress_bar);
		// The progress ImageView's drawable must be a ClipDrawable, or this cast throws.
		mProgressBar = (ClipDrawable) ivLoading.getDrawable();
		mProgressBar.setLevel(0);
		mCurrentProgress = 0;
		mIsPercentChecked = false;
		// The target is reset to 0 here; the next SetExtractorProgress or OnExtractorFinished sets
		// it again.
		mTargetPercent = 0;
		mProgressBar.setLevel(0);
		mProgressBarLabel = (TextView)findViewById(R.id.progress_number_label);
		mHandler = new Handler();
		// The first tick runs 100 ms later on this thread's Looper, and each tick posts the next
		// one.
		mHandler.postDelayed(mRunnable, 100);
		// The splash view is hidden here because the loading bar can start while the splash is
		// still on screen.
		if (mViewSlpash != null) {
			mViewSlpash.setVisibility(View.INVISIBLE);
		}
	}
}
