/*
 * Drives the launcher activity under Robolectric through first and later launches. Each test
 * checks which screen onCreate shows, the progress percentages the label shows, and the files and
 * flag files left under the persistent assets path. Tests start the activity with start() or
 * launch(), then step the main looper with runUntil while worker threads unpack Resources.dat,
 * copy assets or unpack libResources.so from the native library folder. The statics
 * Z7RESOURCE_NAME and mDisableBackButton live on the activity class and so persist across tests.
 * setUp and tearDown reset both, so a test that renames the archive doesn't affect the next.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest
{
	/**
	 * Activity of the latest start(); the screen helpers read their views from it.
	 */
	private MobaGameMainActivityWithExtractor mActivity;
	/**
	 * Each distinct progress label text seen during runUntil, in order. start() clears it.
	 */
	private final List<String> mLabels = new ArrayList<>();
	/**
	 * Folder given to the app as nativeLibraryDir, where a test may place libResources.so for the
	 * activity to find.
	 */
	private File mLibDir;

	@Before
	public void setUp()
	{
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "Resources.dat";
		MobaGameMainActivityWithExtractor.mDisableBackButton = true;
		mLibDir = new File(RuntimeEnvironment.getApplication().getDataDir(), "lib");
		mLibDir.mkdirs();
		// Points the app's native library folder at a real, writable directory so tests can put
		// archives there.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = mLibDir.getAbsolutePath();
	}

	@After
	public void tearDown()
	{
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "Resources.dat";
		MobaGameMainActivityWithExtractor.mDisableBackButton = true;
	}

	private View screen()
	{
		ViewGroup content = mActivity.findViewById(android.R.id.content);
		// Returns the first child of the content frame, which is the screen the activity set, or
		// null when nothing is set yet.
		return content.getChildCount() > 0 ? content.getChildAt(0) : null;
	}

	private boolean gameShown()
	{
		// The game counts as shown once the content view is a UnityPlayer.
		return screen() instanceof UnityPlayer;
	}

	/** Lets app time pass in 10 ms steps, giving background threads real time, noting each label. */
	private boolean runUntil(BooleanSupplier done, long appMs) throws InterruptedException
	{
		TextView label = null;
		// Stops as soon as done holds or appMs of app time have passed. For example, 20000 allows
		// at most 2000 steps of 10 ms.
		for (long t = 0; t < appMs && !done.getAsBoolean(); t += 10)
		{
			// idleFor advances the app clock and runs due main-thread work. The short real sleep
			// lets worker threads make progress, and idle() then runs whatever they posted
			// meanwhile.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
			// The label stays readable after the game view replaced it.
			if (mActivity.findViewById(R.id.progress_number_label) != null)
				label = mActivity.findViewById(R.id.progress_number_label);
			// A text is kept only if it is non-empty and differs from the last one recorded. For
			// example, the readings 0%, 0%, 5% give [0%, 5%].
			String text = label == null ? "" : label.getText().toString();
			if (!text.isEmpty() && (mLabels.isEmpty() || !mLabels.get(mLabels.size() - 1).equals(text)))
				mLabels.add(text);
		}
		// Checked again because the loop can also end when the time runs out.
		return done.getAsBoolean();
	}

	/** Starts the launcher activity as Android does; returns the screen onCreate left up. */
	private String start()
	{
		mLabels.clear();
		ActivityController<MobaGameMainActivityWithExtractor> controller = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class);
		mActivity = controller.get();
		// create() runs only onCreate, so the first screen is read before the later lifecycle
		// steps can replace it.
		controller.create();
		// The splash is recognised by its root view's id my_relative_layout_id.
		String first = gameShown() ? "game" : screen().getId() == R.id.my_relative_layout_id ? "splash" : "other";
		// Carries the activity through the rest of a normal launch, up to the resumed top
		// activity.
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		return first;
	}

	private String launch() throws InterruptedException
	{
		String first = start();
		// Fails the test unless the game view appears within 20 s of app time.
		assertTrue("game view shown", runUntil(this::gameShown, 20000));
		return first;
	}

	private static File data(String path)
	{
		// Paths are relative to the persistent assets folder that the activity unpacks into.
		return new File(DeviceEnvironment.GetPersistentAssetsDataPath() + path);
	}

	private static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(data(path).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception
	{
		// Creates missing parent folders so a test can place files where the activity has made
		// none.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstLaunchUnpacksResourcesDatWithSplashAndProgressThenShowsTheGame() throws Exception
	{
		// Frames follow the app's clock, so each label value is seen.
		ShadowChoreographer.setPaused(true);
		// A fresh install starts on the splash, then unpacks.
		assertEquals("splash", launch());

		// Labels start at 0% and then strictly rise; each is compared as a number after the
		// percent sign is dropped.
		assertEquals("0%", mLabels.get(0));
		for (int i = 1; i < mLabels.size(); i++)
			assertTrue(mLabels.toString(), Integer.parseInt(mLabels.get(i).replace("%", "")) > Integer.parseInt(mLabels.get(i - 1).replace("%", "")));
		// The label is set before each tick's step, so the last one shown is 93% or more.
		assertTrue(mLabels.toString(), Integer.parseInt(mLabels.get(mLabels.size() - 1).replace("%", "")) >= 93);
		// _extractor_ marks a finished Resources.dat unpack. The copy path's _Copy_XML_V1_ flag
		// stays absent.
		assertTrue(data("_extractor_").exists());
		assertFalse(data("_Copy_XML_V1_").exists());
		assertTrue(read("version/android/realversion.xml").contains("1.3.2.3021"));
		// Both ABI folders of liblogic.bytes are unpacked, not just the device's.
		assertEquals("stand-in of the game logic, arm64-v8a\n", read("comlibs/arm64-v8a/liblogic.bytes"));
		assertTrue(data("comlibs/armeabi-v7a/liblogic.bytes").exists());
		assertTrue(data("UnityData/Managed/Metadata/global-metadata.dat").exists());
		// No alert dialog means no error was reported.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void secondLaunchGoesStraightToTheGame() throws Exception
	{
		launch();
		// Changes a data file so the next launch can show whether it unpacked over it.
		write(data("UnityData/data.unity3d"), "changed by the game");

		// On a second launch, onCreate already shows the game, no progress label ever appears, and
		// the changed file survives.
		assertEquals("game", launch());
		assertTrue(mLabels.isEmpty());
		assertEquals("changed by the game", read("UnityData/data.unity3d"));
	}

	@Test
	public void missingRealversionLogicOrMetadataDropsTheFlagsAndUnpacksAgain() throws Exception
	{
		// The launch checks realversion.xml, a liblogic.bytes of some ABI, and
		// global-metadata.dat; losing any one of them brings back the splash and a full unpack.
		launch();
		assertTrue(data("version/android/realversion.xml").delete());
		assertEquals("splash", launch());
		assertTrue(data("_extractor_").exists());

		// Either ABI's liblogic.bytes is enough.
		assertTrue(data("comlibs/arm64-v8a/liblogic.bytes").delete());
		// armeabi-v7a's copy still exists, so the game starts directly.
		assertEquals("game", launch());
		assertTrue(data("comlibs/armeabi-v7a/liblogic.bytes").delete());
		// With both ABI copies gone, the activity unpacks again, which restores arm64-v8a's file
		// too.
		assertEquals("splash", launch());
		assertTrue(data("comlibs/arm64-v8a/liblogic.bytes").exists());

		assertTrue(data("UnityData/Managed/Metadata/global-metadata.dat").delete());
		assertEquals("splash", launch());
		assertTrue(data("UnityData/Managed/Metadata/global-metadata.dat").exists());
	}

	@Test
	public void pendingNewFilesReplaceTheirOriginalsAndOldFoldersAreRemoved() throws Exception
	{
		launch();
		// A .new file next to an unpacked file stands for a pending replacement.
		write(data("comlibs/arm64-v8a/liblogic.bytes.new"), "updated logic");
		// dragon2017 folders are placed both under the persistent data path and under filesDir, to
		// check that both get removed.
		File old1 = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2017/a.txt");
		File old2 = new File(mActivity.getFilesDir(), "dragon2017/b/c.txt");
		write(old1, "old");
		write(old2, "old");

		assertEquals("game", launch());
		// The launch moves the .new content over the original and leaves no .new file behind.
		assertEquals("updated logic", read("comlibs/arm64-v8a/liblogic.bytes"));
		assertFalse(data("comlibs/arm64-v8a/liblogic.bytes.new").exists());
		// The cleanup thread waits 500 ms of real time first.
		long end = System.currentTimeMillis() + 5000;
		// Polls real time, up to 5 s, because the deletion runs on its own thread rather than on
		// the looper.
		while ((old1.getParentFile().exists() || old2.getParentFile().getParentFile().exists()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(old1.getParentFile().exists());
		assertFalse(old2.getParentFile().getParentFile().exists());
	}

	@Test
	public void launchWithoutResourcesDatCopiesTheAssetsAndWritesTheXmlFlag() throws Exception
	{
		// Naming an asset that doesn't exist sends the activity down the asset copy path instead
		// of the 7z unpack.
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "NoSuchResources.dat";
		// On this path, onCreate already shows the game.
		assertEquals("game", launch());
		assertTrue(data("_Copy_XML_V1_").exists());
		assertFalse(data("_extractor_").exists());
		assertTrue(data("version/android/realversion.xml").exists());
		// Both ABI files come from the assets copy; this checks the armeabi-v7a content.
		assertEquals("stand-in of the game logic, armeabi-v7a\n", read("comlibs/armeabi-v7a/liblogic.bytes"));
		assertTrue(data("UnityData/level0").exists());

		// realversion.xml and the XML flag skip the copy; without the flag it copies again.
		write(data("UnityData/level0"), "changed");
		launch();
		assertEquals("changed", read("UnityData/level0"));
		// Removing the XML flag makes the next launch copy again, which overwrites the changed
		// level0 with the asset's content.
		assertTrue(data("_Copy_XML_V1_").delete());
		launch();
		assertEquals("stand-in of the first level\n", read("UnityData/level0"));
		assertTrue(data("_Copy_XML_V1_").exists());
	}

	@Test
	public void launchWithoutResourcesDatUnpacksLibResourcesSoWithTheProgressBar() throws Exception
	{
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "NoSuchResources.dat";
		// Builds a one-entry 7z archive named libResources.so in the native library folder. Its
		// entry should end up under the persistent assets path.
		try (SevenZOutputFile out = new SevenZOutputFile(new File(mLibDir, "libResources.so")))
		{
			SevenZArchiveEntry entry = new SevenZArchiveEntry();
			entry.setName("UnityData/extra.bundle");
			out.putArchiveEntry(entry);
			out.write("from libResources.so".getBytes(StandardCharsets.UTF_8));
			out.closeArchiveEntry();
		}

		// The real data takes longer to unpack than the splash lasts: the assets' lock holds the
		// copying thread until the progress bar is up.
		synchronized (RuntimeEnvironment.getApplication().getAssets())
		{
			// Holding the assets' lock keeps the copy thread waiting, so the splash gives way to
			// the progress screen (extrator_parent) within 5 s.
			assertEquals("splash", start());
			assertTrue(runUntil(() -> screen().getId() == R.id.extrator_parent, 5000));
		}
		// Once the lock is released, the copy and the unpack go on until the game appears.
		assertTrue(runUntil(this::gameShown, 20000));
		// The progress bar showed at least one label, and both the copy flag and the unpack flag
		// are written.
		assertFalse(mLabels.isEmpty());
		assertEquals("from libResources.so", read("UnityData/extra.bundle"));
		assertTrue(data("comlibs/arm64-v8a/liblogic.bytes").exists());
		assertTrue(data("_Copy_XML_V1_").exists());
		assertTrue(data("_extractor_").exists());
	}

	@Test
	public void brokenLibResourcesSoShowsTheErrorAndIsUnpackedAgainNextLaunch() throws Exception
	{
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "NoSuchResources.dat";
		// Plain text in place of the archive makes its unpack fail.
		write(new File(mLibDir, "libResources.so"), "no 7z archive");
		synchronized (RuntimeEnvironment.getApplication().getAssets())
		{
			start();
			assertTrue(runUntil(() -> screen().getId() == R.id.extrator_parent, 5000));
		}
		// The finishing steps still run and write onceflag.dat, under the error dialog.
		assertTrue(runUntil(() -> data("onceflag.dat").exists(), 20000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Neither flag is written, so the next start goes to the splash again.
		assertFalse(data("_extractor_").exists());
		assertFalse(data("_Copy_XML_V1_").exists());
		assertEquals("splash", start());
	}

	@Test
	public void brokenArchiveShowsTheErrorDialogAndBackIsSwallowed() throws Exception
	{
		// An asset that is no 7z archive.
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "version/android/version.xml";
		// setup() runs the whole lifecycle at once, because only the dialog matters here.
		mActivity = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
		assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Even a corrupt archive is reported with the no-free-space message.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Not enough free space"));
		assertFalse(data("_extractor_").exists());

		// The progress loop has stopped and the game doesn't start.
		runUntil(() -> false, 300);
		int labels = mLabels.size();
		runUntil(() -> false, 2000);
		assertEquals(labels, mLabels.size());
		assertFalse(gameShown());

		// A back key the activity handles is tracked from its press to its release.
		assertFalse(pressBack());
		// With the static cleared, the activity claims the back key again.
		MobaGameMainActivityWithExtractor.mDisableBackButton = false;
		assertTrue(pressBack());
		// The dialog's positive button finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void failedCopyShowsTheNoSpaceError() throws Exception
	{
		// The first launch unpacks everything. Renaming the archive then makes the next launch
		// take the copy path, because _Copy_XML_V1_ is still absent.
		launch();
		MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME = "NoSuchResources.dat";
		// A file where the comlibs folder must go makes the copy fail.
		DirectoryUtil.DeleteDirectory(data("comlibs"));
		// A plain file at the comlibs path stops the copy from creating that folder.
		write(data("comlibs"), "in the way");
		launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A failed copy leaves the XML flag unwritten, so the copy is retried on a later launch.
		assertFalse(data("_Copy_XML_V1_").exists());
	}

	/** Presses and releases back; true when the activity tracked it as its own back key. */
	private boolean pressBack()
	{
		// The same up event is kept so that its tracking flag can be read after dispatch.
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The down press must be consumed whether or not the activity tracks it.
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		mActivity.dispatchKeyEvent(up);
		// An up event is marked tracking only when its down was tracked with startTracking, so
		// this shows whether the activity took the back key.
		return up.isTracking();
	}
}
