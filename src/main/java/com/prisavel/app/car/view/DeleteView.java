/*
 * Shows a full-screen delete confirmation dialog from delete_tip and forwards the confirm button,
 * the cancel button and the back key to a single listener. The dialog, activity and listener live
 * in static fields, so each call replaces the previous ones. The click handlers read
 * mOnDeleteListener when a click happens, not when the dialog is created.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.solveren.enen.R;

public class DeleteView {

    /**
     * Shared by all callers, so the last call decides which dialog and listener are in use.
     */
    private static Dialog dialog;
    private static Activity mActivity;
    private static OnDeleteListener mOnDeleteListener;

    public interface OnDeleteListener {
        /**
         * 确认删除
         */
        void onConfirm();

        /**
         * 取消删除
         */
        void onCancel();

        /**
         * 返回键
         */
        void onBack();
    }

    public static void deleteTip(Activity activity, OnDeleteListener onDeleteListener) {
        mActivity = activity;
        mOnDeleteListener = onDeleteListener;
        // show uses the stored listener. Calling show directly reuses whatever listener the last
        // deleteTip call stored.
        show(mActivity);
    }

    public static void show(Activity activity) {
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.delete_tip);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN reports a back press once, not once for the down
                // event and again for the up event.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.onBack();
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's default back handling
                // still runs after onBack.
                return false;
            }
        });
        dialog.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteListener != null) {
                    mOnDeleteListener.onConfirm();
                }
                // Dismisses after the listener call, whether or not a listener is set.
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_bind_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDeleteListener != null) {
                    mOnDeleteListener.onCancel();
                }
                dialog.dismiss();
            }
        });
    }
}
