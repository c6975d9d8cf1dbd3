/*
 * Generic success-or-failure callback for API requests; its type parameter is a type variable that
 * hides the ApiResultBean class.
 */
package com.solveren.sepay.core.http;

/**
 * 接口回调
 */

public interface ApiCallback<ApiResultBean> {

    void onSuccess(ApiResultBean result);

    void onFaile(Throwable ex);
}
