/*
 * Shows the signed-in account's stored notifications of one category and narrows them by vehicle
 * and by an optional date range. onCreate reads the category from the launching Intent and maps it
 * to a title and a set of MessageInfoType values, then calls init. init builds the vehicle list
 * once and resets the date calendars; onStateInfo then loads notifications on a background task
 * and hands the filtered list to the adapter. Picking another vehicle calls init again, while
 * picking a date or pulling to refresh calls onRefresh, which passes the chosen calendars to
 * onStateInfo.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.NotificationListAdapter;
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

public class NotificationListActivity extends HeaderActivity implements View.OnClickListener, MySwipeRefreshLayout.OnRefreshListener {

	/**
	 * Values the launching Intent passes under TYPE; any other value, including the missing-extra
	 * default 0, leaves messageInfoTypes null.
	 */
	public static final int TYPE_DEVICE = 1, TYPE_SECURITY = 2, TYPE_OTHER = 3, TYPE_ORDER = 4;
	public final static String DEV_CODE = "CDevCde";
	public final static String PLATE_NUMBER = "plateNumber";
	public final static String TYPE = "type";
	/**
	 * Marker stored as the device code of the "all vehicles" entry; onStateInfo skips device
	 * filtering when devId equals it.
	 */
	private static final String SELECT_ALL = "选择全部";
	private ListView listView;
	private int type;
	private MessageInfoType[] messageInfoTypes;
	private NotificationService notificationService;
	private Account account; // 账户对象
	private NotificationListAdapter adapter;
	private MySwipeRefreshLayout swipe;
	private String plateNumber; // 车牌号码
	private String devId; // 设备编号
	private List<RoleInfoEx> roles;
	private SelectView plateNum; // 车牌号选择框
	/**
	 * Index into roles of the vehicle shown in plateNum, compared on each pick so that reselecting
	 * the same vehicle does not reload.
	 */
	private int roleId; // 当前选中的序号
	private SelectView.OnItemClickLister listen;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private Calendar startCalendar, endCalendar;
	/**
	 * True until the first time init fills plateNum, so the selector is set up only once.
	 */
	private boolean flag = true;
	/**
	 * Shared by both date labels for writing and parsing, so text written by showTimeSetDialog
	 * always parses back in isDateHadSet.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);
		setRightButton(R.drawable.service_list);

		type = getIntent().getIntExtra(TYPE, 0);
		FrameLayout flPlate = (FrameLayout) findViewById(R.id.fl_plate);
		ImageView ivNoNotice = (ImageView) findViewById(R.id.iv_no_notice);

		switch (type) {
			case TYPE_DEVICE:
				setTitle("终端异常");
				messageInfoTypes = new MessageInfoType[] { MessageInfoType.TerminalException };
				break;

			case TYPE_SECURITY:
				setTitle("安全提醒");
				messageInfoTypes = new MessageInfoType[] { MessageInfoType.SafetyAlert };
				break;

			case TYPE_ORDER:
				setTitle("订单通知");
				messageInfoTypes = new MessageInfoType[] { MessageInfoType.OrderNotice };
				flPlate.setVisibility(View.GONE);
				ivNoNotice.setImageResource(R.drawable.ic_no_order_notice);
				break;

			case TYPE_OTHER:
				setTitle("其他");
				messageInfoTypes = MessageInfoType.getOtherTypes();
				break;

			default:
				break;
		}

		listView = (ListView) findViewById(R.id.list_view_result);
		// 设置空页面
		listView.setEmptyView(findViewById(R.id.keep_default));

		// An item's delete action closes open rows at once, while a touch outside them closes rows
		// with animation.
		adapter = new NotificationListAdapter(NotificationListActivity.this, new NotificationListAdapter.TouchListener() {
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
		// 添加SwipeRefreshLayout
		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(getSharedPreferences("link_pref", MODE_PRIVATE));
		swipe.setLastTimePrefName("pref_last_car_maintenance");

		Intent intent = getIntent();
		plateNumber = intent.getStringExtra(PLATE_NUMBER);
		devId = intent.getStringExtra(DEV_CODE);
		plateNum = (SelectView) findViewById(R.id.maintenance_selectview);
		tvStartTime = (TextView) findViewById(R.id.start_time);
		tvEndTime = (TextView) findViewById(R.id.end_time);

		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);

		roleId = 0;
		// Plate and device code are updated on every pick, but the list reloads only when a
		// different index is chosen.
		listen = new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				plateNum.setText(roles.get(curIndex).getCLcnNo());
				plateNumber = roles.get(curIndex).getCLcnNo();
				devId = roles.get(curIndex).getCDevCde();
				if (curIndex != roleId) {
					roleId = curIndex;
					init();
				}
			}
		};

		init();
	}

	/**
	 * Only children currently attached to the ListView are visited, so rows scrolled off screen
	 * are not closed here.
	 */
	private void closeListViewItem(boolean smooth) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			if (view instanceof LeftSwipeLayout) {
				LeftSwipeLayout l = (LeftSwipeLayout) view;
				// 只关闭已展开的条目
				if (l.getState() == 1) {
					if (smooth) {
						l.smoothClose();
					} else {
						l.quickClose();
					}
				}
			}
		}
	}

	public void init() {
		if (account == null) {
			account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
		}
		if (notificationService == null) {
			notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
		}
		// index stays 0, the "all" entry, unless a kept device matches the devId from the Intent;
		// currentIndex starts at 1 because entry 0 is that "all" entry.
		int index = 0;
		int currentIndex = 1;
		// Roles are built only on the first call; later calls from the vehicle selector reuse the
		// list and the current selection.
		if (roles == null) {
			roles = new ArrayList<>();
			roles.add(new RoleInfoEx("选择全部", SELECT_ALL));
			for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
				// Devices where the account has any other role are left out of the selector and
				// cannot be picked. Example: with an Owner device, then a Driver device whose id
				// equals devId, the Driver device gets index 2.
				if (entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin || entry.getValue() == Account.Role.Driver) {
					Device d = entry.getKey();
					RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
					roles.add(ex);
					if (d.getDeviceId().equals(devId)) {
						index = currentIndex;
					}
					currentIndex++;
				}
			}

			if (roles != null && roles.size() > 0 && flag) {
				List<String> plateNumbers = new ArrayList<>();
				for (int i = 0; i < roles.size(); i++) {
					plateNumbers.add(roles.get(i).getCLcnNo());
				}
				String[] plateNumberArray = plateNumbers.toArray(new String[plateNumbers.size()]);
				roleId = index;
				plateNum.setSelectedIndex(index);
				plateNum.init(NotificationListActivity.this, plateNumberArray, listen);
				// Reassigning plateNumber and devId from the chosen entry means an Intent devId
				// that matches no kept device falls back to the "all" entry.
				plateNumber = roles.get(index).getCLcnNo();
				devId =  roles.get(index).getCDevCde();
				plateNum.setText(plateNumber);
				flag = false;
			}
		}
		// Both calendars are reset to now and onStateInfo gets null dates, so a vehicle change
		// shows that vehicle's notifications with no date filter until the next refresh.
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		onStateInfo(true, null, null);
	}

	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}

	/**
	 * needLoading is handed to disableLoadingView, so onCreate and vehicle changes pass true and
	 * pull-to-refresh passes false; start and end only filter when both are non-null.
	 */
	public void onStateInfo(boolean needLoading, Date start, Date end) {
		new ApiInvocationTask<Void, List<MessageInfo>>(this) {
			@Override
			protected List<MessageInfo> doInBackgroundInternal(Void... params) {
				List<MessageInfo> data = notificationService.getLocalNotification(account.getAccountNum(), messageInfoTypes);
				// The server is queried only when the local store has nothing of these types for
				// the account; the store is then read again.
				if (data == null || data.size() == 0) {
					notificationService.queryNotification(account.getAccountNum());
					data = notificationService.getLocalNotification(account.getAccountNum(), messageInfoTypes);
				}
				if (data != null) {
					Iterator<MessageInfo> infoIterator = data.iterator();
					while (infoIterator.hasNext()) {
						MessageInfo info = infoIterator.next();
						// Removes from the list returned by getLocalNotification rather than a new
						// list; with devId equal to SELECT_ALL every item is kept.
						if (!TextUtils.equals(devId, SELECT_ALL) && !TextUtils.equals(devId, info.getCDevCde())) {
							infoIterator.remove();
						}
					}
					// The range applies only when both date labels show text and both dates were
					// passed, so one chosen date alone never filters anything.
					if (!TextUtils.isEmpty(tvStartTime.getText()) && start != null && !TextUtils.isEmpty(tvEndTime.getText()) && end != null) {
						List<MessageInfo> list = new ArrayList<>();
						for (MessageInfo info : data) {
							// start<=date
							// end>=date
							if (start.compareTo(info.getTCrtTm()) <= 0 && end.compareTo(info.getTCrtTm()) >= 0) {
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
				super.onPostExecuteInternal(data);
				adapter.setData(data);
				adapter.notifyDataSetChanged();
				swipe.setRefreshing(false);
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				// Failure keeps the previous list on screen and only stops the refresh spinner.
				Toast.makeText(NotificationListActivity.this, String.format("获取消息失败:%s", message), Toast.LENGTH_SHORT).show();
				swipe.setRefreshing(false);
			}
		}.disableLoadingView(needLoading).execute();
	}

	@Override
	protected int getCoverView() {
		// Without connectivity a network-unavailable layout is used instead of the default cover
		// view.
		return NetworkUtil.isConnectingInternet(this) ? super.getCoverView() : R.layout.layout_network_useless;
	}

	@Override
	public void onRefresh() {
		onStateInfo(false, startCalendar.getTime(), endCalendar.getTime());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.start_time:
				// Parsing the labels first puts each calendar back in step with its label, since
				// init resets both calendars to now.
				boolean[] selected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
				showTimeSetDialog(selected[0], selected[1], (TextView) v, startCalendar, endCalendar, false, this);
				break;
			case R.id.end_time:
				selected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
				showTimeSetDialog(selected[0], selected[1], (TextView) v, startCalendar, endCalendar, true, this);
				break;
			default:
				break;
		}
	}

	/**
	 * @param tvLeft        左边的TextView
	 * @param tvRight       右边的TextView
	 * @param leftCalendar  左边的日历
	 * @param rightCalendar 右边的日历
	 * @return 是否已经选择过日期, 长度为2; index=0是左边, index=1是右边
	 */
	private boolean[] isDateHadSet(TextView tvLeft, TextView tvRight, Calendar leftCalendar, Calendar rightCalendar) {
		boolean[] selected = new boolean[2];
		if (!TextUtils.isEmpty(tvLeft.getText())) {
			try {
				// If the text does not parse, the flag stays false and the calendar keeps its
				// previous value.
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

	private void showTimeSetDialog(final boolean selectedLeft, final boolean selectedRight, final TextView tvSelect, final Calendar leftCalendar, final Calendar rightCalendar, final boolean isRight, final Context context) {
		// The dialog opens on the date of the side being edited, which is today when that side has
		// never been set.
		int year = isRight ? rightCalendar.get(Calendar.YEAR) : leftCalendar.get(Calendar.YEAR);
		int month = isRight ? rightCalendar.get(Calendar.MONTH) : leftCalendar.get(Calendar.MONTH);
		int day = isRight ? rightCalendar.get(Calendar.DAY_OF_MONTH) : leftCalendar.get(Calendar.DAY_OF_MONTH);

		DateDialogBuilder builder = new DateDialogBuilder(this, year, month, day);
		builder.setCancelListener(null).setSetListener(new DateDialogBuilder.OnDateSelectListener() {
			@Override
			public void onDateSelectListener(Dialog dialog, int year, int monthOfYear, int dayOfMonth) {
				// 选择的日期不能大于当前日期
				if (DateDialogBuilder.afterToday(year, monthOfYear, dayOfMonth)) {
					Toast.makeText(context, "选择日期不能大于当前日期", Toast.LENGTH_SHORT).show();
					return;
				}
				// The new date is checked against the other side's calendar; on failure a toast
				// names the broken rule and the dialog stays open.
				if (DateDialogBuilder.checkDate(selectedLeft, selectedRight, isRight ? leftCalendar : rightCalendar, isRight, year, monthOfYear, dayOfMonth)) {
					if (isRight) {
						endCalendar.set(year, monthOfYear, dayOfMonth);
					} else {
						startCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						startCalendar.set(Calendar.MILLISECOND, 0);
					}
					// The label is updated before onRefresh because onStateInfo applies the range
					// only when both labels are non-empty.
					tvSelect.setText(dateFormat.format(isRight ? endCalendar.getTime() : startCalendar.getTime()));
					onRefresh();
					dialog.dismiss();
				} else {
					Toast.makeText(context, String.format("选择日期不能%s的日期", isRight ? "小于前面" : "大于后面"), Toast.LENGTH_SHORT).show();
				}
			}
		}).show();
	}

}
