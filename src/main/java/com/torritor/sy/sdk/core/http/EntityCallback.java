/*
 * Typed result handler for SDK HTTP calls. Subclasses handle the parsed body; onFailure by default
 * logs the error with the request URL, or null when no call is given.
 */
package com.torritor.sy.sdk.core.http;

import android.util.Log;

import retrofit2.Call;

public abstract class EntityCallback<T> {
    public static final String TAG = "sy-http";

    public abstract void onResponse(T t) throws Exception;

    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "onFailure: " + (call == null ? null : call.request().url()), t);
    }
}
