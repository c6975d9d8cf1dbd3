/*
 * Logs a user into a server account and, on success, opens the customer contact screen. A click
 * reads the user and password fields, ignores fast repeated taps and rejects empty input.
 * Otherwise it runs ServiceLoginCRMService.login in an ApiInvocationTask. Success shows a toast
 * and replaces this screen; failure shows the server's message. Each resume refills the user field
 * from the "sp_crm" preferences.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FileUtil;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;

public class ServerLoginActivity extends HeaderActivity {

	private EditText user, password;
	private Button login;
	private String userName, pwd;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_server);
		setTitle(R.string.login_server);
		user = (EditText) findViewById(R.id.editText_login_user_server);
		password = (EditText) findViewById(R.id.editText_login_password_server);
		login = (Button) findViewById(R.id.btn_login_server);
		onLogin();
	}

	private void onLogin() {
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns early on a second tap shortly after the first, so one tap does not start
				// two login tasks.
				if (FileUtil.isFastClick()) {
					return;
				}
				userName = user.getText().toString();
				pwd = password.getText().toString();
				if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
					Toast.makeText(ServerLoginActivity.this,
							R.string.null_user, Toast.LENGTH_SHORT).show();
				} else {
					trueLogin(userName, pwd);
				}
			}
		});
	}

	private void trueLogin(final String account, final String pass) {
		new ApiInvocationTask<Void, Void>(this) {
			@Override
			protected Void doInBackgroundInternal(Void... voids) {
				// Runs off the main thread; any failure is routed to onInvocationFailed instead of
				// onPostExecuteInternal.
				AndroidApplication
						.getApplication()
						.getService(ServiceLoginCRMService.class)
						.login(account, pass);
				return null;
			}

			@Override
			protected void onPostExecuteInternal(Void aVoid) {
				super.onPostExecuteInternal(aVoid);
				Toast.makeText(ServerLoginActivity.this,
						R.string.server_login_success, Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(ServerLoginActivity.this,
						CustomerContactActivity.class);
				startActivity(intent);
				// Finishing removes the login screen from the back stack, so back from the contact
				// screen does not return here.
				finish();
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		}.disableLoadingView(true).execute();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so any text typed in the user field is replaced with the stored
		// name, or cleared when none is stored.
		checkUserName();
		super.onResume();
	}

	private void checkUserName() {
		String localUser = MySharedPreferences.getSharedPreferences(null,
				"sp_crm").getString(
				"service_user_name", "");
		user.setText(localUser);
	}

}
