// Stand-in for the Facebook Android SDK (sign-in part), used because that SDK is not available here.
// A run names the Facebook user who signs in with setStandInUser; no network is used.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    private static String userId;
    private static String userName;
    private static String pictureUrl;

    /**
     * Only logs, unlike Facebook's, which initializes the SDK.
     */
    public static void sdkInitialize(Context context) {
        Log.i("Facebook", "sdkInitialize " + context.getPackageName());
    }

    /** Sets the user a sign-in answers with; a null id means the user cancels. */
    public static void setStandInUser(String id, String name, String picture) {
        userId = id;
        userName = name;
        pictureUrl = picture;
    }

    /** A token for the configured user, or null when none is configured (used by LoginManager). */
    public static AccessToken newStandInToken() {
        return userId == null ? null : new AccessToken("token-" + userId, userId, userName, pictureUrl);
    }
}
