/*
 * Package-private status-code constants, plus a check for the codes that mean the user must log in
 * again.
 */
package com.prisavel.app.car.api;

class ErrorCode {

    public static final String NO_ERROR = "0";
    // 4004，需要重新登录
    public static final String BAD_TOKEN = "4004";
    public static final String BAD_USER_TOKEN = "1009";

    /**
     * Constant-first equals makes a null code return false.
     */
    public static boolean needReLogin(String errorCode) {
        return BAD_USER_TOKEN.equals(errorCode) || BAD_TOKEN.equals(errorCode);
    }

}
