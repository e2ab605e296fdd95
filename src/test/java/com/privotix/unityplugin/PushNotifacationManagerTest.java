/*
 * Exercises local pushes from scheduling to posting. AddPush takes a string map and sets an alarm.
 * When the alarm fires, a job, or below API 26 a service, decides whether to post the
 * notification. The test plays the host's part: it fires alarms on the shadow AlarmManager, builds
 * JobParameters by reflection, and calls onStartJob on a new PushNotifacationJobService. It then
 * polls the shadow NotificationManager in real time, because posting can finish on another thread.
 * setUp initialises DeviceInformation and PushNotification and marks the app as a cached
 * background process, the state in which pushes appear.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushNotifacationManagerTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager posted;
	/**
	 * Every job service started by runJobs is kept, so a test can check whether it finished its
	 * job.
	 */
	private final List<PushNotifacationJobService> jobServices = new ArrayList<>();

	@Before
	public void inTheBackgroundWithTheLaunchersActivity() {
		app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInformation.Init(app, activity);
		PushNotification.getInstance().init(app);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		posted = shadowOf(app.getSystemService(NotificationManager.class));
		foreground(false);
	}

	private void foreground(boolean yes) {
		// A single running process with this package. Its importance is what the code reads to
		// decide between foreground and background.
		RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = yes ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
	}

	/**
	 * Turns alternating arguments into a map. For example, ("name", "1", "delay", "2") gives
	 * {name=1, delay=2}.
	 */
	private static HashMap<String, String> push(String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	// What the host does when time passes: the alarm goes off, then the job it scheduled runs.
	private Notification fireAlarmAndJob() throws Exception {
		// Fires only the next alarm, then idles the looper so the receiver can schedule its job.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		return runJobs();
	}

	private Notification runJobs() throws Exception {
		for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
			// JobParameters has no public constructor, so the one with the most parameters is
			// chosen.
			Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
			for (Constructor<?> other : JobParameters.class.getDeclaredConstructors())
				if (other.getParameterCount() > c.getParameterCount())
					c = other;
			c.setAccessible(true);
			Object[] args = new Object[c.getParameterCount()];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = c.getParameterTypes()[i];
				// An int gets the job id, a boolean gets false, a PersistableBundle gets the job's
				// extras, and every other parameter gets null.
				args[i] = type == int.class ? job.getId() : type == boolean.class ? false : type == PersistableBundle.class ? job.getExtras() : null;
			}
			jobServices.add(Robolectric.buildService(PushNotifacationJobService.class).create().get());
			jobServices.get(jobServices.size() - 1).onStartJob((JobParameters) c.newInstance(args));
			// Canceling drops the job from the pending list, so a later runJobs doesn't run it
			// twice.
			app.getSystemService(JobScheduler.class).cancel(job.getId());
		}
		// Gives posted main-thread work one second of looper time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return waitForNotification();
	}

	private Notification waitForNotification() throws InterruptedException {
		// Waits at most 100 × 20 ms, about 2 s of real time. Only the first notification is
		// returned, or null when none was posted.
		for (int i = 0; i < 100 && posted.size() == 0; i++)
			Thread.sleep(20);
		return posted.size() == 0 ? null : posted.getAllNotifications().get(0);
	}

	private File picture() throws Exception {
		File file = new File(app.getCacheDir(), "pic.png");
		// Writes a 4×4 PNG into the cache folder for the picture cases.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", file);
		return file;
	}

	private static String text(Notification notification, String key) {
		// Reads a title or text extra as a plain string.
		return notification.extras.getCharSequence(key).toString();
	}

	@Test
	public void postsAPushWhenItsAlarmFallsDueInTheBackground() throws Exception {
		PushNotifacationManager.AddPush(push("name", "1", "title", "Hi", "body", "Come back", "delay", "2"));
		// A delay of "2" puts the trigger between 1 and 2 s ahead, because a few milliseconds pass
		// between scheduling and this check.
		long due = alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(due > 1000 && due <= 2000);

		Notification notification = fireAlarmAndJob();
		assertEquals("Hi", text(notification, Notification.EXTRA_TITLE));
		assertEquals("Come back", text(notification, Notification.EXTRA_TEXT));
		// The small icon, the channel id, and a tap that goes to NotificationClickReceiver are all
		// checked.
		assertEquals(com.raldator.sweetopia.resources.R.drawable.not, notification.getSmallIcon().getResId());
		assertEquals("sweetopia_notification", notification.getChannelId());
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationClickReceiver.class.getName(), click.getComponent().getClassName());
	}

	@Test
	public void aPictureFromAUrlUsesTheRemoteviewsLayout() throws Exception {
		byte[] png = Files.readAllBytes(picture().toPath());
		// Listens on loopback at port 0, so the system picks any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pic.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
			PushNotifacationManager.AddPush(push("title", "Hi", "body", "New pets", "pic_addr", url, "delay", "1"));
			// A picture fetched from pic_addr switches the notification to the remoteviews layout.
			assertEquals(R.layout.remoteviews, fireAlarmAndJob().contentView.getLayoutId());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tappingANotificationOpensTheLauncherWithItsName() throws Exception {
		PushNotifacationManager.AddPush(push("name", "7", "title", "Hi", "body", "Come back", "delay", "1"));
		// Sending the content intent runs NotificationClickReceiver once the looper idles. The
		// receiver starts the launcher and passes the push's name in its bundle.
		fireAlarmAndJob().contentIntent.send();
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.privotix.unityplugin.MobaGameMainActivityWithExtractor", started.getComponent().getClassName());
		assertEquals("7", started.getBundleExtra(NotificationClickReceiver.BUNDLE).getString("name"));
	}

	@Test
	public void pushesDueTogetherAreAllPostedAndEachTapCarriesItsOwnName() throws Exception {
		PushNotifacationManager.AddPush(push("name", "1", "title", "Hi", "body", "Your lives are full", "delay", "1"));
		PushNotifacationManager.AddPush(push("name", "2", "title", "Hi", "body", "New pets", "delay", "1"));
		// Android makes a new receiver object for every broadcast.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			new PushNotifacationJobReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		runJobs();
		// Waits up to about 2 s of real time for both notifications.
		for (int i = 0; i < 100 && posted.size() < 2; i++)
			Thread.sleep(20);

		assertEquals(2, posted.size());
		for (Notification notification : posted.getAllNotifications()) {
			Intent click = shadowOf(notification.contentIntent).getSavedIntent();
			// Each notification is matched to its push by its body text, which shows that the two
			// taps carry different names.
			String name = text(notification, Notification.EXTRA_TEXT).startsWith("Your") ? "1" : "2";
			assertEquals(name, click.getBundleExtra(NotificationClickReceiver.BUNDLE).getString("name"));
		}
	}

	@Test
	public void theLaunchersEndOfExtractionPush() throws Exception {
		// The map MobaGameMainActivityWithExtractor builds when the extraction ends in the background.
		HashMap<String, String> map = push("name", "99", "title", app.getString(com.raldator.sweetopia.resources.R.string.app_name),
				"body", "Resources extract completed. Log in the game now!>>>", "delay", "1", "repeat", "false",
				"priority", "2", "sound", "", "badge", "1");
		PushNotifacationManager.AddPush(map);
		// The alarm's pending intent targets PushNotifacationJobReceiver and keeps the badge value
		// as a string extra.
		Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PushNotifacationJobReceiver.class.getName(), alarm.getComponent().getClassName());
		assertEquals("1", alarm.getStringExtra("badge"));

		Notification notification = fireAlarmAndJob();
		assertEquals("Sweetopia", text(notification, Notification.EXTRA_TITLE));
		// Posting creates the channel that the notification names.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
	}

	@Test
	public void nothingIsPostedInTheForegroundOrWithoutTitleOrBody() throws Exception {
		foreground(true);
		PushNotifacationManager.AddPush(push("title", "Hi", "body", "Come back", "delay", "1"));
		// In the foreground nothing is posted, so fireAlarmAndJob returns null after its full
		// wait.
		assertNull(fireAlarmAndJob());
		// The job still tells the system it is done.
		assertTrue(shadowOf(jobServices.get(0)).getIsJobFinished());

		foreground(false);
		// A push with a title but no body, and one with a body but no title. Each fireAlarmAndJob
		// handles the next alarm, and neither posts.
		PushNotifacationManager.AddPush(push("title", "Hi", "delay", "1"));
		PushNotifacationManager.AddPush(push("body", "Come back", "delay", "1"));
		assertNull(fireAlarmAndJob());
		assertNull(fireAlarmAndJob());
	}

	@Test
	public void belowApi26TheAlarmServicePostsWithALocalPicture() throws Exception {
		File picture = picture();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overridden by reflection to take the pre-26 path. The finally block restores
		// it, so other tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			PushNotifacationManager.AddPush(push("title", "Hi", "body", "Come back", "pic_addr_local", picture.getPath(), "delay", "1"));
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Below 26, the alarm starts PushNotifacationAlarmService instead of scheduling a job.
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(PushNotifacationAlarmService.class.getName(), start.getComponent().getClassName());
			org.robolectric.android.controller.ServiceController<PushNotifacationAlarmService> service = Robolectric.buildService(PushNotifacationAlarmService.class, start).create();
			// onHandleIntent is called directly on the test thread, and it posts using the local
			// picture.
			service.get().onHandleIntent(start);
			assertEquals(R.layout.remoteviews, waitForNotification().contentView.getLayoutId());
			// Destroying the service ends its worker thread.
			Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
			service.destroy();
			worker.getThread().join(2000);
			assertFalse(worker.getThread().isAlive());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void getImageReadsTheLocalFileOffTheMainThreadElseNull() throws Exception {
		File picture = picture();
		int closed;
		// Opens a socket on a free port and closes it at once, so nothing listens on that port and
		// a request to it fails.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { closed = free.getLocalPort(); }
		String nowhere = "http://127.0.0.1:" + closed + "/pic.png";
		// The queue hands the callback's result from its thread to the test; put blocks until poll
		// takes it.
		SynchronousQueue<Object[]> results = new SynchronousQueue<>();
		PushNotifacationManager.ImageResult result = bitmap -> {
			try { results.put(new Object[] { bitmap, Thread.currentThread() }); } catch (InterruptedException e) { }
		};

		PushNotifacationManager.GetImage(picture.getPath(), nowhere, result);
		Object[] local = results.poll(5, TimeUnit.SECONDS);
		// An existing local file is decoded, 4 pixels wide, on a thread other than the main one.
		assertEquals(4, ((Bitmap) local[0]).getWidth());
		assertNotEquals(Looper.getMainLooper().getThread(), local[1]);

		PushNotifacationManager.GetImage(new File(app.getCacheDir(), "none.png").getPath(), nowhere, result);
		// With no local file and an unreachable URL, the callback still runs and gets null.
		assertNull(results.poll(5, TimeUnit.SECONDS)[0]);
	}
}
