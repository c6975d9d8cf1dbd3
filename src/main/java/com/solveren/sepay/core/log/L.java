/*
 * Error logging that stays silent unless SEPayConfig's debug flag is set.
 */
package com.solveren.sepay.core.log;

import android.text.TextUtils;
import android.util.Log;

import com.solveren.sepay.core.sepay.config.SEPayConfig;

/**
 * 日志
 */

public class L {

    public static void e(String tag, String msg) {
        if (SEPayConfig.getInstance().isDebug()) {
            // A null or empty tag falls back to the configured debug tag, and a null message
            // becomes an empty string.
            Log.e(TextUtils.isEmpty(tag) ? SEPayConfig.getInstance().getDebugTag() : tag, TextUtils.isEmpty(msg) ? "" : msg);
        }
    }
}
