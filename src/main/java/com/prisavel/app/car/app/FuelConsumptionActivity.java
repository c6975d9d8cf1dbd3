/*
 * Shows a monthly energy-consumption report for one of the current user's vehicles, with a vehicle
 * selector, a month picker, a two-series line chart, totals and a per-day list. onCreate builds
 * the vehicle list from the account's roles, keeping those that CarActionFragment.canShow allows.
 * It defaults the range to the month containing yesterday and calls showData. showData fetches
 * daily records in the background for mobile, curDevice, btime and etime, then fills the chart,
 * totals and list. The selector, the date dialog and onRefresh change curDevice or the date fields
 * and call showData again, so these fields are the state every fetch reads; doSharing also reads
 * curDate.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.FuelConsumptionAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.MonthOilwear;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.LineChart;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisavel.app.car.view.TitleView;
import com.prisavel.app.car.view.WrapHeightListView;
import com.solveren.enen.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Description: 能耗报告
 *
 */
@SuppressLint("SimpleDateFormat")
public class FuelConsumptionActivity extends BaseActivity implements MySwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra holding the device id to preselect; when no listed device matches it, index
     * stays 0 and the first vehicle is shown.
     */
    public static final String PARAM_DEVICE_ID = "device_id";
    private Context context = this;

    /**
     * df yields the "yyyy-MM" month key kept in curDate; df2 yields the "yyyy-MM-dd" strings used
     * for btime, etime and record dates.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
    private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * One decimal place with at least one integer digit, so 12.36 shows as "12.4" and 0.04 as
     * "0.0" in chart tooltips.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("##0.0");
    private TitleView title;
    private AndroidApplication app;
    private LineChart lineChart;
    private FrameLayout lineChartLayout;
    /**
     * Day range sent with every fetch: btime is the first day of the selected month, etime its
     * last day, or yesterday when the month is the current one.
     */
    private String btime;
    private String etime;
    /**
     * Account number of the logged-in user, passed as the first argument of every fetch.
     */
    private String mobile;
    /**
     * Selected month as "yyyy-MM", read by the date dialog, the month summary fetch and the share
     * bundle.
     */
    private String curDate;
    private Device curDevice;
    /**
     * Filled in step with the plate list given to the selector, so a selector index is also an
     * index into this list.
     */
    private List<Device> devices;

    private TextView tvAvgSpeed;
    private TextView tvConsume;
    private TextView tvConsumeCondition;
    private TextView tvPlateNum;
    private TextView month_mile;
    private TextView fuel_all;
    private TextView fuel_avg;

    private View defaultView;
    private FuelConsumptionAdapter adapter;
    private ScrollView scrollView;
    private WrapHeightListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceUtil.getInstance(this).resolve(this);
        setContentView(R.layout.activity_fuelconsumption);
        initTitle();
        app = (AndroidApplication) getApplication();
        String selectedCar = getIntent().getStringExtra(PARAM_DEVICE_ID);

        // 车选择
        SelectView view = (SelectView) findViewById(R.id.fuel_selectview);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        listview = (WrapHeightListView) findViewById(R.id.fuel_listview);
        month_mile = (TextView) findViewById(R.id.fule_month);
        fuel_all = (TextView) findViewById(R.id.fuel_all);
        fuel_avg = (TextView) findViewById(R.id.fuel_avg);
        defaultView = findViewById(R.id.fuel_default);
        tvAvgSpeed = (TextView) findViewById(R.id.tv_avg_speed);
        tvConsume = (TextView) findViewById(R.id.tv_consume);
        tvConsumeCondition = (TextView) findViewById(R.id.tv_consume_condition);
        tvPlateNum = (TextView) findViewById(R.id.tv_plate_num);
        // With no logged-in user all setup below is skipped; only the title is initialised.
        Account account = app.getService(AccountService.class).currentUser();
        if (account != null) {
            mobile = account.getAccountNum();
            List<String> plates = new ArrayList<String>();
            devices = new ArrayList<Device>();
            int index = 0;
            int count = 0;
            // Keeps only vehicles allowed for the fuel-consumption action; Owner and Admin roles
            // count as admin for that check.
            for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
                boolean isAdmin = entry.getValue() == Account.Role.Owner
                        || entry.getValue() == Account.Role.Admin;
                if (CarActionFragment.canShow(CarActionFragment.ActionTitle.FUEL_CONSUMPTION, isAdmin, entry.getKey()
                        .getDeviceType(), entry.getKey().getCarType().getText())) {
                    Device d = entry.getKey();
                    plates.add(d.getPlateNumber());
                    devices.add(d);
                    // index is counted over kept devices only, so it matches positions in devices
                    // and plates rather than in the role map.
                    if (d.getDeviceId().equals(selectedCar))
                        index = count;
                    count++;
                }
            }

            // Returning here skips the chart, listeners and the first showData call, leaving
            // curDevice null.
            if (count == 0) {
                Toast.makeText(context, "没有可查看能耗的车辆", Toast.LENGTH_SHORT).show();
                return;
            }

            curDevice = devices.get(index);
            // Header captions, unit and title come from Device helpers, so they vary with the
            // device; the selector callback repeats all except the average speed caption.
            tvAvgSpeed.setText(String.format(Locale.CHINA, "%s(km/h)", Device.getAvgSpeedText(curDevice)));
            tvConsume.setText(String.format(Locale.CHINA, "%s(%s)", Device.getConsumeText(curDevice),
                    Device.getConsumeUnit(curDevice)));
            tvConsumeCondition.setText(Device.getConsumeConditionText(curDevice));
            tvPlateNum.setText(Device.getPlateNumText(curDevice));
            title.setTitle(Device.getConsumeReportText(curDevice.getEngineType()));

            String[] p = new String[plates.size()];
            view.setSelectedIndex(index);
            view.init(this, plates.toArray(p), new SelectView.OnItemClickLister() {
                @Override
                public void onItemItemClick(int curIndex) {
                    // curIndex indexes devices directly because both lists were filled together.
                    curDevice = devices.get(curIndex);

                    tvConsume.setText(String.format(Locale.CHINA, "%s(%s)", Device.getConsumeText(curDevice),
                            Device.getConsumeUnit(curDevice)));
                    tvConsumeCondition.setText(Device.getConsumeConditionText(curDevice));
                    tvPlateNum.setText(Device.getPlateNumText(curDevice));
                    title.setTitle(Device.getConsumeReportText(curDevice.getEngineType()));

                    // Reloads the same month range for the new vehicle with the loading flag set.
                    showData(true);
                }
            });
            view.setText(plates.get(index));

            // 选中当前月
            final Calendar cal = Calendar.getInstance();
            // Defaults to yesterday's month: on the first of a month yesterday falls in the
            // previous month, so curDate, btime and etime all refer to that previous month, with
            // etime its last day.
            cal.add(Calendar.DATE, -1);
            curDate = df.format(cal.getTime());
            etime = df2.format(cal.getTime());
            // etime is formatted before moving to day 1, which then gives btime.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            btime = df2.format(cal.getTime());
            final TextView date_picker = (TextView) findViewById(R.id.tv_date);
            date_picker.setText(curDate);
            date_picker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The dialog opens on the first day of the selected month; a parse failure
                        // leaves cal at whatever it last held.
                        cal.setTime(df.parse(curDate));
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }

                    CustomerDatePickerDialog mDialog = new CustomerDatePickerDialog(context,
                            new DatePickerDialog.OnDateSetListener() {

                                public void onDateSet(DatePicker view, int year_, int monthOfYear, int dayOfMonth) {
                                    // The picked year and month are clamped to yesterday's month,
                                    // so picking any later month (for example two years ahead)
                                    // yields yesterday's month.
                                    Calendar lastCal = Calendar.getInstance();
                                    lastCal.add(Calendar.DATE, -1);
                                    int curYear = lastCal.get(Calendar.YEAR);
                                    int curMon = lastCal.get(Calendar.MONTH);
                                    int year;
                                    int month;
                                    if (year_ > curYear) {
                                        year = curYear;
                                    } else {
                                        year = year_;
                                    }
                                    if (monthOfYear > curMon && year == curYear){
                                        month = curMon;
                                    } else{
                                        month = monthOfYear;
                                    }
                                    Calendar curCal = Calendar.getInstance();
                                    // 先置为1号, 避免月末切换月份时溢出到下个月
                                    curCal.set(Calendar.DAY_OF_MONTH, 1);
                                    curCal.set(Calendar.YEAR, year);
                                    curCal.set(Calendar.MONTH, month);
                                    curDate = df.format(curCal.getTime());

                                    // For the current calendar month the range ends yesterday; for
                                    // any other month it ends on the month's last day.
                                    Calendar todayCal = Calendar.getInstance();
                                    if (df.format(todayCal.getTime()).equals(curDate)) {
                                        todayCal.add(Calendar.DATE, -1);
                                        etime = df2.format(todayCal.getTime());
                                    } else {
                                        Calendar endCal = Calendar.getInstance();
                                        // Day 1 is set before year and month for the same overflow
                                        // reason as above, then replaced by the month's real
                                        // length, e.g. 29 for a leap-year February.
                                        endCal.set(Calendar.DAY_OF_MONTH, 1);
                                        endCal.set(Calendar.YEAR, year);
                                        endCal.set(Calendar.MONTH, month);
                                        endCal.set(Calendar.DATE, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                                        etime = df2.format(endCal.getTime());
                                    }
                                    // btime is always the first day of the selected month, built
                                    // from the "yyyy-MM" key.
                                    btime = curDate + "-" + "01";

                                    date_picker.setText(curDate);
                                    showData(true);
                                }
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                    mDialog.show();
                    // Hides the third child of the picker's first nested layout; any exception
                    // from this view-tree walk is caught and printed, leaving the dialog as shown.
                    try {
                        DatePicker dp = findDatePicker((ViewGroup) mDialog.getWindow().getDecorView());
                        if (dp != null) {
                            ((ViewGroup) (((ViewGroup) dp.getChildAt(0)).getChildAt(0))).getChildAt(2).setVisibility(
                                    View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            lineChartLayout = (FrameLayout) findViewById(R.id.line_chart_layout);
            // The chart is built in code; its listener returns tooltip lines for a tapped day: a
            // date label, then average speed if series 1 has a value, then consumption if series 2
            // has one.
            lineChart = new LineChart(this);
            lineChart.setOnDateChangedListener(new LineChart.OnDateChangedListener() {
                @Override
                public List<String> onDateChanged(Calendar calendar, boolean haveVal1, float val1, boolean haveVal2,
                        float val2) {
                    List<String> resultText = new ArrayList<String>();
                    // Calendar.MONTH is zero-based, hence the +1.
                    resultText.add(calendar.get(Calendar.MONTH) + 1 + "月" + calendar.get(Calendar.DATE) + "日");
                    if (haveVal1) {
                        resultText.add(Device.getAvgSpeedText(curDevice) + "："
                                + decimalFormat.format(val1) + "km/h");
                    }
                    if (haveVal2) {
                        resultText.add(String.format(Locale.CHINA, "%s：%s%s", Device.getConsumeText(curDevice),
                                decimalFormat.format(val2), Device.getConsumeUnit(curDevice)));
                    }
                    return resultText;
                }
            });
            lineChartLayout.addView(lineChart);

            // The share button runs doSharing, which fetches the month summary for curDate and
            // captures this chart.
            findViewById(R.id.share_chart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSharing();
                }
            });

            // First load for the preselected vehicle and default month.
            showData(true);
        }
    }

    /**
     * Sets a default title that device selection later replaces; the back button finishes the
     * activity and the right button calls the inherited gotoWeixinSercice.
     */
    private void initTitle() {
        title = (TitleView) findViewById(R.id.title);
        title.setTitle("能耗报告");
        title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoWeixinSercice(FuelConsumptionActivity.this);
            }
        });
    }

    /**
     * Fetch arguments are, in order, mobile, device id, btime and etime, matching params[0] to
     * params[3]; needLoading is passed to disableLoadingView unchanged.
     */
    private void showData(boolean needLoading) {

        new ApiInvocationTask<String, List<FuelConsumption>>(FuelConsumptionActivity.this) {
            @Override
            protected List<FuelConsumption> doInBackgroundInternal(String... params) {
                return app.getService(DataService.class).getFuelConsumpationByDate(params[0], params[1], params[2],
                        params[3]);
            }

            @Override
            protected void onPostExecuteInternal(List<FuelConsumption> result) {
                super.onPostExecuteInternal(result);
                if (result != null && result.size() > 0) {
                    defaultView.setVisibility(View.GONE);

                    float sum_month = 0;
                    float sum_all = 0;

                    List<Map.Entry<Integer, Float>> chartData1 = new ArrayList<Map.Entry<Integer, Float>>();
                    List<Map.Entry<Integer, Float>> chartData2 = new ArrayList<Map.Entry<Integer, Float>>();
                    // The result list is reversed in place before charting and listing, so the
                    // list shows the records in the opposite order to the one received.
                    Collections.reverse(result);
                    for (FuelConsumption fuel : result) {
                        // sum_all adds each record's fuel as avg_fuel per 100 km times mileage
                        // over 100, e.g. 8.0 × 50 km / 100 = 4.0; sum_month totals mileage.
                        sum_all += (fuel.getAvg_fuel() * fuel.getMileage()) / 100;
                        sum_month += fuel.getMileage();

                        String driveDate = fuel.getDrivie_date();
                        // Records without a usable date still count in the totals and the list but
                        // are left off the chart.
                        if (driveDate != null && driveDate.length() > 1) {
                            // If the date fails to parse, the point is plotted at day 0.
                            int date = 0;
                            try {
                                Calendar c = Calendar.getInstance();
                                c.setTime(df2.parse(driveDate));
                                date = c.get(Calendar.DAY_OF_MONTH);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            chartData1.add(new AbstractMap.SimpleEntry<Integer, Float>(date, fuel.getAvg_speed()));
                            // For ships series 2 holds the day's total fuel (avg × mileage / 100);
                            // for other vehicles it holds the per-100 km average.
                            chartData2.add(new AbstractMap.SimpleEntry<Integer, Float>(date,
                                    Device.isShip(curDevice.getCarType().getText()) ? (fuel.getAvg_fuel() * fuel.getMileage())
                                            / 100 : fuel.getAvg_fuel()));
                        }
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // Anchors the chart at the first day of the selected month.
                        lineChart.setDate(dateFormat.parse(btime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    lineChart.setData(chartData1, chartData2);
                    month_mile.setText(String.format("%.1fkm", sum_month));
                    fuel_all.setText(String.format(getResources().getString(R.string.fuel_all), sum_all));
                    // Average per 100 km is total fuel over total mileage times 100, e.g. 4.0 / 50
                    // × 100 = 8.0; zero fuel over zero mileage gives NaN, which is shown as 0.
                    float avgFuel = (sum_all / sum_month) * 100;
                    fuel_avg.setText(String.format(getResources().getString(R.string.fuel_average),
                            Float.isNaN(avgFuel) ? 0 : avgFuel));
                    setList(result);
                } else {
                    defaultView.setVisibility(View.VISIBLE);
                    setList(null);
                    lineChart.setData(null, null);
                }
                // Both branches end scrolled to the top so the chart is in view.
                scrollView.smoothScrollTo(0, 0);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // Only status "-1" shows the returned message; every failure shows the empty view
                // and clears the chart and list.
                if (status.equals("-1")) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

                defaultView.setVisibility(View.VISIBLE);
                lineChart.setData(null, null);
                setList(null);
                scrollView.smoothScrollTo(0, 0);
            }
        }.disableLoadingView(needLoading).execute(mobile, curDevice.getDeviceId(), btime, etime);
    }

    /**
     * A new adapter is made on each load; null is passed when there is nothing to show.
     */
    private void setList(List<FuelConsumption> result) {
        adapter = new FuelConsumptionAdapter(FuelConsumptionActivity.this, result, curDevice);
        listview.setAdapter(adapter);
    }

    /**
     * 从当前Dialog中查找DatePicker子控件
     */
    private DatePicker findDatePicker(ViewGroup group) {
        // Depth-first search in child order, returning the first DatePicker found, or null when
        // group is null or none exists.
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Adds no behaviour; it only forwards the constructor arguments to DatePickerDialog.
     */
    class CustomerDatePickerDialog extends DatePickerDialog {

        CustomerDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

    }

    /**
     * The task's string parameters are unused; the summary is fetched for mobile, the current
     * device and curDate read at run time.
     */
    private void doSharing() {
        new ApiInvocationTask<String, MonthOilwear>(FuelConsumptionActivity.this) {
            @Override
            protected MonthOilwear doInBackgroundInternal(String... strings) {
                return app.getService(DataService.class).getfuelConsumptionByMonth(mobile, curDevice.getDeviceId(),
                        curDate);
            }

            @Override
            protected void onPostExecuteInternal(MonthOilwear result) {
                if (result != null) {
                    // The drawing cache is enabled only long enough to copy it into a separate
                    // bitmap, which is saved to a file and then recycled, so only the file path is
                    // passed on.
                    lineChartLayout.setDrawingCacheEnabled(true);
                    Bitmap screenshot = Bitmap.createBitmap(lineChartLayout.getDrawingCache());
                    lineChartLayout.setDrawingCacheEnabled(false);
                    File f = FileUtil.saveMapScreenShot(FuelConsumptionActivity.this, screenshot);
                    screenshot.recycle();

                    // The shared name falls back to the account number when the nickname is empty.
                    Account account = app.getService(AccountService.class).currentUser();

                    Bundle bundle = new Bundle();
                    // Keys read by UploadShareActivity; isMonth true marks a monthly report, and
                    // the three floats come from the month summary.
                    bundle.putInt("tag", 2);
                    bundle.putBoolean("isMonth", true); // 真:月能耗, 假:日能耗
                    bundle.putString("portraitUrl", account.getPortrait());
                    bundle.putString("name", TextUtils.isEmpty(account.getNiceName()) ? account.getAccountNum() : account.getNiceName());
                    bundle.putString("date", curDate);
                    bundle.putString("filePath", f.getAbsolutePath());
                    bundle.putFloat("monthOil", result.getTotal_oilwear());
                    bundle.putFloat("avgOil", result.getAvg_oilwear());
                    bundle.putFloat("oilCompare", result.getOil_rate());

                    Intent intent = new Intent(context, UploadShareActivity.class);
                    intent.putExtra("bundle", bundle);
                    context.startActivity(intent);

                    // The superclass handler runs only when the result is non-null.
                    super.onPostExecuteInternal(result);
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // Every failure shows a share-failed toast before the default failure handling.
                Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                super.onInvocationFailed(status, message);
            }
        }.execute();
    }

    /**
     * Pull-to-refresh reloads the current vehicle and range with false as the loading flag.
     */
    @Override
    public void onRefresh() {
        showData(false);
    }
}
