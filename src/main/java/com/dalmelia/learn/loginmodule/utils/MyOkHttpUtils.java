/*
 * Sends form POST requests through one shared OkHttpClient whose dispatcher runs a single call at
 * a time, in the order they were enqueued. Each answer is parsed with Gson into the caller's class
 * on OkHttp's thread, and the result or a failure is then posted to the main thread through one
 * Handler. Each request ends in exactly one call, getText or fail.
 */
package com.dalmelia.learn.loginmodule.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求：表单POST，请求排队依次发送，返回的JSON用Gson解析，结果在主线程回调
 */
public class MyOkHttpUtils {
    private static final String TAG = "MyOkHttpUtils";
    /**
     * Created lazily under the class lock in getInstance; every caller shares its one client and
     * that client's queue.
     */
    private static MyOkHttpUtils sInstance;
    private final OkHttpClient mClient;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    public interface GetTextCallback<T> {
        void getText(T bean);

        void fail();
    }

    private MyOkHttpUtils() {
        Dispatcher dispatcher = new Dispatcher();
        // With one request allowed, a slow call delays every call queued behind it until it ends
        // or hits the 10-second connect or read limit.
        dispatcher.setMaxRequests(1);
        mClient = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized MyOkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new MyOkHttpUtils();
        }
        return sInstance;
    }

    /**
     * params must not be null; a null value is sent as an empty field, e.g. {phone=null} posts
     * phone with an empty value.
     */
    public <T> void postByQueue(Context context, String url, HashMap<String, String> params, final Class<T> beanClass, final GetTextCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "request failed: " + call.request().url(), e);
                deliverFail(callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T bean = null;
                try {
                    if (response.isSuccessful()) {
                        // Gson gives null for an empty body, which is then reported through fail,
                        // like an HTTP error or a parse exception.
                        bean = mGson.fromJson(response.body().string(), beanClass);
                    } else {
                        Log.e(TAG, "http " + response.code() + ": " + call.request().url());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bad answer: " + call.request().url(), e);
                } finally {
                    // Closed in finally so the connection is released on the success and the error
                    // paths alike.
                    response.close();
                }
                if (bean == null) {
                    deliverFail(callback);
                    return;
                }
                // Copied to a final local because bean is reassigned above and the Runnable can
                // only capture effectively final values.
                final T result = bean;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.getText(result);
                    }
                });
            }
        });
    }

    private <T> void deliverFail(final GetTextCallback<T> callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.fail();
            }
        });
    }
}
