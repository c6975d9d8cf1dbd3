package com.prisavel.app.car.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtil {
    public static void changeViewVisible(int visibleType, View... views){
        for(View v : views){
            v.setVisibility(visibleType);
        }
    }

    public static void hideSoftInput(View v, Context mContext){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void setClickListener(View.OnClickListener listener, View... views){
        for(View v : views){
            v.setOnClickListener(listener);
        }
    }

    public static void setClickListenerById(Activity rootView, View.OnClickListener listener, @IdRes int ... resIds){
        for(int r : resIds){
            rootView.findViewById(r).setOnClickListener(listener);
        }
    }
    public static void setClickListenerById(View rootView, View.OnClickListener listener, @IdRes int ... resIds){
        for(int r : resIds){
            rootView.findViewById(r).setOnClickListener(listener);
        }
    }
}
