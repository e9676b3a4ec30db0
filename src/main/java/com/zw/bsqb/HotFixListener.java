/*
 * Callback for the update check: no update needed, or the check failed.
 */
package com.zw.bsqb;

public interface HotFixListener {


    /**
     * 此次渠道的最新版本
     */
    void onSuccess();

    /**
     * 网络请求失败
     */
    void onFailure();
}
