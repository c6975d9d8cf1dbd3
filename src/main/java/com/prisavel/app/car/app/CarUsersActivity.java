/*
 * Lists the users bound to one terminal and lets the owner add a user by mobile number. For rows
 * with role "2", a long-press popup offers to remove that user or transfer the admin role. The
 * terminal number and the first list come from a serialized DtuUserInfo extra. Each server action
 * runs in an ApiInvocationTask that makes the change, fetches the bind info for that single
 * terminal again, and sets RESULT_OK. Add and remove redraw the shared users list through
 * updateData, while transfer closes the screen. One PopupWindow is reused for every row's menu.
 */
package com.prisavel.app.car.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.DtuUserInfo;
import com.prisavel.app.car.entity.UserInfo;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.NumberUtils;
import com.prisavel.app.car.view.CustomerInputDialogBuilder;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CarUsersActivity extends HeaderActivity {

    /**
     * The extra under this key holds a serialized DtuUserInfo, which is read in onCreate.
     */
    public static final String PARAM_USER_INFO = "param_device_num";

    private CarManageService carManageService;
    /**
     * Null when the extra is missing, and passed unchanged to every service call.
     */
    private String deviceNum;
    private ListView lvUsers;
    private UsersAdapter usersAdapter;
    private PopupWindow popupWindow;

    /**
     * Backs the adapter and is only changed in place, so notifyDataSetChanged is enough to redraw.
     */
    private List<UserInfo> users = new ArrayList<>();
    private DtuUserInfo dtuUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_users);
        setTitle("终端用户");
        setRightButton(R.drawable.ic_add_bind);
        // Without the extra the list starts empty and deviceNum stays null.
        if (getIntent().hasExtra(PARAM_USER_INFO)) {
            dtuUserInfo = (DtuUserInfo) getIntent().getSerializableExtra(PARAM_USER_INFO);
            deviceNum = dtuUserInfo.getCDevCde();
            if (dtuUserInfo.getUsers() != null) {
                users.addAll(dtuUserInfo.getUsers());
            }
        }
        carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
        initView();
    }

    private void initView() {
        lvUsers = (ListView) findViewById(R.id.lv_users);
        usersAdapter = new UsersAdapter();
        lvUsers.setAdapter(usersAdapter);
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, together with setOutsideTouchable(true) applied
        // when it is shown, a touch outside closes the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onRightClicked(View v) {
        // The click handler reads the input from this builder. dismiss is called only for a number
        // that passes isTelCorrect; an invalid number shows a toast instead.
        final CustomerInputDialogBuilder dialogBuilder = new CustomerInputDialogBuilder(this);
        dialogBuilder
                .setTitle("添加终端用户")
                .setPasswordInputType(InputType.TYPE_CLASS_NUMBER)
                .setInputBoxTitle("手机号")
                .setInputBoxHint("请输入手机号")
                .setLeftButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String mobile = dialogBuilder.getInput();
                        if (NumberUtils.isTelCorrect(mobile)) {
                            addCarUser(deviceNum, mobile);
                            dialogBuilder.dismiss();
                        } else {
                            Toast.makeText(CarUsersActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setRightButton(null)
                .show();
    }

    /**
     * Unbinds the user, then fetches the terminal's bind info again in the same background step;
     * on success, updateData redraws the list. On failure, the server's message is shown as a
     * toast.
     */
    private void removeDriver(final String deviceNum, final String userId) {
        new ApiInvocationTask<Void, List<DtuUserInfo>>(this) {

            @Override
            protected List<DtuUserInfo> doInBackgroundInternal(Void... params) {
                carManageService.ownerUnBindCar(deviceNum, userId);
                return carManageService.getDtusBindInfo(new String[]{deviceNum});
            }

            @Override
            protected void onPostExecuteInternal(List<DtuUserInfo> trailInfo) {
                super.onPostExecuteInternal(trailInfo);
                setResult(RESULT_OK);
                updateData(trailInfo);
            }

            @Override
            protected void onInvocationFailed(String errorCode, String errorMessage) {
                super.onInvocationFailed(errorCode, errorMessage);
                Toast.makeText(CarUsersActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * The list fetched after the transfer is not displayed; on success the screen sets RESULT_OK
     * and finishes.
     */
    private void transferAdmin(final String deviceNum, final String userId) {
        new ApiInvocationTask<Void, List<DtuUserInfo>>(this) {

            @Override
            protected List<DtuUserInfo> doInBackgroundInternal(Void... params) {
                carManageService.ownerBindTransfer(deviceNum, userId);
                return carManageService.getDtusBindInfo(new String[]{deviceNum});
            }

            @Override
            protected void onPostExecuteInternal(List<DtuUserInfo> trailInfo) {
                super.onPostExecuteInternal(trailInfo);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onInvocationFailed(String errorCode, String errorMessage) {
                super.onInvocationFailed(errorCode, errorMessage);
                Toast.makeText(CarUsersActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * userName is the mobile number entered in the dialog; on success the re-fetched list replaces
     * the current one.
     */
    private void addCarUser(final String deviceNum, final String userName) {
        new ApiInvocationTask<Void, List<DtuUserInfo>>(this) {

            @Override
            protected List<DtuUserInfo> doInBackgroundInternal(Void... params) {
                carManageService.ownerBindCar(deviceNum, userName);
                return carManageService.getDtusBindInfo(new String[]{deviceNum});
            }

            @Override
            protected void onPostExecuteInternal(List<DtuUserInfo> trailInfo) {
                super.onPostExecuteInternal(trailInfo);
                setResult(RESULT_OK);
                updateData(trailInfo);
            }

            @Override
            protected void onInvocationFailed(String errorCode, String errorMessage) {
                super.onInvocationFailed(errorCode, errorMessage);
                Toast.makeText(CarUsersActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Clears first, so a null, empty or multi-entry result leaves the list empty. Only a result
     * with exactly one entry is used, e.g. two entries give an empty list.
     */
    private void updateData(List<DtuUserInfo> dataList) {
        users.clear();
        if (dataList != null && dataList.size() == 1) {
            DtuUserInfo dtuUserInfo = dataList.get(0);
            if (dtuUserInfo != null && dtuUserInfo.getUsers() != null) {
                users.addAll(dtuUserInfo.getUsers());
            }
        }
        usersAdapter.notifyDataSetChanged();
    }

    private class UsersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a UserHolder stored in the view tag, then binds this
         * position's user.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            UserHolder holder;
            if (convertView == null) {
                holder = new UserHolder();
                convertView = LayoutInflater.from(CarUsersActivity.this).inflate(R.layout.item_car_user, parent, false);

                holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.tvUserType = (TextView) convertView.findViewById(R.id.tv_user_type);
                convertView.setTag(holder);
            } else {
                holder = (UserHolder) convertView.getTag();
            }
            // Numbering is 1-based: position 0 shows "1.".
            holder.count.setText(String.format(Locale.CHINA, "%d.", position + 1));
            final UserInfo userInfo = users.get(position);
            // The name falls back from CCnm to the nickname to the account name; a null user or
            // all-empty fields show an empty name.
            holder.tvName.setText(String.format(Locale.CHINA, "用户名：%s", userInfo == null ? "" : !TextUtils.isEmpty(userInfo.getCCnm()) ? userInfo.getCCnm() : !TextUtils.isEmpty(userInfo.getCNickName()) ? userInfo.getCNickName() : !TextUtils.isEmpty(userInfo.getCUcUserAccount()) ? userInfo.getCUcUserAccount() : ""));
            holder.tvPhone.setText(String.format(Locale.CHINA, "手机号：%s", userInfo == null ? "" : !TextUtils.isEmpty(userInfo.getCMob()) ? userInfo.getCMob() : ""));
            // A recycled row may still carry the manage menu of a previous driver row
            holder.llContent.setOnLongClickListener(null);
            String roleStr = "";
            if (userInfo != null) {
                // Role "1" gets the manager label and no menu, and role "2" gets the user label
                // and the long-press menu. Any other role shows no label and no menu.
                String role = userInfo.getCBindRole();
                if ("1".equals(role)) {
                    roleStr = "车管";
                } else if ("2".equals(role)) {
                    roleStr = "用户";
                    final View finalConvertView = convertView;
                    holder.llContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A fresh menu is inflated on each long press; its two handlers act on
                            // this row's user and close the shared popup first.
                            View contentView = LayoutInflater.from(CarUsersActivity.this).inflate(R.layout.layout_manage_driver, parent, false);
                            contentView.findViewById(R.id.tv_remove).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (popupWindow.isShowing()) {
                                        popupWindow.dismiss();
                                    }
                                    removeDriver(deviceNum, userInfo.getCUcUserId());
                                }
                            });
                            contentView.findViewById(R.id.tv_assignment).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (popupWindow.isShowing()) {
                                        popupWindow.dismiss();
                                    }
                                    transferAdmin(deviceNum, userInfo.getCUcUserId());
                                }
                            });

                            popupWindow.setContentView(contentView);
                            popupWindow.setOutsideTouchable(true);
                            // Offsets the popup by half the row's width and minus half its height;
                            // for a 600×120 row that is (300, -60), placing it near the row's
                            // center.
                            popupWindow.showAsDropDown(finalConvertView, finalConvertView.getWidth() / 2, -finalConvertView.getHeight() / 2);
                            return true;
                        }
                    });
                }
            }
            holder.tvUserType.setText(roleStr);
            return convertView;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        private class UserHolder {
            LinearLayout llContent;
            TextView count;
            TextView tvName;
            TextView tvPhone;
            TextView tvUserType;
        }
    }
}
