/*
 * Static helpers that make sure a user is signed in before an action goes ahead. checkLogin()
 * stores the listener and the update flag in static fields. If currentUser() returns an account,
 * it goes straight to the post-login step; otherwise show() opens a full-screen login dialog.
 * Password login, third-party sign-in through the social SDK, and a result passed to
 * onActivityResult() all end in the same step: close the dialog, then either refresh the bound-car
 * data with updateInfo() before reporting loginSuccess(), or report loginSuccess() at once.
 * Because all state is static, each new checkLogin() call replaces the listener and flag of any
 * earlier one.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.BindOrRegisterActivity;
import com.prisavel.app.car.app.RegisterActivity;
import com.prisavel.app.car.app.ResetPwdActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 检查用户是否登陆的dialog
 */
public class CheckLoginView {

    /**
     * The dialog from the latest show(); every dismissal path closes the one stored here.
     */
    private static Dialog dialog;
    private static OnLoginListener mOnLoginListener;
    /**
     * When true, the post-login step runs updateInfo() first. It is set on each checkLogin() call
     * and read by every login path, including those that finish later on background tasks.
     */
    private static boolean isUpdateInfo;
    private static AccountService accountService;
    private static Account account;
    /**
     * Also refreshes the accountService and account fields as a side effect. The context must be
     * an Activity, or the cast throws ClassCastException.
     */
    private static boolean isLogin(Context context) {
        accountService = ((AndroidApplication) ((Activity) context).getApplication()).getService(AccountService.class);
        account = accountService.currentUser();
        return account != null;
    }
    /**
     * Set true by show() and set false by dissmiss() and the two login-success paths; ifIsShow()
     * reports it.
     */
    private static boolean isShow = false;
    public static void checkLogin(final Activity context, OnLoginListener onLoginListener) {
        // By default, account data is refreshed after login.
        checkLogin(context, onLoginListener, true);
    }

    public static void checkLogin(final Activity context, OnLoginListener onLoginListener, boolean isUpdateInfo) {
        mOnLoginListener = onLoginListener;
        CheckLoginView.isUpdateInfo = isUpdateInfo;
        if (!isLogin(context)) {
            show(context);
        } else {
            if (isUpdateInfo) {
                updateInfo(context);
            } else {
                if (mOnLoginListener != null) {
                    mOnLoginListener.loginSuccess();
                }
            }
        }
    }

