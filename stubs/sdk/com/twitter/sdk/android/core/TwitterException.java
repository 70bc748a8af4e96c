// Stand-in for Twitter Kit's TwitterException, used because that SDK is not available here.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
