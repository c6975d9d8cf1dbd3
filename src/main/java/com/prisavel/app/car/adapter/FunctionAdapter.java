/*
 * Backs a grid of eleven fixed feature tiles, built from parallel icon and name arrays. The grid
 * can collapse to its first four tiles. The list position is the only key: the badge switch and
 * the click switch both pick their behaviour by index, so the order of both arrays must match
 * those switches. When a user is logged in, some tiles show an unread-notification badge taken
 * from NotificationService. Most tile clicks go through LoginActivity.openLoginAfter with the
 * target Intent. Some tiles start their activity directly.
 */
package com.prisavel.app.car.adapter;

import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindDeviceActivity;
import com.prisavel.app.car.app.CarMaintenanceActivity;
import com.prisavel.app.car.app.CheckFakeActivity;
import com.prisavel.app.car.app.CordovaWebActivity;
import com.prisavel.app.car.app.DriveHelperActivity;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.app.LoginActivity;
import com.prisavel.app.car.app.NotificationCenterActivity2;
import com.prisavel.app.car.app.WorriesFreeActivity;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.util.OpenLocalMapUtils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class FunctionAdapter extends BaseAdapter {
    /**
     * Filled once in the constructor and never changed afterwards, so tile positions stay fixed.
     */
    private List<FunctionBean> functionBeanList = new ArrayList<>();
    /**
     * Starts expanded, so all eleven tiles show until changeExpand is called.
     */
    private boolean isExpand = true;

    private AccountService accountService;
    private NotificationService notificationService;

    public FunctionAdapter() {
        // Icons and names are paired by index. The icon array must be at least as long as the name
        // array, or the loop below throws ArrayIndexOutOfBoundsException.
        @DrawableRes int []functionIcon = {R.drawable.ic_sign_in, R.drawable.ic_vehicle_monitoring,
                R.drawable.ic_drive_navigation, R.drawable.ic_maintenance_pioneer,
                R.drawable.ic_repair_remind, R.drawable.ic_maintenance_remind,
                R.drawable.ic_surround_resource, R.drawable.ic_status_notification,
                R.drawable.ic_bind_device, R.drawable.ic_antifake_search,
                R.drawable.ic_commerce_point};

        String []functionNames = {"签到", "车辆监控", "行车助手", "维保预约", "维修提醒", "保养提醒", "行车导航",
                "状态通知", "绑定终端", "防伪查询", "商业网点"};

        for(int i = 0; i < functionNames.length; i++) {
            functionBeanList.add(new FunctionBean(functionIcon[i], functionNames[i]));
        }

        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * Flips the state, redraws the grid and returns the new state, so the caller can update its
     * toggle control.
     */
    public boolean changeExpand() {
        isExpand = !isExpand;
        notifyDataSetChanged();
        return isExpand;
    }

    @Override
    public int getCount() {
        // When collapsed only positions 0–3 are shown, so badges at positions 4, 5 and 7 are never
        // queried.
        return isExpand? functionBeanList.size():4;
    }

    @Override
    public Object getItem(int position) {
        return functionBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The Holder is kept in the view tag so that recycled tiles skip findViewById.
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_function, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.icon.setImageResource(functionBeanList.get(position).iconResource);
        holder.tvName.setText(functionBeanList.get(position).functionName);

        // Badges appear only for a logged-in user. Every other path hides the count, so a recycled
        // tile never keeps a stale number.
        if(accountService.currentUser() != null) {
            MessageInfoType []types = null;
            // Position 4 counts failure alerts, position 5 counts maintenance alerts, and position
            // 7 counts all message types. Other tiles have no badge.
            switch (position) {
                case 4:
                    types = new MessageInfoType[] {MessageInfoType.FailureAlert}; break;
                case 5:
                    types = new MessageInfoType[] {MessageInfoType.MaintenanceAlert}; break;
                case 7:
                    types = MessageInfoType.getAllMsgType(); break;
                default:
                    types = null; break;
            }

            if(types != null) {
                // The count is read on every bind, so it stays current each time the grid redraws.
                // For example, 150 unread shows "99+" and 7 shows "7".
                long num = notificationService.getUnReadCount(accountService.getAccountNumSmartly(), types);
                if(num > 0) {
                    holder.tvNum.setVisibility(View.VISIBLE);
                    holder.tvNum.setText(num > 99? "99+": String.valueOf(num));
                } else {
                    holder.tvNum.setVisibility(View.GONE);
                }
            } else {
                holder.tvNum.setVisibility(View.GONE);
            }
        } else {
            holder.tvNum.setVisibility(View.GONE);
        }


        // A new listener is set on each bind because the final position is captured. This replaces
        // any listener from the tile's earlier position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (position) {
                    case 0: LoginActivity.openLoginAfter(v.getContext(),
                            CordovaWebActivity.getStartIntent(v.getContext(), Const.getSignInUrl())); break;
                    case 1: LoginActivity.openLoginAfter(v.getContext(),
                            new Intent(v.getContext(), WorriesFreeActivity.class)); break;
                    // Positions 2 and 9 start their activity directly, without the openLoginAfter
                    // wrapper.
                    case 2: v.getContext().startActivity(new Intent(v.getContext(), DriveHelperActivity.class)); break;
                    case 3: LoginActivity.openLoginAfter(v.getContext(),
                            CordovaWebActivity.getStartIntent(v.getContext(), Const.getMaintenancePioneer())); break;
                    case 4: LoginActivity.openLoginAfter(v.getContext(),
                            new Intent(v.getContext(), FailureAlertActivity.class)); break;
                    case 5: LoginActivity.openLoginAfter(v.getContext(),
                            new Intent(v.getContext(), CarMaintenanceActivity.class)); break;
                    // Every argument passed here is null.
                    case 6: OpenLocalMapUtils.openLocalMapRoute(v.getContext(), null, null, null, null, null, null); break;
                    case 7: LoginActivity.openLoginAfter(v.getContext(),
                            new Intent(v.getContext(), NotificationCenterActivity2.class)); break;
                    case 8: LoginActivity.openLoginAfter(v.getContext(),
                            new Intent(v.getContext(), BindDeviceActivity.class)); break;
                    case 9: v.getContext().startActivity(new Intent(v.getContext(), CheckFakeActivity.class)); break;
                    case 10: LoginActivity.openLoginAfter(v.getContext(),
                            CordovaWebActivity.getStartIntent(v.getContext(), Const.getFacilitatorUrl())); break;
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the tile's icon, name and badge views, found once per inflated view.
     */
    private class Holder {
        ImageView icon;
        TextView tvName;
        TextView tvNum;

        public Holder(View itemView) {
            icon = (ImageView) itemView.findViewById(R.id.icon);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvNum = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    /**
     * An immutable pair of a drawable resource and a display name for one tile.
     */
    private static class FunctionBean {
        private @DrawableRes int iconResource;
        private String functionName;

        FunctionBean(@DrawableRes int iconResource, String functionName) {
            this.iconResource = iconResource;
            this.functionName = functionName;
        }
    }
}
