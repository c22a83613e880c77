package com.example.mylibrary.utils;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Result of an OkHttpUtils request, delivered on the main thread. onSuccess gets the body parsed
 * into T; a failure and an HTTP or parse error are logged here, and subclasses that override them
 * call super.
 */
public abstract class OkHttpStopCallback<T> {
    private static final String TAG = "OkHttpUtils";

    public abstract void onSuccess(Response response, T t);

    /** The request did not get an answer (network failure). */
    public void onFailure(Request request, Exception e) {
        Log.e(TAG, "request failed: " + (request == null ? null : request.url()) + " " + e);
    }

    /** The answer was an HTTP error (code) or its body could not be parsed (code 200 with e set). */
    public void onError(Response response, int code, Exception e) {
        Log.e(TAG, "request error " + code + ": " + (response == null ? null : response.request().url()) + " " + e);
    }
}
