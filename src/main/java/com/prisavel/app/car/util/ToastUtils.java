package com.prisavel.app.car.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Toast 工具类
 */

public class ToastUtils {
    private static final Map<Context, Map<String, Toast>> toastsByContext = new WeakHashMap<>();    //相同content下的同一个toast

    public static final String MODULE_BUILDING = "该模块建设中，敬请期待。";

    public static void showToastRudely(Context context, String content){
        showToast(context, content, true);
    }
    public static void showToastPolitely(Context context, String content){
        showToast(context, content, false);
    }
    public static void showToast(Context context, String content, boolean rudely) {
        if (context == null || TextUtils.isEmpty(content))
            return;
        Map<String, Toast> toasts = toastsByContext.get(context);
        if (toasts == null) {
            toasts = new HashMap<>();
            toastsByContext.put(context, toasts);
        } else {
            if (rudely) {            //若toast为相同context下面的无礼模式，则立即取消所有toast
                cancelToasts(context);
            } else {
                Toast t = toasts.get(content);
                if (t != null) {     //有礼模式只取消这条内容相同的toast
                    t.cancel();
                    Log.d("toast", "cancel");
                }
            }
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        toasts.put(content, toast);
        toast.show();
        Log.d("toast", "show");
    }

    public static void cancelToasts(Context context) {
        Map<String, Toast> toasts = toastsByContext.get(context);
        if (toasts != null) {
            for (Toast t : toasts.values()) {      //将toasts取消
                t.cancel();
                Log.d("toast", "cancelAll");
            }
        }
    }
}
