/*
 * Shows the current user's maintenance-alert notifications, narrowed by a selected vehicle and an
 * optional date range. onCreate wires the list, pull-to-refresh, date labels and plate selector,
 * then calls init, which builds the plate list once from the account's roles and loads data
 * through onStateInfo. onStateInfo reads notifications on a background task, drops those for other
 * devices unless the select-all entry is chosen, and applies the date range only when both date
 * labels hold text. The date picker writes into startCalendar and endCalendar, fills the label and
 * calls onRefresh, which aligns both calendars to whole days before reloading.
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

import com.prisavel.app.car.adapter.CarMaintenanceAdapter;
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

/**
 * Acts as its own click listener for the two date labels and its own refresh listener for the
 * swipe layout.
 */
public class CarMaintenanceActivity extends HeaderActivity implements View.OnClickListener,MySwipeRefreshLayout.OnRefreshListener{

    /**
     * Intent extra keys; the device code chooses which plate is preselected when init first builds
     * the selector.
     */
    public static final String PLATE_NUMBER = "plateNumber";
    public static final String DEV_CODE = "CDevCde";
    private NotificationService notificationService;
    private Account account;
    private MySwipeRefreshLayout swipe;
    private String plateNumber;
    private ListView listView;
    private CarMaintenanceAdapter adapter;
    private SelectView plateNum; // 车牌号
    /**
     * Cleared after the selector is first filled, so the preselection logic in init runs only
     * once.
     */
    private boolean flag =  true; // 初始化车牌号
    private List<RoleInfoEx> roles;
    /**
     * Index into roles of the current selection; 0 is the select-all entry.
     */
    private int roleId; // 初始化位置
    private SelectView.OnItemClickLister listen;
    private String devId;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private Calendar startCalendar; // 起始时间
    private Calendar endCalendar; // 结束时间
    /**
     * Used as both device code and plate text of the first roles entry, so onStateInfo can compare
     * devId with it to skip device filtering.
     */
    private static final String SELECT_ALL  = "选择全部";
    /**
     * The same pattern formats the labels and is parsed back in isDateHadSet, so labels and
     * calendars stay in step.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_maintenance);
        setTitle("车辆保养提醒");
        setRightButton(R.drawable.service_list);

        listView = (ListView) findViewById(R.id.list_view_result);
        listView.setEmptyView(findViewById(R.id.keep_default));
        // A delete closes open swiped rows at once, while a touch outside them closes them with
        // animation.
        adapter = new CarMaintenanceAdapter(this, new CarMaintenanceAdapter.TouchListener() {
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
        swipe.setSp(getSharedPreferences("link_pref", 0));
        swipe.setLastTimePrefName("pref_last_car_maintenance");

        Intent intent = getIntent();
        // Either extra may be missing; init replaces both with the values of the selected roles
        // entry.
        plateNumber = intent.getStringExtra(PLATE_NUMBER);
        devId = intent.getStringExtra(DEV_CODE);
        plateNum = (SelectView)findViewById(R.id.maintenance_selectview); // 车牌号
        tvStartTime = (TextView) findViewById(R.id.start_time);
        tvEndTime = (TextView) findViewById(R.id.end_time);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        roleId = 0;

        // A pick always updates the plate text and devId, but only a different index reloads, so
        // choosing the current plate again does not query.
        listen = new SelectView.OnItemClickLister() {
            @Override
            public void onItemItemClick(int curIndex) {
                plateNum.setText(roles.get(curIndex).getCLcnNo());
                plateNumber = roles.get(curIndex).getCLcnNo();
                devId = roles.get(curIndex).getCDevCde();
                if (curIndex != roleId){
                    roleId = curIndex;
                    init();
                }
            }
        };

        init();
    }

    /**
     * Only rows currently attached to the list are visited; a swipe state of 1 is treated as open
     * and closed.
     */
    private void closeListViewItem(boolean smooth) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view instanceof LeftSwipeLayout) {
                LeftSwipeLayout leftSwipeLayout = (LeftSwipeLayout) view;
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
     * Services are fetched lazily, so later calls after a plate change reuse them and only reset
     * the dates and reload.
     */
    public void init(){
        if (account == null) {
            account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        }
        if (notificationService == null) {
            notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        }
        // The selector list is built only on the first call, so changes to the account's devices
        // after that are not picked up here.
        if (roles == null) {
            roles = new ArrayList<>();
            roles.add(new RoleInfoEx(SELECT_ALL,SELECT_ALL));
            // index stays 0, the select-all entry, when no device matches devId; count starts at 1
            // because entry 0 is taken, so the second accepted device gets index 2.
            int index = 0;
            int count = 1;
            for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
                // Only devices where the user is Owner, Admin or Driver are offered; other roles
                // are left out.
                if (entry.getValue() == Account.Role.Owner || entry.getValue() == Account.Role.Admin || entry.getValue() == Account.Role.Driver) {
                    Device d = entry.getKey();
                    RoleInfoEx ex = new RoleInfoEx(d.getDeviceId(), d.getPlateNumber());
                    roles.add(ex);
                    if (d.getDeviceId().equals(devId)){
                        index = count;
                    }
                    count++;
                }
            }
            // The list always has at least the select-all entry here, so in practice only flag
            // decides whether this runs.
            if (roles != null && roles.size() > 0 && flag) {
                List<String> plateNumbers = new ArrayList<>();
                for (int i = 0; i < roles.size(); i++) {
                    plateNumbers.add(roles.get(i).getCLcnNo());
                }
                String[] arr = plateNumbers.toArray(new String[plateNumbers.size()]);
                roleId = index;
                plateNum.setSelectedIndex(roleId);
                // The selector gets the plate texts in the same order as roles, so a clicked index
                // maps straight back to a roles entry.
                plateNum.init(this, arr, listen);
                plateNumber = roles.get(roleId).getCLcnNo();
                devId = roles.get(roleId).getCDevCde();
                plateNum.setText(plateNumber);
                flag = false;
            }
        }
        // Fresh calendars and cleared date labels discard any range picked before a plate change.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        tvStartTime.setText("");
        tvEndTime.setText("");
        // Null dates mean the first load after init shows every alert for the selected device,
        // whatever the calendars hold.
        onStateInfo(true,null,null);
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    /**
     * Runs the load on an ApiInvocationTask; needLoading is passed to disableLoadingView before
     * execution.
     */
    public void onStateInfo(boolean needLoading,final Date start,final Date end) {
        new ApiInvocationTask<Void, List<MessageInfo>>(this) {
            @Override
            protected List<MessageInfo> doInBackgroundInternal(Void... params) {
                // Cached notifications come first; the service is queried only when none are
                // cached, and the cache is then read again.
                List<MessageInfo> data =  notificationService.getLocalNotification(account.getAccountNum(), MessageInfoType.MaintenanceAlert);
                if (data == null || data.size() == 0) {
                    notificationService.queryNotification(account.getAccountNum());
                    data = notificationService.getLocalNotification(account.getAccountNum(), MessageInfoType.MaintenanceAlert);
                }
                if (data != null) {
                    Iterator<MessageInfo> infoIterator = data.iterator();
                    while (infoIterator.hasNext()){
                        MessageInfo info = infoIterator.next();
                        // Removes alerts from other devices while iterating, which is why the
                        // iterator's remove is used instead of the list's.
                        if (!(TextUtils.equals(devId,SELECT_ALL)) && !(TextUtils.equals(devId,info.getCDevCde()))){
                            infoIterator.remove();
                        }
                    }
                    // Both labels must hold text and both dates must be given; onRefresh always
                    // passes dates, so the labels are what decide whether the range applies.
                    if(!TextUtils.isEmpty(tvStartTime.getText()) && start != null && !TextUtils.isEmpty(tvEndTime.getText()) && end != null){
                        List<MessageInfo> list = new ArrayList<>();
                        for (MessageInfo info: data){
                            // Both bounds are inclusive; the start is the beginning of its day and
                            // the end is the last millisecond of its day.
                            if (start.compareTo(info.getTCrtTm()) <= 0 && end.compareTo(info.getTCrtTm()) >= 0){
                                list.add(info);
                            }
                        }
                        return list;
                    }

                    return data;
                }
                // A null result is still handed to the adapter in onPostExecute.
                return null;
            }
            @Override
            protected void onPostExecute(List<MessageInfo> data) {
                // The base post-execute step runs before the adapter is updated and the refresh
                // spinner is stopped.
                super.onPostExecuteInternal(data);
                adapter.setData(data);
                adapter.notifyDataSetChanged();
                swipe.setRefreshing(false);
            }
            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // Shows the message reported for the failed call and stops the spinner so the list
                // can be pulled again.
                Toast.makeText(CarMaintenanceActivity.this, String.format("获取故障提醒消息失败:%s", message), Toast.LENGTH_SHORT).show();
                swipe.setRefreshing(false);
            }

        }.disableLoadingView(needLoading)
                .execute();
    }

    @Override
    protected int getCoverView() {
        // Without an internet connection the offline layout covers the screen; otherwise the base
        // cover view is used.
        return !NetworkUtil.isConnectingInternet(this)? R.layout.layout_network_useless : super.getCoverView();
    }

    @Override
    public void onRefresh() {
        // Passes the current calendars, so once both labels are filled a pull-to-refresh reloads
        // with the date filter applied, from the start of the first day to the end of the last.
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        // Example: picking the same day for both labels yields 00:00:00.000 to 23:59:59.999 of
        // that day, so alerts created at any time that day are kept.
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
        // When the labels are empty the calendars still hold today, but onStateInfo ignores these
        // dates because the labels are empty.
        onStateInfo(false,startCalendar.getTime(),endCalendar.getTime());
    }

    @Override
    public void onClick(View v) {
        // Both labels are read back into the calendars first, so the picker opens on the
        // previously chosen date, or on today if none was chosen.
        switch (v.getId()){
            case R.id.start_time:
                boolean[] startSelected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
                showTimeSetDialog(startSelected[0], startSelected[1], (TextView) v, startCalendar, endCalendar, false, this);
                break;
            case R.id.end_time:
                boolean[] endSelected = isDateHadSet(tvStartTime, tvEndTime, startCalendar, endCalendar);
                showTimeSetDialog(endSelected[0], endSelected[1], (TextView) v, startCalendar, endCalendar, true, this);
                break;
        }
    }

    /**
     * 获取先前设定的日期
     *
     * @param tvLeft        起始日期控件
     * @param tvRight       终止日期控件
     * @param leftCalendar  起始日期
     * @param rightCalendar 终止日期
     * @return 返回是否选定的数组<br>
     */
    private boolean[] isDateHadSet(TextView tvLeft, TextView tvRight, Calendar leftCalendar, Calendar rightCalendar) {
        // An entry stays false when its label is empty or cannot be parsed; a parse also moves the
        // calendar to midnight of that date.
        boolean[] selected = new boolean[2];
        // 已经设定起始日期
        if (!TextUtils.isEmpty(tvLeft.getText())) {
            try {
                leftCalendar.setTime(dateFormat.parse(tvLeft.getText().toString()));
                selected[0] = true;
            } catch (ParseException e) {
                selected[0] = false;
                e.printStackTrace();
            }
        }
        // 已经设定终止日期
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
    /**
     * 日期选择器
     *
     * @param selectedLeft  是否选择了起始日期
     * @param selectedRight 是否选择了终止日期
     * @param tvSelect      所点击的选择TextView
     * @param leftCalendar  起始日期
     * @param rightCalendar 终止日期
     * @param isRight       是否是点击了终止日期
     * @param context       当前环境
     */
    private void showTimeSetDialog(final boolean selectedLeft, final boolean selectedRight, final TextView tvSelect,
                                   final Calendar leftCalendar, final Calendar rightCalendar, final boolean isRight, final Context context) {
        // The picker starts on the end calendar for the end label and on the start calendar
        // otherwise.
        int year = isRight ? rightCalendar.get(Calendar.YEAR) : leftCalendar.get(Calendar.YEAR);
        int month = isRight ? rightCalendar.get(Calendar.MONTH) : leftCalendar.get(Calendar.MONTH);
        int day = isRight ? rightCalendar.get(Calendar.DAY_OF_MONTH) : leftCalendar.get(Calendar.DAY_OF_MONTH);

        new DateDialogBuilder(this, year, month, day).setCancelListener(null)
                .setSetListener(new DateDialogBuilder.OnDateSelectListener() {
                    @Override
                    public void onDateSelectListener(Dialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // A future date is refused with a toast and the dialog is left open.
                        if (DateDialogBuilder.afterToday(year, monthOfYear, dayOfMonth)) {
                            Toast.makeText(context, "选择日期不能大于当前日期", Toast.LENGTH_SHORT).show();
                        } else if (DateDialogBuilder.checkDate(selectedLeft, selectedRight, isRight ? leftCalendar : rightCalendar, isRight, year, monthOfYear, dayOfMonth)) {
                            // checkDate receives the opposite side's calendar as the bound; the
                            // fields set here are the same calendars onClick passed in.
                            if (isRight) {
                                endCalendar.set(year, monthOfYear, dayOfMonth);
                            } else {
                                startCalendar.set(year, monthOfYear, dayOfMonth);
                            }
                            // The label is written from the updated calendar, so it always matches
                            // dateFormat and can be parsed back later.
                            tvSelect.setText(dateFormat.format(isRight ? endCalendar.getTime() : startCalendar.getTime()));
                            // onRefresh aligns both calendars to whole days and reloads, after
                            // which the dialog is closed.
                            onRefresh();
                            dialog.dismiss();
                        } else {
                            // The message depends on which side was picked; the dialog stays open
                            // so another date can be chosen.
                            Toast.makeText(context, String.format("选择日期不能%s的日期", isRight ? "小于前面" : "大于后面"), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }
}
