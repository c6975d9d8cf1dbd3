/*
 * Static helpers that check the signed-in account's devices: whether a device has a given service
 * switched on, whether the account counts as bound, and, when it is not, a full-screen dialog that
 * leads to the device-binding screen. checkBind() stores the listener in a static field and opens
 * the dialog through show(). The dialog's buttons and the back key report to that listener. One
 * dialog is held at a time, and each show() closes the previous one if it is still visible.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindDeviceActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.Iterator;
import java.util.Map;

/**
 * 检查用户是否绑定设备的dialog
 */
public class CheckBindView {

    /**
     * Holds the dialog last built by show(); dismiss() and the button handlers close the one
     * stored here.
     */
    private static Dialog dialog;
    /**
     * Replaced on each checkBind() call, so only the latest caller hears about the dialog's
     * buttons.
     */
    private static OnBindListener mOnBindListener;

    /**
     * 查询设备是否开通了指定的服务，deviceSN为空时检查所有设备
     */
    public static boolean checkOpenObdService(String deviceSN, int serviceInt) {
        // Stops at the first matching device that has the service switched on. With no current
        // user or no roles, the result is false.
        boolean result = false;
        Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        if (account != null && account.getRoles() != null && !account.getRoles().isEmpty()) {
            Map<Device, Account.Role> deviceAccountMap = account.getRoles();
            for (Device device : deviceAccountMap.keySet()) {
                // An empty deviceSN matches every device; otherwise only the device whose id
                // equals it matches.
                if (TextUtils.isEmpty(deviceSN) || deviceSN.equals(device.getDeviceId())) {
                    if (openService(device.getCarOpenService(), serviceInt)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static boolean openService(String carOpertService, int serviceInt) {
        boolean result = false;
        // The service string is a comma-separated list of flags, indexed from 0 by serviceInt. It
        // must contain a comma and must not start with one, so a single flag such as "1" gives
        // false. Example: "1,0,1" with serviceInt 2 splits into [1, 0, 1] and returns true; with
        // serviceInt 1 it returns false.
        if (!TextUtils.isEmpty(carOpertService) && !carOpertService.startsWith(",") && carOpertService.contains(",")) {
            String[] service = carOpertService.split(",");
            // An index past the end gives false. split() drops trailing empty parts, so "1,0," has
            // only two entries.
            if (service.length > serviceInt) {
                result = "1".equals(service[serviceInt]);
            }
        }
        return result;
    }

    public static boolean isBind(final Activity activity) {
        boolean isBindLocal;
        Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        if (account == null) {
            isBindLocal = false;
        } else {
            // Refreshes the bound-car data on a background task. That task is not awaited, so the
            // checks below use the roles the account holds at this moment.
            new ApiInvocationTask<String, Void>(activity) {

                @Override
                protected Void doInBackgroundInternal(String... params) {
                    AndroidApplication.getApplication().getService(CarManageService.class).getBindCar(params[0]);
                    return null;
                }
            }.disableLoadingView(false).execute(account.getAccountNum());

            // An account with no roles counts as not bound.
            if (account.getRoles() == null || account.getRoles().size() == 0) {
                isBindLocal = false;
            } else {
                // 只要有一台设备是Etc角色就视为未绑定
                Map<Device, Account.Role> map = account.getRoles();
                // Starts true and turns false at the first device with the Etc role, so the order
                // of devices does not change the result.
                boolean decide = true;
                Iterator<Device> iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    if (map.get(device) == Account.Role.Etc) {
                        decide = false;
                        break;
                    }
                }
                isBindLocal = decide;
            }
        }
        return isBindLocal;
    }

    public static boolean checkBind(Activity activity, OnBindListener onBindListener) {
        boolean isOk = false;
        mOnBindListener = onBindListener;
        // When the account is not bound, the dialog opens and false returns at once; the caller
        // learns what the user chose through the listener.
        if (!isBind(activity)) {
            show(activity);

        }else{
            isOk =true;
        }
        return isOk;
    }

    public static void show(final Context context) {
        // A dialog still on screen is closed before the field is replaced, so this class shows at
        // most one at a time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new Dialog(context, R.style.Dialog_Fullscreen);// 创建自定义样式dialog
        // Touches outside the dialog do not close it; the buttons and the back key still do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.binddialog);
        dialog.show();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only when the key is released, so one press calls onBack() once. Returning
                // false leaves the dialog's normal back handling in place.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mOnBindListener != null) {
                        mOnBindListener.onBack();
                    }
                }
                return false;
            }
        });

        dialog.findViewById(R.id.btn_bind_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The binding screen starts before the dialog closes and before onGotoBind() runs.
                Intent intent = new Intent(context, BindDeviceActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
                if (mOnBindListener != null) {
                    mOnBindListener.onGotoBind();
                }
            }
        });

        dialog.findViewById(R.id.btn_bind_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBindListener != null) {
                    mOnBindListener.onCancel();
                }
                dialog.dismiss();
            }
        });

    }

    public static void dismiss() {
        // Does nothing if show() has never run.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 绑定回调接口
     */
    public interface OnBindListener {

        public void onGotoBind();

        public void onGotoBuy();

        public void onBack();

        public void onCancel();
    }
}
