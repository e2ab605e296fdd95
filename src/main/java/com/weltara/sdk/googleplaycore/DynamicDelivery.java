/*
 * A singleton around Play Core's SplitInstallManager. init creates the manager for an activity and
 * registers one state listener, and fini unregisters it. Calls made before init log a warning,
 * report "not initialized", or treat the dialog as not started. Every state passes through
 * updateState, which stores it in mStates and, only for library updates, forwards it as a string
 * map to the module's InstallListener. These states come from the library or from a refused
 * startInstall. The confirmation flow remembers one pending module and answers its listener
 * through onResult. That answer comes at once when no dialog could start, or later when the
 * activity result arrives.
 */
package com.weltara.sdk.googleplaycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * On-demand modules through Play Feature Delivery. Each module's latest session state is kept
 * for getInstallState, and the listener of the module's last startInstall hears its updates.
 * The confirmation dialog's result comes back through the host activity's onActivityResult.
 */
public final class DynamicDelivery {

    private static final String TAG = "DynamicDelivery";
    /**
     * Request code for the confirmation dialog's activity result. onActivityResult ignores any
     * other code.
     */
    private static final int CONFIRMATION_REQUEST_CODE = 10002;

    /**
     * Only turns debug logging on or off.
     */
    private static boolean mDebug = false;
    /**
     * Created by getInstance on first use. The static onActivityResult does nothing until the
     * instance exists.
     */
    private static DynamicDelivery mInstance = null;

    public interface InstallListener {
        void onTaskSuccess(String module);
        void onTaskFailure(String module, String error);
        void onStateUpdate(String module, HashMap<String, String> result);
        void onResult(String module, boolean canceled);
    }

    /**
     * Null before init and after fini.
     */
    private SplitInstallManager mSplitInstallManager = null;
    /**
     * Latest state per module name. Entries are never removed, so a finished or failed state stays
     * readable.
     */
    private final HashMap<String, SplitInstallSessionState> mStates = new HashMap<String, SplitInstallSessionState>();
    /**
     * One listener per module. A new startInstall for the same module replaces the previous
     * listener.
     */
    private final HashMap<String, InstallListener> mListeners = new HashMap<String, InstallListener>();
    /**
     * Only one confirmation is tracked at a time, and starting another replaces the module whose
     * answer is awaited.
     */
    private String mConfirmationModule = null;

