/*
 * Static bridge that lets Unity script code drive one shared ShareFacebook instance. InitFacebook
 * must run first to create and configure it; after that the login, logout, picture, share and
 * value calls forward to it, and before that they return early (GetFaceBookValue returns "").
 * SetFacebookCallback stores the Unity GameObject name that login results are sent to through
 * UnitySendMessage, and while it is null or empty those results are dropped. The hosting activity
 * forwards its onActivityResult here. Each public method catches Throwable and logs only when
 * Utile.isDebug() is true, so errors inside the try blocks do not reach the caller.
 */
package com.weltara.unityplugin;

import android.app.Activity;
import android.content.Intent;

import com.weltara.sdk.Utile;
import com.weltara.sdk.facebook.ShareFacebook;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class FacebookManager {
    /**
     * Set once by InitFacebook and never replaced or cleared; null means not initialised, which
     * every other method checks before forwarding.
     */
    private static ShareFacebook staticFacebook;

    private static final String TAG = "FaceBookManager";
    /**
     * Read when a login callback fires rather than when FacebookLogin is called, so a later
     * SetFacebookCallback changes where a pending result goes.
     */
    private static String mGameObjectName;

    public static void InitFacebook(Activity activity, String appID, String permission) {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "InitFacebook, appID: " + appID + ", permission: " + permission);
            // A second InitFacebook is ignored even with a different activity, appID or
            // permission; the first configuration stays in place.
            if(staticFacebook == null) {
                staticFacebook = new ShareFacebook(activity);
                staticFacebook.configDeveloperInfo(appID, permission);
            } else {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "InitFacebook, error: Twice");
            }
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "InitFacebook, error: " + e.toString());
        }

    }


    public static void SetFacebookCallback(String gameObjectName) {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SetFacebookCallback, gameObjectName: " + gameObjectName);
            mGameObjectName = gameObjectName;
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "SetFacebookCallback, error: " + e.toString());
        }
    }


    public static String GetFaceBookValue(String key) {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "GetFaceBookValue, key: " + key);
            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "GetFaceBookValue, error: staticFacebook is null");
                return "";
            }

            return staticFacebook.getValue(key);
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "GetFaceBookValue, error: " + e.toString());
            return "";
        }

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
            // Guarded without logging an error, so the activity can forward every result,
            // including ones that arrive before initialisation.
            if(staticFacebook != null)
                staticFacebook.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "onActivityResult, error: " + e.toString());
        }
    }


    public static void FacebookLogin() {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "FacebookLogin");
            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLogin, error: staticFacebook is null");
                return;
            }

            // The message names "__FB_LoginSuccess" and "__FB_LoginFailed" must match method names
            // on the Unity GameObject, and the failure message carries the error text as its
            // argument.
            staticFacebook.login(new ShareFacebook.LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    if (mGameObjectName == null || mGameObjectName.isEmpty())
                        return;
                    UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_LoginSuccess", "");
                }

                @Override
                public void onLoginFailed(String errorMessage) {
                    if (mGameObjectName == null || mGameObjectName.isEmpty())
                        return;
                    UnityPlayer.UnitySendMessage(mGameObjectName, "__FB_LoginFailed", errorMessage);
                }
            });
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "FacebookLogin, error: " + e.toString());
            // When starting the login throws, the failure is still reported through ShareFacebook
            // instead of only being logged.
            if(staticFacebook != null)
                staticFacebook.sendLoginFailed(e.toString());
        }

    }

    public static void FacebookLogout() {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "FacebookLogout");
            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "FacebookLogout, error: staticFacebook is null");
                return;
            }

            staticFacebook.logout();
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "FacebookLogout, error: " + e.toString());
        }

    }

    public static void SetFacebookPicture(String url) {
        try {
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "SetFacebookPicture");
            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "SetFacebookPicture, error: staticFacebook is null");
                return;
            }

            // A null or empty URL is skipped without any log output.
            if (url == null || url.isEmpty())
                return;

            staticFacebook.setPicture(url);
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "SetFacebookPicture, error: " + e.toString());
        }

    }

    public static void Share(HashMap<String, String> shareParams) {
        try {
            // With debug logging on, a null map throws here and is caught; with it off, the null
            // map is passed on to share.
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "Share, shareParams: " + shareParams.toString());
            if(staticFacebook == null) {
                if(Utile.isDebug())
                    Utile.LogError(TAG, "Share, error: staticFacebook is null");
                return;
            }

            staticFacebook.share(shareParams);
        } catch (Throwable e) {
            if(Utile.isDebug())
                Utile.LogError(TAG, "Share, error: " + e.toString());
        }

    }
}
