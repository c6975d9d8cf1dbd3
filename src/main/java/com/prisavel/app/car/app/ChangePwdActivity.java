/*
 * Checks the three password fields on the device and calls AccountService.changePassword on a
 * background thread only when all checks pass. onCreate finds the views and the service before
 * onFulfill sets the click listener, so the listener always finds them ready. The background step
 * returns null on success and the server's message on failure. onPostExecuteInternal uses that
 * return value to choose between showing the message and showing a success toast, then logging out
 * and going back to the main screen.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

/**
 * Changes the logged-in user's password (old password, new password twice); on success the user
 * is logged out and the app returns to the main screen, as ResetPwdActivity does for an update.
 */
public class ChangePwdActivity extends HeaderActivity {
	private EditText oldPassword, newPassword, newPasswordTwo;
	private Button fulfill;
	private AccountService accountService;
	/**
	 * Holds the server message from the last failed change. The background step writes it, and the
	 * post-execute step of the same task reads it.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		setTitle(R.string.update_pwd);
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		newPasswordTwo = (EditText) findViewById(R.id.new_pass_two);
		fulfill = (Button) findViewById(R.id.finish);
		accountService = ((AndroidApplication) getApplication())
				.getService(AccountService.class);
		// Runs after the views are found, because the listener reads them on every click.
		onFulfill();
	}

	public void onFulfill() {
		fulfill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String psdOld = oldPassword.getText().toString();
				String psdOne = newPassword.getText().toString();
				String psdTwo = newPasswordTwo.getText().toString();
				// The checks run in order and stop at the first failure: any empty field, then a
				// mismatch, then a new password shorter than six characters. For example, "abc12"
				// fails with length 5, while "abc123" passes.
				if (TextUtils.isEmpty(psdOld) || TextUtils.isEmpty(psdOne)
						|| TextUtils.isEmpty(psdTwo)) {
					Toast.makeText(ChangePwdActivity.this, R.string.null_password,
							Toast.LENGTH_SHORT).show();
				} else if (!psdOne.equals(psdTwo)) {
					Toast.makeText(ChangePwdActivity.this,
							R.string.disaccord_password, Toast.LENGTH_SHORT).show();
				} else if (psdOne.length() < 6) {
					Toast.makeText(ChangePwdActivity.this,
							R.string.wrong_password_tip, Toast.LENGTH_SHORT).show();
				} else {
					// params[0] is the old password and params[1] the new one, matching
					// execute(psdOld, psdOne) at the end of the block.
					new ApiInvocationTask<String, String>(ChangePwdActivity.this) {
						@Override
						protected String doInBackgroundInternal(String... params) {
							try {
								accountService.changePassword(params[0], params[1]);
								return null;
							} catch (ApiInvocationException e) {
								msg = e.getInvocationStatus().getMessage();
								return msg;
							}
						}

						@Override
						protected void onPostExecuteInternal(String data) {
							super.onPostExecuteInternal(data);
							// A null or empty result counts as success. Any other text is a server
							// message, and it is shown as it is.
							if (data != null && !data.equals("")) {
								Toast.makeText(ChangePwdActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ChangePwdActivity.this,
										R.string.set_pwd_ok, Toast.LENGTH_SHORT).show();
								// The old credentials are dropped: log out and go back to the
								// main screen.
								accountService.logout(ChangePwdActivity.this, false);
								AndroidApplication.backToMainActivity(ChangePwdActivity.this,
										true, false, false);
								// Finishing removes this form, so the password screen does not
								// stay behind the main screen after logout.
								finish();
							}
						}
					}.execute(psdOld, psdOne);
				}
			}
		});
	}
}
