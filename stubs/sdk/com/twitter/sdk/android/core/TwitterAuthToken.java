// Stand-in for Twitter Kit's TwitterAuthToken (user OAuth token and secret), used because that SDK is
// not available here.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
