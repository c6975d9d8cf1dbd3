/*
 * Lists the current user's failure-alert messages for the vehicles they may diagnose, narrowed to
 * one chosen plate and an optional whole-day date range. onCreate wires the list, the swipe
 * refresh, the date labels and the plate selector, then init builds the plate list once from the
 * account's roles and loads. Picking a different plate in the selector calls init again, which
 * clears the date range and reloads. Each load runs onStateInfo's background task, which reads
 * stored notifications, asks the server only when none are stored, then filters by devCode and,
 * when both date labels are filled, by day. Confirmed date picks update the shared calendars and
 * labels and then call onRefresh.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.FailureAlertAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.entity.RoleInfoEx;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.DateDialogBuilder;
import com.prisavel.app.car.view.LeftSwipeLayout;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FailureAlertActivity extends HeaderActivity implements View.OnClickListener,
		MySwipeRefreshLayout.OnRefreshListener {

	public static final String PLATE_NUMBER = "plateNumber";

	/**
	 * Intent key for the preselected vehicle's device code; init selects the entry whose device id
	 * matches it.
	 */
	public static final String DEV_CODE = "CDevCde";

	/**
	 * Used as both device id and plate of the first selector entry; a devCode equal to it turns
	 * off per-device filtering.
	 */
	private static final String SELECT_ALL = "选择全部";

	/**
	 * Shared by the date labels, by parsing the labels back into calendars, and by the day-level
	 * comparison in onStateInfo.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

	private String plateNumber;

	private String devCode;

	private NotificationService notificationService;

	private Account account;

	private ListView listView;

	private MySwipeRefreshLayout swipe;

	private FailureAlertAdapter adapter;

	private SelectView plateNum;

	private TextView tvStartTime;

	private TextView tvEndTime;

	private Calendar startCalendar;

	private Calendar endCalendar;

	private SelectView.OnItemClickLister listen;

	/**
	 * Index into roles of the selected entry; 0 is the select-all entry.
	 */
	private int roleId;
	/**
	 * Built once by init; entry 0 is always the select-all entry, followed by each vehicle that
	 * passes the diagnose check.
	 */
	private List<RoleInfoEx> roles;
	/**
	 * Cleared after the selector is first set up in init.
	 */
	private boolean flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_failure_alert);
		setTitle("故障提醒");
		setRightButton(R.drawable.service_list);

		listView = (ListView) findViewById(R.id.list_view_result);
		listView.setEmptyView(findViewById(R.id.keep_default));
		// A delete snaps every open row shut, while a touch outside a row animates the close.
		adapter = new FailureAlertAdapter(this, new FailureAlertAdapter.TouchListener() {
			@Override
			public void onDelete() {
				closeListViewItem(false);
			}

			@Override
			public void onTouchOutside() {
				closeListViewItem(true);
			}
		});
		listView.setAdapter(adapter);

		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);

		// The swipe layout keeps its last refresh time in the link_pref preferences under the name
		// set next.
		swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
		swipe.setLastTimePrefName("pref_last_car_maintenance");

		Intent intent = getIntent();
		plateNumber = intent.getStringExtra(PLATE_NUMBER);
		devCode = intent.getStringExtra(DEV_CODE);

		plateNum = (SelectView) findViewById(R.id.maintenance_selectview);

		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);
		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);

		roleId = 0;
		// Every pick updates the label, plateNumber and devCode, but init runs only when the index
		// changes. For example, picking index 2 while roleId is 0 sets roleId to 2 and reloads for
		// entry 2's device.
		listen = new SelectView.OnItemClickLister() {

			@Override
			public void onItemItemClick(int curIndex) {
				plateNum.setText(roles.get(curIndex).getCLcnNo());
				plateNumber = roles.get(curIndex).getCLcnNo();
				devCode = roles.get(curIndex).getCDevCde();

				if (curIndex != roleId) {
					roleId = curIndex;
					FailureAlertActivity.this.init();
				}
			}
		};

		init();
	}

	/**
	 * Only rows currently attached to the ListView are checked, since getChildCount counts visible
	 * children.
	 */
	private void closeListViewItem(boolean smooth) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view instanceof LeftSwipeLayout) {
				LeftSwipeLayout leftSwipeLayout = (LeftSwipeLayout) view;
				// state 1: item is swiped open
				if (leftSwipeLayout.getState() == 1) {
					if (smooth) {
						leftSwipeLayout.smoothClose();
					} else {
						leftSwipeLayout.quickClose();
					}
				}
			}
		}
	}

	/**
	 * Fetches the account and service lazily and builds roles only while it is null, so later
	 * calls just reset the date range and reload.
	 */
	public void init() {
		if (account == null) {
			account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
		}
		if (notificationService == null) {
			notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
		}
		if (roles == null) {
			int curIndex;
			
			roles = new ArrayList<RoleInfoEx>();
			roles.add(new RoleInfoEx(SELECT_ALL, SELECT_ALL));
			
			curIndex = 0;
			int count = 1;
			// count is the index the next shown vehicle will take, because the select-all entry
			// already holds index 0.
			Set<Map.Entry<Device, Account.Role>> test = account.getRoles().entrySet();
			for (Map.Entry<Device, Account.Role> test1 : test) {
				// 只展示当前用户为车主或管理员的车辆
				boolean hadRole = test1.getValue() == Account.Role.Owner || test1.getValue() == Account.Role.Admin;
				// Vehicles must pass the diagnose action check for this user's role, device type
				// and car type text to be listed.
				boolean ifShow = CarActionFragment.canShow(CarActionFragment.ActionTitle.DIAGNOSE, hadRole,
						test1.getKey().getDeviceType(), test1.getKey().getCarType().getText());
				if (ifShow) {
					Device d = test1.getKey();
					RoleInfoEx roleInfo = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
					roles.add(roleInfo);
					// If the intent's device code matches the second listed vehicle, curIndex
					// becomes 2. With no match, or a null code, curIndex stays 0 and select-all is
					// chosen.
					if (d.getDeviceId().equals(devCode)) {
						curIndex = count;
					}
					count++;
				}
			}
			// roles always holds at least the select-all entry here, so only flag can skip this
			// block.
			if(roles != null && roles.size() > 0 && flag){
				List<String> plateNames = new ArrayList<String>();
				for (int i = 0; i < roles.size(); i++) {
					plateNames.add(roles.get(i).getCLcnNo());
				}
				
				String[] plateArray = plateNames.toArray(new String[plateNames.size()]);
				roleId = curIndex;
				plateNum.setSelectedIndex(roleId);
				plateNum.init(this, plateArray, listen);
				// devCode and plateNumber are rewritten from the chosen entry, so an unmatched
				// intent code falls back to SELECT_ALL and shows every message.
				devCode = roles.get(curIndex).getCDevCde();
				plateNumber = roles.get(curIndex).getCLcnNo();
				plateNum.setText(plateNumber);
				
				flag = false;
			}
		}
		// Fresh calendars and cleared date labels discard any range picked before a plate change.
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		tvStartTime.setText("");
		tvEndTime.setText("");
		// Null dates mean the reload applies no date filter.
		onStateInfo(true, null, null);
	}

	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}

	/**
	 * The date filter applies only when both labels have text and both dates are non-null.
	 */
	public void onStateInfo(boolean needLoading, final Date start, final Date end) {
		new ApiInvocationTask<Void, List<MessageInfo>>(this) {

			@Override
			protected List<MessageInfo> doInBackgroundInternal(Void... params) {
				// 从本地加载故障提醒消息，如果本地没有消息，则从服务器查询
				List<MessageInfo> data = notificationService.getLocalNotification(account.getAccountNum() ,
						MessageInfoType.FailureAlert);
				// The server is queried only when nothing is stored locally; the stored list is
				// then read again.
				if (data == null || data.size() == 0) {
					notificationService.queryNotification(account.getAccountNum());
					data = notificationService.getLocalNotification(account.getAccountNum(), MessageInfoType.FailureAlert);
				}
				if (data != null) {
					Iterator<MessageInfo> infoIterator = data.iterator();
					while (infoIterator.hasNext()) {
						MessageInfo info = infoIterator.next();
						// Drops messages for other devices unless select-all is chosen.
						if (!TextUtils.equals(devCode, SELECT_ALL) && !TextUtils.equals(devCode, info.getCDevCde())) {
							infoIterator.remove();
						}
					}
					if (!TextUtils.isEmpty(tvStartTime.getText()) && (start != null) && !TextUtils.isEmpty(tvEndTime.getText())
							&& (end != null)) {
						List<MessageInfo> list = new ArrayList<MessageInfo>();
						// Both bounds are inclusive whole days, whatever time of day the
						// calendars hold; the yyyy/MM/dd texts compare in date order.
						String startDay = dateFormat.format(start);
						String endDay = dateFormat.format(end);
						for (MessageInfo info : data) {
							String day = dateFormat.format(info.getTCrtTm());
							// Only the day text is compared, so a message created late on the end
							// day still passes. When start and end are the same day, only that
							// day's messages remain.
							if ((startDay.compareTo(day) <= 0) && (endDay.compareTo(day) >= 0)) {
								list.add(info);
							}
						}
						return list;
					}
				}
			return data;
		}

			@Override
			protected void onPostExecute(List<MessageInfo> data) {
				// The refresh indicator is stopped after both success and failure.
				super.onPostExecuteInternal(data);
				adapter.setData(data);
				adapter.notifyDataSetChanged();
				swipe.setRefreshing(false);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(FailureAlertActivity.this, String.format("获取故障提醒消息失败:%s", message), Toast.LENGTH_SHORT).show();
				swipe.setRefreshing(false);
			}
		}.disableLoadingView(needLoading).execute();
	}

	@Override
	protected int getCoverView() {
		// With no connection, the offline layout covers the screen.
		if (!NetworkUtil.isConnectingInternet(this)) {
			return R.layout.layout_network_useless;
		}
		return super.getCoverView();
	}

	@Override
	public void onRefresh() {
		// Uses the calendars' current times. With empty labels, a pull refresh still shows the
		// list without date filtering.
		onStateInfo(false, startCalendar.getTime(), endCalendar.getTime());
	}

	@Override
	public void onClick(View v) {
		// The labels are parsed back into the calendars first, so the dialog opens on the day
		// shown and checkDate knows which sides are set.
		boolean selected[] = null;
		switch (v.getId()) {
		case R.id.start_time:
			selected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
			showTimeSetDialog(selected[0], selected[1], (TextView) v, startCalendar, endCalendar, false, this);
			break;
		case R.id.end_time:
			selected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
			showTimeSetDialog(selected[0], selected[1], (TextView) v, startCalendar, endCalendar, true, this);
			break;
		}
	}

	/**
	 * Returns one flag per side. An empty or unparsable label leaves its flag false and its
	 * calendar unchanged.
	 */
	private boolean[] isDateHadSet(TextView tvLeft, TextView tvRight, Calendar leftCalendar, Calendar rightCalendar) {
		boolean[] selected = new boolean[2];
		if (!TextUtils.isEmpty(tvLeft.getText())) {
			try {
				leftCalendar.setTime(dateFormat.parse(tvLeft.getText().toString()));
				selected[0] = true;
			} catch (ParseException e) {
				selected[0] = false;
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(tvRight.getText())) {
			try {
				rightCalendar.setTime(dateFormat.parse(tvRight.getText().toString()));
				selected[1] = true;
			} catch (ParseException e) {
				selected[1] = false;
				e.printStackTrace();
			}
		}
		return selected;
	}

	private void showTimeSetDialog(final boolean selectedLeft, final boolean selectedRight, final TextView tvSelect,
			final Calendar leftCalendar, final Calendar rightCalendar, final boolean isRight, final Context context) {
		// The dialog opens on the end calendar's day for the right label and on the start
		// calendar's day otherwise. After init, both are set to now.
		int year = 0;
		int month = 0;
		int day = 0;

		if (isRight) {
			year = rightCalendar.get(Calendar.YEAR);
		} else {
			year = leftCalendar.get(Calendar.YEAR);
		}
		if (isRight) {
			month = rightCalendar.get(Calendar.MONTH);
		} else {
			month = leftCalendar.get(Calendar.MONTH);
		}
		if (isRight) {
			day = rightCalendar.get(Calendar.DAY_OF_MONTH);
		} else {
			day = leftCalendar.get(Calendar.DAY_OF_MONTH);
		}

		new DateDialogBuilder(this, year, month, day).setCancelListener(null)
				.setSetListener(new DateDialogBuilder.OnDateSelectListener() {

					@Override
					public void onDateSelectListener(Dialog dialog, int year, int monthOfYear, int dayOfMonth) {
						// A future day is rejected and the dialog stays open.
						if (DateDialogBuilder.afterToday(year, monthOfYear, dayOfMonth)) {
							Toast.makeText(context, "选择日期不能大于当前日期", Toast.LENGTH_SHORT).show();
							return;
						}

						// checkDate receives the opposite side's calendar and the set flags.
						// leftCalendar and rightCalendar are the startCalendar and endCalendar
						// fields, because onClick passes them.
						if (DateDialogBuilder.checkDate(selectedLeft, selectedRight, isRight ? leftCalendar
								: rightCalendar, isRight, year, monthOfYear, dayOfMonth)) {
							if (isRight) {
								endCalendar.set(year, monthOfYear, dayOfMonth);
							} else {
								startCalendar.set(year, monthOfYear, dayOfMonth);
							}
							tvSelect.setText(dateFormat.format(isRight ? endCalendar.getTime() : startCalendar
									.getTime()));
							// Reloads right away with the new range, which filters only once both
							// labels are filled.
							onRefresh();
							dialog.dismiss();
						} else {
							// The message names the side the pick conflicts with.
							Toast.makeText(context, String.format("选择日期不能%s的日期", isRight ? "小于前面" : "大于后面"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
	}
}
