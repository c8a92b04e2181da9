package com.cocos.game.http;

/**
 * HTTP 响应回调
 *
 * @param <T> 成功时的数据类型
 */
public interface HttpCallback<T> {

    /**
     * 请求成功回调
     *
     * @param response 响应结果
     */
    void onSuccess(HttpResult<T> response);

    /**
     * 请求失败回调
     *
     * @param code 错误码
     * @param msg 错误信息
     */
    void onError(int code, String msg);
}
