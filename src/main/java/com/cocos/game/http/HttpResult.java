/*
 * Wraps one server reply. fromJson parses the body; error builds failures with no data. Callers
 * check isSuccess, then read data fields through getString.
 */
package com.cocos.game.http;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * 统一响应结果
 * 服务端响应格式: {"code": 0, "message": "...", "data": {...}}，code 为 0 表示成功
 *
 * @param <T> data 的类型
 */
public class HttpResult<T> {

    public static final int CODE_SUCCESS = 0;

    private final int code;
    private final String message;
    private final T data;

    private HttpResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * 解析响应体，不是合法的响应格式时返回错误结果
     */
    public static HttpResult<JSONObject> fromJson(String json) {
        JSONObject body;
        try {
            body = JSON.parseObject(json);
        } catch (Exception e) {
            // A parse exception and a body without "code" both become code -1 with the reason in
            // the message, and isSuccess is false.
            return error(-1, "解析失败: " + e.getMessage());
        }
        if (body == null || !body.containsKey("code")) {
            return error(-1, "解析失败: " + json);
        }
        // For {"code":3,"message":"x"} this gives code 3, so isSuccess is false, and data is null
        // because the body has no data object.
        return new HttpResult<>(body.getIntValue("code"), body.getString("message"), body.getJSONObject("data"));
    }

    public static <T> HttpResult<T> error(int code, String msg) {
        return new HttpResult<>(code, msg, null);
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 读取 data 中的字符串字段，没有时返回 defaultValue
     */
    public String getString(String key, String defaultValue) {
        // Error results and replies without a data object both fall back to defaultValue here.
        if (!(data instanceof JSONObject)) {
            return defaultValue;
        }
        String value = ((JSONObject) data).getString(key);
        return value != null ? value : defaultValue;
    }
}
