/*
 * Shows the current account's pending bind applications and its bound cars in three tabbed panes,
 * each a list inside its own pull-to-refresh layout. onCreate wires three adapters to lists the
 * activity holds, then starts queryBindCar and queryBindApply. Both run as ApiInvocationTask: the
 * service call happens in doInBackgroundInternal, and the lists, empty views and tab labels are
 * updated in onPostExecuteInternal. queryBindCar splits cars by role into canManages and canUses,
 * and also fetches bind info for the monitor cars, which CanManageAdapter matches to rows by
 * device number. Switching tabs only toggles pane visibility, pull-to-refresh reloads the data
 * behind the checked tab, and OK results from child activities trigger reloads and pass RESULT_OK
 * on to this activity's caller.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.DtuUserInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements both the tab-change and the refresh listener itself, so this one instance serves the
 * radio group and all three swipe layouts.
 */
public class BindManageActivity extends HeaderActivity implements RadioGroup.OnCheckedChangeListener,
        MySwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = BindManageActivity.class.getSimpleName();
    private RadioGroup tab;
    private RadioButton radioApply, radioManage, radioUse;
    /**
     * Pending bind applications, null until the first application query succeeds; ApplyAdapter
     * counts a null list as empty.
     */
    private List<BindApply> applys;
    private ListView useList, manageList, presentList;
    private CanUseAdapter canUseAdapter;
    private CanManageAdapter canManageAdapter;
    private ApplyAdapter applyAdapter;
    private MySwipeRefreshLayout swipe, swipe2,swipe3;
    private CarManageService carManageService;
    private AccountService accountService;
    private List<Car> binds;
    /**
     * Content panes in the order apply, manage, use; onCheckedChanged shows the pane at the
     * CONTENT_* index, so this order must match those constants.
     */
    private List<View> contents;
    /**
     * Empty-state views, made visible when their list is empty or its query fails.
     */
    private View applyDefault, manageDefault, useDefault;
    private static final int CONTENT_APPLY = 0, CONTENT_MANAGE = 1, CONTENT_USE = 2;
    private static final int REQUEST_BIND_CAR = 1001;//绑定回应的code
    /**
     * Request code for CarUsersActivity; onActivityResult treats it the same as REQUEST_BIND_CAR
     * and reloads the cars.
     */
    private static final int REQUEST_MANAGE_CAR = 1002;
    /**
     * Cars whose role is monitor go to canManages and all others with a role go to canUses; both
     * are refilled by queryBindCar.
     */
    private List<Car> canManages, canUses;
    /**
     * Colour for the count at the end of each tab label.
     */
    private int numColor;
    /**
     * Bind info for the monitor cars, replaced on every queryBindCar background run and looked up
     * by device code in CanManageAdapter.getView.
     */
    private List<DtuUserInfo> dtuUserInfos;

    /**
     * The car lists are created here, before onCreate, so the adapters can count them while the
     * first query is still running.
     */
    public BindManageActivity() {
        numColor = Color.parseColor("#ff5555");
        canManages = new ArrayList<>();
        canUses = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_manage);
        setTitle(R.string.binding);
        setRightButton(R.drawable.ic_add_bind);
        // Each query below sends accountService.currentUser().getAccountNum() as its first task
        // parameter.
        AndroidApplication app = (AndroidApplication) getApplication();
        accountService = app.getService(AccountService.class);
        carManageService = app.getService(CarManageService.class);
        tab = (RadioGroup) findViewById(R.id.tab);
        radioApply = (RadioButton) findViewById(R.id.present_manage);
        radioManage = (RadioButton) findViewById(R.id.bind_manage);
        radioUse = (RadioButton) findViewById(R.id.bind_use);
        FrameLayout contentApply = (FrameLayout) findViewById(R.id.content_apply);
        FrameLayout contentManage = (FrameLayout) findViewById(R.id.content_manage);
        FrameLayout contentUse = (FrameLayout) findViewById(R.id.content_use);
        manageList = (ListView) findViewById(R.id.manage_list);
        useList = (ListView) findViewById(R.id.use_list);
        presentList = (ListView) findViewById(R.id.present_list);

        applyDefault = findViewById(R.id.apply_default);
        manageDefault = findViewById(R.id.manage_default);
        useDefault = findViewById(R.id.use_default);

        canManageAdapter = new CanManageAdapter();
        canUseAdapter = new CanUseAdapter();
        applyAdapter = new ApplyAdapter();

        manageList.setAdapter(canManageAdapter);
        useList.setAdapter(canUseAdapter);
        presentList.setAdapter(applyAdapter);
        // applyAdapter also handles row clicks, which open the selected application.
        presentList.setOnItemClickListener(applyAdapter);

        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);

        swipe2 = (MySwipeRefreshLayout) findViewById(R.id.swipe2);
        swipe2.setOnRefreshListener(this);

        swipe3 = (MySwipeRefreshLayout) findViewById(R.id.swipe3);
        swipe3.setOnRefreshListener(this);


        swipe.setOnRefreshListener(this);
        // All three layouts use the "link_pref" preferences file with a name passed to
        // setLastTimePrefName; swipe2 and swipe3 share "pref_last_bind".
        swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_apply");

        swipe2.setOnRefreshListener(this);
        swipe2.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe2.setLastTimePrefName("pref_last_bind");

        swipe3.setOnRefreshListener(this);
        swipe3.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe3.setLastTimePrefName("pref_last_bind");

        // Added in CONTENT_APPLY, CONTENT_MANAGE, CONTENT_USE order so list index equals pane
        // constant.
        contents = new ArrayList<>();
        contents.add(contentApply);
        contents.add(contentManage);
        contents.add(contentUse);

        tab.setOnCheckedChangeListener(this);
        // queryBindApply passes its flag straight to disableLoadingView; onCreate and
        // onActivityResult pass true, onRefresh passes false.
        queryBindCar();
        queryBindApply(true);
    }

    @Override
    protected void onRightClicked(View v) {
        // A RESULT_OK from BindDeviceActivity arrives in onActivityResult under REQUEST_BIND_CAR
        // and reloads the car lists.
        startActivityForResult(new Intent(this, BindDeviceActivity.class), REQUEST_BIND_CAR);
    }

    /**
     * Fetches the applications for the account in the background, then replaces applys, redraws
     * the list, the empty view and the apply tab label, and stops the swipe spinner. On failure
     * applys keeps its old value while the empty view and an error toast are shown.
     */
    private void queryBindApply(boolean needLoading) {
        ApiInvocationTask<String, List<BindApply>> task = new ApiInvocationTask<String, List<BindApply>>(this) {
            @Override
            protected void onPostExecuteInternal(List<BindApply> result) {
                applys = result;
                applyAdapter.notifyDataSetChanged();
                // The empty view shows for both a null and an empty result.
                applyDefault.setVisibility(result == null || result.size() == 0 ? View.VISIBLE : View.GONE);
                String applyStr = getString(R.string.present_bind);
                // The label is the tab text, a space and the count. With a tab text of 4
                // characters and 3 applications the string has 6 characters, and the span from 4
                // to 6 colours the space and "3" in numColor.
                String applyNumStr = applyStr + " " + (applys == null ? 0 : applys.size());
                SpannableString spannableString = new SpannableString(applyNumStr);
                spannableString.setSpan(new ForegroundColorSpan(numColor), applyStr.length(),
                        applyNumStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                radioApply.setText(spannableString);
                super.onPostExecuteInternal(result);
                swipe.setRefreshing(false);
            }

            @Override
            protected List<BindApply> doInBackgroundInternal(String... params) {
                // params[0] is the account number passed to execute.
                return carManageService.getBindApply(params[0]);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                applyDefault.setVisibility(View.VISIBLE);
                Toast.makeText(BindManageActivity.this, getString(R.string.get_bind_apply_error_format,
                        message), Toast.LENGTH_SHORT).show();
                swipe.setRefreshing(false);
            }
        };
        task.disableLoadingView(needLoading).execute(accountService.currentUser().getAccountNum());
    }

    /**
     * Runs two service calls in the background, the car list and then bind info for its monitor
     * cars, and on completion sorts the cars into the manage and use lists before refreshing both
     * tabs.
     */
    private void queryBindCar() {
        ApiInvocationTask<String, List<Car>> task = new ApiInvocationTask<String, List<Car>>(this) {
            @Override
            protected void onPostExecuteInternal(List<Car> result) {
                // A null result leaves the previous lists in place, but updateCarShow still runs
                // so labels and empty views match them.
                if (result != null) {
                    binds = result;
                    canManages.clear();
                    canUses.clear();
                    for (Car car : result) {
                        // Cars with a null role are put in neither list, so they are neither shown
                        // nor counted.
                        if (car != null && car.getRole() != null) {
                            if (car.getRole().isMonitior()) {
                                canManages.add(car);
                            } else {
                                canUses.add(car);
                            }
                        }
                    }
                }
                updateCarShow();

                super.onPostExecuteInternal(result);

                // One query feeds both car tabs, so both of their spinners are stopped.
                swipe2.setRefreshing(false);
                swipe3.setRefreshing(false);

            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // Both empty views are shown on failure, even though canManages and canUses keep
                // their earlier contents.
                manageDefault.setVisibility(View.VISIBLE);
                useDefault.setVisibility(View.VISIBLE);
                Toast.makeText(BindManageActivity.this, getString(R.string.get_bind_car_error_format,
                        message), Toast.LENGTH_SHORT).show();
                swipe2.setRefreshing(false);
                swipe3.setRefreshing(false);
            }

            @Override
            protected List<Car> doInBackgroundInternal(String... params) {
                List<Car> boundedCars = carManageService.getBindCar(params[0]);
                // Only monitor cars with a non-empty device number are collected; when there are
                // none an empty array is sent.
                List<String> deviceNums = new ArrayList<>();
                if (boundedCars != null) {
                    for (Car car : boundedCars) {
                        if (car != null && !TextUtils.isEmpty(car.getDeviceNum())
                                && car.getRole() != null && car.getRole().isMonitior()) {
                            deviceNums.add(car.getDeviceNum());
                        }
                    }
                }
                // dtuUserInfos is assigned before the result is returned, so the adapter refresh
                // in onPostExecuteInternal already sees the new bind info.
                dtuUserInfos = carManageService.getDtusBindInfo(deviceNums.toArray(new String[deviceNums.size()]));

                return boundedCars;
            }
        };
        task.disableLoadingView(false).execute(accountService.currentUser().getAccountNum());
    }

    /**
     * Builds the manage and use tab labels the same way as the apply label: with 2 monitor cars
     * the manage tab reads the can_manage_device text, a space and "2", with " 2" in numColor.
     * Each empty view shows only when its count is 0, then both adapters are notified.
     */
    private void updateCarShow() {
        int manageNum = canManages.size();
        int useNum = canUses.size();

        manageDefault.setVisibility(manageNum == 0 ? View.VISIBLE : View.GONE);
        String manageStr = getString(R.string.can_manage_device);
        String manageNumStr = manageStr + " " + manageNum;
        SpannableString manageString = new SpannableString(manageNumStr);
        manageString.setSpan(new ForegroundColorSpan(numColor), manageStr.length(),
                manageNumStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        radioManage.setText(manageString);

        useDefault.setVisibility(useNum == 0 ? View.VISIBLE : View.GONE);
        String useStr = getString(R.string.can_use_device);
        String useNumStr = useStr + " " + useNum;
        SpannableString useString = new SpannableString(useNumStr);
        useString.setSpan(new ForegroundColorSpan(numColor), useStr.length(),
                useNumStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        radioUse.setText(useString);

        canManageAdapter.notifyDataSetChanged();
        canUseAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the checked button to a pane index, shows that pane and hides the rest; an id not in
     * the switch keeps position 0, so the apply pane is shown.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int position = 0;
        switch (checkedId) {
            case R.id.present_manage:
                position = CONTENT_APPLY;
                break;
            case R.id.bind_manage:
                position = CONTENT_MANAGE;
                break;
            case R.id.bind_use:
                position = CONTENT_USE;
                break;
        }
        for (int i = 0; i < contents.size(); i++) {
            if (i == position) {
                contents.get(i).setVisibility(View.VISIBLE);
            } else {
                contents.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads applys directly, so notifyDataSetChanged after reassigning applys is enough to redraw;
     * the item id is just the position.
     */
    private class ApplyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return applys == null ? 0 : applys.size();
        }

        @Override
        public Object getItem(int position) {
            return applys == null ? null : applys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApplyHolder holder;
            if (convertView == null) {
                holder = new ApplyHolder();
                convertView = LayoutInflater.from(BindManageActivity.this).inflate(R.layout.item_present, parent,
                        false);
                holder.count = (TextView) convertView.findViewById(R.id.bind_count);
                holder.brand = (TextView) convertView.findViewById(R.id.brand);
                holder.applier = (TextView) convertView.findViewById(R.id.present_account);
                convertView.setTag(holder);
            } else {
                holder = (ApplyHolder) convertView.getTag();
            }
            // Each element of applys is dereferenced without a null check.
            BindApply apply = (BindApply) getItem(position);
            String count = getString(R.string.bind_count_format, apply.getNBindCount());
            String brand = getString(R.string.brand_format, apply.getCLcnNo());
            String applier = getString(R.string.present_account_format, apply.getCUserId());
            // Applications still in the Applying state are drawn bold; onItemClick changes them to
            // Read, after which they draw plain.
            if (apply.getState() == ApplyState.Applying) {
                holder.count.setText(Utils.getBoldSpan(count));
                holder.brand.setText(Utils.getBoldSpan(brand));
                holder.applier.setText(Utils.getBoldSpan(applier));
            } else {
                holder.count.setText(count);
                holder.brand.setText(brand);
                holder.applier.setText(applier);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(BindManageActivity.this, HandleApplyActivity.class);
            // A position equal to the list size is mapped to the last index; any other position is
            // used as is.
            BindApply bindApply = applys.get(position == applys.size() ? applys.size() - 1 : position);
            // The state is changed locally and sent through carManageService.readApply before the
            // redraw, so the row turns plain right away.
            if (bindApply.getState() == ApplyState.Applying) {
                bindApply.setState(ApplyState.Read);
                carManageService.readApply(bindApply);
            }
            applyAdapter.notifyDataSetChanged();
            // HandleApplyActivity gets the application under "extra_apply" with request code 1,
            // and onActivityResult reads the same key back from its result.
            intent.putExtra("extra_apply", bindApply);
            startActivityForResult(intent, 1);
        }

        private class ApplyHolder {
            TextView count, brand, applier;
        }
    }

    /**
     * Lists canManages; each row shows its number, device number, brand and the user count from
     * the matching entry in dtuUserInfos.
     */
    private class CanManageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return canManages == null ? 0 : canManages.size();
        }

        @Override
        public Object getItem(int position) {
            return canManages == null ? null : canManages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BindHolder holder;
            if (convertView == null) {
                holder = new BindHolder();
                convertView = LayoutInflater.from(BindManageActivity.this)
                        .inflate(R.layout.item_can_manage_car, parent, false);
                holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.device = (TextView) convertView.findViewById(R.id.tv_name);
                holder.brand = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.tvUserNum = (TextView) convertView.findViewById(R.id.tv_user_num);
                convertView.setTag(holder);
            } else {
                holder = (BindHolder) convertView.getTag();
            }
            final Car car = (Car) getItem(position);

            DtuUserInfo dtuUserInfo = null;

            // The row listener is only set when matching bind info is found; a recycled row that
            // finds none has its listener cleared.
            holder.llContent.setOnClickListener(null);
            // Linear search by device code; the first entry whose non-empty code equals the car's
            // device number wins and the loop stops there.
            if (dtuUserInfos != null && car != null) {
                for (DtuUserInfo userInfo : dtuUserInfos) {
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getCDevCde())
                            && userInfo.getCDevCde().equals(car.getDeviceNum())) {
                        dtuUserInfo = userInfo;
                        final DtuUserInfo finalDtuUserInfo = dtuUserInfo;
                        holder.llContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent carUsersIntent = new Intent(BindManageActivity.this, CarUsersActivity.class);
                                // The whole matched DtuUserInfo is passed under
                                // "param_device_num"; an OK return reloads the cars through
                                // REQUEST_MANAGE_CAR.
                                carUsersIntent.putExtra("param_device_num",finalDtuUserInfo) ;
                                startActivityForResult(carUsersIntent, REQUEST_MANAGE_CAR);
                            }
                        });
                        break;
                    }
                }
            }

            // Rows are numbered from 1, so position 0 shows "1.".
            holder.count.setText(String.format(Locale.CHINA, "%d.", position + 1));
            holder.device.setText(getString(R.string.device_num_format, car == null ? "" : car.getDeviceNum()));
            holder.brand.setText(getString(R.string.brand_format, car == null ? "" : car.getWholeBrand()));
            holder.tvUserNum.setTag(car);


            // The count is the size of the matched entry's users list, and 0 when no entry matched
            // or its users list is null.
            holder.tvUserNum.setText(String.format(Locale.CHINA, "%d个用户",
                    dtuUserInfo != null && dtuUserInfo.getUsers() != null ? dtuUserInfo.getUsers().size() : 0));

            return convertView;
        }

        private void doUnbindCar(final Car car) {
            ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(BindManageActivity.this) {
                @Override
                protected void onPostExecuteInternal(Void result) {
                    super.onPostExecuteInternal(result);
                    setResult(RESULT_OK);
                    canManages.remove(canManages.indexOf(car));
                    Toast.makeText(getApplicationContext(), R.string.unbind_success, Toast.LENGTH_SHORT).show();
                    if (canManages.size() == 0) {
                        AndroidApplication.backToMainActivity(BindManageActivity.this, false, false);
                    } else {
                        canManageAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected Void doInBackgroundInternal(String... params) {
                    carManageService.unbindCar(params[0], params[1]);
                    carManageService.getBindCar(params[0]);
                    return null;
                }

                @Override
                protected void onInvocationFailed(String status, String message) {
                    super.onInvocationFailed(status, message);
                    Toast.makeText(BindManageActivity.this, getString(R.string.unbind_car_error_format,
                            message), Toast.LENGTH_SHORT).show();
                }
            };
            task.execute(accountService.currentUser().getAccountNum(), car.getDeviceNum());
        }

        private class BindHolder {
            LinearLayout llContent;
            TextView count, device, brand, tvUserNum;
        }
    }

    /**
     * Lists canUses, using the row's right-hand text view as an unbind button; the adapter itself
     * is the click listener for every row and finds the car from the view's tag.
     */
    private class CanUseAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return canUses == null ? 0 : canUses.size();
        }

        @Override
        public Object getItem(int position) {
            return canUses == null ? null : canUses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BindHolder holder;
            if (convertView == null) {
                holder = new BindHolder();
                convertView = LayoutInflater.from(BindManageActivity.this)
                        .inflate(R.layout.item_can_use_car, parent, false);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.device = (TextView) convertView.findViewById(R.id.tv_name);
                holder.brand = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.unbind = (TextView) convertView.findViewById(R.id.tv_user_num);
                convertView.setTag(holder);
            } else {
                holder = (BindHolder) convertView.getTag();
            }
            // car and its role are used without null checks; queryBindCar only puts cars with a
            // non-null role into canUses.
            final Car car = (Car) getItem(position);
            holder.count.setText(position + 1 + ".");
            holder.device.setText(getString(car.getRole().isMonitior() ? R.string.device_num_monitor_format :
                    R.string.device_num_format, car.getDeviceNum()));
            holder.brand.setText(getString(R.string.brand_format, car.getWholeBrand()));
            // The tag is set on every bind, so a recycled row's button always refers to the car
            // currently shown in it.
            holder.unbind.setTag(car);
            holder.unbind.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            final Car car = (Car) v.getTag();
            CustomerDialogBuilder builder = new CustomerDialogBuilder(BindManageActivity.this);
            // For a monitor car with more than one driver the message names the other drivers:
            // getDriversNum() of 3 puts 2 into number_in_brankets, and that text is coloured red.
            // Otherwise a fixed confirmation message is used.
            if (car.getRole().isMonitior() && car.getDriversNum() > 1) {
                String red = getString(R.string.number_in_brankets, car.getDriversNum() - 1);
                String msg = getString(R.string.confirm_to_unbind_format, red);
                SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
                // The red span starts at the first occurrence of the count text inside the
                // formatted message and covers its length.
                int start = msg.indexOf(red);
                ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_text)), start,
                        red.length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setMessage(ssb);
            } else {
                builder.setMessage(R.string.sure_to_unbind_own_car);
            }
            // Confirm dismisses the dialog and then unbinds; cancel has no listener.
            builder.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doUnbindCar(car);
                }
            }).setRightButton(R.string.cancel, null).show();
        }

        /**
         * Unbinds in the background using the account number and the car's device number, then
         * calls getBindCar and ignores its return value. On success it removes the car from
         * canUses, sets RESULT_OK for this activity's caller and redraws labels and lists through
         * updateCarShow. On failure only a toast is shown and the lists stay unchanged.
         */
        private void doUnbindCar(final Car car) {
            ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(BindManageActivity.this) {
                @Override
                protected void onPostExecuteInternal(Void result) {
                    super.onPostExecuteInternal(result);
                    setResult(RESULT_OK);
                    // Removes by object equality, so the same Car instance that the row's tag
                    // carried is dropped.
                    canUses.remove(car);
                    Toast.makeText(getApplicationContext(), R.string.unbind_success, Toast.LENGTH_SHORT).show();
                    updateCarShow();
                }

                @Override
                protected Void doInBackgroundInternal(String... params) {
                    carManageService.unbindCar(params[0], params[1]);
                    carManageService.getBindCar(params[0]);
                    return null;
                }

                @Override
                protected void onInvocationFailed(String status, String message) {
                    super.onInvocationFailed(status, message);
                    Toast.makeText(BindManageActivity.this, getString(R.string.unbind_car_error_format,
                            message), Toast.LENGTH_SHORT).show();
                }
            };
            task.execute(accountService.currentUser().getAccountNum(), car.getDeviceNum());
        }

        private class BindHolder {
            TextView count, device, brand, unbind;
        }
    }

    /**
     * Request code 1 comes from HandleApplyActivity: on RESULT_OK the returned application, if
     * any, is removed from applys and the list is queried again. The bind and manage request codes
     * reload the car lists and set RESULT_OK for this activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    BindApply bindApply = data.getParcelableExtra("extra_apply");
                    LogUtils.d(TAG, "on result data not null , par " + (bindApply == null));
                    if (bindApply != null) {
                        // Removal finds the element with indexOf, so it relies on BindApply
                        // equality, since the returned object is a new instance built from the
                        // intent.
                        applys.remove(applys.indexOf(bindApply));
                    }
                }

                queryBindApply(true);
            }
        } else if (requestCode == REQUEST_BIND_CAR || requestCode == REQUEST_MANAGE_CAR) {
            if (resultCode == RESULT_OK) {
                // Passes the change on so the activity that opened this screen also receives
                // RESULT_OK.
                setResult(RESULT_OK);
                queryBindCar();
            }
        }

    }

    @Override
    protected int getCoverView() {
        // Shows the offline layout when there is no connection, otherwise the superclass cover
        // view.
        return NetworkUtil.isConnectingInternet(this) ? super.getCoverView() : R.layout.layout_network_useless;
    }

    /**
     * All three swipe layouts share this callback. The checked tab decides what reloads: the apply
     * tab runs queryBindApply with false, and either car tab runs queryBindCar, which refreshes
     * both car lists.
     */
    @Override
    public void onRefresh() {
        if (tab.getCheckedRadioButtonId() == R.id.present_manage) {
            queryBindApply(false);
        } else {
            queryBindCar();
        }
    }
}
