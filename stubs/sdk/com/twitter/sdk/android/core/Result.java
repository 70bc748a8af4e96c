// Stand-in for Twitter Kit's Result, used because that SDK is not available here.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
