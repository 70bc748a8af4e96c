// Stand-in for the Facebook SDK's AccessToken, used because that SDK is not available here.
// It carries the signed-in user so the me-request can answer for them.
package com.facebook;

public class AccessToken {

    private final String token;
    final String userId;
    final String userName;
    final String pictureUrl;

    AccessToken(String token, String userId, String userName, String pictureUrl) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.pictureUrl = pictureUrl;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
