// Stand-in for the Facebook SDK's LoginManager, used because that SDK is not available here.
// Sign-in completes on the main looper: onSuccess for the user set by FacebookSdk.setStandInUser,
// onCancel when none is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    /** The signed-in user's token; null when signed out. */
    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Unlike Facebook's, this opens no login activity and ignores the activity and permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = FacebookSdk.newStandInToken();
                if (token == null) {
                    callback.onCancel();
                } else {
                    currentToken = token;
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
