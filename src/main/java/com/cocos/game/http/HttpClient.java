/*
 * Shared OkHttp client that turns an endpoint, a fastjson parameter object and a callback into one
 * asynchronous request. post and get build a Request through buildRequest, which adds fixed
 * headers, the bearer token and edits from registered HttpInterceptors, then enqueue sends it. The
 * response is read and turned into an HttpResult on an OkHttp thread and delivered to the callback
 * on the main thread. Each call passes the logging interceptor first, with the retry interceptor
 * inside it. The token and interceptor list are read by every request built after they change.
 */
package com.cocos.game.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private static final String TAG = "HttpUtil";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static volatile HttpClient instance;
    private final OkHttpClient okHttpClient;
    private final Handler mainHandler;
    /**
     * Applied in registration order when building requests and on network failure; null is skipped
     * on add but duplicates are not.
     */
    private final List<HttpInterceptor> interceptors = new ArrayList<>();
    /**
     * Volatile so a token set on one thread is seen by buildRequest on whichever thread issues the
     * next request.
     */
    private volatile String authToken;

    private HttpClient() {
        ConnectionPool connectionPool = new ConnectionPool(
                HttpConfig.MAX_IDLE_CONNECTIONS,
                HttpConfig.KEEP_ALIVE_DURATION_MINUTES,
                TimeUnit.MINUTES
        );

        this.okHttpClient = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(HttpConfig.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(HttpConfig.READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(HttpConfig.WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new RetryInterceptor())
                .build();
        this.mainHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "HttpClient 初始化完成");
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public HttpClient addInterceptor(HttpInterceptor interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
        return this;
    }

    public HttpClient removeInterceptor(HttpInterceptor interceptor) {
        interceptors.remove(interceptor);
        return this;
    }

    public void setAuthToken(String token) {
        this.authToken = token;
        if (HttpConfig.isDebug()) {
            // Logs at most the first four characters, e.g. "abcdef1" as "abcd...", so the full
            // token stays out of the log.
            Log.d(TAG, "Token 已设置: " + (token != null ? token.substring(0, Math.min(4, token.length())) + "..." : "null"));
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public void clearAuthToken() {
        this.authToken = null;
        Log.d(TAG, "Token 已清除");
    }

    public void post(HttpApi api, JSONObject params, HttpCallback<JSONObject> callback) {
        // post always asks for form data, so the JSON branch of buildRequest is reached from here
        // only when params is null.
        Request request = buildRequest(api.getFullUrl(), params, true, true);
        enqueue(request, callback);
    }

    public void get(HttpApi api, JSONObject params, HttpCallback<JSONObject> callback) {
        String url = HttpUtils.buildUrlWithParams(api.getFullUrl(), params);
        // Parameters travel in the URL from HttpUtils.buildUrlWithParams, so buildRequest gets
        // null params and builds a GET with no body.
        Request request = buildRequest(url, null, false, true);
        enqueue(request, callback);
    }

    public void request(HttpApi api, JSONObject params, HttpCallback<JSONObject> callback) {
        if (api.isGet()) {
            get(api, params, callback);
        } else {
            post(api, params, callback);
        }
    }

    private Request buildRequest(String url, JSONObject params, boolean isPost, boolean useFormData) {
        Request.Builder builder = new Request.Builder().url(url);

        builder.addHeader("Accept", "application/json");
        builder.addHeader("Connection", "keep-alive");

        // A null or empty token adds no Authorization header at all, rather than a bare "Bearer ".
        if (authToken != null && !authToken.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + authToken);
        }

        // Each interceptor receives the builder returned by the previous one. This runs after the
        // fixed and token headers but before the method and body are set, so any method or body an
        // interceptor sets is replaced below.
        for (HttpInterceptor interceptor : interceptors) {
            builder = interceptor.onRequest(builder);
        }

        if (isPost) {
            if (useFormData && params != null) {
                okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    String valueStr;
                    // Null becomes an empty value; every other value is sent as its toString text,
                    // e.g. 3 becomes "3" and true becomes "true".
                    if (value == null) {
                        valueStr = "";
                    } else if (value instanceof Number) {
                        valueStr = value.toString();
                    } else if (value instanceof Boolean) {
                        valueStr = value.toString();
                    } else if (value instanceof String) {
                        valueStr = (String) value;
                    } else {
                        valueStr = value.toString();
                    }
                    formBuilder.add(key, valueStr);
                    if (HttpConfig.isDebug()) {
                        String typeName = value != null ? value.getClass().getSimpleName() : "null";
                        Log.d(TAG, "   + " + key + " = \"" + valueStr + "\" [" + typeName + "]");
                    }
                }
                // FormBody carries the form-urlencoded content type itself, so unlike the JSON
                // branch no Content-Type header is added.
                builder.post(formBuilder.build());
                if (HttpConfig.isDebug()) {
                    Log.d(TAG, "📤 使用 application/x-www-form-urlencoded 请求体,共 " + params.size() + " 个参数");
                }
            } else {
                builder.addHeader("Content-Type", "application/json; charset=utf-8");
                String json = params != null ? params.toJSONString() : "{}";
                RequestBody body = RequestBody.create(json, JSON);
                builder.post(body);
                if (HttpConfig.isDebug()) {
                    Log.d(TAG, "📤 使用 JSON 请求体: " + json);
                }
            }
        } else {
            builder.get();
        }
        return builder.build();
    }

    private void enqueue(Request request, HttpCallback<JSONObject> callback) {
        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp worker thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when the call ends in an IOException after the retry interceptor's
                // attempts; interceptors are told first, then the callback gets code -1 and the
                // message on the main thread.
                Log.e(TAG, "请求失败: " + request.url(), e);
                for (HttpInterceptor interceptor : interceptors) {
                    interceptor.onError(e);
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(-1, "网络错误: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string here, off the main thread, since it can be
                // consumed only once; a missing body becomes "".
                String responseBody = response.body() != null ? response.body().string() : "";
                if (HttpConfig.isDebug()) {
                    Log.d(TAG, "响应 [" + response.code() + "]: " + responseBody);
                }

                if (callback == null) {
                    return;
                }

                HttpResult<JSONObject> result;
                // A 2xx status is parsed by HttpResult.fromJson; any other status, such as a 4xx
                // or a 5xx left after the last retry, becomes an error like "HTTP 404: " plus the
                // raw body.
                if (response.isSuccessful()) {
                    result = HttpResult.fromJson(responseBody);
                } else {
                    result = HttpResult.error(response.code(), "HTTP " + response.code() + ": " + responseBody);
                }

                // dispatchResult picks the callback from the result's own success flag, so a 2xx
                // reply still reaches onError if fromJson marks it as failed.
                mainHandler.post(() -> dispatchResult(result, callback));
            }

            private void dispatchResult(HttpResult<JSONObject> result, HttpCallback<JSONObject> callback) {
                if (result.isSuccess()) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result.getCode(), result.getMessage());
                }
            }
        });
    }

    /**
     * Makes up to MAX_RETRY_COUNT + 1 attempts, 4 with the value 3, sleeping RETRY_DELAY_MS (1 s)
     * on the worker thread between them; an IOException or a status outside 2xx and 4xx triggers
     * another attempt.
     */
    private static class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            IOException lastException = null;

            // Trace with 3: failures at i = 0, 1 and 2 are retried, while at i = 3 the response is
            // returned whatever its status.
            for (int i = 0; i <= HttpConfig.MAX_RETRY_COUNT; i++) {
                try {
                    Response response = chain.proceed(request);
                    // 成功、客户端错误（4xx）或最后一次的服务端错误直接返回，不再重试
                    if (response.isSuccessful() || response.code() >= 400 && response.code() < 500
                            || i == HttpConfig.MAX_RETRY_COUNT) {
                        return response;
                    }
                    // The discarded response is closed so its body and connection are released
                    // before the next proceed.
                    response.close();
                    Log.w(TAG, "服务端错误 " + response.code() + "，重试 " + (i + 1) + "/" + HttpConfig.MAX_RETRY_COUNT);
                } catch (IOException e) {
                    lastException = e;
                    Log.w(TAG, "请求异常，重试 " + (i + 1) + "/" + HttpConfig.MAX_RETRY_COUNT + ": " + e.getMessage());
                }

                if (i < HttpConfig.MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(HttpConfig.RETRY_DELAY_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the call as an IOException, which
                        // OkHttp delivers to onFailure.
                        Thread.currentThread().interrupt();
                        throw new IOException("重试被中断", e);
                    }
                }
            }

            // Reached only after the last attempt threw, so lastException is set; the generic
            // exception applies only if the loop never runs.
            throw lastException != null ? lastException : new IOException("请求失败，已达最大重试次数");
        }
    }

    private class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            if (HttpConfig.isDebug()) {
                // Retry sits inside this interceptor, so the measured duration covers all attempts
                // and their 1 s pauses.
                long startTime = System.currentTimeMillis();
                Log.d(TAG, "┌────── HTTP Request ──────");
                Log.d(TAG, "│ URL: " + request.url());
                Log.d(TAG, "│ Method: " + request.method());
                // 日志中隐藏 Authorization 头
                Headers headers = request.headers();
                if (headers.get("Authorization") != null) {
                    // Only the logged copy is masked; the request actually sent still carries the
                    // real token.
                    headers = headers.newBuilder().set("Authorization", "Bearer ***").build();
                }
                Log.d(TAG, "│ Headers: " + headers);

                Response response = chain.proceed(request);

                long duration = System.currentTimeMillis() - startTime;
                Log.d(TAG, "├────── HTTP Response ──────");
                Log.d(TAG, "│ Code: " + response.code());
                Log.d(TAG, "│ Duration: " + duration + "ms");
                Log.d(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                return response;
            }

            return chain.proceed(request);
        }
    }
}
