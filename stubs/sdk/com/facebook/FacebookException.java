// Stand-in for the Facebook SDK's FacebookException, used because that SDK is not available here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
