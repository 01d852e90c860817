// Stand-in for Twitter Kit's Result (com.twitter.sdk.android.core): the data of a successful
// call, with the service's response when there was one.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;
    public final Object response;

    public Result(T data, Object response) {
        this.data = data;
        this.response = response;
    }
}
