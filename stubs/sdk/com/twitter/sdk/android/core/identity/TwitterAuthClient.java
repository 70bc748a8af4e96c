// Stand-in for Twitter Kit's TwitterAuthClient, used because that SDK is not available here.
// authorize() answers on the main looper: success with the user set by setStandInUser, failure when
// none is set. No activity is opened.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final int REQUEST_CODE = 140;

    private static volatile TwitterSession standInSession;

    /** Sets the user a sign-in answers with; a null name means sign-in fails. */
    public static void setStandInUser(long id, String name, String token, String secret) {
        standInSession = name == null ? null : new TwitterSession(new TwitterAuthToken(token, secret), id, name);
    }

    /**
     * Unlike Twitter Kit, no login activity opens; the answer is simply posted to the main looper.
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final TwitterSession session = standInSession;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    callback.failure(new TwitterException("Authorize failed."));
                } else {
                    callback.success(new Result<TwitterSession>(session));
                }
            }
        });
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /** Nothing to finish: authorize() opens no activity here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
