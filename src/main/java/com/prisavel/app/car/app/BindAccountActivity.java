/*
 * Binds a social-platform login to an existing app account. A caller starts this screen through
 * actionStart, passing the platform, uid, access token and WeChat openid as extras, and waits for
 * a result under REQUEST_CODE. The typed account and password, those extras and a numeric auth
 * type derived from the platform go to AccountService.login on a background ApiInvocationTask. A
 * non-null Account causes the login type and account number to be saved to preferences, RESULT_OK
 * to be set and the screen to finish. A null account or a failed call only shows a toast and
 * leaves the form open.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class BindAccountActivity extends HeaderActivity {
    /**
     * Sent with startActivityForResult in actionStart, so callers compare against this value in
     * their onActivityResult.
     */
    public static final int REQUEST_CODE = 0x295;

    /**
     * Intent extra keys written by actionStart and read back from getIntent() in the login click
     * handler, so both sides must use the same constant.
     */
    private static final String PARAM_SHARE_MEDIA = "param_share_media";
    private static final String PARAM_UID = "param_uid";
    private static final String PARAM_ACCESS_TOKEN = "param_access_token";
    private static final String PARAM_WECHAT_OPENID = "param_wechat_openid";

    private EditText etAccount;
    private EditText etPwd;
    private CheckBox cbShowPwd;
    private TextView tvRetrieve;
    private Button btnLogin;
    /**
     * The "ACCOUNT" preferences are read in onCreate to prefill the account field and written
     * after a successful login, so the next visit is prefilled.
     */
    SharedPreferences accountSp;

    /**
     * Needs an Activity because it calls startActivityForResult; the SHARE_MEDIA enum travels as a
     * Serializable extra and is read back with getSerializableExtra.
     */
    public static void actionStart(Activity context, SHARE_MEDIA share_media, String uid, String accessToken, String wechatOpenId) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra(PARAM_SHARE_MEDIA, share_media);
        intent.putExtra(PARAM_UID, uid);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_WECHAT_OPENID, wechatOpenId);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        setTitle("登录绑定");
        etAccount = (EditText) findViewById(R.id.et_account);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        accountSp = MySharedPreferences.getSharedPreferences(null, "ACCOUNT");
        if (accountSp != null) {
            etAccount.setText(MySharedPreferences.getSharedPreferences(null, "ACCOUNT").getString("account", ""));
        }
        // When a remembered account was filled in, focus moves to the password field so the user
        // only has to type the password.
        if (!TextUtils.isEmpty(etAccount.getText())) {
            etPwd.requestFocus();
        }
        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the input type moves the cursor, so both branches put the selection
                // back at the end of the current text.
                if (isChecked) {
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    etPwd.setSelection(etPwd.length());
                } else {
                    etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etPwd.setSelection(etPwd.length());
                }
            }
        });
        tvRetrieve = (TextView) findViewById(R.id.tv_retrieve);
        tvRetrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BindAccountActivity.this, ResetPwdActivity.class));
            }
        });

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = etAccount.getText().toString();
                final String pwd = etPwd.getText().toString();
                // The account is checked before the password, so a tap shows at most one toast,
                // naming the first empty field.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(BindAccountActivity.this, R.string.hint_name_or_phone, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(BindAccountActivity.this, R.string.user_password, Toast.LENGTH_SHORT).show();
                } else {
                    SHARE_MEDIA share_media = (SHARE_MEDIA) getIntent().getSerializableExtra(PARAM_SHARE_MEDIA);
                    // Auth type sent to login is 1 for WEIXIN, 2 for QQ and 0 for any other
                    // platform; for example a launch with SHARE_MEDIA.QQ sends 2.
                    int authType =0;
                    if (share_media.equals(SHARE_MEDIA.WEIXIN)){
                        authType =1 ;
                    }else if (share_media.equals(SHARE_MEDIA.QQ)){
                        authType =2 ;
                    }
                    // Copied into a final local so the anonymous task below can capture it.
                    final int finalAuthType = authType;
                    final String uid = getIntent().getStringExtra(PARAM_UID);
                    final String accessToken = getIntent().getStringExtra(PARAM_ACCESS_TOKEN);
                    final String wechatOpenId = getIntent().getStringExtra(PARAM_WECHAT_OPENID);
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                        ApiInvocationTask<Void, Account> task = new ApiInvocationTask<Void, Account>(BindAccountActivity.this) {

                            @Override
                            protected Account doInBackgroundInternal(Void... params) {
                                // Runs off the UI thread, and its result goes to
                                // onPostExecuteInternal, which treats a null Account as a failed
                                // login.
                                Account accountObj = AndroidApplication.getApplication().getService(AccountService.class).login(account, pwd,finalAuthType,uid,accessToken,wechatOpenId);
                                return accountObj;
                            }

                            @Override
                            protected void onPostExecuteInternal(Account account) {
                                super.onPostExecuteInternal(account);
                                if (account == null) {
                                    Toast.makeText(BindAccountActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                } else {
                                    // On success, login type 1 is written to the "suneeedev"
                                    // preferences. The account number returned by the server, not
                                    // the typed text, is saved to "ACCOUNT".
                                    SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null, "suneeedev");
                                    SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
                                    loginTypeEditor.putInt("pref_lase_login_type", 1);
                                    MySharedPreferences.preferencesCommit(loginTypeEditor);
                                    SharedPreferences.Editor accountEditor = accountSp.edit();
                                    accountEditor.putString("account", account.getAccountNum());
                                    MySharedPreferences.preferencesCommit(accountEditor);
                                    Toast.makeText(BindAccountActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                    // The result is set before finish() so the activity that
                                    // called actionStart receives RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }

                            @Override
                            protected void onInvocationFailed(String status, String message) {
                                super.onInvocationFailed(status, message);
                                Toast.makeText(BindAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        };
                        task.execute();
                    } else {
                        Toast.makeText(BindAccountActivity.this, R.string.null_user, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });
    }

}
