package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.NotificationService;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationCenterActivity2 extends HeaderActivity implements
		View.OnClickListener {

	public static final String PLATE_NUM = "plateNum";
	public static final String DEV_CODE = "CDevCde";
	private AccountService accountService;
	private NotificationService notificationService;
	private TextView tvRepairNotifyNum, tvMaintainNotifyNum,
			tvDeviceExceptionNum, tvSecurityNotifyNum, tvOtherNotifyNum;
	private TextView tvRepairNotifyTime, tvMaintainNotifyTime,
			tvDeviceExceptionTime, tvSecurityNotifyTime, tvOtherNotifyTime;
	private TextView tvRepairNofityContent, tvMaintainNotifyContent,
			tvDeviceExceptionContent, tvSecurityNotifyContent,
			tvOtherNotifyContent;
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.CHINA);
	private String devCode;
	private String plateNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		setTitle(R.string.notification_center);
		accountService = AndroidApplication.getApplication().getService(
				AccountService.class);
		notificationService = AndroidApplication.getApplication().getService(
				NotificationService.class);
		findViewById(R.id.repair_notify).setOnClickListener(this);
		findViewById(R.id.maintain_notify).setOnClickListener(this);
		findViewById(R.id.device_exception).setOnClickListener(this);
		findViewById(R.id.security_notify).setOnClickListener(this);
		findViewById(R.id.other).setOnClickListener(this);
		tvRepairNotifyNum = (TextView) findViewById(R.id.repair_notify_num);
		tvMaintainNotifyNum = (TextView) findViewById(R.id.maintain_notify_num);
		tvDeviceExceptionNum = (TextView) findViewById(R.id.device_exception_num);
		tvSecurityNotifyNum = (TextView) findViewById(R.id.security_notify_num);
		tvOtherNotifyNum = (TextView) findViewById(R.id.other_num);
		tvRepairNotifyTime = (TextView) findViewById(R.id.repair_notify_time);
		tvMaintainNotifyTime = (TextView) findViewById(R.id.maintain_notify_time);
		tvDeviceExceptionTime = (TextView) findViewById(R.id.device_exception_time);
		tvSecurityNotifyTime = (TextView) findViewById(R.id.security_notify_time);
		tvOtherNotifyTime = (TextView) findViewById(R.id.other_time);
		tvRepairNofityContent = (TextView) findViewById(R.id.repair_notify_content);
		tvMaintainNotifyContent = (TextView) findViewById(R.id.maintain_notify_content);
		tvDeviceExceptionContent = (TextView) findViewById(R.id.device_exception_content);
		tvSecurityNotifyContent = (TextView) findViewById(R.id.security_notify_content);
		tvOtherNotifyContent = (TextView) findViewById(R.id.other_content);
		plateNum = getIntent().getStringExtra(PLATE_NUM);
		devCode = getIntent().getStringExtra(DEV_CODE);
	}

	@Override
	public void onClick(View v) {
		int type = 0;
		switch (v.getId()) {
		case R.id.repair_notify:
			startActivity(new Intent(this, FailureAlertActivity.class));
			return;
		case R.id.maintain_notify:
			startActivity(new Intent(this, CarMaintenanceActivity.class));
			return;
		case R.id.device_exception:
			type = 1;
			break;
		case R.id.security_notify:
			type = 2;
			break;
		case R.id.other:
			type = 3;
			break;
		default:
			break;
		}
		Intent intent = new Intent(this, NotificationListActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("plateNumber", plateNum);
		intent.putExtra(DEV_CODE, devCode);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateState();
	}

	private void updateState() {
		updateItemState(tvRepairNotifyNum, tvRepairNotifyTime,
				tvRepairNofityContent, MessageInfoType.FailureAlert);
		updateItemState(tvMaintainNotifyNum, tvMaintainNotifyTime,
				tvMaintainNotifyContent, MessageInfoType.MaintenanceAlert);
		updateItemState(tvDeviceExceptionNum, tvDeviceExceptionTime,
				tvDeviceExceptionContent, MessageInfoType.TerminalException);
		updateItemState(tvSecurityNotifyNum, tvSecurityNotifyTime,
				tvSecurityNotifyContent, MessageInfoType.SafetyAlert);
		updateItemState(tvOtherNotifyNum, tvOtherNotifyTime,
				tvOtherNotifyContent, MessageInfoType.getOtherTypes());
	}

	private void updateItemState(TextView tvNum, TextView tvTime,
			TextView tvContent, MessageInfoType... types) {
		String accountNum = accountService.getAccountNumSmartly();
		long msgNum = notificationService.getUnReadCountByDevId(accountNum,
				devCode, types);
		if (0 < msgNum) {
			tvNum.setVisibility(View.VISIBLE);
			tvNum.setText(99 < msgNum ? "99+" : String.valueOf(msgNum));
		} else {
			tvNum.setVisibility(View.GONE);
		}
		String msgTime = notificationService.getLastMsgTime(accountNum, devCode,
				types);
		tvTime.setText("");
		if (!TextUtils.isEmpty(msgTime)) {
			msgTime = SDF.format(new Date(Long.valueOf(msgTime)));
			tvTime.setText(msgTime);
		}
		String msgContent = notificationService.getLastMsgContent(accountNum,
				devCode, types);
		tvContent.setText("");
		if (!TextUtils.isEmpty(msgContent)) {
			tvContent.setText(msgContent);
		}
	}

	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(this);
	}
}
