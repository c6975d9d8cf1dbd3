/*
 * Response envelope holding a status code, message, version and typed data payload.
 */
package com.solveren.sepay.core.http;

/**
 * 最基类的返回数据中code字段为-1的为程序异常信息
 */

public class ApiResultBean<T> {

    public int code = -1;
    public String message;
    public String version;
    public T data;
}
