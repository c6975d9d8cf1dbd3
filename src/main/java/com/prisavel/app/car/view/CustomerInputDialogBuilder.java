/*
 * Wraps a CustomerDialogBuilder around an inflated input layout, so one builder shows a title, a
 * labelled text box and the two fixed-label buttons. The constructor does all the wiring. The
 * setters only change the views or forward to the wrapped builder, and each returns this for
 * chaining. show, dismiss and isShowing delegate to the wrapped builder. getInput reads the box
 * directly, so it can be called at any time, for example inside a button listener.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solveren.enen.R;

/**
 * CustomerDialogBuilder whose body is one labelled input box; the left button confirms, the right
 * one cancels ("确定"/"取消").
 */
public class CustomerInputDialogBuilder {

    private CustomerDialogBuilder builder;
    private TextView tvInputTitle;
    private EditText etInput;

    public CustomerInputDialogBuilder(Activity activity) {
        builder = new CustomerDialogBuilder(activity);
        // Inflated with a null parent, so the layout's root params are not applied until the
        // wrapped builder places it as its content.
        View body = View.inflate(activity, R.layout.dialog_input_box, null);
        tvInputTitle = (TextView) body.findViewById(R.id.input_box_title);
        etInput = (EditText) body.findViewById(R.id.input_box);
        builder.setContentView(body);
        builder.editTextShowKeyboard();
    }

    public CustomerInputDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public CustomerInputDialogBuilder setInputBoxTitle(String title) {
        tvInputTitle.setText(title);
        return this;
    }

    public CustomerInputDialogBuilder setInputBoxHint(String hint) {
        etInput.setHint(hint);
        return this;
    }

    /**
     * Takes any InputType flags despite its name; the value replaces the box's whole input type
     * rather than adding to it.
     */
    public CustomerInputDialogBuilder setPasswordInputType(int inputType) {
        etInput.setInputType(inputType);
        return this;
    }

    public CustomerInputDialogBuilder setLeftButton(DialogInterface.OnClickListener listener) {
        builder.setLeftButton("确定", listener);
        return this;
    }

    public CustomerInputDialogBuilder setRightButton(DialogInterface.OnClickListener listener) {
        builder.setRightButton("取消", listener);
        return this;
    }

    /**
     * The text typed, without surrounding spaces.
     */
    public String getInput() {
        // An empty or all-space box gives an empty string here, not null.
        return etInput.getText().toString().trim();
    }

    public void show() {
        builder.show();
    }

    public void dismiss() {
        builder.dismiss();
    }

    public boolean isShowing() {
        return builder.isShowing();
    }
}
