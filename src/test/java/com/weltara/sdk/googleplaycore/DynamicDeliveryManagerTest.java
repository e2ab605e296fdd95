/*
 * Checks the bridge between Unity and Play Core split install. Calls go through
 * DynamicDeliveryManager, which reports to the Unity object named in Init through printed
 * UnitySendMessage lines and logs library refusals under the DynamicDelivery tag. With no Play
 * Store present, the library answers with error -14. Session states are injected by broadcasting
 * the split-install update intent. setUp nulls the DynamicDelivery singleton so that no module
 * states or listeners carry over, and fini calls Fini after every test.
 */
package com.weltara.sdk.googleplaycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.privotix.unityplugin.MobaGameMainActivity;
import com.weltara.sdk.Printed;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DynamicDeliveryManagerTest {
    @Rule
    public final Printed mPrinted = new Printed();
    private Activity mActivity;

    @Before
    public void init() throws Exception {
        // A fresh singleton: no module states or listeners from earlier tests.
        Field instance = DynamicDelivery.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mActivity = Robolectric.buildActivity(MobaGameMainActivity.class).setup().get();
        // Unity messages go to the object named "Obj".
        DynamicDeliveryManager.Init(mActivity, "Obj", "{}");
    }

    @After
    public void fini() {
        DynamicDeliveryManager.Fini();
    }

    private String out() {
        // Idles the main looper so that posted callbacks print first; the output is not taken, so
        // each call returns everything printed so far.
        ShadowLooper.idleMainLooper();
        return mPrinted.toString();
    }

    private static String log() {
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DynamicDelivery")) {
            // Messages are joined with no separator, which is why two refusals run together in the
            // deferred test.
            log += item.msg;
        }
        return log;
    }

    // What the Play Store broadcasts for a session.
    private void playStoreReports(int session, int status, PendingIntent confirmation) {
        Bundle state = new Bundle();
        state.putInt("session_id", session);
        state.putInt("status", status);
        state.putInt("error_code", 0);
        state.putLong("bytes_downloaded", 10);
        // Reports 10 of 40 bytes downloaded for the "extra" module.
        state.putLong("total_bytes_to_download", 40);
        state.putStringArrayList("module_names", new ArrayList<String>(Arrays.asList("extra")));
        state.putStringArrayList("languages", new ArrayList<String>());
        // The confirmation intent may be null; the confirmation test passes a real one to be
        // started later.
        state.putParcelable("user_confirmation_intent", confirmation);
        mActivity.getApplicationContext().sendBroadcast(new Intent(
                "com.google.android.play.core.splitinstall.receiver.SplitInstallUpdateIntentService").putExtra("session_state", state));
    }

    @Test
    public void initAnswersAvailabilityAndLacksTheModule() {
        assertTrue(DynamicDeliveryManager.IsAvailable());
        // The module is not installed until the library reports it.
        assertFalse(DynamicDeliveryManager.IsInstalled("extra"));
    }

    @Test
    public void startInstallWithoutPlayStoreFailsAndKeepsTheErrorCode() throws Exception {
        DynamicDeliveryManager.StartInstall("extra");

        // The failure message carries only the module name.
        assertEquals("UnitySendMessage Obj.OnDynamicDeliveryTaskFailure(extra)\n", out());
        JSONObject state = new JSONObject(DynamicDeliveryManager.GetInstallState("extra"));
        assertEquals("6", state.getString("status"));
        // The state keeps the status and error code as strings; a module with no state gives "{}".
        assertEquals("-14", state.getString("errorCode"));
        assertEquals("{}", DynamicDeliveryManager.GetInstallState("other"));
    }

    @Test
    public void sessionStatesReachUnityAndTheSessionCanBeCancelled() throws Exception {
        DynamicDeliveryManager.StartInstall("extra");
        // Session 7 is reported for "extra" after the install started.
        playStoreReports(7, 2, null);

        String out = out();
        assertTrue(out, out.contains("OnDynamicDeliveryStateUpdate({"));
        JSONObject state = new JSONObject(DynamicDeliveryManager.GetInstallState("extra"));
        assertEquals("extra", state.getString("moduleName"));
        assertEquals("7", state.getString("sessionId"));
        // The JSON values are strings, so the session id is "7" and the total is "40".
        assertEquals("40", state.getString("totalBytesToDownload"));

        // The library is asked to cancel session 7 and answers as it does without a Play Store.
        DynamicDeliveryManager.CancelInstall("extra");
        out();
        assertEquals("cancelInstall, module: extra, errorCode: -14", log());
    }

    @Test
    public void deferredRequestsAreRefusedWithoutPlayStore() {
        DynamicDeliveryManager.DeferredInstall("extra");
        DynamicDeliveryManager.DeferredUninstall("extra");

        // Deferred refusals print nothing for Unity and show only in the log.
        assertEquals("", out());
        assertEquals("deferredInstall, module: extra, errorCode: -14deferredUninstall, module: extra, errorCode: -14", log());
    }

    @Test
    public void confirmationResultReachesUnity() {
        DynamicDeliveryManager.StartInstall("extra");
        out();
        DynamicDeliveryManager.StartConfirmationDialogForResult(mActivity, "extra");
        // Without a confirmation intent, the dialog call answers canceled true at once.
        assertTrue(out().endsWith("OnDynamicDeliveryResult({\"canceled\":\"true\",\"moduleName\":\"extra\"})\n"));

        // The PendingIntent wraps an intent with action "confirm" that the dialog call will start.
        playStoreReports(8, 8, PendingIntent.getActivity(mActivity, 0, new Intent("confirm"), PendingIntent.FLAG_IMMUTABLE));
        out();
        DynamicDeliveryManager.StartConfirmationDialogForResult(mActivity, "extra");
        ShadowActivity.IntentForResult dialog = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
        // The started activity is the intent wrapped in the reported confirmation.
        assertEquals("confirm", dialog.intent.getAction());
        // The host activity's onActivityResult forwards the dialog's answer.
        Shadows.shadowOf(mActivity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        // RESULT_OK arrives as canceled false.
        assertTrue(out().endsWith("OnDynamicDeliveryResult({\"canceled\":\"false\",\"moduleName\":\"extra\"})\n"));
    }

    @Test
    public void finiStopsStateUpdates() {
        DynamicDeliveryManager.StartInstall("extra");
        // After Fini, a broadcast that follows no longer reaches Unity.
        DynamicDeliveryManager.Fini();
        playStoreReports(9, 2, null);

        assertFalse(out().contains("OnDynamicDeliveryStateUpdate"));
        assertFalse(DynamicDeliveryManager.IsInstalled("extra"));
    }
}
