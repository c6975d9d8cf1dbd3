/*
 * Walks a new user through a three-step phone registration. The number is checked with the server,
 * an SMS code is requested and verified, then a password and an optional invitation code are
 * submitted and the user is logged in. mState selects which step the single Next button runs. Each
 * successful step advances mState, relabels the button, shows the matching panel and highlights
 * the matching step indicator. Every server call runs in an ApiInvocationTask whose background
 * half writes the shared msg field and whose UI half reads it.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

public class RegisterActivity extends HeaderActivity {
	
	private LinearLayout accountInfo;//输入账号
	private LinearLayout codeInfo;//输入验证
	private LinearLayout passwordInfo;//设置密码
	private EditText user;//用户输入
	private EditText code;//验证码输入
	private TextView getCodeBtn;//获取验证码按钮
	private TextView newPassword;//新密码
	private TextView newPasswordTwo;//重复新密码
	private TextView invitationCode;//邀请码
	private Button btnNext;//下一步
	/**
	 * Result of the most recent server call, shared by the task callbacks: an empty string when
	 * the call succeeded, otherwise the failure's status message. onPostExecuteInternal reads it
	 * to choose between advancing and showing a toast.
	 */
	private String msg;
	private AndroidApplication app;
	private TextView accountText;
	private TextView codeText;
	private TextView setPwdText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle(R.string.register);
		app=(AndroidApplication) getApplication();
		accountText=(TextView) findViewById(R.id.account_information);
		codeText=(TextView) findViewById(R.id.set_code);
		setPwdText=(TextView) findViewById(R.id.set_password);
		accountInfo=(LinearLayout) findViewById(R.id.personal_info);
		codeInfo=(LinearLayout) findViewById(R.id.input_code);
		passwordInfo=(LinearLayout) findViewById(R.id.set_pwd);
		user=(EditText) findViewById(R.id.user_info);
		code=(EditText) findViewById(R.id.code);
		getCodeBtn=(TextView) findViewById(R.id.get_code);
		newPassword=(TextView) findViewById(R.id.new_password);
		newPasswordTwo=(TextView) findViewById(R.id.new_pass_two);
		invitationCode=(TextView) findViewById(R.id.invitation_code);
		// The agreement checkbox gates the Next button: checking it enables btnNext and unchecking
		// it disables the button again.
		CheckBox cbAgree = (CheckBox) findViewById(R.id.cb_agree);
		cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnNext.setEnabled(isChecked);
			}
		});
		findViewById(R.id.tv_user_schema).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CordovaWebActivity.openWeb(RegisterActivity.this, Const.getUserSchemaUrl());
			}
		});
		findViewById(R.id.tv_secret_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CordovaWebActivity.openWeb(RegisterActivity.this, Const.getSecretPolicyUrl());
			}
		});
		// btnNext and getCodeBtn must be looked up before onGetCode and onNext, which attach
		// listeners to them. The checkbox listener only reads btnNext when the box is toggled,
		// which is later than this assignment.
		btnNext=(Button) findViewById(R.id.btn_next);
		onGetCode();
		onNext();
	}

	/**
	 * Resend countdown on the main thread. Each what==0 message decrements count, shows it in the
	 * button text and schedules the next message one second later. For example, getCode sets count
	 * to 120 and sends a message at once, so the button shows 119 immediately and reaches 0 about
	 * 119 seconds later, when it is re-enabled, restyled and relabelled.
	 */
	android.os.Handler handler = new android.os.Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				getCodeBtn.setText(String.format(getString(R.string.resend),
						--count));
				if (count == 0) {
					getCodeBtn.setEnabled(true);
					getCodeBtn.setBackgroundResource(R.drawable.s_blue);
					getCodeBtn.setText(getResources().getString(R.string.get_code));
					// Clears any countdown message still queued, so the count stops at zero.
					removeMessages(0);
				} else
					sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
	
	/**
	 * Registration steps, in the order the Next button moves through them; mState starts on the
	 * phone-number step.
	 */
	private static final int STATE_MOBILE = 1;
	private static final int STATE_CODE = 2;
	private static final int STATE_PASSWORD = 3;
	private int mState = STATE_MOBILE;

	/**
	 * 点击下一步验证手机号码
	 */
	private void mobileNext() {
		// Network availability is checked before any input validation; without a connection
		// nothing else happens.
		if (!NetworkUtil.isConnectingInternet(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.wrong_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The number must be non-empty and exactly 11 digits: 13800138000 passes, while 1380013800
		// (10 digits) or a number containing '+' gets the wrong_phone_tip toast.
		final String username = user.getText().toString();
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(RegisterActivity.this, R.string.null_phone_num,
					Toast.LENGTH_SHORT).show();
		}else if (username.length() == 11 && TextUtils.isDigitsOnly(username))
		{
			ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(RegisterActivity.this) {
				@Override
				protected Void doInBackgroundInternal(String... params) {
					try {
						// A normal return from checkUserId is taken as acceptance of the number;
						// an ApiInvocationException carries the server's reason in its status
						// message.
						app.getService(AccountService.class).checkUserId(
								params[0]);
						msg="";
					} catch (ApiInvocationException e) {
						msg=e.getInvocationStatus().getMessage();
					}
					return null;
				}
				
				@Override
				protected void onPostExecuteInternal(Void data) {
					super.onPostExecuteInternal(data);
					if(TextUtils.isEmpty(msg)){
						accountText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_1));
						codeText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_red_2));
						setPwdText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_3));
						mState = STATE_CODE;
						updateBtnNext();
						accountInfo.setVisibility(View.GONE);
						passwordInfo.setVisibility(View.GONE);
						codeInfo.setVisibility(View.VISIBLE);
						// Entering the code step immediately requests an SMS code, so the user
						// does not have to press the code button first.
						getCode();
					}else{
						Toast.makeText(RegisterActivity.this,msg, Toast.LENGTH_SHORT).show();
					}
				}
			};
			task.execute(username);
		}
		else {
			Toast.makeText(RegisterActivity.this, R.string.wrong_phone_tip, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called from onCreate once getCodeBtn has been found.
	 */
	public void onGetCode() {
		getCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});
	}
		
	/**
	 * Seconds left on the resend countdown; getCode resets it and handler decrements it.
	 */
	int count = 120;

	/**
	 * Starts the 120-second countdown and asks the server to send an SMS code of type 0 to the
	 * entered number, reporting success or the server's message as a toast.
	 */
	public void getCode() {
		// 重新获取验证码只需点击一次
		getCodeBtn.setEnabled(false);
		count = 120;
		getCodeBtn.setBackgroundResource(R.color.code_bg);
		handler.sendEmptyMessage(0);
		final String account = user.getText().toString();
		if (TextUtils.isEmpty(account)) {
			Toast.makeText(RegisterActivity.this, R.string.null_phone_num,
					Toast.LENGTH_SHORT).show();
			return;
		}
		ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(RegisterActivity.this) {
			@Override
			protected Void doInBackgroundInternal(String... params) {
				try {
					app.getService(AccountService.class).issueAuthCode(
							params[0], 0);
					msg="";
				} catch (ApiInvocationException e) {
					msg=e.getInvocationStatus().getMessage();
				}
				return null;
			}
			
			@Override
			protected void onPostExecuteInternal(Void data) {
				super.onPostExecuteInternal(data);
				if(TextUtils.isEmpty(msg)){
					Toast.makeText(RegisterActivity.this,R.string.code_ok, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RegisterActivity.this,msg, Toast.LENGTH_SHORT).show();
				}
				super.onPostExecuteInternal(data);
			}
			
		};
		task.execute(account);
	 }
	
	/**
	 * Sends the phone number and the entered code to checkValidCode with type 0. Only when the
	 * server accepts them does the flow move to the password step; otherwise the user stays on the
	 * code step and sees the server's message.
	 */
	private void codeNext() {
		final String codestr=code.getText().toString();
		if (TextUtils.isEmpty(codestr)) {
			Toast.makeText(RegisterActivity.this, R.string.null_code,
					Toast.LENGTH_SHORT).show();
		}else{
			ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(RegisterActivity.this) {
				@Override
				protected Void doInBackgroundInternal(String... params) {
					try {
						app.getService(AccountService.class)
								.checkValidCode(params[0], params[1], 0);
						msg="";	
					} catch (ApiInvocationException e) {
						msg=e.getInvocationStatus().getMessage();
					}
					return null;
				}
				
				@Override
				protected void onPostExecuteInternal(Void data) {
					if(TextUtils.isEmpty(msg)){
						accountText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_1));
						codeText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_2));
						setPwdText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_red_3));
						mState = STATE_PASSWORD;
						updateBtnNext();
						accountInfo.setVisibility(View.GONE);
						codeInfo.setVisibility(View.GONE);
						passwordInfo.setVisibility(View.VISIBLE);
					}
					else{
						Toast.makeText(RegisterActivity.this,msg, Toast.LENGTH_SHORT).show();
					}
					super.onPostExecuteInternal(data);
				}
			};
			task.disableLoadingView(false).execute(user.getText().toString(), codestr);
		}
	}
	
	/**
	 * Keeps the button label in step with mState: the password step reads as finish and earlier
	 * steps read as next. It is called after every state change.
	 */
	private void updateBtnNext() {
		if (mState == STATE_PASSWORD) {
			btnNext.setText("完成");
		} else {
			btnNext.setText("下一步");
		}
	}
	/**
	 * A single click handler dispatches on mState, so the same button runs whichever step is
	 * current.
	 */
	public void onNext() {
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mState) {
				case STATE_MOBILE:
					mobileNext();
					break;

				case STATE_CODE:
					codeNext();
					break;

				case STATE_PASSWORD:
					passwordComplete();
					break;

				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Validates in order: both password fields non-empty, the two equal, at least 6 characters,
	 * and an invitation code that is empty or exactly 8 characters. For example, "abc12" is
	 * rejected as too short, a 7-character invitation code is rejected and an empty one passes.
	 * The phone number and code are re-read from fields hidden on earlier steps.
	 */
	private void passwordComplete() {
		final String username=user.getText().toString();
		final String codestr=code.getText().toString();
		final String passwordOne=newPassword.getText().toString();
		String passwordTwo=newPasswordTwo.getText().toString();
		String invitationCodeValue=invitationCode.getText().toString();
		if (TextUtils.isEmpty(passwordOne)|| TextUtils.isEmpty(passwordTwo)) {
			Toast.makeText(RegisterActivity.this, R.string.null_password,
					Toast.LENGTH_SHORT).show();
		}else if(passwordOne.equals(passwordTwo)){
				if(!(passwordOne.length()>=6)){
					Toast.makeText(this, R.string.wrong_password_tip, Toast.LENGTH_SHORT).show();
				}else if (!TextUtils.isEmpty(invitationCodeValue) && invitationCodeValue.length() != 8) {
					Toast.makeText(this, "邀请码必须为8位字母或数字的组合", Toast.LENGTH_SHORT).show();
				}else {//check with server
					// Here the background half returns the failure message, and a null result
					// means the registration succeeded.
					ApiInvocationTask<String, String> task = new ApiInvocationTask<String, String>(RegisterActivity.this) {
						@Override
						protected String doInBackgroundInternal(String... params) {
							try {
								app.getService(AccountService.class)
										.register(params[0],params[1], params[2],params[3],null,null,null,null);
								return null;
							} catch (ApiInvocationException e) {
								msg=e.getInvocationStatus().getMessage();
								return msg;
							}
						}
						
						@Override
						protected void onPostExecuteInternal(String data) {
							if (data == null || data.equals("")) {
								Toast.makeText(RegisterActivity.this,R.string.register_ok, Toast.LENGTH_SHORT).show();
								// After a successful registration the same phone number and
								// password are used to log in right away.
								login(username, passwordOne);
							} else {
								Toast.makeText(RegisterActivity.this,msg, Toast.LENGTH_SHORT).show();
							}
							super.onPostExecuteInternal(data);
						}
					};
					task.execute(username,passwordOne,codestr, invitationCodeValue);
				}
		}else{
			Toast.makeText(this, R.string.disaccord_password, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 登录
	 */
	private void login(final String username,final String password) {
		// Logs in with the given credentials in the background, then sends the user back to the
		// main activity.
		ApiInvocationTask<String, Void> task = new ApiInvocationTask<String, Void>(RegisterActivity.this) {
			@Override
			protected Void doInBackgroundInternal(String... params) {
				app.getService(AccountService.class).login(params[0], params[1], null, null,null,null);
				return null;
			}
			@Override
			protected void onPostExecuteInternal(Void data) {
				AndroidApplication.backToMainActivity(RegisterActivity.this, false, false);
			}
		};
		task.disableLoadingView(false).execute(username, password);
	}
}
