/*
 * Shows an AlertDialog with a date picker and a 24-hour time picker, both seeded from a clone of
 * the given Calendar. The confirming button copies the picked date, hour and minute into that
 * clone, zeroes the seconds and passes it to the listener. The caller's Calendar object is not
 * changed by these set calls.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solveren.enen.R;

import java.util.Calendar;

public class DialogDateTimeAlert {

    /**
     * Static fields that are overwritten on every show. The confirming click reads them when it
     * runs.
     */
    private static DatePicker datepicker;
    private static TimePicker timepicker;
    private static Calendar currentcalendar;

    public interface OnSetDateTimeListener {
        /**
         * 设置日期和时间
         * 
         * @param calendar
         */
        void onSetDateTime(Calendar calendar);
    }

    /**
     * 设置日期和时间
     * 
     */
    public static void show(Activity ctx, Calendar dateTime, final OnSetDateTimeListener listener) {

        currentcalendar = (Calendar) dateTime.clone();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_layout_date, null);

        datepicker = (DatePicker) view.findViewById(R.id.datePicker1);
        timepicker = (TimePicker) view.findViewById(R.id.timePicker1);

        // No change listener is needed because the values are read only when the dialog is
        // confirmed.
        datepicker.init(currentcalendar.get(Calendar.YEAR), currentcalendar.get(Calendar.MONTH), currentcalendar.get(Calendar.DAY_OF_MONTH), null);
        timepicker.setIs24HourView(true);
        timepicker.setCurrentHour(currentcalendar.get(Calendar.HOUR_OF_DAY));
        timepicker.setCurrentMinute(currentcalendar.get(Calendar.MINUTE));

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        // The positive slot carries the cancel label and only closes the dialog. The ok label sits
        // in the negative slot, and that button applies the values.
        dialog.setView(view).setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing focus commits any value still being typed into a picker field before
                // the getters read it.
                datepicker.clearFocus();

                timepicker.clearFocus();

                currentcalendar.set(Calendar.YEAR, datepicker.getYear());
                currentcalendar.set(Calendar.MONTH, datepicker.getMonth());
                currentcalendar.set(Calendar.DAY_OF_MONTH, datepicker.getDayOfMonth());

                currentcalendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());

                currentcalendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());

                // Seconds become zero. Milliseconds keep whatever the cloned Calendar held.
                currentcalendar.set(Calendar.SECOND, 0);

                // With a null listener the picked values are written into the clone but delivered
                // to no one.
                if (listener != null) {
                    listener.onSetDateTime(currentcalendar);
                }
            }
        }).show();
    }
}
