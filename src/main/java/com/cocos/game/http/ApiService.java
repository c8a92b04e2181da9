/*
 * Lazily created singleton facade that forwards each API call to the shared HttpClient as a POST,
 * passing the caller's JSON parameters and callback through unchanged. The token setter writes to
 * that same shared client, so it affects every later request from any caller, and it returns this
 * for chaining.
 */
package com.cocos.game.http;

import com.alibaba.fastjson2.JSONObject;

/**
 * API 服务类
 * 提供单例方法来调用各个 API
 */
public class ApiService {

    private static final String TAG = "HttpUtil";
    private static volatile ApiService instance;
    private final HttpClient httpClient;

    private ApiService() {
        this.httpClient = HttpClient.getInstance();
    }

    public static ApiService getInstance() {
        // Double-checked locking: the volatile field lets this unlocked check see a fully built
        // instance, and the second check inside the lock stops two racing threads from each
        // creating one.
        if (instance == null) {
            synchronized (ApiService.class) {
                if (instance == null) {
                    instance = new ApiService();
                }
            }
        }
        return instance;
    }

    /**
     * NPC 聊天
     */
    public void getAIReply(JSONObject params, HttpCallback<JSONObject> callback) {
        httpClient.post(HttpApi.COMPLETION_PRIVATE_NPC, params, callback);
    }

    /**
     * 获取验证码
     */
    public void getValidate(JSONObject params, HttpCallback<JSONObject> callback) {
        httpClient.post(HttpApi.VALIDATE, params, callback);
    }

    /**
     * 设置认证 Token
     */
    public ApiService setAuthToken(String token) {
        httpClient.setAuthToken(token);
        return this;
    }
}
