package com.weltara.sdk;

import android.app.Activity;
import android.content.Intent;

import com.weltara.sdk.permission.Permission;
import com.weltara.unityplugin.FacebookManager;

// Forwards results the way MobaGameMainActivity does, so Robolectric's results reach the plugins.
public class HostActivity extends Activity
{
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Permission.onActivityResult(requestCode, resultCode, data);
		SocialShareManager.onActivityResult(requestCode, resultCode, data);
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}
}
