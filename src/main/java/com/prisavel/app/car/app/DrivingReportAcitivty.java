/*
 * Shows a monthly driving report for one of the user's vehicles. It has a plate selector limited
 * to vehicles allowed to show the driving report, a month picker, a line chart of daily total
 * mileage and a list of report rows. onCreate builds the device list and the calendar, then calls
 * loadData, which fetches reports for curDevice from day 1 of the chosen month up to myCalendar's
 * date. Picking a plate, picking a month and onRefresh each call loadData again. myCalendar is
 * shared state: updateMyCalendar keeps it at or before yesterday's month, and its day gives both
 * the query's end date and the chart's month.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.CarDriveReportAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.LineChart;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisavel.app.car.view.WrapHeightListView;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DrivingReportAcitivty extends HeaderActivity implements MySwipeRefreshLayout.OnRefreshListener {

	/**
	 * Intent extra key holding the device id to preselect; when no listed device matches it, the
	 * first listed vehicle is shown.
	 */
	public static final String PARAM_DEVICE_ID = "vehicle.tracking.devid";
	
	private TextView terminalNumber;
	private ScrollView scrollView;
	private WrapHeightListView list;
	private LineChart lineChart;
	private FrameLayout lineChartLayout;
	/**
	 * Vehicle whose report is shown; set in onCreate and by the plate selector, and read by
	 * loadData and setList.
	 */
	private Device curDevice;
	
	private TextView tvTime;
	/**
	 * Chosen year and month, with the day set to the last day the query covers (see
	 * updateMyCalendar).
	 */
	private Calendar myCalendar;
	private View defaultView;
	private List<Device> devices;
	private AccountService accountService;
	private String startTime;
	private String endTime;
	
	/**
	 * monthFormat is used for the month label and for the query start, which is "yyyy-MM" plus
	 * "-01"; dateFormat is used for the query end and to parse each report's drive date.
	 */
	private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	protected Context context = DrivingReportAcitivty.this;
	/**
	 * Formats chart mileage with one decimal, e.g. 3 becomes "3.0".
	 */
	final DecimalFormat fnum = new DecimalFormat("##0.0");
	
	
	
	@SuppressLint("SimpleDateFormat") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving_report);
		
		final String deviceId = getIntent().getStringExtra(PARAM_DEVICE_ID);
		setTitle(R.string.driving_report);		
		setRightButton(R.drawable.service_list);
		final SelectView plateNum = (SelectView) findViewById(R.id.plate_number_spinner);
		terminalNumber = (TextView) findViewById(R.id.terminal_number);
		tvTime = (TextView) findViewById(R.id.tv_time);
		accountService = AndroidApplication.getApplication().getService(AccountService.class);

		final Account account = accountService.currentUser();
		if (account != null) {
			List<String> plates = new ArrayList<String>();
			devices = new ArrayList<Device>();
			// index ends as the position of the intent's device within the filtered list, or stays
			// 0 when none matches; count is the number of vehicles that passed the filter.
			int index = 0;
			int count = 0;
			for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
				// Owner and Admin roles both count as owner for the canShow check.
				boolean isOwner = entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin;
				if (CarActionFragment.canShow(CarActionFragment.ActionTitle.DRIVING_REPORT, isOwner, entry.getKey().getDeviceType(), entry.getKey().getCarType().getText())) {
					Device d = entry.getKey();
					plates.add(d.getPlateNumber());
					devices.add(d);
					if (d.getDeviceId().equals(deviceId)) {
						index = count;
					}
					count++;
				}
			}
			// When no vehicle passes the filter, a toast is shown and the activity finishes before
			// any list, chart or calendar is set up.
			if (count == 0) {
				Toast.makeText(context, "没有可查看行程的车", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			curDevice = devices.get(index);
			String[] p = new String[plates.size()];
			plateNum.setSelectedIndex(index);
			plateNum.init(this, plates.toArray(p), new SelectView.OnItemClickLister() {

				@Override
				public void onItemItemClick(int curIndex) {
					curDevice = devices.get(curIndex);
					loadData(true);
				}
			});
			plateNum.setText(plates.get(index));
			
			myCalendar = Calendar.getInstance();
			// Starts at the current month, clamped by updateMyCalendar; on the first day of a
			// month, yesterday falls in the previous month, so that month is shown.
			updateMyCalendar(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH));  
			tvTime.setText(monthFormat.format(myCalendar.getTime()));
			tvTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DatePickerDialog datePickerDialog = new DatePickerDialog(DrivingReportAcitivty.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							updateMyCalendar(year, monthOfYear);  
		                    tvTime.setText(monthFormat.format(myCalendar.getTime()));  

		                    loadData(true);
						}
					}, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 1);
					datePickerDialog.show();
					try {
						// The picker is found by walking the dialog's view tree; any exception
						// from the fixed child-index path is only logged, and the dialog stays
						// open with all columns.
						DatePicker dp = findDatePicker((ViewGroup) datePickerDialog.getWindow().getDecorView());
						if (dp != null) {
							// hide the day column so only year and month can be picked
							((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			scrollView = (ScrollView) findViewById(R.id.scroll_view);
			list = (WrapHeightListView) findViewById(R.id.driving_report_list);
			defaultView = findViewById(R.id.dr_default);
			lineChartLayout = (FrameLayout) findViewById(R.id.line_chart_layout);
			lineChart = new LineChart(this);
			// Returns the label lines for a touched chart day: a month/day line, plus the daily
			// mileage when val1 is present; val2 is not used.
			lineChart.setOnDateChangedListener(new LineChart.OnDateChangedListener() {
				
				@Override
				public List<String> onDateChanged(Calendar calendar, boolean haveVal1, float val1, boolean haveVal2, float val2) {
					List<String> resultText = new ArrayList<String>();
					resultText.add((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
					if (haveVal1) {
						resultText.add("每日总里程：" + fnum.format(val1) + "km");
					}
					return resultText;
				}
			});
			lineChartLayout.addView(lineChart);
			loadData(true);
		}

	}
	/**
	 * A new adapter is built on every call; loadData passes null when there are no rows or the
	 * call failed.
	 */
	public void setList(List<CarDriveReport> datas) {
		CarDriveReportAdapter adapter = new CarDriveReportAdapter(this, datas, curDevice.getDeviceId());
		if (adapter != null) {
			list.setAdapter(adapter);
		}
		
	}
	
	@Override
	protected void onRightClicked(View view) {
		gotoWeixinSercice(this);
	}
	
	@Override
	protected int getCoverView() {
		// Without an internet connection the network-unavailable layout is used as the cover view;
		// otherwise the parent's choice applies.
		if (!NetworkUtil.isConnectingInternet(this)) {
			return R.layout.layout_network_useless;
		}
		return super.getCoverView();
	}
	
	/**
	 * isNeed goes to disableLoadingView: onCreate, plate and month changes pass true, onRefresh
	 * passes false. The three params are the device id, the start date and the end date; e.g. for
	 * a past 30-day month they are day 01 and day 30 of that month.
	 */
	private void loadData(boolean isNeed) {
		new ApiInvocationTask<String, List<CarDriveReport>>(this) {
			
			@SuppressLint("SimpleDateFormat")
			@Override
			protected List<CarDriveReport> doInBackgroundInternal(String... params) {
				return AndroidApplication.getApplication().getService(CarDriveReportService.class)
						.getDriveReportData(accountService.getAccountNumSmartly(), params[0], params[1], params[2]);
			}
			
			@Override
			protected void onPostExecuteInternal(List<CarDriveReport> data) {
				super.onPostExecuteInternal(data);
				if (data != null && data.size() > 0) {
					// The service's order is reversed before both the list and the chart use it.
					Collections.reverse(data);
					defaultView.setVisibility(View.GONE);
					setList(data);
					List<Map.Entry<Integer, Float>> chartData = new ArrayList<Map.Entry<Integer, Float>>();
					int date;
					if (data != null && data.size() > 0) {
						for (CarDriveReport driveReport : data) {
							String driveDate = driveReport.getDriveDate();
							// Drive dates shorter than two characters add no chart point; a date
							// that fails to parse still adds a point, at day 0.
							if (driveDate != null && driveDate.length() > 1) {
								date = 0;
								try {
									Calendar c = Calendar.getInstance();
									// At most the first 10 characters are parsed as yyyy-MM-dd. A
									// shorter string is parsed whole.
									c.setTime(dateFormat.parse(driveDate.substring(0, Math.min(10, driveDate.length()))));
									// The day of the month is the chart's x value, with the
									// report's total mileage as y.
									date = c.get(Calendar.DAY_OF_MONTH);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								
								chartData.add(new AbstractMap.SimpleEntry<Integer, Float>(date, Float.valueOf(driveReport.getTotalMileage())));
							}
						}
					}
					// The chart gets the chosen month from myCalendar before its data.
					lineChart.setDate(myCalendar.getTime());
					lineChart.setData(chartData, null);
				} else {
					// A null or empty result shows the default view and clears both the chart and
					// the list.
					defaultView.setVisibility(View.VISIBLE);
					lineChart.setData(null, null);
					setList(null);
				}
				// Scrolls back to the top after either outcome, as the failure path also does.
				scrollView.smoothScrollTo(0, 0);
				
			}
			
			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				// A failed call resets the views the same way as an empty result and shows the
				// server message.
				defaultView.setVisibility(View.VISIBLE);
				lineChart.setData(null, null);
				setList(null);
				scrollView.smoothScrollTo(0, 0);
				Toast.makeText(DrivingReportAcitivty.this, message, Toast.LENGTH_SHORT).show();
			};
			
		}.disableLoadingView(isNeed).execute(
				curDevice.getDeviceId(),
				monthFormat.format(myCalendar.getTime()) + "-01",
				dateFormat.format(myCalendar.getTime()));
	}
	
	@Override
	public void onRefresh() {
		loadData(false);
	}
	
	/**
	 * Clamps the request to yesterday's year and month. If the result is yesterday's month, the
	 * day becomes yesterday's day; otherwise it becomes that month's last day. E.g. asking for a
	 * later month of yesterday's year gives yesterday's month and day, while asking for an earlier
	 * 28-day month gives day 28. The day is set to 1 first, so an earlier day such as 31 cannot
	 * roll a shorter month over before getActualMaximum is read.
	 */
	private void updateMyCalendar(int year, int month) {
		Calendar lastCal = Calendar.getInstance();
		lastCal.add(Calendar.DAY_OF_MONTH, -1);
		int lastYear = lastCal.get(Calendar.YEAR);
		int lastMonth = lastCal.get(Calendar.MONTH);
		if (year > lastYear) {
			year = lastYear;
		}
		if (year == lastYear && month > lastMonth) {
			month = lastMonth;
		}
		myCalendar.set(Calendar.YEAR, year);
		myCalendar.set(Calendar.MONTH, month);
		myCalendar.set(Calendar.DAY_OF_MONTH, 1);
		if (myCalendar.get(Calendar.YEAR) == lastYear && myCalendar.get(Calendar.MONTH) == lastMonth) {
			myCalendar.set(Calendar.DAY_OF_MONTH, lastCal.get(Calendar.DAY_OF_MONTH));
		} else {
			myCalendar.set(Calendar.DAY_OF_MONTH, myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
	}
	
	/**
	 * Depth-first search that returns the first DatePicker in the tree, or null when the group is
	 * null or has none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			int j = group.getChildCount();
			DatePicker result = null;
			for (int i = 0; i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					result = (DatePicker) child;
					break;
				} else if (child instanceof ViewGroup) {
					result = findDatePicker((ViewGroup) child);
					if (result != null) {
						break;
					}
				}
			}
			return result;
		}
		return null;
	}
}
