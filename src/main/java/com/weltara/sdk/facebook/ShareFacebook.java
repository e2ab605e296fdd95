/*
 * Wraps the Facebook SDK's LoginManager, access token and ShareDialog for one activity. The
 * constructor registers a login callback with its own CallbackManager. login stores the caller's
 * LoginCallback and starts a read-permission login. Once the result reaches onActivityResult,
 * onSuccess, onCancel or onError forward it to that stored callback. configDeveloperInfo sets the
 * app id and the permission list, so it has to run before login for them to be used. setPicture
 * has to run before share for the picture to be included.
 */
package com.weltara.sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Login, logout and link sharing through the Facebook SDK. Results come back through
 * onActivityResult, which the host activity forwards via FacebookManager.
 * getValue keys: "user_id" and "token" of the current access token; "" when logged out.
 * share keys: "link" and "text"; the picture is the one given to setPicture.
 */
public class ShareFacebook {
    private static final String TAG = "ShareFacebook";

    private final Activity mActivity;
    private final CallbackManager mCallbackManager;
    /**
     * Filled by configDeveloperInfo and passed to every login. It is empty until then.
     */
    private final List<String> mPermissions = new ArrayList<>();
    /**
     * Only the latest login's callback is kept, so an earlier caller is not told about a later
     * result.
     */
    private LoginCallback mLoginCallback;
    /**
     * Stays set across shares until setPicture changes it. Null means the share has no picture.
     */
    private String mPicture;

    public ShareFacebook(Activity activity) {
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
        // Login results reach these methods only after onActivityResult has passed the activity
        // result to this CallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The user id is logged only in debug builds.
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "login success, userId: " + loginResult.getAccessToken().getUserId());
                if (mLoginCallback != null)
                    mLoginCallback.onLoginSuccess();
            }

            @Override
            public void onCancel() {
                // A cancel reaches the caller as a failure with the message "cancel".
                sendLoginFailed("cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // The exception's message is passed on as it is, even when it is null.
                sendLoginFailed(error.getMessage());
            }
        });
    }

    /**
     * permissions: read permissions separated by ',', e.g. "public_profile,email".
     */
    public void configDeveloperInfo(String appId, String permissions) {
        // Sets the app id on the SDK as a whole, not only for this instance.
        FacebookSdk.setApplicationId(appId);
        mPermissions.clear();
        // Each piece is trimmed and empty pieces are dropped, so " public_profile, ,email " gives
        // [public_profile, email]. A null string leaves the list empty.
        if (permissions != null) {
            for (String permission : permissions.split(",")) {
                if (!permission.trim().isEmpty())
                    mPermissions.add(permission.trim());
            }
        }
    }

    public void login(LoginCallback callback) {
        mLoginCallback = callback;
        // mActivity receives the login screen's result, so its onActivityResult has to reach this
        // class's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mPermissions);
    }

    /**
     * Public, so callers can report a failure through the same path as the SDK's cancel and error.
     */
    public void sendLoginFailed(String errorMessage) {
        if (Utile.isDebug())
            Utile.LogWarn(TAG, "login failed: " + errorMessage);
        if (mLoginCallback != null)
            mLoginCallback.onLoginFailed(errorMessage);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public String getValue(String key) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a current token every key gives "".
        if (token == null)
            return "";
        if ("user_id".equals(key))
            return token.getUserId();
        if ("token".equals(key))
            return token.getToken();
        // Any key other than the two above also gives "".
        return "";
    }

    public void setPicture(String url) {
        mPicture = url;
    }

    public void share(HashMap<String, String> params) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        String link = params.get("link");
        // A missing or empty link leaves the content URL unset.
        if (link != null && !link.isEmpty())
            builder.setContentUrl(Uri.parse(link));
        // A missing "text" entry sets a null quote.
        builder.setQuote(params.get("text"));
        if (mPicture != null)
            builder.setImageUrl(Uri.parse(mPicture));
        // A new dialog is built for each call and shown over mActivity.
        new ShareDialog(mActivity).show(builder.build());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Success carries no data; the user id and token are read afterwards through getValue.
     */
    public interface LoginCallback {
        void onLoginSuccess();

        void onLoginFailed(String errorMessage);
    }
}
