package com.cocos.game.http;

import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP 拦截器接口
 */
public interface HttpInterceptor {

    /**
     * 请求前拦截
     */
    Request.Builder onRequest(Request.Builder builder);

    /**
     * 响应后拦截
     */
    Response onResponse(Response response);

    /**
     * 错误拦截
     */
    void onError(Exception e);
}
