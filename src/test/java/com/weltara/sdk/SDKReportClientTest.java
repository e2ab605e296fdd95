/*
 * Runs the report client end to end against a local report server on a free port recorded in the
 * LaunchLog preferences. Two reports are queued while nothing listens. A server thread then
 * starts, and a third report pushes all three out. The server's printed lines are read from a
 * redirected System.out and matched in the order they were sent. mWaitSendList is a static queue
 * shared across tests, so setUp empties it and zeroes mCurrentStartTime.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKReportClientTest
{
	@Before
	public void emptyQueueAndNotStarted()
	{
		queue().clear();
		ReflectionHelpers.setStaticField(SDKReportClient.class, "mCurrentStartTime", 0L);
	}

	private static List<?> queue()
	{
		// Reads the client's private static send queue by reflection.
		return ReflectionHelpers.getStaticField(SDKReportClient.class, "mWaitSendList");
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Waits at most 250 times 20 ms, about five seconds, and returns quietly on timeout,
		// leaving any failure to the asserts.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}

	@Test
	public void reportsReachTheServerInOrderAndWaitWhileItIsDown() throws Exception
	{
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed at once, so
		// nothing listens there until the server starts.
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = activity.getSharedPreferences("LaunchLog", 0);
		prefs.edit().putString("ReportIP", "127.0.0.1").putInt("ReportPort", port).commit();

		// As the launcher's onCreate: a report before Init waits for it.
		DeviceInformation.Init(activity.getApplicationContext(), activity);
		HashMap<String, String> stat = new HashMap<>();
		stat.put("className", "Launcher");
		stat.put("methodName", "onCreate");
		stat.put("rank", "methodName,className");
		SDKReportClient.MUFSend("Java", stat);
		SDKReportClient.Init(prefs, activity.getAssets().open("version/android/version.xml"), "JavaActivity");
		SDKReportClient.SendLog("Enter Application");
		// Waits for the sender thread to stop, which it does while the server is down; the field
		// name is used as it stands.
		waitFor(() -> !(Boolean) ReflectionHelpers.getStaticField(SDKReportClient.class, "mThreadIsRunging"));
		// Both the MUFSend stat and the log line stay queued.
		assertEquals(2, queue().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Thread server = new Thread(() -> {
				// Server exceptions are swallowed, so a failed server shows up only as missing
				// lines.
				try { host.ReportServer.main(new String[] { "" + port }); } catch (Exception e) { }
			});
			// As a daemon, the server thread does not keep the test JVM alive.
			server.setDaemon(true);
			server.start();
			waitFor(() -> out.toString().contains("listening"));
			SDKReportClient.SendError("Extract Over");
			// Four pieces after splitting on "\nreport " means the text before the reports plus
			// all three of them.
			waitFor(() -> out.toString().split("\nreport ").length == 4);
		} finally {
			System.setOut(console);
		}
		String[] lines = out.toString().split("\n");
		String head = "report JavaActivity\\|1\\.3\\.2\\.3021\\|";
		// The third field gives the kind: 2 for the stat, 0 for the log, 1 for the error. rank
		// "methodName,className" puts methodName first in the joined pairs.
		assertTrue(lines[1], lines[1].matches(head + "2\\|-?\\d+\\|Java methodName=onCreate&className=Launcher"));
		assertTrue(lines[2], lines[2].matches(head + "0\\|\\d+\\|Enter Application"));
		assertTrue(lines[3], lines[3].matches(head + "1\\|\\d+\\|Extract Over"));
		// After delivery the queue is empty.
		assertEquals(0, queue().size());
	}
}
