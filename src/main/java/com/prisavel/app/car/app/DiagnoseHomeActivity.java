/*
 * Lists diagnostic reports for one device, picked from the current account's devices, and lets the
 * user request a new diagnosis. The deviceNum text holds the selected device id and drives
 * everything: when its text changes, the watcher clears the reports, queries again and recomputes
 * the diagnose button. The screen has two modes. Summary mode keeps the historical views visible
 * and fetches DEFAULT_DIAGNOSE_NUM reports, and full-report mode fetches MAX_DIAGNOSE_NUM. Back
 * returns from full mode to summary unless the activity was opened history-only. The diagnose
 * button stays disabled while DiagnoseService reports a wait period, and a Timer re-enables it on
 * the UI thread. The reports list is shared by the query callbacks, the mode switch and
 * DiagnoseAdapter.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.DiagnoseState;
import com.prisavel.app.car.entity.DiagnoseType;
import com.prisavel.app.car.entity.DiagnosticReport;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.LogUtils;
import com.prisaren.util.NetworkUtil;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DiagnoseHomeActivity extends HeaderActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, MySwipeRefreshLayout.OnRefreshListener {
    /**
     * Boolean intent extra; when true the activity opens in full-report mode and back leaves the
     * activity instead of returning to the summary.
     */
    public static final String EXTRA_HISTORICAL_ONLY = "extra_historical_only";
    public static final String DEV_ID = "dev_id";
    public static final String PLATENUMBER = "plate_number";

    private static final String TAG = DiagnoseHomeActivity.class.getSimpleName();
    /**
     * Report counts requested per query: MAX in full-report mode and DEFAULT in summary mode;
     * onHistoricalChange trims the list back to DEFAULT.
     */
    public static final int MAX_DIAGNOSE_NUM = 10;
    public static final int DEFAULT_DIAGNOSE_NUM = 3;
    private TextView diagnoseNow;
    private TextView deviceNum;
    private ListView diagnoseSum;
    private RelativeLayout historical;
    private DiagnoseAdapter adapter;
    private boolean historicalOnly = false;
    DiagnoseService diagnoseService;
    AccountService accountService;
    CarManageService carManageService;
    /**
     * Null until the first successful query, and the adapter treats null as empty. The list is
     * replaced by each result, cleared on a device change and trimmed in place when returning to
     * the summary.
     */
    private List<DiagnosticReport> reports;
    /**
     * Non-null only while a re-enable countdown is pending; schedualChange relies on null to mean
     * that no timer is running.
     */
    private Timer schedule;
    private MySwipeRefreshLayout swipe;
    private SelectView select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_diagnose);
        setTitle(R.string.diagnose);
        setRightButton(R.drawable.service_list);

        AndroidApplication aa = (AndroidApplication) getApplication();
        diagnoseService = aa.getService(DiagnoseService.class);
        accountService = aa.getService(AccountService.class);
        carManageService = aa.getService(CarManageService.class);

        diagnoseNow = (TextView) findViewById(R.id.diagnose_now);
        deviceNum = (TextView) findViewById(R.id.device_num);
        TextView diagnoseHistory = (TextView) findViewById(R.id.diagnose_history);
        diagnoseSum = (ListView) findViewById(R.id.diagnose_sum);
        historical = (RelativeLayout) findViewById(R.id.historical);
        historicalOnly = getIntent().getBooleanExtra(EXTRA_HISTORICAL_ONLY, false);
        // A history-only launch switches straight into full-report mode, hiding the summary views
        // before any data loads.
        if (historicalOnly) {
            onHistoricalChange(false);
        }
        String plate_show = "";
        String plate_dev_Id = " ";
        // getStringExtra returns null for an absent extra, so after this block both values may be
        // null rather than these defaults.
        if (getIntent() != null) {
            plate_show = getIntent().getStringExtra(PLATENUMBER);
            plate_dev_Id = getIntent().getStringExtra(DEV_ID);
        }
        adapter = new DiagnoseAdapter();

        diagnoseSum.setOnItemClickListener(this);
        diagnoseSum.setAdapter(adapter);
        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_diagnose");

        diagnoseHistory.setOnClickListener(this);
        diagnoseNow.setOnClickListener(this);
        deviceNum.addTextChangedListener(new TextWatcher() {
            private String before;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The old text is kept so afterTextChanged can ignore a setText with an unchanged
                // value, such as picking the same device again, and avoid a redundant query.
                before = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(before)) {
                    if (reports != null) {
                        reports.clear();
                    }
                    // The size depends on the mode: 3 reports while the historical views show,
                    // otherwise 10; true is passed as needLoading.
                    queryCarDiagnose(s.toString(),
                            historical.getVisibility() == View.VISIBLE ? DEFAULT_DIAGNOSE_NUM : MAX_DIAGNOSE_NUM, true);
                    // Any pending countdown belonged to the previous device, so it is cancelled
                    // and the wait is recomputed for the new device id.
                    stopSchedual();
                    updateDiagnoseNow();
                }
            }
        });
        Account account = accountService.currentUser();
        final List<String> plates = new ArrayList<String>();
        final List<String> devices = new ArrayList<String>();
        int index = 0;
        int count = 0;
        boolean isContent = false;
        // Builds parallel lists in which position i of plates and devices is the same device, so a
        // SelectView position maps directly to a device id. index records where the intent's plate
        // was found; if several devices match, the last one wins. Example: plates A, B, C with
        // plate_show B gives index 1.
        for (Map.Entry<Device, Account.Role> entry : account.getRoles().entrySet()) {
            Device d = entry.getKey();
            plates.add(d.getPlateNumber());
            devices.add(d.getDeviceId());
            if (d.getPlateNumber().equals(plate_show)) {
                index = count;
                isContent = true;
            }
            count++;
        }

        // The requested plate is not among the account's devices, so append it
        if (!isContent) {
            plates.add(plate_show);
            devices.add(plate_dev_Id);
            // indexOf finds the entry just appended, so index equals the old size, for example 3
            // after three account devices.
            index = plates.indexOf(plate_show);
        }

        // Setting the device id fires the watcher above, which runs the first report query and the
        // button update.
        deviceNum.setText(devices.get(index));
        select = (SelectView) findViewById(R.id.car_brand_container);
        String[] p = new String[plates.size()];
        select.setSelectedIndex(index);
        select.init(this, plates.toArray(p), new SelectView.OnItemClickLister() {
            @Override
            public void onItemItemClick(int curIndex) {
                // Choosing a plate only changes deviceNum; the text watcher then does the
                // reloading.
                deviceNum.setText(devices.get(curIndex));
            }
        });
        select.setText(plates.get(index));
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recomputed on every start because onStop cancels any pending countdown.
        updateDiagnoseNow();
    }

    /**
     * Asks the service how many milliseconds remain before this account and device may be
     * diagnosed again. Zero or less enables the button and drops any timer. A positive value
     * disables the button, shows the diagnosing text and schedules re-enabling; for example, 30000
     * enables it again after 30 seconds.
     */
    private void updateDiagnoseNow() {
        long delay = diagnoseService
                .getPeriodToDiagnose(accountService.getAccountNumSmartly(), deviceNum.getText().toString());
        LogUtils.d(TAG, "there is " + delay + "ms to wait to diagnose");
        if (delay <= 0) {
            diagnoseNow.setText(R.string.diagnose_now);
            diagnoseNow.setEnabled(true);
            stopSchedual();
        } else {
            diagnoseNow.setText(R.string.diagnosing);
            diagnoseNow.setEnabled(false);
            schedualChange(delay);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSchedual();
    }

    private void stopSchedual() {
        if (schedule != null) {
            schedule.cancel();
            schedule = null;
        }
    }

    private void schedualChange(long delay) {
        // A new timer is only created when none is pending, so a second call keeps the first
        // deadline and ignores its own delay.
        if (schedule == null) {
            (schedule = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the view change is
                    // posted to the UI thread; clearing schedule there lets the next call schedule
                    // again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            diagnoseNow.setText(R.string.diagnose_now);
                            diagnoseNow.setEnabled(true);
                            schedule = null;
                        }
                    });
                }
            }, delay);
        }
    }

    private void queryCarDiagnose(String device, int size, boolean needLoading) {
        // An empty device id makes no request and leaves the list and refresh indicator unchanged.
        if (TextUtils.isEmpty(device)) {
            return;
        }
        new ApiInvocationTask<Object, List<DiagnosticReport>>(this) {
            @Override
            protected void onPostExecuteInternal(List<DiagnosticReport> result) {
                super.onPostExecuteInternal(result);
                // The result replaces the list outright. The empty view is attached only once a
                // response arrives, then the button is recomputed and the pull-to-refresh
                // indicator stopped.
                reports = result;
                diagnoseSum.setEmptyView(findViewById(R.id.empty));
                adapter.notifyDataSetChanged();
                updateDiagnoseNow();
                swipe.setRefreshing(false);
            }

            @Override
            protected List<DiagnosticReport> doInBackgroundInternal(Object... params) {
                // The parameters arrive in the order passed to execute: account number, device id,
                // then the Integer size.
                return diagnoseService.getDiagnosticcReport((String) params[0], (String) params[1], (Integer) params[2]);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // On failure the existing reports are left untouched; the message is shown and the
                // refresh indicator stopped.
                super.onInvocationFailed(status, message);
                diagnoseSum.setEmptyView(findViewById(R.id.empty));
                Toast.makeText(DiagnoseHomeActivity.this, message, Toast.LENGTH_SHORT).show();
                diagnoseSum.setEmptyView(findViewById(R.id.empty));
                adapter.notifyDataSetChanged();
                swipe.setRefreshing(false);
            }
        }.disableLoadingView(needLoading).execute(accountService.getAccountNumSmartly(), device, size);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diagnose_now:
                // The button text serves as its state: a request is sent only while it reads
                // diagnose_now, so a click while diagnosing does nothing.
                if (diagnoseNow.getText().toString().equals(getString(R.string.diagnose_now))) {
                    new ApiInvocationTask<String, String>(this) {
                        @Override
                        protected void onPostExecuteInternal(String result) {
                            super.onPostExecuteInternal(result);
                            // A null result counts as an error; otherwise updateDiagnoseNow
                            // fetches the new wait period from the service and disables the
                            // button.
                            if (result != null) {
                                Toast.makeText(DiagnoseHomeActivity.this, R.string.send_diagnose_request,
                                        Toast.LENGTH_LONG).show();
                                updateDiagnoseNow();
                            } else {
                                Toast.makeText(DiagnoseHomeActivity.this, R.string.diagnose_error, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }

                        @Override
                        protected String doInBackgroundInternal(String... params) {
                            return diagnoseService.diagnose(params[0], params[1]);
                        }

                        @Override
                        protected void onInvocationFailed(String status, String message) {
                            super.onInvocationFailed(status, message);
                            Toast.makeText(DiagnoseHomeActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }.execute(accountService.currentUser().getAccountNum(), deviceNum.getText().toString());
                }
                break;
            case R.id.diagnose_history:
                // The history entry switches to full-report mode and reloads up to
                // MAX_DIAGNOSE_NUM reports for the current device.
                onHistoricalChange(false);
                queryCarDiagnose(deviceNum.getText().toString(), MAX_DIAGNOSE_NUM, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onGoBackClicked(View v) {
        // In full-report mode, back returns to the summary instead of leaving; in history-only
        // mode or in the summary, the default behaviour applies.
        if (!historicalOnly && historical.getVisibility() != View.VISIBLE) {
            onHistoricalChange(true);
        } else {
            super.onGoBackClicked(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (!historicalOnly && historical.getVisibility() != View.VISIBLE) {
            onHistoricalChange(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * toggle true means summary mode and false means full-report mode; the title follows the mode.
     */
    private void onHistoricalChange(boolean toggle) {
        diagnoseNow.setVisibility(toggle ? View.VISIBLE : View.GONE);
        historical.setVisibility(toggle ? View.VISIBLE : View.GONE);
        setTitle(toggle ? R.string.diagnose : R.string.disgonse_report);

        // Back to the summary view: keep only the default number of reports
        if (toggle) {
            // The list is trimmed in place from the end instead of queried again; for example, 10
            // reports lose indexes 9 down to 3, leaving 3.
            if (reports != null && reports.size() > DEFAULT_DIAGNOSE_NUM) {
                for (int i = reports.size() - 1; i >= DEFAULT_DIAGNOSE_NUM; i--) {
                    reports.remove(i);
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder stored as the row's tag carries the report bound in getView. After
        // readDiagnose the list is redrawn, and the report screen opens with that report's
        // diagnose id.
        DiagnoseAdapter.DiagnoseHolder h = (DiagnoseAdapter.DiagnoseHolder) view.getTag();
        diagnoseService.readDiagnose(h.data);
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(this, DisgnoseReportActivity.class);
        intent.putExtra(DisgnoseReportActivity.DISGNOSEID, h.data.getDiagnoseId());
        startActivity(intent);
    }

    @Override
    protected int getCoverView() {
        // Without an internet connection the network-unavailable layout is used as the cover;
        // otherwise the base class decides.
        if (!NetworkUtil.isConnectingInternet(this)) {
            return R.layout.layout_network_useless;
        }
        return super.getCoverView();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses the same size rule as a device change but passes false as
        // needLoading.
        queryCarDiagnose(deviceNum.getText().toString(),
                historical.getVisibility() == View.VISIBLE ? DEFAULT_DIAGNOSE_NUM : MAX_DIAGNOSE_NUM, false);
    }

    public class DiagnoseAdapter extends BaseAdapter {
        /**
         * One formatter per adapter, used only from getView on the UI thread, since
         * SimpleDateFormat is not thread-safe.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        @Override
        public int getCount() {
            // A null list yields zero rows, so getView is never asked for a row before the first
            // result.
            return reports == null ? 0 : reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports == null ? null : reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiagnoseHolder h = null;
            // Child views are looked up once per inflated row and cached in the holder; recycled
            // rows reuse the holder from the tag.
            if (convertView == null) {
                h = new DiagnoseHolder();
                convertView = LayoutInflater.from(DiagnoseHomeActivity.this)
                        .inflate(R.layout.item_diagnose_report, parent, false);
                h.icon = (ImageView) convertView.findViewById(R.id.type_icon);
                h.brand = (TextView) convertView.findViewById(R.id.brand);
                h.time = (TextView) convertView.findViewById(R.id.time);
                h.desc = (TextView) convertView.findViewById(R.id.desc);
                convertView.setTag(h);
            } else {
                h = (DiagnoseHolder) convertView.getTag();
            }

            DiagnosticReport re = (DiagnosticReport) getItem(position);
            // The row icon is chosen by diagnose type for the Immediate, Miles and Period types.
            if (re.getDiagnoseType() == DiagnoseType.Immediate) {
                h.icon.setImageResource(R.drawable.diagnose_imme_report);
            } else if (re.getDiagnoseType() == DiagnoseType.Miles) {
                h.icon.setImageResource(R.drawable.diagnose_mile_report);
            } else if (re.getDiagnoseType() == DiagnoseType.Period) {
                h.icon.setImageResource(R.drawable.diagnose_period_report);
            }
            // Unread reports are shown in bold through Utils.getBoldSpan. The brand line on every
            // row uses the plate currently shown in the selector.
            if (re.getState() == DiagnoseState.UnRead) {
                h.brand.setText(Utils
                        .getBoldSpan(getString(R.string.diagnose_car_brand_format, select.getText().toString())));
                h.time.setText(Utils.getBoldSpan(getString(R.string.diagnose_time_format, format.format(re
                        .getBeginDate()))));
                h.desc.setText(Utils.getBoldSpan("\u8bca\u65ad\u7c7b\u578b:" + re.getDiagnoseType().getDesc()));
            } else {
                h.brand.setText(getString(R.string.diagnose_car_brand_format, select.getText().toString()));
                h.time.setText(getString(R.string.diagnose_time_format, format.format(re.getBeginDate())));
                h.desc.setText("\u8bca\u65ad\u7c7b\u578b:" + re.getDiagnoseType().getDesc());
            }
            // The report is stored in the holder so onItemClick can recover it from the clicked
            // view's tag.
            h.data = re;
            return convertView;
        }

        public class DiagnoseHolder {
            TextView brand;
            TextView time;
            TextView desc;
            ImageView icon;
            DiagnosticReport data;
        }
    }
}
