/*
 * Registers a new phone account together with a third-party sign-in identity on one screen, then
 * logs the user in. actionStart packs the platform, uid, access token and WeChat openid into
 * Intent extras and starts the screen for a result. The register button reads those extras back,
 * maps the platform to an auth type and sends them with the phone, password, SMS code and
 * invitation code. On success the screen sets RESULT_OK, logs in with the same phone and password
 * and returns to the main activity. The code button requests an SMS code and starts a 60-second
 * countdown held in handler.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class RegisterAndBindActivity extends HeaderActivity {

    /**
     * Request code that actionStart passes to startActivityForResult, so the caller can recognise
     * this screen's result.
     */
    public static final int REQUEST_CODE = 662;

    private EditText etAccount;
    private EditText etPwd;
    private CheckBox cbShowPwd;
    private EditText etIdentifyCode;
    private TextView tvGetIdentifyCode;
    private EditText etInviteCode;
    private Button btnRegister;

    /**
     * Intent extra keys that actionStart writes and the register button reads back.
     */
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_WECHAT_OPENID = "param_wechat_openid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";

    SharedPreferences accountSp;

    /**
     * Takes an Activity because the screen is started for a result, which is RESULT_OK after a
     * successful registration.
     */
    public static void actionStart(Activity context, SHARE_MEDIA share_media, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, RegisterAndBindActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, share_media);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_bind);
        setTitle("注册绑定");
        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        accountSp = MySharedPreferences.getSharedPreferences(null, "ACCOUNT");

        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the password is shown as plain text; when unchecked, masked text
                // entry is restored. Both branches then put the cursor at the end of the text.
                if (isChecked) {
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    etPwd.setSelection(etPwd.length());
                } else {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etPwd.setSelection(etPwd.length());
                }
            }
        });

        etIdentifyCode = (EditText) findViewById(R.id.et_identify_code);

        tvGetIdentifyCode = (TextView) findViewById(R.id.tv_get_identify_code);
        tvGetIdentifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code is requested only for a non-empty, 11-digit number. The button is
                // disabled and the countdown starts before the request is sent, and the button
                // stays disabled until the countdown ends even if the request fails.
                if (TextUtils.isEmpty(etAccount.getText())) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_phone_num,
                            Toast.LENGTH_SHORT).show();
                }else if (etAccount.getText().length() == 11 && TextUtils.isDigitsOnly(etAccount.getText()))
                {
                    tvGetIdentifyCode.setEnabled(false);
                    handler.sendEmptyMessage(0);
                    new ApiInvocationTask<Void, Void>(RegisterAndBindActivity.this) {
                        @Override
                        protected Void doInBackgroundInternal(Void... voids) {
                            // Type 2 is passed here, where RegisterActivity passes 0; reaching
                            // onPostExecuteInternal is what counts as success.
                            AndroidApplication.getApplication().getService(AccountService.class).issueAuthCode(etAccount.getText().toString(), 2);
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(Void aVoid) {
                            super.onPostExecuteInternal(aVoid);
                            Toast.makeText(RegisterAndBindActivity.this,R.string.code_ok, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void onInvocationFailed(String apiName, String statusMessage) {
                            super.onInvocationFailed(apiName, statusMessage);
                            Toast.makeText(RegisterAndBindActivity.this,statusMessage, Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                }
                else {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        etInviteCode = (EditText) findViewById(R.id.et_invite_code);

        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same phone rule as the code button, then requires a non-empty password
                // and code. Unlike RegisterActivity, there is no password length check, and the
                // invitation code is sent as entered.
                final String account = etAccount.getText().toString();
                final String pwd = etPwd.getText().toString();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.null_phone_num,
                            Toast.LENGTH_SHORT).show();
                }else if (account.length() == 11 && TextUtils.isDigitsOnly(account))
                {
                    if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(RegisterAndBindActivity.this, R.string.null_password,
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (TextUtils.isEmpty(etIdentifyCode.getText())) {
                        Toast.makeText(RegisterAndBindActivity.this, R.string.null_code,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Maps the platform from the Intent to the auth type sent to the server:
                        // WEIXIN gives 1, QQ gives 2, and any other platform leaves 0.
                        SHARE_MEDIA share_media = (SHARE_MEDIA) getIntent().getSerializableExtra(PARAM_SHARE_MEDIA);
                        int authType = 0;
                        if (share_media.equals(SHARE_MEDIA.WEIXIN)) {
                            authType = 1;
                        } else if (share_media.equals(SHARE_MEDIA.QQ)) {
                            authType = 2;
                        }
                        final int finalAuthType = authType;
                        final String uid = getIntent().getStringExtra(PARAM_UID);
                        final String accessToken = getIntent().getStringExtra(PARAM_ACCESS_TOKEN);
                        final String wechatOpenId = getIntent().getStringExtra(PARAM_WECHAT_OPENID);
                        new ApiInvocationTask<Void, Void>(RegisterAndBindActivity.this) {
                            @Override
                            protected Void doInBackgroundInternal(Void... voids) {
                                AndroidApplication.getApplication().getService(AccountService.class)
                                        .register(account, pwd, etIdentifyCode.getText().toString(),
                                                etInviteCode.getText().toString(), finalAuthType,
                                                uid, accessToken, wechatOpenId);
                                return null;
                            }

                            @Override
                            protected void onPostExecuteInternal(Void aVoid) {
                                super.onPostExecuteInternal(aVoid);
                                Toast.makeText(RegisterAndBindActivity.this,R.string.register_ok, Toast.LENGTH_SHORT).show();
                                // The result is set before the login starts, so it does not depend
                                // on the login succeeding.
                                setResult(RESULT_OK);
                                // Logs in with the phone number and password just registered, then
                                // returns to the main activity.
                                new ApiInvocationTask<String, Void>(RegisterAndBindActivity.this) {
                                    @Override
                                    protected Void doInBackgroundInternal(String... params) {
                                        AndroidApplication.getApplication().getService(AccountService.class)
                                                .login(account, pwd, null, null, null, null);
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecuteInternal(Void data) {
                                        AndroidApplication.backToMainActivity(RegisterAndBindActivity.this, false, false);
                                    }
                                }.disableLoadingView(false).execute();
                            }

                            @Override
                            protected void onInvocationFailed(String apiName, String statusMessage) {
                                super.onInvocationFailed(apiName, statusMessage);
                                Toast.makeText(RegisterAndBindActivity.this,statusMessage, Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }
                }
                else {
                    Toast.makeText(RegisterAndBindActivity.this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Resend countdown on the main thread. Each what==0 message decrements count, shows it on the
     * code button and schedules the next message one second later. Starting from 60, the first
     * message shows 59. When count reaches 0, the button is re-enabled and relabelled, and count
     * is reset to totalCount, ready for the next request.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        private int totalCount = 60;
        private int count = totalCount;

        // Accepts only positive values and restarts the countdown from the new total; zero or
        // negative values are ignored.
        public void setTotalCount(int count) {
            if (count > 0) {
                totalCount = count;
                this.count = totalCount;
            }
        }

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                tvGetIdentifyCode.setText(String.format(getString(R.string.resend), --count));
                if (count == 0) {
                    tvGetIdentifyCode.setEnabled(true);
                    tvGetIdentifyCode.setText(getResources().getString(R.string.get_code));
                    removeMessages(0);
                    count = totalCount;
                } else
                    sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

}
