/*
 * Checkable row layout that passes each setChecked() call to an optional listener so the row's
 * content can react.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * 用于显示弹出列表itemview，最外层仅仅用于当做checkableview
 */
public class ChoiceListItemView extends LinearLayout implements Checkable {


    public ChoiceListItemView(Context context) {
        super(context);
    }

    public ChoiceListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts false and changes only through setChecked().
     */
    private boolean isChecked = false;
    private onCheckedListener onCheckedListener;

    @Override
    public void setChecked(boolean b) {
        isChecked = b;
        // The listener hears every call, even when the value does not change.
        if (onCheckedListener!=null)
            onCheckedListener.onChecked(isChecked);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Does nothing, so the state changes only through setChecked().
     */
    @Override
    public void toggle() {

    }

    public void setOnCheckedListener(ChoiceListItemView.onCheckedListener listener){
        onCheckedListener = listener;
    }

    public interface onCheckedListener{
        public void onChecked(boolean checked);
    }


}
