/*
 * Stand-in for the Facebook Android SDK (com.facebook.login.LoginManager), written from its
 * callers. A login goes out as an activity request to the SDK's sign-in activity (extras app_id,
 * permissions). Its result comes back through the host activity's onActivityResult and the
 * callback manager: an "error" extra is an error; RESULT_OK with a "token" extra (and "user_id")
 * is a login, which becomes the current access token; anything else is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        onLoginResult(resultCode, data, callback);
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.facebook.FacebookActivity");
        intent.putExtra("app_id", FacebookSdk.getApplicationId());
        intent.putExtra("permissions", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("token");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
            AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), data.getStringExtra("user_id"));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
    }
}
