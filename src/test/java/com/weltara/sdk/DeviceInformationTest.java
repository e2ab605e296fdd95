/*
 * Checks the device-fact collector. Init gathers facts in the background, IsFinished reports when
 * that is done, GetParams reads one value, and LazyGetAll joins every value as key=value pairs
 * separated by '&'. Before each test, reflection clears the static mIsInited flag and
 * mDeviceParameters so that Init collects again.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest
{
	@Before
	public void forgetEarlierInit() throws Exception
	{
		// The collector starts once a process; other tests may have started it already.
		setStatic("mIsInited", false);
		setStatic("mDeviceParameters", null);
	}

	/**
	 * Writes a private static field of DeviceInformation, with a null target because the field is
	 * static.
	 */
	private static void setStatic(String name, Object value) throws Exception
	{
		Field field = DeviceInformation.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void initAndWait() throws InterruptedException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInformation.Init(activity.getApplicationContext(), activity);
		// Polls at most 100 times at 50 ms, about five seconds, and returns even if collection is
		// still running; the IsFinished assert then fails.
		for (int i = 0; i < 100 && !DeviceInformation.IsFinished(); i++)
			Thread.sleep(50);
	}

	@Test
	public void collectsTheDeviceFactsInTheBackground() throws Exception
	{
		initAndWait();

		assertTrue(DeviceInformation.IsFinished());
		assertEquals(Build.MODEL, DeviceInformation.GetParams("model"));
		assertEquals("com.raldator.sweetopia", DeviceInformation.GetParams("package_name"));
		assertEquals("1.3.2.3021", DeviceInformation.GetParams("version_name"));
		// The expected values match this app's package and version and the SDK level the runner
		// emulates.
		assertEquals("35", DeviceInformation.GetParams("sdk_int"));
		String all = DeviceInformation.LazyGetAll();
		assertTrue(all, all.contains("version_code=13023021"));
		assertTrue(all, all.contains("screen_width=" + DeviceInformation.GetParams("screen_width")));
		// Exactly 15 facts are joined, so adding or removing one changes this count.
		assertEquals(15, all.split("&").length);
	}

	@Test
	public void answersEmptyBeforeInitAndForEmptyOrUnknownKeys() throws Exception
	{
		// Before Init, lookups and LazyGetAll give an empty string, not null.
		assertEquals("", DeviceInformation.GetParams("model"));
		assertEquals("", DeviceInformation.LazyGetAll());
		assertFalse(DeviceInformation.IsFinished());

		initAndWait();

		// An empty key, a null key and an unknown key all give the empty string.
		assertEquals("", DeviceInformation.GetParams(""));
		assertEquals("", DeviceInformation.GetParams(null));
		assertEquals("", DeviceInformation.GetParams("no_such_key"));
	}

	@Test
	public void storesBooleansAsDigitsAndNegativeNumbersAsEmpty()
	{
		java.util.Map<String, String> param = new java.util.HashMap<>();
		DeviceInformation.addBoolean(param, "yes", true);
		DeviceInformation.addBoolean(param, "no", false);
		// -1 is stored as an empty value rather than "-1".
		DeviceInformation.addLong(param, "unknown", -1);
		DeviceInformation.addString(param, "none", null);
		assertEquals("1", param.get("yes"));
		assertEquals("0", param.get("no"));
		assertEquals("", param.get("unknown"));
		assertEquals("", param.get("none"));
	}
}
