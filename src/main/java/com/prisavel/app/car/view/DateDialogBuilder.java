/*
 * Shows a DatePicker in a dialog whose title shows the picked date as year, month and day. The
 * constructor inflates the layout, starts the picker with this class as its change listener and
 * fills in the title, and each change re-renders the title. Callers attach the cancel and set
 * handlers through the chainable setters, then call show. The static helpers compare a year, month
 * and day triple with a Calendar for range checks, with the month zero-based as in Calendar.MONTH.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择框
 */
public class DateDialogBuilder implements DatePicker.OnDateChangedListener {

    private View rootView;
    
    private TextView tvTitle;
    
    private DatePicker datePicker;
    
    private Button btCancel;
    
    private Button btSet;
    
    private Dialog dialog;
    
    private Activity activity;
    
    /**
     * Used only to turn the picked fields into a Date for the title. Its time-of-day fields keep
     * the values from creation.
     */
    private Calendar mCalendar;
    
    /**
     * The month has no padding and the day is padded to two digits.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月dd日", Locale.CHINA);
    
    public DateDialogBuilder(Activity activity,int year,int month,int day){
        this.activity = activity;
        rootView =  LayoutInflater.from(activity).inflate(R.layout.dialog_date_select, null, false) ;
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
        // The month is zero-based, so 0 is January. Passing this sends every change to
        // onDateChanged.
        datePicker.init(year,month,day, this);
        // Blocks focus for the picker's children, so their inner fields cannot take focus.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        btCancel = (Button) rootView.findViewById(R.id.bt_cancel);
        btSet = (Button) rootView.findViewById(R.id.bt_set);
        dialog = new Dialog(activity, R.style.Dialog_Fullscreen_Guide);
        mCalendar = Calendar.getInstance();
        updateTitle(year,month,day);
    }
    
    /**
     * Returns this for chaining. When a listener is given it receives the dialog and which 0, and
     * the dialog is not dismissed, so the listener must dismiss it. Without a listener the button
     * just closes the dialog.
     */
    public DateDialogBuilder setCancelListener(final DialogInterface.OnClickListener listener){
        btCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onClick(dialog, 0);
                }else{
                    dialog.dismiss();
                }
            }
            
        });
        return this;
    }
    
    /**
     * The listener gets the picker's current year, zero-based month and day. Closing the dialog is
     * left to the listener, and the dialog is dismissed only when no listener is set.
     */
    public DateDialogBuilder setSetListener(final OnDateSelectListener listener){
        btSet.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDateSelectListener(dialog, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }else{
                    dialog.dismiss();
                }
            }
            
        });
        return this;
    }
    
    public static interface OnDateSelectListener{
        public void onDateSelectListener(Dialog dialog,int year,int month,int day);
    }
    
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Re-initialises the picker with the values it already has and registers this listener
        // again before the title is updated.
        datePicker.init(year, monthOfYear, dayOfMonth, this);
        updateTitle(year, monthOfYear, dayOfMonth);
    }
    
    /**
     * Only the date fields are overwritten. The title then reflects the picked year, month and
     * day.
     */
    private void updateTitle(int year,int month,int day){
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        tvTitle.setText(dateFormat.format(mCalendar.getTime()));
    }
    
    public void show(){
        Window window = dialog.getWindow();
        // The dialog is shown only when a window is available. A 1080-pixel-wide screen gives a
        // width of 945 pixels.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // width
            layoutParams.width = (int) (dm.widthPixels * 0.875);
            // height
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            dialog.setContentView(rootView);
            // A touch outside does not close the dialog, so only the buttons or the back key can
            // close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
    
    /**
     * 判断日期是否在今天之后
     */
    public static boolean afterToday(int year,int month,int day){
        // Compares year, then month, then day. The month passed in must be zero-based to match
        // Calendar.MONTH. Today itself returns false.
        Calendar today = Calendar.getInstance(Locale.CHINA);
        int compareYear = today.get(Calendar.YEAR);
        int compareMonth = today.get(Calendar.MONTH);
        int compareDay = today.get(Calendar.DAY_OF_MONTH);
        // A later year wins regardless of month and day. In the same year, a later month wins
        // regardless of day.
        return year > compareYear || (year == compareYear && month > compareMonth)
                || (year == compareYear && month == compareMonth && day > compareDay);
    }
    
    /**
     * 校验时间：结束日期不能早于另一日期，开始日期不能晚于另一日期
     */
    public static boolean checkDate(Calendar otherCalendar,boolean isEnd,int year,int month,int day){
        // For an end date, the same day as the other date is allowed. For a start date, the same
        // day is also allowed. With the other date at month 3, day 10, an end date of month 3, day
        // 10 passes, while a start date of month 3, day 11 fails.
        boolean isAllow = false;
        int compareYear = otherCalendar.get(Calendar.YEAR);
        int compareMonth = otherCalendar.get(Calendar.MONTH);
        int compareDay = otherCalendar.get(Calendar.DAY_OF_MONTH);
        if(isEnd){
            if(year > compareYear || (year == compareYear && month > compareMonth)
                    || (year == compareYear && month == compareMonth && day >= compareDay)){
                isAllow = true;
            }
        }else{
            if(year < compareYear || (year == compareYear && month < compareMonth)
                    || (year == compareYear && month == compareMonth && day <= compareDay)){
                isAllow = true;
            }
        }
        return isAllow;
    }
    
    /**
     * 校验时间 校验
     */
    public static boolean checkDate(boolean leftSelected,boolean rightSelected,Calendar otherCalendar,boolean isRight,int year,int month,int day){
        boolean isAllow = true;
        // When the opposite side has not been picked yet, there is nothing to compare against, so
        // any date is allowed.
        if((isRight && !leftSelected) || (!isRight && !rightSelected)){
            return isAllow;
        }
        int compareYear = otherCalendar.get(Calendar.YEAR);
        int compareMonth = otherCalendar.get(Calendar.MONTH);
        int compareDay = otherCalendar.get(Calendar.DAY_OF_MONTH);
        // The right date must not be before the other date, and the left date must not be after
        // it. Equal dates pass on both sides.
        if(isRight){
            if(year > compareYear || (year == compareYear && month > compareMonth)
                    || (year == compareYear && month == compareMonth && day >= compareDay)){
                isAllow = true;
            }else{
                isAllow = false;
            }
        }else{
            if(year < compareYear || (year == compareYear && month < compareMonth)
                    || (year == compareYear && month == compareMonth && day <= compareDay)){
                isAllow = true;
            }else{
                isAllow = false;
            }
        }
        return isAllow;
    }
}
