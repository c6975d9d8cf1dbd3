/*
 * Lets the user correct a vehicle's maintenance baseline (total mileage, mileage already
 * maintained, last maintenance date and purchase date) and sends it to
 * MaintenanceService.adjustMaintain. The starting values come from intent extras under the public
 * key constants. The two date fields open date pickers that write yyyy-MM-dd strings back into
 * both a field and its text view. The save handler validates the input in a fixed order, then runs
 * the call in an ApiInvocationTask. On success it either starts CarMaintenanceExActivity or
 * returns RESULT_OK, depending on NEED_START_EX, and then finishes.
 */
package com.prisavel.app.car.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AdjustMaintenanceActivity extends HeaderActivity {

    /**
     * Intent extra keys a caller uses to seed this screen. Mileages are read as ints with a
     * default of 0, dates as yyyy-MM-dd strings, and NEED_START_EX as a boolean with a default of
     * false.
     */
    public static final String PLATE_NUM = "plateNum";
    public static final String DEV_ID = "deviceId";
    public static final String TOTAL_MILEAGE = "totalMileage";
    public static final String MAINTAINED_MILEAGE = "maintainedMileage";
    public static final String LAST_MAINTENANCE_TIME = "lastMaintenanceTime";
    public static final String BUY_CAR_TIME = "buyCarTime";
    public static final String NEED_START_EX = "needStartEx";

    private TextView tvPlateNum;
    private EditText etTotalMileage;
    private EditText etMaintainedMileage;
    private TextView tvLastMaintenanceTime;
    private TextView tvBuyCarTime;
    /**
     * plateNum and devId are only passed on to the next activity; the editable values are read
     * straight from the views at save time.
     */
    private String plateNum;
    private String devId;
    private String lastMaintenanceTime;
    private String buyCarTime;
    private int totalMileage;
    private int maintainedMileage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_maintenance);
        setTitle("保养信息校准");

        final Intent intent = getIntent();
        tvPlateNum = (TextView)findViewById(R.id.plate_num);
        plateNum = intent.getStringExtra(PLATE_NUM);
        devId = intent.getStringExtra(DEV_ID);
        totalMileage = intent.getIntExtra(TOTAL_MILEAGE, 0);
        maintainedMileage = intent.getIntExtra(MAINTAINED_MILEAGE, 0);

        tvPlateNum.setText(plateNum);

        etTotalMileage = (EditText)findViewById(R.id.total_mileage);
        // A zero or missing total is left blank rather than shown as 0, so the empty-field check
        // on save forces the user to enter a real value.
        if (totalMileage > 0) {
            etTotalMileage.setText(String.valueOf(totalMileage));
        }

        etMaintainedMileage = (EditText)findViewById(R.id.maintained_mileage);
        // Unlike the total, the maintained mileage is always filled in, even when it is 0.
        etMaintainedMileage.setText(String.valueOf(maintainedMileage));

        // The zero-padded fixed-width pattern makes plain string comparison match date order:
        // every field has the same width, so for example month 05 sorts before 12. The save checks
        // rely on this.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        tvLastMaintenanceTime = (TextView) findViewById(R.id.last_maintenance_time);
        lastMaintenanceTime = intent.getStringExtra(LAST_MAINTENANCE_TIME);
        tvLastMaintenanceTime.setText(lastMaintenanceTime);
        tvLastMaintenanceTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Defaults to today's date when no date is stored yet or the stored text fails to
                // parse, so the picker always opens on a valid date.
                Date date = new Date();
                try {
                    if (lastMaintenanceTime != null) {
                        date = simpleDateFormat.parse(lastMaintenanceTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                DatePickerDialog datePickerDialog = new DatePickerDialog(AdjustMaintenanceActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based like Calendar's, so the values can be
                        // set without adjusting them; the formatted string updates both the field
                        // and the label.
                        calendar.set(year, month, day);
                        lastMaintenanceTime = simpleDateFormat.format(calendar.getTime());
                        tvLastMaintenanceTime.setText(lastMaintenanceTime);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        tvBuyCarTime = (TextView) findViewById(R.id.buy_car_time);
        buyCarTime = intent.getStringExtra(BUY_CAR_TIME);
        tvBuyCarTime.setText(buyCarTime);
        tvBuyCarTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same fallback as the maintenance date: no stored value or a parse failure opens
                // the picker on today.
                Date date = new Date();
                try {
                    if (buyCarTime != null) {
                        date = simpleDateFormat.parse(buyCarTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                DatePickerDialog datePickerDialog = new DatePickerDialog(AdjustMaintenanceActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        calendar.set(year, month, day);
                        buyCarTime = simpleDateFormat.format(calendar.getTime());
                        tvBuyCarTime.setText(buyCarTime);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: both mileages present, maintained not above total, purchase
                // date present and not in the future, then the optional maintenance date. The
                // first failure shows a toast and stops the save.
                if (TextUtils.isEmpty(etTotalMileage.getText())) {
                    Toast.makeText(AdjustMaintenanceActivity.this, "请填写已行驶总里程", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etMaintainedMileage.getText())) {
                    Toast.makeText(AdjustMaintenanceActivity.this, "请填写已保养总里程", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // i is the maintained mileage and j the total. For example, 12000
                        // maintained against 10000 total is rejected; equal values pass.
                        int i = Integer.valueOf(etMaintainedMileage.getText().toString());
                        int j = Integer.valueOf(etTotalMileage.getText().toString());
                        if (i > j) {
                            Toast.makeText(AdjustMaintenanceActivity.this, "已保养总里程不能大于已行驶总里程", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (TextUtils.isEmpty(tvBuyCarTime.getText())) {
                        Toast.makeText(AdjustMaintenanceActivity.this, "请选择购车时间", Toast.LENGTH_SHORT).show();
                    } else if (tvBuyCarTime.getText().toString().compareTo(simpleDateFormat.format(new Date())) > 0) {
                        Toast.makeText(AdjustMaintenanceActivity.this, "请选择正确的购车时间", Toast.LENGTH_SHORT).show();
                    } else {
                        // The last maintenance date is optional. When set, it must fall between
                        // the purchase date and today, inclusive at both ends.
                        if (!TextUtils.isEmpty(tvLastMaintenanceTime.getText())) {
                            if (tvLastMaintenanceTime.getText().toString().compareTo(simpleDateFormat.format(new Date())) > 0) {
                                Toast.makeText(AdjustMaintenanceActivity.this, "请选择正确的上次保养时间", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (tvLastMaintenanceTime.getText().toString().compareTo(tvBuyCarTime.getText().toString()) < 0) {
                                Toast.makeText(AdjustMaintenanceActivity.this, "上次保养时间不能早于购车时间", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        new ApiInvocationTask<Void, Void>(AdjustMaintenanceActivity.this) {
                            @Override
                            protected Void doInBackgroundInternal(Void... params) {
                                // The fields are parsed again because the earlier values were
                                // local to the validation block; both parses already succeeded
                                // there, so the 0 fallbacks only guard against the text changing
                                // in between.
                                int totalMil = 0;
                                int maintainedMil = 0;
                                try {
                                    totalMil = Integer.valueOf(etTotalMileage.getText().toString());
                                    maintainedMil = Integer.valueOf(etMaintainedMileage.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The device id is read from the intent again and equals devId.
                                // The maintenance date is sent as the label's text, which may be
                                // an empty string when none was picked.
                                AndroidApplication.getApplication().getService(MaintenanceService.class)
                                        .adjustMaintain(getIntent().getStringExtra(DEV_ID), totalMil, maintainedMil, tvLastMaintenanceTime.getText().toString(), tvBuyCarTime.getText().toString());
                                return null;
                            }

                            @Override
                            protected void onPostExecuteInternal(Void result) {
                                // The follow-up screen is given the plate and device under its own
                                // extra keys, which differ from this activity's key constants.
                                if (getIntent().getBooleanExtra(NEED_START_EX, false)) {
                                    Intent i = new Intent(AdjustMaintenanceActivity.this, CarMaintenanceExActivity.class);
                                    i.putExtra("plate_num", plateNum);
                                    i.putExtra("vehicle.locating.dev.id", devId);
                                    startActivity(i);
                                } else {
                                    // Without NEED_START_EX, the caller learns of success only
                                    // through RESULT_OK.
                                    setResult(RESULT_OK);
                                }

                                finish();
                                super.onPostExecuteInternal(result);
                            }

                            @Override
                            protected void onInvocationFailed(String status, String message) {
                                // The server's failure message is shown and the screen stays open,
                                // so the user can correct the input and save again.
                                Toast.makeText(AdjustMaintenanceActivity.this, message, Toast.LENGTH_SHORT).show();
                                super.onInvocationFailed(status, message);
                            }
                        }.execute();
                    }
                }
            }

        });
    }

}
