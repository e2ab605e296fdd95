/*
 * Robolectric tests of FacebookManager's static calls for init, login, logout and share. They
 * check the activity launches it requests and the Unity messages it prints, which the Printed rule
 * captures as "UnitySendMessage object.method(arg)". Login is simulated by taking the activity
 * started for a result and feeding a result intent back to it. Each test starts with no
 * FacebookManager instance and no access token.
 */
package com.weltara.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.privotix.unityplugin.MobaGameMainActivity;
import com.weltara.sdk.Printed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest
{
	/**
	 * Collects printed output; said() takes it and trims the surrounding whitespace.
	 */
	@Rule
	public final Printed printed = new Printed();
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// The static instance is cleared so each test starts uninitialized, which
		// doesNothingBeforeInit relies on.
		Field f = FacebookManager.class.getDeclaredField("staticFacebook");
		f.setAccessible(true);
		f.set(null, null);
		AccessToken.setCurrentAccessToken(null);
		activity = Robolectric.buildActivity(MobaGameMainActivity.class).setup().get();
	}

	private String said()
	{
		return printed.take().trim();
	}

	/**
	 * Extras come as key/value pairs, e.g. "token","tok-1","user_id","42" adds two extras; an odd
	 * count would index past the array's end.
	 */
	private IntentForResult login(int resultCode, String... extras)
	{
		FacebookManager.FacebookLogin();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = new Intent();
		for (int i = 0; i < extras.length; i += 2)
			data.putExtra(extras[i], extras[i + 1]);
		// The result goes back through the activity, and the assertions expect it to reach
		// FacebookManager's login handling.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started;
	}

	private void init()
	{
		FacebookManager.InitFacebook(activity, "1234", "public_profile,email");
		// "FB" becomes the receiver object named in every UnitySendMessage line.
		FacebookManager.SetFacebookCallback("FB");
	}

	@Test
	public void logsInAndGivesTheLoginsValues()
	{
		init();
		IntentForResult started = login(Activity.RESULT_OK, "token", "tok-1", "user_id", "42");
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
		assertEquals("1234", started.intent.getStringExtra("app_id"));
		assertEquals("public_profile,email", started.intent.getStringExtra("permissions"));
		assertEquals("UnitySendMessage FB.__FB_LoginSuccess()", said());
		assertEquals("42", FacebookManager.GetFaceBookValue("user_id"));
		assertEquals("tok-1", FacebookManager.GetFaceBookValue("token"));
	}

	@Test
	public void reportsFailedLoginsAndLogoutClearsTheValues()
	{
		init();
		login(Activity.RESULT_CANCELED);
		assertEquals("UnitySendMessage FB.__FB_LoginFailed(cancel)", said());
		// RESULT_OK carrying an error extra still counts as a failure, reported with the extra's
		// text, and no token is kept.
		login(Activity.RESULT_OK, "error", "network down");
		assertEquals("UnitySendMessage FB.__FB_LoginFailed(network down)", said());
		assertEquals("", FacebookManager.GetFaceBookValue("token"));

		login(Activity.RESULT_OK, "token", "tok-2", "user_id", "7");
		// Logout after a successful login empties both stored values.
		FacebookManager.FacebookLogout();
		assertEquals("", FacebookManager.GetFaceBookValue("user_id"));
		assertEquals("", FacebookManager.GetFaceBookValue("token"));
	}

	@Test
	public void sharesTheLinkTextAndPicture()
	{
		init();
		FacebookManager.SetFacebookPicture("https://example.com/p.png");
		HashMap<String, String> params = new HashMap<>();
		params.put("link", "https://example.com/game");
		params.put("text", "Come play");
		FacebookManager.Share(params);
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("https://example.com/game", share.getStringExtra("link"));
		assertEquals("Come play", share.getStringExtra("quote"));
		assertEquals("https://example.com/p.png", share.getStringExtra("picture"));
	}

	@Test
	public void doesNothingBeforeInit()
	{
		FacebookManager.SetFacebookCallback("FB");
		FacebookManager.FacebookLogin();
		FacebookManager.SetFacebookPicture("https://example.com/p.png");
		FacebookManager.Share(new HashMap<String, String>());
		FacebookManager.FacebookLogout();
		// A result passed straight in before init must not store the token.
		FacebookManager.onActivityResult(0xface, Activity.RESULT_OK, new Intent().putExtra("token", "t"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// An empty string means nothing was printed.
		assertEquals("", said());
		assertEquals("", FacebookManager.GetFaceBookValue("token"));
	}
}
