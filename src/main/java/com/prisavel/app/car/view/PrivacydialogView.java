/*
 * Shows a full-screen privacy-consent dialog and reports the user's choice through a listener. The
 * dialog and the listener are held in static fields, and the static isAgri flag records agreement.
 * Dismissing after agreement therefore skips onBack, while any other dismissal calls it.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.solveren.enen.R;

public class PrivacydialogView {
    
    private static Dialog dialog;
    private static com.prisavel.app.car.view.PrivacydialogView.OnPrivacyListener mOnPrivacyListener;
    /**
     * Set to 1 on agreement and never reset here, so later dialogs in the same process also skip
     * onBack on dismiss.
     */
    private static int isAgri = 0;

    public static void show(Activity activity, OnPrivacyListener  onPrivacyListener) {
        mOnPrivacyListener = onPrivacyListener;
        activity.getSharedPreferences(
                "ACCOUNT", Context.MODE_PRIVATE);
        dialog = new Dialog(activity,
                R.style.Dialog_Fullscreen);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Touches outside do nothing, but the back key can still dismiss, which reaches the
        // dismiss listener.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.privacydialog);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnPrivacyListener != null && isAgri == 0) {
                    mOnPrivacyListener.onBack();
                }
            }
        });
        // Refusing calls onBack directly and leaves the dialog open.
        dialog.findViewById(R.id.btn_jujue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPrivacyListener.onBack();
            }
        });
        // Agreement sets the flag before dismissing, so the dismiss listener sees it and does not
        // call onBack.
        dialog.findViewById(R.id.btn_tongyi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAgri = 1;
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        dialog.findViewById(R.id.TextView03).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPrivacyListener.openPrivacy();
            }
        });

    }
    
    public interface OnPrivacyListener{
        
        public void onBack();

        public void openPrivacy();
    }
}
