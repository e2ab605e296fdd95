/*
 * The Android host under Robolectric (the start's part, test scope): starts the launcher activity
 * as Android does, lets the app's time pass (main looper, background threads, due alarms, jobs and
 * started services) and prints what the app goes through: screens, the progress label, files
 * written under the persistent assets folder, dialogs, notifications and started activities.
 * Then it hands the script to UnityScript, Unity's part. Its device has the Play Store, and the app
 * is a local-testing build for on-demand modules.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.NotificationClickReceiver;
import com.privotix.unityplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost
{
	private static final long STEP_MS = 20;

	private Activity mActivity;
	private Notification mLastNotification;
	private boolean mStopped;
	private ActivityController<MobaGameMainActivityWithExtractor> mController;
	private long mStartTime;
	private String mScreen = "";
	private String mLabel = "";
	private TextView mLabelView;
	private StringBuilder mProgress = new StringBuilder();
	private TreeSet<String> mFiles = new TreeSet<>();
	private final IdentityHashMap<Object, Boolean> mSeen = new IdentityHashMap<>();
	private final Map<Integer, Long> mJobSeenAt = new HashMap<>();
	private final Map<Object, Long> mAlarmDueAt = new IdentityHashMap<>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private ShadowActivity.PermissionsRequest mAnswered;

	@Test
	public void start() throws Exception
	{
		// Frames (and so animations) follow the app's clock instead of pushing it on.
		ShadowChoreographer.setPaused(true);
		// Android gives every app a native library folder; Robolectric leaves it unset.
		File libDir = new File(app().getDataDir(), "lib");
		libDir.mkdirs();
		app().getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
		// The launch reports go to the report server's stand-in on this machine.
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		Thread server = new Thread(() -> {
			try { ReportServer.main(new String[] { "" + port }); } catch (Exception e) { event("report server: " + e); }
		});
		server.setDaemon(true);
		server.start();
		app().getSharedPreferences("LaunchLog", 0).edit().putString("ReportIP", "127.0.0.1").putInt("ReportPort", port).commit();
		// The device's Play Store, which Google Play billing comes with.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.versionName = "40.1.19";
		store.setLongVersionCode(84011900);
		shadowOf(app().getPackageManager()).installPackage(store);
		// A local-testing build: Play Feature Delivery installs on-demand modules from the split
		// files under files/local_testing, which the `modules` verb writes.
		ApplicationInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString("local_testing_dir", "local_testing");
		info.metaData.putInt("com.android.vending.splits", com.raldator.sweetopia.R.xml.splits0);
		mStartTime = SystemClock.uptimeMillis();
		launch();
		String script = System.getProperty("start.script", "");
		if (!script.isEmpty())
		{
			new UnityScript(this).run(new File(script));
		}
		event("end");
	}

	/**
	 * The player starts the app from the launcher: a new launcher activity, followed until the
	 * game view or a dialog shows.
	 */
	void launch() throws InterruptedException
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), MobaGameMainActivityWithExtractor.class.getName());
		event("start " + launch.getComponent().getClassName());
		mScreen = "";
		mLabelView = null;
		mLabel = "";
		Dialog shown = ShadowDialog.getLatestDialog();
		long start = SystemClock.uptimeMillis();
		ActivityController<MobaGameMainActivityWithExtractor> controller = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, launch);
		mController = controller;
		mStopped = false;
		mActivity = controller.get();
		controller.create();
		observe();
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		observe();
		while (!mScreen.equals("game view") && ShadowDialog.getLatestDialog() == shown
				&& SystemClock.uptimeMillis() - start < 120000)
		{
			step(STEP_MS);
		}
	}

	/** The player leaves the game (its activity is destroyed) and starts it again from the launcher. */
	void launchAgain() throws InterruptedException
	{
		if (!mStopped)
			mController.pause().stop();
		mController.destroy();
		event("the game's activity is destroyed");
		foreground(true);
		launch();
	}

	/** The player taps the latest posted notification: Android sends its content intent. */
	void tap() throws Exception
	{
		if (mLastNotification == null || mLastNotification.contentIntent == null)
		{
			event("no notification to tap");
			return;
		}
		event("tap: " + mLastNotification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ mLastNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
		mLastNotification.contentIntent.send();
		settle();
	}

	/** The Play Store offers these on-demand modules: a stand-in split file each. */
	void offerModules(java.util.List<String> names) throws java.io.IOException
	{
		File dir = new File(app().getExternalFilesDir(null), "local_testing");
		dir.mkdirs();
		for (String name : names)
		{
			java.nio.file.Files.write(new File(dir, name + "-master.apk").toPath(), ("stand-in split of " + name + "\n").getBytes());
		}
		event("the Play Store offers " + String.join(", ", names));
	}

	Activity activity()
	{
		return mActivity;
	}

	/** Prints one line, after the progress label's values gathered so far. */
	void event(String line)
	{
		if (mProgress.length() > 0)
		{
			System.out.println(stamp() + "progress label:" + mProgress);
			mProgress.setLength(0);
		}
		System.out.println(stamp() + line);
	}

	private String stamp()
	{
		return String.format("[%6d ms] ", SystemClock.uptimeMillis() - mStartTime);
	}

	/** Lets ms of the app's time pass in steps. */
	void waitFor(long ms) throws InterruptedException
	{
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end)
		{
			step(Math.min(STEP_MS, end - SystemClock.uptimeMillis()));
		}
	}

	/** One step: the main looper runs ms on, background threads get real time, due work fires. */
	void step(long ms) throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(ms);
		settle();
	}

	/** Runs what is due now: the main looper's messages, alarms, jobs and started services. */
	void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		fireAlarms();
		fireJobs();
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		observe();
	}

	private void fireAlarms()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
		{
			long now = SystemClock.elapsedRealtime();
			long due = alarm.getTriggerAtMs();
			if (alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP)
			{
				// The app's wall clock is the machine's, which runs slower than the app's time
				// here: count the wait from when the alarm was first seen, in the app's time.
				Long dueAt = mAlarmDueAt.get(alarm);
				if (dueAt == null)
				{
					dueAt = now + alarm.getTriggerAtMs() - System.currentTimeMillis();
					mAlarmDueAt.put(alarm, dueAt);
				}
				due = dueAt;
			}
			if (due > now)
			{
				continue;
			}
			mAlarmDueAt.remove(alarm);
			event("alarm fires: " + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : alarm.getTag()));
			alarms.fireAlarm(alarm);
		}
	}

	private void fireJobs()
	{
		JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		long now = SystemClock.elapsedRealtime();
		for (JobInfo job : scheduler.getAllPendingJobs())
		{
			Long seenAt = mJobSeenAt.get(job.getId());
			if (seenAt == null)
			{
				mJobSeenAt.put(job.getId(), now);
				continue;
			}
			if (now - seenAt < job.getMinLatencyMillis())
			{
				continue;
			}
			if (!job.isPeriodic())
			{
				scheduler.cancel(job.getId());
			}
			mJobSeenAt.remove(job.getId());
			event("job " + job.getId() + " runs: " + job.getService().getClassName());
			try
			{
				Class<? extends JobService> cls = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
				JobService service = Robolectric.buildService(cls).create().get();
				JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
						false, false, false, null, null, null);
				service.onStartJob(params);
			}
			catch (Throwable e)
			{
				event("job " + job.getId() + " failed: " + e);
			}
		}
	}

	/** Robolectric only records startService: create and start each service as Android would. */
	private void runStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			if (intent.getComponent() == null)
			{
				event("service start not resolved: " + intent);
				continue;
			}
			try
			{
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> controller = mServices.get(cls);
				if (controller == null)
				{
					event("service starts: " + cls.getName());
					controller = Robolectric.buildService(cls, intent).create();
					mServices.put(cls, controller);
				}
				controller.withIntent(intent).startCommand(0, 1);
				if (shadowOf(controller.get()).isStoppedBySelf())
				{
					controller.destroy();
					mServices.remove(cls);
				}
			}
			catch (Throwable e)
			{
				event("service failed: " + e);
			}
		}
	}

	/** Prints what changed since the last look. */
	void observe()
	{
		if (mActivity == null)
		{
			return;
		}
		ViewGroup content = mActivity.findViewById(android.R.id.content);
		View root = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
		String screen = root == null ? "none" : root instanceof UnityPlayer ? "game view"
				: root.getId() == R.id.my_relative_layout_id ? "splash"
				: root.getId() == R.id.extrator_parent ? "extraction progress" : root.getClass().getSimpleName();
		// The label stays readable after the game view replaced it.
		TextView label = mActivity.findViewById(R.id.progress_number_label);
		if (label != null)
			mLabelView = label;
		String text = mLabelView == null ? "" : mLabelView.getText().toString();
		if (!text.equals(mLabel))
		{
			mLabel = text;
			mProgress.append(' ').append(text);
		}
		if (!screen.equals(mScreen))
		{
			mScreen = screen;
			event("screen: " + screen);
		}
		observeFiles();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (mSeen.put(dialog, true) == null)
			{
				if (dialog instanceof AlertDialog)
					event("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
				else
					event("dialog: " + dialog.getClass().getName());
			}
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
		{
			if (mSeen.put(n, true) == null)
			{
				mLastNotification = n;
				event("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.tickerText != null ? " (" + n.tickerText + ")" : ""));
			}
		}
		Intent started;
		while ((started = shadowOf(mActivity).getNextStartedActivity()) != null)
		{
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
				continue;
			Bundle clicked = started.getBundleExtra(NotificationClickReceiver.BUNDLE);
			event("activity started: " + started + (started.getExtras() != null ? " extras " + new TreeSet<>(started.getExtras().keySet()) : "")
					+ (clicked != null ? " name " + clicked.getString("name") : ""));
		}
	}

	private void observeFiles()
	{
		String path = DeviceEnvironment.GetPersistentAssetsDataPath();
		if (path.startsWith("/dragon2019"))
		{
			return;
		}
		TreeSet<String> files = new TreeSet<>();
		listFiles(new File(path), "", files);
		for (String f : files)
		{
			if (!mFiles.contains(f))
				event("file written: " + f);
		}
		for (String f : mFiles)
		{
			if (!files.contains(f))
				event("file removed: " + f);
		}
		mFiles = files;
	}

	private static void listFiles(File dir, String prefix, TreeSet<String> out)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children)
		{
			if (child.isDirectory())
				listFiles(child, prefix + child.getName() + "/", out);
			else
				out.add(prefix + child.getName());
		}
	}

	/** Answers the last runtime-permission request that isn't answered yet. */
	void answerPermission(boolean grant)
	{
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		if (request == null || request == mAnswered)
		{
			event("no pending permission request");
			return;
		}
		mAnswered = request;
		int[] results = new int[request.requestedPermissions.length];
		if (grant)
		{
			shadowOf(app()).grantPermissions(request.requestedPermissions);
		}
		else
		{
			shadowOf(app()).denyPermissions(request.requestedPermissions);
			for (String permission : request.requestedPermissions)
			{
				// After a denial Android asks the app to show its rationale next time.
				shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
			}
		}
		java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		event((grant ? "grant " : "deny ") + String.join(", ", request.requestedPermissions) + " (request " + request.requestCode + ")");
		// Delivered as the system's permission dialog answers, so the request is no longer pending.
		shadowOf(mActivity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		settle();
	}

	/** The user goes to the home screen: the activity stops and the app's process is in the background. */
	void home()
	{
		mController.pause().stop();
		mStopped = true;
		foreground(false);
		event("home: the app is in the background");
		settle();
	}

	private void foreground(boolean yes)
	{
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
		process.importance = yes ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
	}

	/** Returns a result for the last activity started for one. */
	void answerResult(int resultCode, Intent data)
	{
		ShadowActivity.IntentForResult started;
		do
		{
			// Permission requests are answered by grant / deny.
			started = shadowOf(mActivity).getNextStartedActivityForResult();
		}
		while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
		if (started == null)
		{
			event("no activity waits for a result");
			return;
		}
		event("result " + resultCode + " for " + started.intent + " (request " + started.requestCode + ")");
		shadowOf(mActivity).receiveResult(started.intent, resultCode, data);
		settle();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}
}
