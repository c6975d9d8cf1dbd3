/*
 * Shows a fullscreen unbind-confirmation dialog and passes its confirm, cancel and back-key events
 * to a listener. The activity, listener and dialog are held in static fields, so each call to
 * unBind replaces what an earlier call stored. unBind records the listener and then calls show,
 * which builds a new dialog from the layout and wires both buttons and the back key. Either button
 * notifies the listener first and then dismisses the dialog.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.solveren.enen.R;

/**
 * 车辆解绑确认对话框
 */
public class UnBindView {

    public interface OnUnBindListener {
        void onConfirm();//对话框点击确认按钮
        void onCancel();//对话框点击取消按钮
        void onBack();//返回键
    }
    /**
     * Static fields that every call shares: unBind overwrites them and the click handlers read
     * them when they fire.
     */
    private static Activity mActivity;
    private static Dialog dialog;
    private static OnUnBindListener mOnUnBindListener;



    public static void unBind(Activity activity, OnUnBindListener listener) {
        mActivity=activity;
        mOnUnBindListener=listener;
        show(mActivity);
    }


    public static void show(Activity activity) {
        // A new Dialog is built on every call, and the dialog field is pointed at it.
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.unbinddialog);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The ACTION_DOWN check makes onBack fire once per press, not once for the down
                // event and again for the up event.
                if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
                    // show can be called without unBind, so the listener may be null or left over
                    // from an earlier call.
                    if(mOnUnBindListener!=null){
                        mOnUnBindListener.onBack();
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's default back handling
                // still runs after onBack.
                return false;
            }
        });

        dialog.findViewById(R.id.btn_bind_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnUnBindListener!=null){
                    mOnUnBindListener.onConfirm();
                }
                // Dismissal comes after the callback, so the listener runs while the dialog is
                // still showing.
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_bind_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnUnBindListener!=null){
                    mOnUnBindListener.onCancel();
                }
                dialog.dismiss();
            }
        });
    }

}
