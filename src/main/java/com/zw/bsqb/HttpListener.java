/*
 * Callback pair through which an HTTP request reports its outcome.
 */
package com.zw.bsqb;

public interface HttpListener {

    /**
     * 请求成功（HTTP 200），返回响应内容
     */
    void onSuccess(String response);

    /**
     * 请求失败，返回错误信息
     */
    void onFailure(String error);
}
