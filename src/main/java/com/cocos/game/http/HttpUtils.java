/*
 * Appends JSON parameters to a URL as encoded query pairs.
 */
package com.cocos.game.http;

import com.alibaba.fastjson2.JSONObject;

import okhttp3.HttpUrl;

/**
 * HTTP 工具类
 */
public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * 把参数按 URL 编码拼接到 url 的查询串上（url 已有查询串时用 & 连接）
     */
    public static String buildUrlWithParams(String url, JSONObject params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // A null value still adds its key with an empty value, as in "b=".
            builder.addQueryParameter(key, value != null ? value.toString() : "");
        }
        return builder.build().toString();
    }
}
