/*
 * Wraps a CustomerDialogBuilder set up as a two-button save prompt; the constructor fixes the
 * message and labels, and the two setters only attach listeners.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Asks whether to save a long-pressed web image: "保存" (left) or "取消" (right).
 */
public class ScreenShotDialogBuilder {

    private CustomerDialogBuilder builder;

    public ScreenShotDialogBuilder(Activity activity) {
        builder = new CustomerDialogBuilder(activity);
        // The buttons start with null listeners; the setters re-add the same labels with a
        // listener, so the labels never change.
        builder.setMessage("保存图片到手机？").setLeftButton("保存", null).setRightButton("取消", null);
    }

    public ScreenShotDialogBuilder setSaveListener(DialogInterface.OnClickListener listener) {
        builder.setLeftButton("保存", listener);
        return this;
    }

    public ScreenShotDialogBuilder setCancelListener(DialogInterface.OnClickListener listener) {
        builder.setRightButton("取消", listener);
        return this;
    }

    public void show() {
        builder.show();
    }

    public boolean isShowing() {
        return builder.isShowing();
    }
}