    private static void updateInfo(final Activity activity) {

        // Fetches the bound-car data on a background task. loginSuccess() is called only after
        // that task returns, so listeners run after the fetch.
        new ApiInvocationTask<Void, Void>(activity) {

            @Override
            protected Void doInBackgroundInternal(Void... params) {
                String accountNum = AndroidApplication.getApplication().getService(AccountService.class)
                        .getAccountNumSmartly();
                AndroidApplication.getApplication().getService(CarManageService.class).getBindCar(accountNum);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void result) {
                super.onPostExecuteInternal(result);
                if (mOnLoginListener != null) {
                    mOnLoginListener.loginSuccess();
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // Only status "-1" shows a message. On any failure loginSuccess() is not called,
                // so the listener hears nothing.
                if (status.equals("-1")) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public static void show(final Activity activity) {
        // The ACCOUNT preferences keep the last account number, which fills in the account field.
        final SharedPreferences sp = activity.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);

        dialog = new Dialog(activity, R.style.Dialog_Fullscreen);// 创建自定义样式dialog
        // Keeps the keyboard hidden at first and lets the window resize when the keyboard opens.
        dialog.getWindow().setSoftInputMode(

                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.logindialog);
        dialog.show();
        isShow = true;
        final EditText edit_account = (EditText) dialog.findViewById(R.id.edit_dialog_account);
        final EditText edit_password = (EditText) dialog.findViewById(R.id.edit_dialog_password);
        if (sp != null) {
            edit_account.setText(sp.getString("account", ""));
        }
        // When an account is filled in, focus moves to the password field.
        if (!TextUtils.isEmpty(edit_account.getText())) {
            edit_password.requestFocus();
        }
        // Runs on every dismissal, including the one after a successful login. onBack() is sent
        // only if currentUser() still returns null at that point.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnLoginListener != null && !isLogin(activity)) {
                    mOnLoginListener.onBack();
                }
            }
        });
        dialog.findViewById(R.id.btn_dialog_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = edit_account.getText().toString();
                final String password = edit_password.getText().toString();
                // The account is checked before the password, so when both are empty only the
                // account hint is shown.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(activity, R.string.hint_name_or_phone, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(activity, R.string.user_password, Toast.LENGTH_SHORT).show();
                } else {
                    new ApiInvocationTask<String, Account>(activity) {
                        @Override
                        protected Account doInBackgroundInternal(String... params) {
                            // Runs off the main thread. The four null arguments are the
                            // third-party fields that onOtherLoginAuth() fills in.
                            return ((AndroidApplication) activity.getApplication()).getService(AccountService.class)
                                    .login(account, password, null, null, null, null);

                        }

                        @Override
                        protected void onPostExecuteInternal(Account account) {
                            super.onPostExecuteInternal(account);
                            // This account is the Account result, which hides the typed string of
                            // the same name. A null result without a failure status gets a toast
                            // and no listener call.
                            if (account == null) {
                                Toast.makeText(activity, "登录失败", 0).show();
                            } else {
                                Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                                // Records login type 1 in a separate preferences file; the
                                // third-party path writes the same value.
                                SharedPreferences loginType = MySharedPreferences
                                        .getSharedPreferences(null, "suneeedev");
                                SharedPreferences.Editor loginEditor = loginType.edit();
                                loginEditor.putInt("pref_lase_login_type", 1);
                                MySharedPreferences.preferencesCommit(loginEditor);
                                // Remembers the account number the server returned, not the typed
                                // text, so the next dialog fills in that number.
                                if (sp != null) {
                                    sp.edit().putString("account", account.getAccountNum()).apply();
                                }
                                // Errors from dismiss() are caught so the post-login step still
                                // runs; if dismiss() throws, isShow stays true.
                                try {
                                    dialog.dismiss();
                                    isShow = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (isUpdateInfo) {
                                    updateInfo(activity);
                                } else {
                                    if (mOnLoginListener != null) {
                                        mOnLoginListener.loginSuccess();
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onInvocationFailed(String status, final String message) {
                            super.onInvocationFailed(status, message);
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            // loginFail() is posted to the UI thread, while the toast above is
                            // shown directly.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOnLoginListener != null) {
                                        mOnLoginListener.loginFail(message);
                                    }
                                }
                            });
                        }
                    }.execute();
                }
            }
        });
        dialog.findViewById(R.id.btn_dialog_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener, if set, is told before the register page opens.
                if (mOnLoginListener != null) {
                    mOnLoginListener.ResetPwdCall();
                }
                // The login dialog is not closed here and stays behind the register screen.
                Intent intent = new Intent(activity, RegisterActivity.class);
                activity.startActivity(intent);
            }
        });
        dialog.findViewById(R.id.btn_dialog_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnLoginListener != null) {
                    mOnLoginListener.ResetPwdCall();
                }
                Intent intent = new Intent(activity, ResetPwdActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Fetches the platform profile through the social SDK. If the app already holds an
     * authorisation for that platform, it is deleted first and the profile is requested only after
     * the delete completes.
     */
    private static void getPlatformInfo(final Activity activity, SHARE_MEDIA platform) {
        final UMAuthListener getPlatformInfoListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // A completed profile request passes the returned map to onOtherLoginAuth().
                onOtherLoginAuth(activity, share_media, map);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                // A failed profile request only shows the error text.
                Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
            }
        };
        if (UMShareAPI.get(activity).isAuthorize(activity, platform)) {
            UMShareAPI.get(activity).deleteOauth(activity, platform, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    UMShareAPI.get(activity).getPlatformInfo(activity, share_media, getPlatformInfoListener);
                }

                // If the delete fails or is cancelled, no profile request follows.
                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        } else {
            UMShareAPI.get(activity).getPlatformInfo(activity, platform, getPlatformInfoListener);
        }
    }

    private static void onOtherLoginAuth(final Activity activity, final SHARE_MEDIA share_media, final Map<String, String> map) {
        // Platform code sent to the server: the WEIXIN constant gives 1, QQ gives 2, any other
        // platform 0.
        int authType = 0;
        if (share_media.equals(SHARE_MEDIA.WEIXIN)) {
            authType = 1;
        } else if (share_media.equals(SHARE_MEDIA.QQ)) {
            authType = 2;
        }
        final int finalAuthType = authType;

        new ApiInvocationTask<Void, Void>(activity) {
            @Override
            protected Void doInBackgroundInternal(Void... voids) {
                // First asks the server about this third-party account. The openid is sent only
                // for authType 1.
                AndroidApplication.getApplication().getService(AccountService.class).checkBindAuthAccount(finalAuthType, map.get("uid"), finalAuthType == 1 ? map.get("openid") : null);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                // A second task logs in with uid, accessToken and, for authType 1, openid, but
                // only after the check above succeeds.
                new ApiInvocationTask<Void, Account>(activity) {
                    @Override
                    protected Account doInBackgroundInternal(Void... voids) {
                        Account account1 = AndroidApplication.getApplication().getService(AccountService.class).login(null, null, finalAuthType, map.get("uid"), map.get("accessToken"), finalAuthType == 1 ? map.get("openid") : null);
                        return account1;
                    }

                    @Override
                    protected void onPostExecuteInternal(Account data) {
                        super.onPostExecuteInternal(data);
                        if (data == null) {
                            Toast.makeText(activity, "登录发生错误！", Toast.LENGTH_SHORT).show();
                        } else {
                            // Records the same login type as password login, and stores the
                            // account number through MySharedPreferences rather than the
                            // activity's own preferences.
                            SharedPreferences loginTypeSharedPreferences = MySharedPreferences.getSharedPreferences(null, "suneeedev");
                            SharedPreferences.Editor loginTypeEditor = loginTypeSharedPreferences.edit();
                            loginTypeEditor.putInt("pref_lase_login_type", 1);
                            MySharedPreferences.preferencesCommit(loginTypeEditor);
                            SharedPreferences login = MySharedPreferences.getSharedPreferences(null, "ACCOUNT");
                            SharedPreferences.Editor loginEditor = login.edit();
                            loginEditor.putString("account", data.getAccountNum());
                            MySharedPreferences.preferencesCommit(loginEditor);
                            Toast.makeText(activity, R.string.login_ok, Toast.LENGTH_SHORT).show();
                            // Same close-then-continue step as the password login.
                            try {
                                dialog.dismiss();
                                isShow = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (isUpdateInfo) {
                                updateInfo(activity);
                            } else {
                                if (mOnLoginListener != null) {
                                    mOnLoginListener.loginSuccess();
                                }
                            }
                        }
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // 状态码2021时跳转到绑定或注册页面
                if ("2021".equals(status)) {
                    // Profile fields from the map go to the bind-or-register screen; a key missing
                    // from the map is passed as null.
                    BindOrRegisterActivity.actionStart(activity, share_media, map.get("screen_name"),map.get("profile_image_url"),map.get("uid"),map.get("accessToken"), map.get("openid"));
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Handles the result of a screen started with request code 660. On RESULT_OK the login dialog
     * closes and the usual post-login step runs; any other code or result is ignored.
     */
    public static void onActivityResult(final Activity context, int requestCode,
                                        int resultCode, Intent data) {
        if (requestCode == 660
                && resultCode == Activity.RESULT_OK) {
            CheckLoginView.dissmiss();
            if (isUpdateInfo) {
                updateInfo(context);
            } else {
                if (mOnLoginListener != null) {
                    mOnLoginListener.loginSuccess();
                }
            }
        }
    }

    public static void dissmiss() {
        // A null dialog throws inside the try and is only logged. isShow becomes false only when
        // dismiss() returns normally.
        try {
            dialog.dismiss();
            isShow = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean ifIsShow() {
        return isShow;
    }

    public static boolean isNumeric(String str)
    {
        // Scans from the last character backwards. Returns true once the index drops below 0, or
        // false at the first non-digit. Example: "123" gives true, "12a" gives false at index 2,
        // and "" gives true at once. Character.isDigit also accepts non-ASCII digits, and a null
        // string throws NullPointerException.
        int i = str.length();

        do
        {
            if (--i < 0)
            {
                return true;
            }
        }
        while (Character.isDigit(str.charAt(i)));

        return false;
    }

    /**
     * 登录回调接口
     */
    public interface OnLoginListener {
        //登陆成功
        public void loginSuccess();

        //取消登陆
        public void onBack();

        //登录失败
        public void loginFail(String msg);

        //跳到注册或找回密码页面前调用
        public void ResetPwdCall();

    }
}
