/*
 * Maps a sender source code to a display label, ignoring case.
 */
package com.prisavel.app.car.util;

public class SenderSourceUtils {

    private static final String RESOURCE_IOS = "ios";
    private static final String SOURCE_APP = "APP";

    private static final String RESOURCE_ANDROID = "android";

    private static final String RESOURCE_WEB_INSTANT = "web_phone";
    private static final String RESOURCE_WEB = "web";
    private static final String SOURCE_WEB = "Web";

    private static final String RESOURCE_WECHAT = "wechat";
    private static final String SOURCE_WECHAT = "微信";

    private static final String SOURCE_UNKNOWN = "未知";

    /**
     * For example, "Android" or "IOS" give "APP", "web_phone" gives "Web" and "WeChat" gives "微信".
     * Null or any other value falls through to "未知", because equalsIgnoreCase(null) is false.
     */
    public static String getSourceRepr(String source) {
        if (RESOURCE_ANDROID.equalsIgnoreCase(source) || RESOURCE_IOS.equalsIgnoreCase(source)) {
            return SOURCE_APP;
        }

        if (RESOURCE_WEB.equalsIgnoreCase(source) || RESOURCE_WEB_INSTANT.equalsIgnoreCase(source)) {
            return SOURCE_WEB;
        }

        if (RESOURCE_WECHAT.equalsIgnoreCase(source)) {
            return SOURCE_WECHAT;
        }

        return SOURCE_UNKNOWN;

    }


}
