/*
 * Walks the user through a two-step password reset: first a phone number and SMS code on one
 * panel, then a new password on a second panel. Requesting a code starts a 120-second countdown on
 * the request button, driven by the main-thread handler. Each server call runs in an
 * ApiInvocationTask and reports back through the shared msg field, where an empty value means
 * success. "Next" shows the password panel only after the server accepts the code. "Finish" then
 * sends phone, password and code together.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

public class ResetPwdActivity extends HeaderActivity {
	private EditText phone_number, code;
	private TextView accountText, setPwdText, getcode, newPassword, newPasswordTwo;
	private Button next, fulfill;
	private LinearLayout accountInfo, passwordInfo;
	/**
	 * Read from EXTRA_RESET_TYPE in onCreate and 0 when the extra is absent; only TYPE_UPDATE_PSD
	 * changes behaviour (prefilled phone, other title, logout after success).
	 */
	private int type = 0;
	public static final int TYPE_UPDATE_PSD = 1;
	public static final String EXTRA_RESET_TYPE = "extra_type";
	private AccountService accountService;
	private String tip;
	private AndroidApplication app;
	/**
	 * Written by each task's background step and read in its post-execute step; an empty string
	 * signals success.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		setTitle(R.string.reset_pwd);
		app = (AndroidApplication) this.getApplication();
		accountText = (TextView) findViewById(R.id.account_information);
		setPwdText = (TextView) findViewById(R.id.set_pwd);
		accountInfo = (LinearLayout) findViewById(R.id.personal_infor);
		passwordInfo = (LinearLayout) findViewById(R.id.password_set);
		phone_number = (EditText) findViewById(R.id.phone_number);
		code = (EditText) findViewById(R.id.code);
		getcode = (TextView) findViewById(R.id.get_code);
		next = (Button) findViewById(R.id.next);
		newPassword = (TextView) findViewById(R.id.new_password);
		newPasswordTwo = (TextView) findViewById(R.id.new_pass_two);
		fulfill = (Button) findViewById(R.id.finish);
		tip = getResources().getString(R.string.null_username);
		type = getIntent().getIntExtra(EXTRA_RESET_TYPE, 0);
		accountService = ((AndroidApplication) getApplication())
				.getService(AccountService.class);
		// In update mode the logged-in account's number is filled in and focus moves to the code
		// field; with no current user the phone field stays empty but the title still changes.
		if (TYPE_UPDATE_PSD == type) {
			Account account = accountService.currentUser();
			if (account != null) {
				phone_number.setText(account.getAccountNum());
				code.requestFocus();
			}
			setTitle(R.string.update_pwd);
		}
		// Listeners are attached only after every view and accountService are assigned, since the
		// click handlers use them.
		onGetCode();
		onNext();
		onFulfill();
	}

	/**
	 * Seconds left before another code can be requested; reset to 120 on each request and
	 * decremented by the handler.
	 */
	int count = 120;

	public void onGetCode() {
		getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phone_number.getText().toString();
				if (TextUtils.isEmpty(phoneNumber)) {
					Toast.makeText(ResetPwdActivity.this,
							R.string.null_phone_num, Toast.LENGTH_SHORT).show();
				} else {
					// Accepts exactly 11 digits, for example "13800000000"; "1380000000" (10
					// digits) or a number with "+" gets the wrong-number toast and no request.
					if (phoneNumber.length() != 11
							|| !TextUtils.isDigitsOnly(phoneNumber)) {
						Toast.makeText(ResetPwdActivity.this,
								R.string.wrong_phone_tip, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// The button is disabled and the countdown started before the network call, so
					// repeated taps cannot queue more requests while it runs.
					getcode.setEnabled(false);
					count = 120;
					getcode.setBackgroundResource(R.color.code_bg);
					handler.sendEmptyMessage(0);
					new ApiInvocationTask<String, Void>(ResetPwdActivity.this) {
						@Override
						protected Void doInBackgroundInternal(String... params) {
							// If checkUserId returns normally, msg becomes the null_username text
							// and no code is issued; only when it throws does issueAuthCode run.
							try {
								app.getService(AccountService.class).checkUserId(
										params[0]);
								msg = tip;
							} catch (ApiInvocationException e) {
								try {
									app.getService(AccountService.class)
											.issueAuthCode(params[0], 1);
									msg = "";
								} catch (ApiInvocationException e2) {
									msg = e2.getInvocationStatus().getMessage();
								}
							}
							return null;
						}

						@Override
						protected void onPostExecuteInternal(Void data) {
							if (TextUtils.isEmpty(msg)) {
								Toast.makeText(ResetPwdActivity.this,
										R.string.code_ok, Toast.LENGTH_SHORT)
										.show();
							} else {
								// On any failure the button is restored and pending tick messages
								// are removed so the countdown stops and cannot overwrite the
								// restored label.
								getcode.setEnabled(true);
								getcode.setBackgroundResource(R.drawable.s_blue);
								getcode.setText(getResources().getString(
										R.string.get_code));
								handler.removeMessages(0);
								Toast.makeText(ResetPwdActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							}
							super.onPostExecuteInternal(data);
						};
					}.execute(phoneNumber);
				}
			}
		});
	}

	// Counts the resend timer down once per second
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The first message, sent at once, shows 119 because count is pre-decremented from
			// 120; after 119 further one-second ticks count reaches 0 and the button resets.
			if (msg.what == 0) {
				getcode.setText(String.format(
						getString(R.string.resend),
						--count));
				if (count == 0) {
					getcode.setEnabled(true);
					getcode.setBackgroundResource(R.drawable.s_blue);
					getcode.setText(getResources().getString(R.string.get_code));
					removeMessages(0);
				} else {
					sendEmptyMessageDelayed(0, 1000);
				}
			}
		};
	};

	public void onNext() {
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phone_number.getText().toString();
				String codeInfo = code.getText().toString();
				if (TextUtils.isEmpty(phoneNumber)) {
					Toast.makeText(ResetPwdActivity.this,
							R.string.null_phone_num, Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(codeInfo)) {
					Toast.makeText(ResetPwdActivity.this, R.string.null_code,
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(app.getService(
						AccountService.class).getSessionIdOfCode())) {
					Toast.makeText(ResetPwdActivity.this,
							R.string.get_code_tips, Toast.LENGTH_SHORT).show();
				} else {
					new ApiInvocationTask<String, Void>(ResetPwdActivity.this) {
						@Override
						protected Void doInBackgroundInternal(String... params) {
							try {
								app.getService(AccountService.class)
										.checkValidCode(
												params[0],
												params[1],
												1);
								msg = "";
							} catch (ApiInvocationException e) {
								msg = e.getInvocationStatus().getMessage();
							}
							return null;
						}

						@Override
						protected void onPostExecuteInternal(Void result) {
							// Success swaps the panels and repaints the two step indicators,
							// moving the highlight to the second step.
							if (TextUtils.isEmpty(msg)) {
								accountText.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.reset_pwd_1));
								setPwdText
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.reset_pwd_red_2));
								accountInfo.setVisibility(View.INVISIBLE);
								passwordInfo.setVisibility(View.VISIBLE);
							} else {
								Toast.makeText(ResetPwdActivity.this, msg,
										Toast.LENGTH_SHORT).show();
							}
							super.onPostExecuteInternal(result);
						};
					}.disableLoadingView(false).execute(
							new String[] { phoneNumber, codeInfo });
				}
			}
		});
	}

	public void onFulfill() {
		fulfill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phone_number.getText().toString();
				String codeInfo = code.getText().toString();
				String psdOne = newPassword.getText().toString();
				String psdTwo = newPasswordTwo.getText().toString();
				if (TextUtils.isEmpty(psdOne) || TextUtils.isEmpty(psdTwo)) {
					Toast.makeText(ResetPwdActivity.this, R.string.null_password,
							Toast.LENGTH_SHORT).show();
				} else {
					if (psdOne.equals(psdTwo)) {
						// Checked only after both entries match, so "abc" typed twice gets the
						// too-short toast, while "abcdef"/"abcdeg" gets the mismatch toast.
						if (psdOne.length() < 6) {
							Toast.makeText(ResetPwdActivity.this,
									R.string.wrong_password_tip,
									Toast.LENGTH_SHORT).show();
						} else {
							// Arguments are passed as phone, new password, code, matching
							// resetPassword's params[0], params[1], params[2].
							new ApiInvocationTask<String, String>(
									ResetPwdActivity.this) {
								@Override
								protected String doInBackgroundInternal(
										String... params) {
									try {
										app.getService(AccountService.class)
												.resetPassword(params[0],
														params[1], params[2]);
										return null;
									} catch (ApiInvocationException e) {
										msg = e.getInvocationStatus()
												.getMessage();
										return msg;
									}
								}

								@Override
								protected void onPostExecuteInternal(
										String data) {
									// A null result means resetPassword returned normally; a
									// non-empty one carries the server's error message, and the
									// activity stays open.
									if (data != null && !data.equals("")) {
										Toast.makeText(ResetPwdActivity.this,
												msg, Toast.LENGTH_SHORT).show();
										super.onPostExecuteInternal(data);
									} else {
										Toast.makeText(ResetPwdActivity.this,
												R.string.set_pwd_ok,
												Toast.LENGTH_SHORT).show();
										super.onPostExecuteInternal(data);
										// In update mode the user is logged out and sent back to
										// the main activity before this screen closes.
										if (type == TYPE_UPDATE_PSD) {
											accountService.logout(
													ResetPwdActivity.this,
													false);
											AndroidApplication
													.backToMainActivity(
															ResetPwdActivity.this,
															true, false, false);
										}
										finish();
									}
								};
							}.execute(phoneNumber, psdOne, codeInfo);
						}
					} else {
						Toast.makeText(ResetPwdActivity.this,
								R.string.disaccord_password,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
}
