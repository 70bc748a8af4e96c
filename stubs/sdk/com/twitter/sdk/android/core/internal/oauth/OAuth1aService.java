// Stand-in for Twitter Kit's OAuth1aService, used because that SDK is not available here.
// It signs requests with a real OAuth 1.0a HMAC-SHA1 Authorization header.
package com.twitter.sdk.android.core.internal.oauth;

import android.util.Base64;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth1aService {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Adds the Authorization header for the connection's method and URL; params are its query params. */
    public static void signRequest(TwitterAuthConfig authConfig, TwitterAuthToken authToken,
                                   HttpURLConnection connection, Map<String, String> params) {
        String url = connection.getURL().toString();
        int query = url.indexOf('?');
        connection.setRequestProperty("Authorization", authorizationHeader(authConfig, authToken,
                connection.getRequestMethod(), query < 0 ? url : url.substring(0, query), params));
    }

    /** The OAuth 1.0a Authorization header value for a request to url (without query) with params. */
    public static String authorizationHeader(TwitterAuthConfig authConfig, TwitterAuthToken authToken,
                                             String method, String url, Map<String, String> params) {
        Map<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", authToken.token);
        oauth.put("oauth_version", "1.0");

        Map<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            all.put(encode(e.getKey()), encode(e.getValue()));
        }
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            all.put(encode(e.getKey()), encode(e.getValue()));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
        oauth.put("oauth_signature", sign(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            header.append(header.length() == 6 ? "" : ", ")
                    .append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a requires. */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
