/*
 * Exposes module install controls as static methods for a Unity game and relays install progress
 * back into it. Each call forwards to the DynamicDelivery singleton, while StartInstall attaches a
 * listener that turns each callback into a UnitySendMessage on the game object named at Init. That
 * name and the debug flag are static state shared by every listener; until Init supplies a
 * non-empty name, callbacks are only logged. Map payloads reach Unity as JSON text built by
 * convertJson.
 */
package com.weltara.sdk.googleplaycore;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DynamicDeliveryManager {

    private static final String TAG = "DynamicDeliveryManager";

    /**
     * Target for UnitySendMessage; the empty default makes every listener skip sending.
     */
    private static String mGameObjectName = "";
    private static boolean mDebug = false;

    /**
     * Sets both this bridge's logging flag and the one inside DynamicDelivery, so call it before
     * Init to see Init's log line.
     */
    public static void SetDebug(boolean value) {
        mDebug = value;
        DynamicDelivery.setDebug(value);
    }

    public static boolean IsAvailable() {
        return (DynamicDelivery.isAvailable());
    }

    /**
     * A null gameObjectName keeps the previous name. parametersJson is only logged.
     */
    public static void Init(Activity activity, String gameObjectName, String parametersJson) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        if (mDebug) {
            Log.d(TAG, "Init" + ", gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
        }

        DynamicDelivery.getInstance().init(activity);
    }

    public static void Fini() {
        DynamicDelivery.getInstance().fini();
    }

    public static boolean IsInstalled(String moduleName) {
        return (DynamicDelivery.getInstance().isInstalled(moduleName));
    }

    public static void StartInstall(String moduleName) {

        // A new listener is made per install call, but all of them read the static name when a
        // callback fires, so a later Init changes where earlier installs report.
        DynamicDelivery.InstallListener listener = new DynamicDelivery.InstallListener() {
            @Override
            public void onTaskSuccess(String module) {
                if (mDebug) {
                    Log.d(TAG, "onTaskSuccess" + ", module: " + module);
                }

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnDynamicDeliveryTaskSuccess", module);
                }
            }

            @Override
            public void onTaskFailure(String module, String error) {
                if (mDebug) {
                    Log.w(TAG, "onTaskFailure" + ", module: " + module);
                }

                // Unity receives only the module name; the error text is neither logged nor
                // forwarded.
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnDynamicDeliveryTaskFailure", module);
                }
            }

            @Override
            public void onStateUpdate(String module, HashMap<String, String> result) {
                // The state map is converted before the debug check so the same text is both
                // logged and sent; a conversion failure sends an empty string.
                String parameters = convertJson(result);

                if (mDebug) {
                    Log.d(TAG, "onStateUpdate" + ", module: " + module + ", parameters: " + parameters);
                }

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnDynamicDeliveryStateUpdate", parameters);
                }
            }

            @Override
            public void onResult(String module, boolean canceled) {
                if (mDebug) {
                    Log.d(TAG, "onResult" + ", module: " + module + ", canceled: " + canceled);
                }

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // canceled travels as the string "true" or "false", so module "levels"
                    // cancelled yields a JSON object with moduleName "levels" and canceled "true".
                    HashMap<String, String> result = new HashMap<String, String>();
                    result.put("moduleName", module);
                    result.put("canceled", canceled ? "true" : "false");

                    String parameters = convertJson(result);

                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnDynamicDeliveryResult", parameters);
                }
            }
        };

        DynamicDelivery.getInstance().startInstall(moduleName, listener);
    }

    public static void StartConfirmationDialogForResult(Activity activity, String moduleName) {
        DynamicDelivery.getInstance().startConfirmationDialogForResult(activity, moduleName);
    }

    public static String GetInstallState(String moduleName) {
        // Returns the state map as JSON text, or an empty string when conversion throws.
        return convertJson(DynamicDelivery.getInstance().getInstallState(moduleName));
    }

    public static void CancelInstall(String moduleName) {
        DynamicDelivery.getInstance().cancelInstall(moduleName);
    }

    public static void DeferredInstall(String moduleName) {
        DynamicDelivery.getInstance().deferredInstall(moduleName);
    }

    public static void DeferredUninstall(String moduleName) {
        DynamicDelivery.getInstance().deferredUninstall(moduleName);
    }

    /**
     * Any Throwable from building or printing the JSONObject is caught, so callers always get a
     * string, possibly empty, and never an exception.
     */
    private static String convertJson(Map<String, String> map) {
        String result = "";

        try {
            JSONObject jsonObject = new JSONObject(map);

            result = jsonObject.toString();
        }
        catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "convertJson" + ", Throwable: " + t.toString());
            }
        }

        return result;
    }

}
