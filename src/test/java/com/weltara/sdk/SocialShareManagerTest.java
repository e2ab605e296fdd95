/*
 * Exercises the share bridge on a MobaGameMainActivity. Each Share call starts a chooser for
 * result under its own request code, and the result comes back as a printed UnitySendMessage to
 * the callback object's OnShareResult. setUp clears the static mSocialShare in SocialShareManager
 * and in SocialShare, so Init and Setup build new ones around the new activity. next() takes the
 * next started activity and checks its request code, that it is a chooser, and the MIME type of
 * the wrapped intent.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privotix.unityplugin.MobaGameMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialShareManagerTest
{
	@Rule
	public final Printed printed = new Printed();
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// Both classes keep their own static mSocialShare, and each is reset so that no earlier
		// test's activity carries over.
		for (Class<?> c : new Class<?>[] { SocialShareManager.class, SocialShare.class })
		{
			Field f = c.getDeclaredField("mSocialShare");
			f.setAccessible(true);
			f.set(null, null);
		}
		activity = Robolectric.buildActivity(MobaGameMainActivity.class).setup().get();
		SocialShareManager.Init(activity);
		SocialShareManager.Setup();
		SocialShareManager.SetCallback("ShareObj");
	}

	private IntentForResult next(int requestCode, String type)
	{
		// Each call uses up one started intent, so calls must follow the order of the Share calls.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals(type, inner(started).getType());
		return started;
	}

	private static Intent inner(IntentForResult started)
	{
		// The chooser wraps the actual share intent in EXTRA_INTENT.
		return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String file(String name) throws Exception
	{
		File f = new File(activity.getFilesDir(), name);
		// createNewFile returns false when the file already exists, so an empty file created now
		// or one left earlier both pass.
		assertTrue(f.createNewFile() || f.exists());
		return f.getPath();
	}

	@Test
	public void sharesEachKindAndSendsTheResultToUnity() throws Exception
	{
		SocialShareManager.ShareText("T", "S", "hello");
		// Request codes so far: 35 for text, 36 for a single image, 37 for several images, 39 for
		// video.
		IntentForResult text = next(35, "text/plain");
		assertEquals("hello", inner(text).getStringExtra(Intent.EXTRA_TEXT));
		// A RESULT_OK with null data makes the bridge print one OnShareResult line.
		shadowOf(activity).receiveResult(text.intent, Activity.RESULT_OK, null);
		String line = printed.toString().trim();
		assertTrue(line, line.startsWith("UnitySendMessage ShareObj.OnShareResult({"));
		// The JSON runs from the first '{' up to the closing ')', which is cut off.
		JSONObject json = new JSONObject(line.substring(line.indexOf('{'), line.length() - 1));
		assertEquals(35, json.getInt("requestCode"));
		assertEquals(Activity.RESULT_OK, json.getInt("resultCode"));
		assertEquals("", json.getString("data"));

		SocialShareManager.ShareSingleImage("T", "S", "x", file("a.png"));
		Uri uri = inner(next(36, "image/*")).getParcelableExtra(Intent.EXTRA_STREAM);
		// A file under filesDir is shared as a content URI under the package's fileprovider
		// authority, at files/a.png.
		assertEquals("content://com.raldator.sweetopia.fileprovider/files/a.png", uri.toString());

		Map<String, Object> params = new HashMap<>();
		// Several image paths are passed as one string joined by ";;".
		params.put("ImagePaths", file("a.png") + ";;" + file("b.png"));
		SocialShareManager.ShareMultipleImage("T", "S", "x", params);
		IntentForResult many = next(37, "image/*");
		ArrayList<Uri> uris = inner(many).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The URIs keep the order of the paths, so b.png is second.
		assertEquals("content://com.raldator.sweetopia.fileprovider/files/b.png", uris.get(1).toString());

		SocialShareManager.ShareVideo("T", "S", "x", file("v.mp4"));
		assertTrue(inner(next(39, "video/*")).hasExtra(Intent.EXTRA_STREAM));

	}

	@Test
	public void sharesTextWhenThereIsNoFileAndStaysQuietWithoutCallback()
	{
		SocialShareManager.SetCallback("");
		// For a file that does not exist, the share falls back to text/plain with "Content" as its
		// text and no stream.
		SocialShareManager.ShareSingleImage("", "", "", "/no/such.png");
		IntentForResult single = next(36, "text/plain");
		assertNull(inner(single).getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Content", inner(single).getStringExtra(Intent.EXTRA_TEXT));

		// Empty params and an empty video path also fall back to a text share under their own
		// request codes.
		SocialShareManager.ShareMultipleImage("", "", "", new HashMap<String, Object>());
		next(37, "text/plain");
		SocialShareManager.ShareVideo("", "", "", "");
		IntentForResult video = next(39, "text/plain");

		shadowOf(activity).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
		// With an empty callback name, no OnShareResult is printed even when a result comes back.
		assertFalse(printed.toString().contains("OnShareResult"));
	}
}
