/*
 * Shows one binding application passed in through an intent extra and lets the user agree to it or
 * reject it. The application's account is shown with part of the user id masked and is colored red
 * inside a formatted description. Either button runs the decision in the background. On success it
 * returns RESULT_OK with the same application in the result; on failure it shows a toast and the
 * screen stays open.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

public class HandleApplyActivity extends HeaderActivity implements
		View.OnClickListener {
	/**
	 * Key used both for the incoming application and for the one put back in the result.
	 */
	public static final String EXTRA_APPLY = "extra_apply";
	/**
	 * Request code for callers that start this screen for a result.
	 */
	public static final int REQUEST_CODE_HANDLE_APPLY = 1;

	private AccountService accountService;
	private CarManageService carManageService;
	private BindApply apply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handle_apply);
		setTitle(R.string.present_bind);
		AndroidApplication aa = (AndroidApplication) getApplication();
		this.accountService = aa.getService(AccountService.class);
		this.carManageService = aa.getService(CarManageService.class);
		TextView applyForm = (TextView) findViewById(R.id.apply_form);
		findViewById(R.id.agree).setOnClickListener(this);
		findViewById(R.id.reject).setOnClickListener(this);
		// The extra must be present; without it the next lines have no object to read.
		this.apply = getIntent().getParcelableExtra(EXTRA_APPLY);
		String accountNum = apply.getCUserId();
		String applyAccount = apply.getCCnm();
		applyAccount += "(";
		// Passes the range from length-2 to length with "*": for an 11-character id that is 9 to
		// 11.
		applyAccount += Utils.converStrWithSymbol(apply.getCUserId(),
				accountNum.length() - 2, accountNum.length(), "*", true);
		applyAccount += ")";
		String content = getString(R.string.handle_apply_form, applyAccount,
				apply.getCDevCde(), apply.getCLcnNo());
		SpannableStringBuilder ssb = new SpannableStringBuilder(content);
		// The first place where the composed account text appears in the formatted string marks
		// the span that is colored red.
		int start = content.indexOf(applyAccount);
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.red_text)), start, start + applyAccount.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		applyForm.setText(ssb);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree:
			doHandleApply(true);
			break;

		case R.id.reject:
			doHandleApply(false);
			break;
		}
	}

	private void doHandleApply(boolean agree) {
		// execute passes the application first and the choice second, the order
		// doInBackgroundInternal's casts expect.
		new ApiInvocationTask<Object, Void>(this) {
			@Override
			protected void onPostExecuteInternal(Void result) {
				super.onPostExecuteInternal(result);
				// Reuses the launching intent as result data, with the application put back under
				// the same key.
				Intent data = getIntent();
				data.putExtra(EXTRA_APPLY, apply);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(
						HandleApplyActivity.this,
						getString(R.string.handle_bind_error_format, message),
						Toast.LENGTH_LONG).show();
			}

			@Override
			protected Void doInBackgroundInternal(Object... params) {
				carManageService.handleBindApply((BindApply) params[0],
						(Boolean) params[1]);
				return null;
			}
		}.execute(apply, agree);
	}
}
