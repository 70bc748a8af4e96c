// Stand-in for Twitter Kit's OAuthSigning, used because that SDK is not available here.
// It builds the OAuth Echo headers for verify_credentials with OAuth1aService's signing.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OAuthSigning {

    private static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
        headers.put("X-Verify-Credentials-Authorization", OAuth1aService.authorizationHeader(authConfig, authToken,
                "GET", VERIFY_CREDENTIALS_URL, Collections.<String, String>emptyMap()));
        return headers;
    }
}
