/*
 * Runs anti-counterfeit checks along two paths, each fed either by typed input or by a QR scan.
 * The first path sends a code to DataService.checkFake; when the answer holds exactly two strings,
 * they are shown as a base URL and HTML in CheckFakeResultActivity, and a scanned value is first
 * cut to the text after its last slash. The second path opens a page in WebActivity: typed codes
 * must be 21 characters and are appended to a fixed query address, while a scanned value is opened
 * as is. The two request codes tell onActivityResult which path a scan belongs to.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.solveren.enen.R;

import java.util.List;

public class CheckFakeActivity extends HeaderActivity implements View.OnClickListener {

    private static final int REQ_CODE_SCAN = 1;
    private static final int REQ_CODE_NEW_SCAN = 2;

    private EditText etOldCode;
    private EditText etNewCode;

    @Resolve
    private DataService dataService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkfake);
        ServiceUtil.getInstance(this).resolve(this);
        setTitle(getResources().getString(R.string.check2));
        // dataService is filled by the @Resolve injection above and then assigned again from the
        // application, so this direct lookup is the value used.
        dataService = AndroidApplication.getApplication().getService(DataService.class);

        initView();
    }

    private void initView() {
        findViewById(R.id.ll_old_scan).setOnClickListener(this);
        etOldCode = (EditText) findViewById(R.id.et_old_code);
        findViewById(R.id.btn_old_check).setOnClickListener(this);

        findViewById(R.id.ll_new_scan).setOnClickListener(this);
        etNewCode = (EditText) findViewById(R.id.et_new_code);
        findViewById(R.id.btn_new_check).setOnClickListener(this);
    }

    /**
     * Launches the scanner with the custom capture screen and orientation unlocked; reqCode comes
     * back in onActivityResult to pick the path.
     */
    private void startQrActivity(int reqCode) {
        IntentIntegrator integrator = new IntentIntegrator(this).setOrientationLocked(false)
                .setCaptureActivity(CustomScanActivity.class);
        Intent intent = integrator.createScanIntent();
        startActivityForResult(intent, reqCode);
    }

    public void checkCode(String code) {
        new ApiInvocationTask<String, List<String>>(this) {
            @Override
            protected List<String> doInBackgroundInternal(String... params) {
                return dataService.checkFake(params[0]);
            }

            @Override
            protected void onPostExecuteInternal(List<String> info) {
                // Any reply other than exactly two strings counts as failure; index 0 is the base
                // URL and index 1 the HTML body.
                if (info != null && info.size() == 2) {
                    Intent it = new Intent(CheckFakeActivity.this, CheckFakeResultActivity.class);
                    it.putExtra(CheckFakeResultActivity.BASE_URL, info.get(0));
                    it.putExtra(CheckFakeResultActivity.WEB_DATA, info.get(1));
                    startActivity(it);
                } else {
                    Toast.makeText(getApplicationContext(), "查询失败", Toast.LENGTH_SHORT).show();
                }
                super.onPostExecuteInternal(info);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // Only status "-1" shows the server message; other failure statuses are silent
                // here.
                if (status.equals("-1")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(code);
    }

    private void openWeb(String url, boolean canZoom) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(WebActivity.WEB_URL, url);
        intent.putExtra(WebActivity.TITLE_INTRESID, "防伪查询");
        // canZoom is true for typed codes and false for scanned links.
        intent.putExtra(WebActivity.CAN_ZOOM, canZoom);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_old_scan:
                startQrActivity(REQ_CODE_SCAN);
                break;
            case R.id.btn_old_check:
                // Input is trimmed. An empty old code is rejected, while any other length is sent
                // unchanged.
                String code = etOldCode.getText().toString().trim();
                if (code.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请输入防伪码", Toast.LENGTH_SHORT).show();
                } else {
                    checkCode(code);
                }
                break;
            case R.id.ll_new_scan:
                startQrActivity(REQ_CODE_NEW_SCAN);
                break;
            case R.id.btn_new_check:
                code = etNewCode.getText().toString().trim();
                // New codes must be exactly 21 characters after trimming before the query page
                // opens.
                if (code.length() != 21) {
                    Toast.makeText(getApplicationContext(), "请输入21位防伪码", Toast.LENGTH_SHORT).show();
                } else {
                    openWeb("http://www.app315.net/AntiFakeQueryResult.aspx?Code=" + code, true);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is parsed with a fixed request code rather than requestCode, so either scan
        // is read, and requestCode only chooses the branch below.
        IntentResult result = IntentIntegrator.parseActivityResult(49374, resultCode, data);
        if (result != null) {
            // A cancelled or empty scan yields null contents and a notice.
            if (result.getContents() == null) {
                Toast.makeText(this, "内容为空", Toast.LENGTH_LONG).show();
            } else {
                String url = result.getContents();
                if (requestCode == REQ_CODE_SCAN) {
                    // For example, a scanned ".../q/ABC123" yields "ABC123"; text with no slash is
                    // used whole, since lastIndexOf returns -1.
                    String code = url.substring(url.lastIndexOf("/") + 1);
                    checkCode(code);
                } else if (requestCode == REQ_CODE_NEW_SCAN) {
                    openWeb(url, false);
                }
            }
        }
    }
}
