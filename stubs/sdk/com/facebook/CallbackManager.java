// Stand-in for the Facebook SDK's CallbackManager, used because that SDK is not available here.
// The stand-in sign-in opens no activity, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns whether the result belonged to a Facebook activity: never, here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
