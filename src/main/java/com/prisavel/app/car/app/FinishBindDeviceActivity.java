/*
 * Shows one of two screens chosen by an intent flag: a form that completes car details for a
 * freshly bound device, or a request screen that shows a message from the intent and sends a bind
 * application. On the form, the car type and car length lists load in background tasks at start. A
 * tap on a field whose list is still missing queries it again. Picks and the maintenance values
 * returned by the init dialog are kept in fields until confirm. Confirm validates the input, saves
 * the car, refreshes the account info, and then, in a second task chained after the first, adjusts
 * maintenance for the device before finishing.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.DialogUtils;
import com.solveren.enen.R;

import java.util.List;

public class FinishBindDeviceActivity extends HeaderActivity implements View.OnClickListener,
        DialogUtils.OnInitOkListener {
    
    /**
     * The device extra is read by both screens, the password extra only by the bind application
     * call, and the message extra only by the request screen.
     */
    public static final String EXTRA_MONITOR_DEVICE = "extra_monitor_device";
    public static final String EXTRA_MONITOR_PASSWORD = "extra_monitor_password";
    public static final String EXTRA_MONITOR_MESSAGE = "extra_monitor_message";
    /**
     * When this extra is absent the flag defaults to true, so the car details form is shown.
     */
    public static final String EXTRA_IS_MONITOR = "extra_is_moitor";
    
    /**
     * Child indexes passed to the ViewSwitcher; they must match the order of the switcher's
     * children in the layout.
     */
    public static final int CHILD_FINISH = 0;
    public static final int CHILD_PRESENT = 1;
    
    private static final String TAG = FinishBindDeviceActivity.class.getSimpleName();
    
    /**
     * Looked up from the application in onCreate; nothing in this class runs before that happens.
     */
    AccountService accountService;
    CarManageService carManageService;
    DataService dataService;
    
    TextView type;
    EditText brand;
    TextView length;
    TextView init;
    TextView remark;
    /**
     * Set only from the type list's item click; confirmBindDevice refuses to submit while it is
     * null.
     */
    CarTypeInfo selectType;
    /**
     * Optional: when no length is picked, the submitted car info gets no length value.
     */
    CarLengthInfo selectLength;
    List<CarTypeInfo> types;
    List<CarLengthInfo> lengths;
    
    /**
     * -1 and the null dates mean the init dialog has not returned yet; these are the values the
     * dialog prefills and that adjustMaintain receives.
     */
    private int totalMileage = -1;
    private int maintainedMileage = -1;
    private String buyCarTime;
    private String lastMaintenanceTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_bind_device);
        final AndroidApplication aa = (AndroidApplication) getApplication();
        accountService = aa.getService(AccountService.class);
        carManageService = aa.getService(CarManageService.class);
        dataService = aa.getService(DataService.class);
        boolean isMonitor = getIntent().getBooleanExtra(EXTRA_IS_MONITOR, true);
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
        if (isMonitor) {
            setTitle(R.string.finish_car_info);
            switcher.setDisplayedChild(CHILD_FINISH);
            inflateFinish();
        }
        else {
            setTitle(R.string.present_bind);
            switcher.setDisplayedChild(CHILD_PRESENT);
            inflateApply();
        }
    }

    /**
     * Binds every field of the form to onClick and starts both list queries right away, so the
     * lists are usually loaded by the first tap.
     */
    private void inflateFinish() {
        final TextView titleView = (TextView) findViewById(R.id.device_num);
        brand = (EditText) findViewById(R.id.car_brand);
        type = (TextView) findViewById(R.id.car_type);
        length = (TextView) findViewById(R.id.car_length);
        init = (TextView) findViewById(R.id.maintenance_init);
        remark = (TextView) findViewById(R.id.remark);
        TextView confirm = (TextView) findViewById(R.id.confirm_success);
        titleView.setText(getString(R.string.bind_success_format,
                getIntent().getStringExtra(EXTRA_MONITOR_DEVICE)));
        brand.setOnClickListener(this);
        type.setOnClickListener(this);
        length.setOnClickListener(this);
        init.setOnClickListener(this);
        remark.setOnClickListener(this);
        confirm.setOnClickListener(this);
        queryLengths();
        queryTypes();
    }

    /**
     * Both the message and device extras must be non-null, because the constructor and the indexOf
     * call run outside the try.
     */
    private void inflateApply() {
        TextView present = (TextView) findViewById(R.id.present);
        findViewById(R.id.confirm_present).setOnClickListener(this);
        String content = getIntent().getStringExtra(EXTRA_MONITOR_MESSAGE);
        String device = getIntent().getStringExtra(EXTRA_MONITOR_DEVICE);
        SpannableStringBuilder b = new SpannableStringBuilder(content);
        int red = getResources().getColor(R.color.red_text);
        // If the device text is not in the message, start is -1 and the first setSpan throws; the
        // catch then leaves the text unstyled.
        int start = content.indexOf(device);
        // highlight the device number, brand and account inside the message
        try {
            // Spans are applied in order, so if a later marker is missing, the highlights set
            // before it still stay.
            b.setSpan(new ForegroundColorSpan(red), start, start + device.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String brandStart = getString(R.string.apply_brand_index_start);
            String brandEnd = getString(R.string.applt_brand_index_end);
            // Each span runs from just past the start marker to the first char of the end marker:
            // a start marker of length 2 at index 10 and an end marker at 20 color chars 12 to 19.
            b.setSpan(new ForegroundColorSpan(red), content.indexOf(brandStart) + brandStart.length(),
                    content.indexOf(brandEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String accountStart = getString(R.string.apply_account_index_start);
            String accountEnd = getString(R.string.apply_account_index_end);
            b.setSpan(new ForegroundColorSpan(red), content.indexOf(accountStart) + accountStart.length(),
                    content.indexOf(accountEnd), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        present.setText(b);
    }

    /**
     * An ApiInvocationException is swallowed, so the list comes back null, which shows the error
     * toast and leaves lengths null for a retry on the next tap.
     */
    private void queryLengths() {
        new ApiInvocationTask<Void, List<?>>(this) {
            @Override
            protected void onPostExecuteInternal(List<?> result) {
                if (result != null) {
                    // Unchecked cast: getCarLengthInfos returns List<CarLengthInfo>, but the
                    // task's result type is List<?>.
                    lengths = (List<CarLengthInfo>) result;
                }
                else {
                    Toast.makeText(FinishBindDeviceActivity.this, R.string.get_car_length_error, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecuteInternal(result);
            }
            @Override
            protected List<?> doInBackgroundInternal(Void... params) {
                List<CarLengthInfo> list = null;
                try {
                    list = dataService.getCarLengthInfos();
                } catch (ApiInvocationException e) {
                }
                return list;
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * Same pattern as queryLengths: a failure toasts, and a later tap on the type field retries.
     */
    private void queryTypes() {
        new ApiInvocationTask<Void, List<?>>(this) {
            @Override
            protected void onPostExecuteInternal(List<?> result) {
                if (result != null) {
                    types = (List<CarTypeInfo>) result;
                }
                else {
                    Toast.makeText(FinishBindDeviceActivity.this, R.string.get_car_type_error, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecuteInternal(result);
            }
            @Override
            protected List<?> doInBackgroundInternal(Void... params) {
                List<CarTypeInfo> list = null;
                try {
                    list = dataService.getCarTypeInfos();
                } catch (ApiInvocationException e) {
                }
                return list;
            }
        }.disableLoadingView(false).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_present:
            confirmBindApply();
            break;
        case R.id.confirm_success:
            confirmBindDevice();
            break;
        case R.id.car_type:
            // When the types are not loaded yet, the tap only starts a fresh query and the user
            // must tap again once it ends.
            if (types == null) {
                queryTypes();
                break;
            }
            DialogUtils.showSimpleSelectList(this, types.toArray(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picked item is read from the TextHolder tag of the clicked row, not from
                    // position.
                    DialogUtils.TextHolder h = (DialogUtils.TextHolder) view.getTag();
                    selectType = (CarTypeInfo) h.value;
                    type.setText(selectType.getText());
                }
            });
            break;
        case R.id.car_brand:
            // The dialog is given the brand view itself as the place to write the edited text.
            DialogUtils.showModifyDialog(this, brand.getText().toString(), brand.getHint().toString(), brand, -1, 7, true);
            break;
        case R.id.car_length:
            if (lengths == null) {
                queryLengths();
                break;
            }
            DialogUtils.showSimpleSelectList(this, lengths.toArray(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DialogUtils.TextHolder h = (DialogUtils.TextHolder) view.getTag();
                    selectLength = (CarLengthInfo) h.value;
                    length.setText(selectLength.getText());
                }
            });
            break;
        case R.id.maintenance_init:
            // The current values prefill the dialog; the entered ones come back through onInitOk.
            DialogUtils.showInitDialog(this, totalMileage, maintainedMileage, buyCarTime, lastMaintenanceTime, this);
            break;
        case R.id.remark:
            DialogUtils.showModifyDialog(this, remark.getText().toString(), remark.getHint().toString(), remark, -1, 25, false);
            break;
        default:
            break;
        }
    }
    /**
     * The execute arguments must keep the order account, device, password, because
     * doInBackgroundInternal casts params[0..2] in that order.
     */
    private void confirmBindApply() {
        new ApiInvocationTask<Object, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Object... params) {
                carManageService.applyBindDevice((String)params[0], (String)params[1], (String)params[2]);
                return null;
            }
            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // The server message goes into the formatted toast; the screen stays open so the
                // user can retry.
                Toast.makeText(FinishBindDeviceActivity.this, getString(R.string.apply_bind_error_format, message), Toast.LENGTH_LONG).show();
            }
            @Override
            protected void onPostExecuteInternal(Void result) {
                super.onPostExecuteInternal(result);
                Toast.makeText(FinishBindDeviceActivity.this, R.string.apply_send_successful, Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful apply call.
                finish();
            }
        }.execute(accountService.currentUser().getAccountNum(),
                getIntent().getStringExtra(EXTRA_MONITOR_DEVICE),
                getIntent().getStringExtra(EXTRA_MONITOR_PASSWORD));
    }

    /**
     * The plate is upper-cased with the default locale, which this annotation allows.
     */
    @SuppressLint("DefaultLocale")
    private void confirmBindDevice() {
        // A type must be both shown and picked; otherwise the else branch asks for the car type.
        if (!TextUtils.isEmpty(type.getText()) && selectType != null) {
            // The init label is filled only by onInitOk, so an empty label means the maintenance
            // dialog was never completed.
            if (TextUtils.isEmpty(init.getText())) {
                Toast.makeText(this, R.string.please_initial_msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // The plate is optional; only a non-empty plate must match Const.PLATE_PATTERN.
            if (!TextUtils.isEmpty(brand.getText()) && !brand.getText().toString().matches(Const.PLATE_PATTERN)) {
                Toast.makeText(this, R.string.please_right_car_num, Toast.LENGTH_SHORT).show();
                return;
            }
            final SubmitCarInfo submitCarInfo = new SubmitCarInfo();
            // Any exception while filling the submit object, such as from getAccountNumSmartly or
            // a getValue call, aborts the submit with a toast before any network call.
            try {
                submitCarInfo.setCUserId(accountService.getAccountNumSmartly());
                submitCarInfo.setCDevCde(getIntent().getStringExtra(EXTRA_MONITOR_DEVICE));
                submitCarInfo.setCLcnNo(brand.getText().toString().trim().toUpperCase());
                submitCarInfo.setCType(selectType.getValue());
                if (selectLength != null) {
                    submitCarInfo.setCLength(selectLength.getValue());
                }
                submitCarInfo.setCRmk(remark.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, R.string.please_valid_data, Toast.LENGTH_SHORT).show();
                return;
            }
            new ApiInvocationTask<Void, Void>(this) {

                @Override
                protected Void doInBackgroundInternal(Void... voids) {
                    // save is not caught here, so its failure goes to the task's failure handling;
                    // a failed account refresh is only printed and does not stop the flow.
                    carManageService.save(submitCarInfo);
                    try {
                        accountService.getAccountInfo(accountService.getAccountNumSmartly());
                    } catch (ApiInvocationException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecuteInternal(final Void aVoid) {
                    // Maintenance is adjusted only after the save task succeeds, using the fields
                    // set by onInitOk; if this step fails, its message is toasted and the screen
                    // stays open while the car remains saved.
                    new ApiInvocationTask<Void, Void>(FinishBindDeviceActivity.this) {
                        @Override
                        protected Void doInBackgroundInternal(Void... voids) {
                            final AndroidApplication application = AndroidApplication.getApplication();
                            MaintenanceService maintenanceService = application.getService(MaintenanceService.class);
                            maintenanceService.adjustMaintain(getIntent().getStringExtra(EXTRA_MONITOR_DEVICE), totalMileage, maintainedMileage, lastMaintenanceTime, buyCarTime);
                            return null;
                        }

                        @Override
                        protected void onPostExecuteInternal(Void aVoid) {
                            // The activity closes only once both the save and the maintenance
                            // adjustment have succeeded.
                            finish();
                            super.onPostExecuteInternal(aVoid);
                        }

                        @Override
                        protected void onInvocationFailed(String status, String message) {
                            Toast.makeText(FinishBindDeviceActivity.this, message, Toast.LENGTH_SHORT).show();
                            super.onInvocationFailed(status, message);
                        }
                    }.execute();
                    super.onPostExecuteInternal(aVoid);
                }

                // On a save failure only the message is shown, and the maintenance task is never
                // started.
                @Override
                protected void onInvocationFailed(String status, String message) {
                    Toast.makeText(FinishBindDeviceActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }.execute();

        } else {
            Toast.makeText(this, R.string.please_car_type, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback from the init dialog: it stores the four values for confirmBindDevice and
     * showInitDialog.
     */
    @Override
    public void onInitOk(int totalMileage, int maintainedMileage, String buyCarTime, String lastMaintenanceTime) {
        this.totalMileage = totalMileage;
        this.maintainedMileage = maintainedMileage;
        this.buyCarTime = buyCarTime;
        this.lastMaintenanceTime = lastMaintenanceTime;
        // Filling the label makes the init text non-empty, which is the check confirmBindDevice
        // uses to require the maintenance data.
        init.setText("已填写，点击修改信息");
    }
}
