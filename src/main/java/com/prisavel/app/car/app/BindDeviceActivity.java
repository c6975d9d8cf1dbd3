/*
 * Binds a device to the current account in two network steps: a check call, then the bind itself.
 * The device number and password are typed, or they come from a ZXing QR scan whose text must be
 * "number,password". A scan also starts on launch when the AUTO_SCAN extra is true. bindDevice
 * runs CarManageService.checkBindingDevice on a background task whose result is either a
 * CheckBindResult or the caught ApiInvocationException. If isMonitor is false,
 * FinishBindDeviceActivity opens at once. If it is true, a second task calls bindDevice and then
 * opens that screen, with bind status "2008" also leading there. Each path to that screen passes
 * the same four extras and finishes this one.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

public class BindDeviceActivity extends HeaderActivity implements View.OnClickListener
{
    /**
     * Boolean extra; when true, onCreate opens the scanner at once instead of waiting for the scan
     * button.
     */
    public static final String AUTO_SCAN = "auto_scan";

    /**
     * Both services are fetched from the application in onCreate and then used inside the
     * background tasks.
     */
    CarManageService carManageService;
    AccountService accountService;

    EditText deviceNum;
    EditText devicePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        setTitle(R.string.bind_device);
        AndroidApplication aa = (AndroidApplication) getApplication();
        carManageService = aa.getService(CarManageService.class);
        accountService = aa.getService(AccountService.class);
        deviceNum = (EditText) findViewById(R.id.device_num);
        devicePassword = (EditText) findViewById(R.id.device_verify);
        findViewById(R.id.scan_barcode).setOnClickListener(this);
        findViewById(R.id.bind_device).setOnClickListener(this);

        if (getIntent().getBooleanExtra(AUTO_SCAN, false)) startQrActivity();
    }

    /**
     * Uses CustomScanActivity as the capture screen and allows rotation; the scanned text comes
     * back through onActivityResult.
     */
    private void startQrActivity() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(CustomScanActivity.class);
        integrator.initiateScan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_barcode:
                startQrActivity();
                break;
            case R.id.bind_device:
                bindDevice(deviceNum.getText().toString(), devicePassword.getText().toString());
                break;
        }
    }

    /**
     * Checks the device number before the password, showing a toast for the first empty field, and
     * makes no network call until both are present.
     */
    private void bindDevice(final String deivce, final String password) {
        if (TextUtils.isEmpty(deivce)) {
            Toast.makeText(this, R.string.device_number_required, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.device_password_required, Toast.LENGTH_SHORT).show();
        } else {
            ApiInvocationTask<String, Object> task = new ApiInvocationTask<String, Object>(
                    this) {
                @Override
                protected void onPostExecuteInternal(final Object result) {
                    // RESULT_OK is set as soon as the check call returns, whatever its outcome, so
                    // the caller sees OK even when an error toast follows.
                    setResult(RESULT_OK);
                    if (result instanceof CheckBindResult) {
                        // When isMonitor is false, no bind call is made: the finish screen gets
                        // "extra_is_moitor" false along with the check message.
                        if (!((CheckBindResult) result).isMonitor) {
                            Intent intent = new Intent(BindDeviceActivity.this, FinishBindDeviceActivity.class);
                            intent.putExtra("extra_is_moitor", false);
                            intent.putExtra("extra_monitor_message", ((CheckBindResult) result).message);
                            intent.putExtra("extra_monitor_device", deivce);
                            intent.putExtra("extra_monitor_password", password);
                            startActivity(intent);
                            finish();
                        } else {
                            // When isMonitor is true, the actual bind runs here. The outer check
                            // result is captured as final so this nested task can still read its
                            // message.
                            ApiInvocationTask<Void, Void> bindDeviceTask = new ApiInvocationTask<Void, Void>(BindDeviceActivity.this) {

                                @Override
                                protected Void doInBackgroundInternal(Void... params) {
                                    carManageService.bindDevice(accountService.getAccountNumSmartly(), deivce, password);
                                    return null;
                                }

                                @Override
                                protected void onPostExecuteInternal(Void readMessage) {
                                    Intent intent = new Intent(BindDeviceActivity.this, FinishBindDeviceActivity.class);
                                    intent.putExtra("extra_is_moitor", ((CheckBindResult) result).isMonitor);
                                    intent.putExtra("extra_monitor_message", ((CheckBindResult) result).message);
                                    intent.putExtra("extra_monitor_device", deivce);
                                    intent.putExtra("extra_monitor_password", password);
                                    startActivity(intent);
                                    finish();

                                    super.onPostExecuteInternal(readMessage);
                                }

                                @Override
                                protected void onInvocationFailed(String status, String message) {
                                    // Status "2008" is handled like a non-monitor check: the
                                    // finish screen opens with "extra_is_moitor" false instead of
                                    // an error toast. Any other status shows a bind failure with
                                    // the server message.
                                    if ("2008".equals(status)) {
                                        Intent intent = new Intent(BindDeviceActivity.this, FinishBindDeviceActivity.class);
                                        intent.putExtra("extra_is_moitor", false);
                                        intent.putExtra("extra_monitor_message", ((CheckBindResult) result).message);
                                        intent.putExtra("extra_monitor_device", deivce);
                                        intent.putExtra("extra_monitor_password", password);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Toast.makeText(BindDeviceActivity.this,
                                                "绑定失败，" + message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    super.onInvocationFailed(status, message);
                                }
                            };
                            bindDeviceTask.execute();
                        }
                    } else if (result instanceof ApiInvocationException) {
                        Toast.makeText(BindDeviceActivity.this, getString(R.string.check_bind_error_format, ((ApiInvocationException) result).getInvocationStatus().getMessage()), Toast.LENGTH_LONG).show();
                    }
                    super.onPostExecuteInternal(result);
                }

                @Override
                protected Object doInBackgroundInternal(String... params) {
                    // Params follow the order given to execute: account number, device number,
                    // password.
                    Object result;
                    try {
                        result = carManageService.checkBindingDevice(params[0], params[1], params[2]);
                    } catch (ApiInvocationException e) {
                        result = e;
                    }
                    return result;
                }
            };
            // The account number is looked up on the UI thread at click time and becomes
            // params[0].
            task.execute(accountService.getAccountNumSmartly(), deivce, password);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for requests that did not come from the scanner, and in
        // that case nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled or returned no data.
            if (result.getContents() == null) {
                Toast.makeText(this, "内容为空", Toast.LENGTH_LONG).show();
            } else {
                String message = result.getContents();
                boolean success = true;
                // Text is rejected if it contains a CRLF line break, has no comma, or contains
                // "TEL", "SMSTO" or "VCARD"; those mark phone, SMS or contact codes rather than
                // device codes.
                boolean isMultiText = message.indexOf("\r\n") != -1;
                boolean isMeCar = message.indexOf(",") != -1;
                boolean isTel = message.indexOf("TEL") != -1;
                boolean isSms = message.indexOf("SMSTO") != -1;
                boolean isVcard = message.indexOf("VCARD") != -1;
                if (isMultiText || !isMeCar || isTel || isSms || isVcard) {
                    //只要多行文本或者不是逗号分隔就认为不是我们的
                    success = false;
                }
                if (success) {
                    // The trimmed text must split into exactly two parts: "A123,9876" fills "A123"
                    // and "9876", while "A,B,C" gives three parts. "A123," gives one part because
                    // split drops trailing empty strings, so both are rejected.
                    String[] ms = message.trim().split(",");
                    if (ms.length != 2) {
                        Toast.makeText(this, "二维码格式不正确", Toast.LENGTH_LONG).show();
                    } else {
                        deviceNum.setText(ms[0]);
                        int length = ms[0].length();
                        // Places the cursor after the filled device number.
                        deviceNum.setSelection(length);
                        devicePassword.setText(ms[1]);
                    }
                } else {
                    Toast.makeText(this, "二维码格式不正确", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
