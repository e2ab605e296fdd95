package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.SocialShareManager;
import com.weltara.sdk.googleplaycore.DynamicDelivery;
import com.weltara.sdk.permission.Permission;
import com.weltara.unityplugin.FacebookManager;

/**
 * The game's host activity: brings up the engine's player view once the splash, the extraction and
 * the progress bar are no longer waited for.
 */
public class MobaGameMainActivity extends Activity
{
	// 加载流程要等待的步骤
	protected volatile boolean mNeedWaitSplashFinished = false;
	protected volatile boolean mNeedWaitExtrat = false;
	protected volatile boolean mNeedWaitPercentFinished = false;
	// 错误框已弹出，进度条停止
	protected volatile boolean m_bIsNoSpaceErrorShown = false;

	private UnityPlayer mUnityPlayer = null;

	/**
	 * Last check before the game starts. Returns true while an extraction still has to finish;
	 * the subclass then calls LoadDexFromAPK again when it is done.
	 */
	protected boolean CheckNeedReExtratResource()
	{
		return false;
	}

	/**
	 * Brings up the game's code: the engine's player view, created once. Then moves the load on.
	 */
	protected void LoadDexFromAPK(String info)
	{
		Log.d("MobaGameMainActivity", "LoadDexFromAPK, info: " + info);
		if (mUnityPlayer == null)
		{
			mUnityPlayer = new UnityPlayer(this);
		}
		CheckNextLoadStep("LoadDexFromAPK-" + info);
	}

	/**
	 * Returns while the splash, the extraction or the progress bar is waited for. Otherwise shows
	 * the game view unless CheckNeedReExtratResource starts another extraction.
	 */
	protected void CheckNextLoadStep(String info)
	{
		if (mNeedWaitSplashFinished || mNeedWaitExtrat || mNeedWaitPercentFinished)
		{
			Log.d("MobaGameMainActivity", "CheckNextLoadStep, wait: " + info + ", splash: " + mNeedWaitSplashFinished
					+ ", extract: " + mNeedWaitExtrat + ", percent: " + mNeedWaitPercentFinished);
			return;
		}
		if (CheckNeedReExtratResource())
		{
			Log.d("MobaGameMainActivity", "CheckNextLoadStep, wait for extraction: " + info);
			return;
		}
		if (mUnityPlayer == null)
		{
			mUnityPlayer = new UnityPlayer(this);
		}
		Log.d("MobaGameMainActivity", "CheckNextLoadStep, start game: " + info);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * Shown once. May be called from any thread.
	 */
	protected void ShowNoSpaceError()
	{
		if (m_bIsNoSpaceErrorShown)
		{
			return;
		}
		m_bIsNoSpaceErrorShown = true;
		ShowErrorDialog("Not enough free space to unpack the game's data. Free some space and start the game again.");
	}

	/**
	 * The game can't go on: the dialog's button closes the activity. May be called from any thread.
	 */
	protected void ShowErrorDialog(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (isFinishing())
				{
					return;
				}
				new AlertDialog.Builder(MobaGameMainActivity.this)
					.setTitle(getApplicationInfo().loadLabel(getPackageManager()))
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					})
					.show();
			}
		});
	}

	// 权限和页面结果转给各插件
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Permission.onActivityResult(requestCode, resultCode, data);
		SocialShareManager.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
		DynamicDelivery.onActivityResult(requestCode, resultCode, data);
	}
}
