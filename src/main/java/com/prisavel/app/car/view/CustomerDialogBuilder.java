package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solveren.enen.R;

/**
 * 通用提示框: a title (hidden until set), a message or a custom body, and a left (confirm) and a
 * right (cancel) button. A button given no listener just closes the dialog; a listener decides
 * itself whether to dismiss. The builder can be reused: every setter applies to the same dialog.
 */
public class CustomerDialogBuilder {

    private Activity activity;
    private Dialog dialog;
    private View rootView;
    private TextView tvTitle;
    private TextView tvMessage;
    private ViewGroup bodyContainer;
    private Button btLeft;
    private Button btRight;

    public CustomerDialogBuilder(Activity activity) {
        this.activity = activity;
        rootView = View.inflate(activity, R.layout.dialog_customer, null);
        tvTitle = (TextView) rootView.findViewById(R.id.dialog_title);
        tvMessage = (TextView) rootView.findViewById(R.id.dialog_message);
        bodyContainer = (ViewGroup) rootView.findViewById(R.id.dialog_body);
        btLeft = (Button) rootView.findViewById(R.id.dialog_left_button);
        btRight = (Button) rootView.findViewById(R.id.dialog_right_button);
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);
        dialog.setContentView(rootView);
        // Until a listener is set, either button just closes the dialog.
        setLeftButton(btLeft.getText(), null);
        setRightButton(btRight.getText(), null);
    }

    public View getRootView() {
        return rootView;
    }

    public ViewGroup getBodyContainer() {
        return bodyContainer;
    }

    public CustomerDialogBuilder setTitle(CharSequence title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CustomerDialogBuilder setTitle(int resId) {
        return setTitle(activity.getString(resId));
    }

    public CustomerDialogBuilder setMessage(CharSequence message) {
        tvMessage.setText(message);
        return this;
    }

    public CustomerDialogBuilder setMessage(int resId) {
        return setMessage(activity.getString(resId));
    }

    /**
     * Replaces the message with the given view.
     */
    public CustomerDialogBuilder setContentView(View view) {
        bodyContainer.removeAllViews();
        bodyContainer.addView(view);
        return this;
    }

    public CustomerDialogBuilder setLeftButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(btLeft, text, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public CustomerDialogBuilder setLeftButton(int resId, DialogInterface.OnClickListener listener) {
        return setLeftButton(activity.getString(resId), listener);
    }

    public CustomerDialogBuilder setRightButton(CharSequence text, DialogInterface.OnClickListener listener) {
        bindButton(btRight, text, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    public CustomerDialogBuilder setRightButton(int resId, DialogInterface.OnClickListener listener) {
        return setRightButton(activity.getString(resId), listener);
    }

    public CustomerDialogBuilder disableLeftButton() {
        btLeft.setVisibility(View.GONE);
        return this;
    }

    public CustomerDialogBuilder disableRightButton() {
        btRight.setVisibility(View.GONE);
        return this;
    }

    public CustomerDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CustomerDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    private void bindButton(Button button, CharSequence text, final DialogInterface.OnClickListener listener,
            final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens the soft keyboard with the dialog, for a body that holds an input box.
     */
    public void editTextShowKeyboard() {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
