/*
 * Shows a username and password login screen that can forward to a target screen once login
 * succeeds. openLoginAfter starts the target directly when a user is already signed in; otherwise
 * it opens this screen with the target stored as an extra. onCreate prefills the last account from
 * the ACCOUNT preferences, wires the show-password box and calls onLogin, onResetPwd and
 * onRegister to attach click handlers. A login click validates both fields, then calls
 * AccountService.login on a background task. On success afterLoginSuccess saves state, opens the
 * target, sets RESULT_OK and finishes. Of the social-auth callbacks, only onError shows a toast.
 */
package com.prisavel.app.car.app;

import android.content.Context;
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
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginActivity extends HeaderActivity implements View.OnClickListener, UMAuthListener {

    private EditText user;
    private EditText password;
    private Button login;
    private TextView register;
    private TextView resetRassword;
    /**
     * Error text for a failed login: it starts as the generic login_no string, is replaced by the
     * service's status message in the background task, and is shown in onPostExecuteInternal.
     */
    private String msg;
    private AndroidApplication app;
    private SharedPreferences sp;
    private CheckBox cbShowPwd;
    private static final String PARAM_LOGIN_AFTER_INTENT = "param_login_after_intent";

    /**
     * Intent to open after a successful login; null when the screen was started without one.
     */
    private Intent loginAfterIntent;

    /**
     * A non-null currentUser counts as signed in, so the target starts at once and no login screen
     * appears.
     */
    public static void openLoginAfter(Context context, Intent intent){
        Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        if(null == account){
            Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.putExtra(PARAM_LOGIN_AFTER_INTENT, intent);
            context.startActivity(loginIntent);
        }else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        app = (AndroidApplication) getApplication();
        user = (EditText) findViewById(R.id.editText_login_user);
        password = (EditText) findViewById(R.id.editText_login_password);
        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The cursor is put back at the end after each input type change, so switching
                    // visibility does not move it away from the typed text.
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password.setSelection(password.length());
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    password.setSelection(password.length());
                }
            }
        });
        resetRassword = (TextView) findViewById(R.id.reset_password);
        login = (Button) findViewById(R.id.btn_login);
        register = (TextView) findViewById(R.id.register);
        // The last successful account is read back here and written again in afterLoginSuccess.
        sp = getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE);
        msg = getString(R.string.login_no);
        if (sp != null) {
            user.setText(sp.getString("account", ""));
        }
        // With a prefilled username, focus goes straight to the password field.
        if (!TextUtils.isEmpty(user.getText())) {
            password.requestFocus();
        }
        loginAfterIntent = getIntent().getParcelableExtra(PARAM_LOGIN_AFTER_INTENT);
        // These calls only attach click listeners; nothing is sent until the user taps.
        onLogin();
        onResetPwd();
        onRegister();
    }

    public void onResetPwd() {
        resetRassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPwdActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onLogin() {
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userName = user.getText().toString();
                final String pwd = password.getText().toString();
                // The username check runs first, so with both fields empty only the username hint
                // appears.
                if (TextUtils.isEmpty(userName)) {
                    Toast.makeText(LoginActivity.this, R.string.hint_name_or_phone, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(LoginActivity.this, R.string.user_password, Toast.LENGTH_SHORT).show();
                } else {
                    new ApiInvocationTask<String, Account>(LoginActivity.this) {
                        @Override
                        protected Account doInBackgroundInternal(String... params) {
                            Account account = null;
                            try {
                                // The four trailing arguments are null for a username and password
                                // login. A null account with no exception leaves msg unchanged, so
                                // the last message is shown.
                                account = app.getService(AccountService.class).login(userName, pwd, null, null, null ,null);
                            } catch (ApiInvocationException e) {
                                msg = e.getInvocationStatus().getMessage();
                            }
                            return account;
                        }

                        @Override
                        protected void onPostExecuteInternal(Account data) {
                            super.onPostExecuteInternal(data);
                            if (null == data) {
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else {
                                // Only a non-null account counts as success.
                                afterLoginSuccess(userName);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    private void afterLoginSuccess(String userName){
        SharedPreferences loginTypeSp = MySharedPreferences.getSharedPreferences(null,
                "suneeedev");
        SharedPreferences.Editor loginTypeEditor = loginTypeSp.edit();
        // Records login type 1 before the account name is saved.
        loginTypeEditor.putInt("pref_lase_login_type", 1);
        MySharedPreferences.preferencesCommit(loginTypeEditor);
        sp.edit().putString("account", userName).apply();
        Toast.makeText(LoginActivity.this, R.string.login_ok, Toast.LENGTH_SHORT).show();
        // The target is started before finish, so the user lands on it instead of returning to the
        // caller.
        if(null != loginAfterIntent) startActivity(loginAfterIntent);
        setResult(RESULT_OK);
        finish();
    }

    public void onRegister() {
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    private void getPlatformInfo(SHARE_MEDIA platform) {

    }

    @Override
    public void onStart(SHARE_MEDIA platform) {

    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, final Throwable t) {
        // Shows the throwable's message as a short toast.
        Toast.makeText(this, t.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen when the activity started with request code 660 returns RESULT_OK.
        if (requestCode == 660 && resultCode == RESULT_OK) {
            finish();
        }
    }


}
