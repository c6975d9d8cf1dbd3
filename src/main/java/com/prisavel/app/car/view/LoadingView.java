/*
 * Shows a modal loading dialog, either as one Dialog held in a static field or as a tagged
 * DialogFragment. Both show methods first dismiss the current static dialog, then build a
 * non-cancelable one whose dismiss listener clears the field. They differ only in how the back key
 * is handled. The fragment variant is added and removed by tag through the activity's support
 * fragment manager. A static OnDestory callback lets showWithBackKeyDown notify callers before it
 * finishes the activity.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.prisavel.app.car.app.HeaderActivity;
import com.prisavel.app.car.app.Main3Activity;
import com.solveren.enen.R;

public class LoadingView {
    /**
     * Set by both show methods and cleared by their dismiss listeners.
     */
    private static Dialog dialog;
    private static OnDestory ondestoryCallback;

    /**
     * 显示dialog
     */
    public static void show(final Context context) {
        // Closes any dialog still showing so only one static dialog is up at a time.
        dimiss();
        dialog = new Dialog(context, R.style.LodingDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.loading);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Inside Main3Activity, back returns false and is left unconsumed by this
                // listener; elsewhere it dismisses the dialog and finishes the activity, so
                // context must be an Activity. Every other key is consumed.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && context != null) {
                    if (((Activity) context).getClass() == Main3Activity.class) {
                        return false;
                    } else {
                        dialog.dismiss();
                        ((Activity) context).finish();
                    }
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Clears the field only for the same instance, so dismissing an older dialog never
                // drops a newer one.
                if (dialog == arg0) {
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    public static void showWithBackKeyDown(final Context context) {
        dimiss();
        dialog = new Dialog(context, R.style.LodingDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.loading);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back acts only when context is a HeaderActivity and a callback is set: it
                // notifies the callback, dismisses and finishes; otherwise the key is swallowed.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && context instanceof HeaderActivity) {
                    if (ondestoryCallback != null) {
                        ondestoryCallback.onDestory();
                        dialog.dismiss();
                        ((Activity) context).finish();

                    }
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dialog == arg0) {
                    dialog = null;
                }
            }
        });
        dialog.show();
    }

    /**
     * 以dialogFragment形式显示，建议使用
     */
    public static void show(FragmentActivity context, String tag) {
        // Does nothing for a null or finishing activity; an exception from show is printed instead
        // of being thrown.
        if(context == null || context.isFinishing()) {
            return;
        }
        DialogFragment frag = new LoadingDialogFragment();
        try {
            frag.show(context.getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss(FragmentActivity context, String tag) {
        if (context != null) {
            FragmentManager frgMgr = context.getSupportFragmentManager();
            Fragment frg = frgMgr.findFragmentByTag(tag);
            if (frg != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                frgMgr.beginTransaction().remove(frg).commitAllowingStateLoss();
            }
        }
    }

    public static class LoadingDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), R.style.LodingDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.loading);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Same back-key rule as the static show.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                        if (getActivity().getClass()  == Main3Activity.class) {
                            return false;
                        } else {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }
                    return true;
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    public static void removeOnDestoryCallback() {
        ondestoryCallback = null;
    }

    /**
     * Dismisses only a showing dialog; the dismiss listener then clears the field.
     */
    public static void dimiss() {
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The callback is static and shared by every caller until removeOnDestoryCallback clears it.
     */
    public static void setOndestoryCallback(OnDestory calllBack) {
        ondestoryCallback = calllBack;
    }

    public interface OnDestory {
        public void onDestory();
    }
}
