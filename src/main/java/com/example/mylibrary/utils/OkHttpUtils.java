/*
 * Runs GET and form POST requests on one shared OkHttpClient and hands each outcome to an
 * OkHttpStopCallback on the main thread. Both go through request: a network failure reaches
 * onFailure, an HTTP error or an unreadable body reaches onError with the status code, and a body
 * that JsonUtil cannot turn into the class reaches onError with a cannot-parse exception. Only a
 * parsed object reaches onSuccess. The body is read and the response closed on OkHttp's thread, so
 * callbacks get a closed Response whose code and headers can be read but not its body.
 */
package com.example.mylibrary.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET and form POST requests whose JSON answer is parsed with Gson into the given class.
 */
public class OkHttpUtils {
    /**
     * Created lazily under the class lock; all requests share one client, whose default dispatcher
     * can run several calls at once.
     */
    private static OkHttpUtils instance;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public <T> void get(String url, Class<T> clazz, OkHttpStopCallback<T> callback) {
        request(new Request.Builder().url(url).get().build(), clazz, callback);
    }

    public <T> void post(String url, Map<String, String> params, Class<T> clazz, OkHttpStopCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        // A null map sends an empty form, and an entry with a null key or value is left out rather
        // than sent empty, e.g. {a=1, b=null} posts only a=1.
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    body.add(e.getKey(), e.getValue());
                }
            }
        }
        request(new Request.Builder().url(url).post(body.build()).build(), clazz, callback);
    }

    private <T> void request(final Request request, final Class<T> clazz, final OkHttpStopCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                final int code = response.code();
                String body = null;
                IOException readError = null;
                try {
                    // A missing body reads as null, which is not treated as an error here and goes
                    // on to JsonUtil.
                    body = response.body() == null ? null : response.body().string();
                } catch (IOException e) {
                    readError = e;
                } finally {
                    response.close();
                }
                // A 404 becomes onError(response, 404, IOException "HTTP 404"); when the read
                // itself failed, its IOException is passed instead, even on a 2xx code.
                if (!response.isSuccessful() || readError != null) {
                    final Exception error = readError != null ? readError : new IOException("HTTP " + code);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(response, code, error);
                        }
                    });
                    return;
                }
                // Parsing runs on OkHttp's thread; only the outcome is posted to the main thread.
                final T result = JsonUtil.toObject(body, clazz);
                final String text = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result, from an empty body or JSON that does not fit the class,
                        // goes to onError with the 2xx code and the raw text in the message.
                        if (result == null) {
                            callback.onError(response, code, new IOException("cannot parse: " + text));
                        } else {
                            callback.onSuccess(response, result);
                        }
                    }
                });
            }
        });
    }
}