    private final SplitInstallStateUpdatedListener mStateListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            // One session can cover several modules, so the same state is stored and reported
            // under each module name.
            for (String module : state.moduleNames()) {
                updateState(module, state, true);
            }
        }
    };

    public static void setDebug(boolean value) {
        mDebug = value;
    }

    // Split installs need Android 5.0 or later.
    public static boolean isAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * synchronized so two threads calling this for the first time still create only one instance.
     */
    public static synchronized DynamicDelivery getInstance() {
        if (mInstance == null) {
            mInstance = new DynamicDelivery();
        }
        return mInstance;
    }

    public void init(Activity activity) {
        // fini runs first so that a second init doesn't leave the listener registered on the old
        // manager.
        fini();
        mSplitInstallManager = SplitInstallManagerFactory.create(activity);
        mSplitInstallManager.registerListener(mStateListener);
    }

    public void fini() {
        if (mSplitInstallManager != null) {
            mSplitInstallManager.unregisterListener(mStateListener);
            mSplitInstallManager = null;
        }
    }

    public boolean isInstalled(String module) {
        // False before init. After init it checks the manager's set of installed modules.
        return (mSplitInstallManager != null && mSplitInstallManager.getInstalledModules().contains(module));
    }

    public void startInstall(final String module, final InstallListener listener) {
        // The listener is stored before the init check, so even after a "not initialized" failure
        // it stays the module's listener for later updates.
        mListeners.put(module, listener);

        if (mSplitInstallManager == null) {
            listener.onTaskFailure(module, "not initialized");
            return;
        }

        try {
            SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(module).build();
            // onTaskSuccess only means the request was accepted and got a session id. Progress and
            // completion arrive later through onStateUpdate.
            mSplitInstallManager.startInstall(request)
                    .addOnSuccessListener(sessionId -> {
                        if (mDebug) {
                            Log.d(TAG, "startInstall, module: " + module + ", sessionId: " + sessionId);
                        }
                        listener.onTaskSuccess(module);
                    })
                    .addOnFailureListener(e -> failInstall(module, listener, e));
        }
        catch (Throwable t) {
            // Building or starting the request can also throw right away. Both that and a later
            // task failure end in failInstall.
            failInstall(module, listener, t);
        }
    }

    public void startConfirmationDialogForResult(Activity activity, String module) {
        // Uses the last state stored for this module. With no stored state, no dialog can start.
        SplitInstallSessionState state = mStates.get(module);
        boolean started = false;

        // Set before the attempt, so the immediate finishConfirmation below still finds the
        // module.
        mConfirmationModule = module;
        try {
            // The library's boolean result tells whether a dialog was actually started.
            started = state != null && mSplitInstallManager != null
                    && mSplitInstallManager.startConfirmationDialogForResult(state, activity, CONFIRMATION_REQUEST_CODE);
        }
        catch (Throwable t) {
            Log.w(TAG, "startConfirmationDialogForResult, module: " + module + ", Throwable: " + t.toString());
        }

        // Nothing to confirm: the answer is a canceled dialog.
        if (!started) {
            finishConfirmation(true);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Static so the host activity can forward results without holding the instance. RESULT_OK
        // means confirmed, and any other result code is reported as canceled.
        if (requestCode == CONFIRMATION_REQUEST_CODE && mInstance != null) {
            mInstance.finishConfirmation(resultCode != Activity.RESULT_OK);
        }
    }

    public HashMap<String, String> getInstallState(String module) {
        SplitInstallSessionState state = mStates.get(module);
        // An unknown module gives an empty map rather than null.
        return (state == null ? new HashMap<String, String>() : toMap(module, state));
    }

    public void cancelInstall(final String module) {
        SplitInstallSessionState state = mStates.get(module);
        // Session id 0 marks the placeholder state stored by failInstall, which has no real
        // session to cancel.
        if (mSplitInstallManager == null || state == null || state.sessionId() == 0) {
            Log.w(TAG, "cancelInstall, no session for module: " + module);
            return;
        }

        // Only failures are logged here, and no listener is told about the outcome.
        mSplitInstallManager.cancelInstall(state.sessionId())
                .addOnFailureListener(e -> Log.w(TAG, "cancelInstall, module: " + module + ", errorCode: " + errorCode(e)));
    }

    public void deferredInstall(final String module) {
        if (mSplitInstallManager == null) {
            Log.w(TAG, "deferredInstall, not initialized, module: " + module);
            return;
        }

        // Only a failure to queue the request is logged, and no listener is told.
        mSplitInstallManager.deferredInstall(Collections.singletonList(module))
                .addOnFailureListener(e -> Log.w(TAG, "deferredInstall, module: " + module + ", errorCode: " + errorCode(e)));
    }

    public void deferredUninstall(final String module) {
        if (mSplitInstallManager == null) {
            Log.w(TAG, "deferredUninstall, not initialized, module: " + module);
            return;
        }

        mSplitInstallManager.deferredUninstall(Collections.singletonList(module))
                .addOnFailureListener(e -> Log.w(TAG, "deferredUninstall, module: " + module + ", errorCode: " + errorCode(e)));
    }

    // A request the library refused is kept as the module's failed state, so its error code
    // can be read through getInstallState.
    private void failInstall(String module, InstallListener listener, Throwable t) {
        int code = errorCode(t);
        if (mDebug) {
            Log.w(TAG, "startInstall, module: " + module + ", errorCode: " + code);
        }

        // The placeholder has session id 0, status FAILED, the error code, zero bytes, this module
        // as its only module and no languages. notify is false because onTaskFailure below already
        // reports the failure.
        updateState(module, SplitInstallSessionState.create(0, SplitInstallSessionStatus.FAILED, code, 0, 0,
                Collections.singletonList(module), new ArrayList<String>()), false);
        listener.onTaskFailure(module, t.toString());
    }

    private void updateState(String module, SplitInstallSessionState state, boolean notify) {
        mStates.put(module, state);

        InstallListener listener = mListeners.get(module);
        // Library updates are forwarded to the listener, but the failInstall placeholder is not.
        if (notify && listener != null) {
            listener.onStateUpdate(module, toMap(module, state));
        }
    }

    private void finishConfirmation(boolean canceled) {
        String module = mConfirmationModule;
        // Cleared first so each confirmation is answered at most once. A later onActivityResult
        // after an immediate cancel then finds null and does nothing.
        mConfirmationModule = null;

        // A module with no stored listener gets no answer.
        InstallListener listener = module == null ? null : mListeners.get(module);
        if (listener != null) {
            listener.onResult(module, canceled);
        }
    }

    private static int errorCode(Throwable t) {
        // Any other throwable, such as a NullPointerException, is reported as INTERNAL_ERROR.
        return (t instanceof SplitInstallException ? ((SplitInstallException) t).getErrorCode() : SplitInstallErrorCode.INTERNAL_ERROR);
    }

    /**
     * Every value becomes a string, and status and errorCode hold the library's numeric constants.
     * For example, a failInstall placeholder gives sessionId "0" and bytesDownloaded "0".
     */
    private static HashMap<String, String> toMap(String module, SplitInstallSessionState state) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("moduleName", module);
        result.put("status", String.valueOf(state.status()));
        result.put("errorCode", String.valueOf(state.errorCode()));
        result.put("bytesDownloaded", String.valueOf(state.bytesDownloaded()));
        result.put("totalBytesToDownload", String.valueOf(state.totalBytesToDownload()));
        result.put("sessionId", String.valueOf(state.sessionId()));
        return result;
    }
}
