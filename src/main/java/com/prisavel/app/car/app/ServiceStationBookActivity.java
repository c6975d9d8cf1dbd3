/*
 * Collects a service or repair appointment for one station and submits it. The station's code,
 * name, distance and phone arrive as Intent extras, and an optional "bookType" extra switches the
 * screen to repair mode with a single appointment type. One onClick handles three taps: calling
 * the station after a confirmation dialog, picking a time through showDatePickerDialog, and
 * validating the form before saving. The time field is written only by the picker in dateFormat's
 * pattern. The submit path parses it back with that same pattern before
 * ServingStationService.saveReservation runs on a background ApiInvocationTask.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.DialogDateTimeAlert;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.Utils;
import com.prisaren.view.ScrollviewEdit;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own OnClickListener, so one onClick serves the call link, the time field and
 * the submit button; views are looked up once in onCreate and kept in fields.
 */
public class ServiceStationBookActivity extends HeaderActivity implements View.OnClickListener {

    private TextView nameTV;
    private TextView distanceTV;
    private TextView phoneTV;
    private TextView bookByCallTV;
    private EditText myNameET;
    private EditText myPhoneET;
    private EditText engineId;
    private SelectView bookTypeSV;
    private TextView serviceTimeTV;
    private EditText serviceAddrET;
    private EditText otherDescET;
    private TextView bookNowTV;
    private ScrollviewEdit scrollviewEdit;

    /**
     * Used by showDatePickerDialog both to write the chosen time into serviceTimeTV and to read it
     * back, so a reopened picker starts from the last choice.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private ServingStationService servingStationService;
    private AccountService accountService;

    /**
     * Station identifier from the "code" extra, sent as the booking's station id; it is null when
     * the caller omitted that extra.
     */
    private String stationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_station_book);

        setRightButton(R.drawable.service_list);

        // Services are fetched from the application object, so this activity requires its
        // Application to be AndroidApplication or the cast fails.
        AndroidApplication aa = (AndroidApplication) this.getApplication();
        accountService = aa.getService(AccountService.class);
        servingStationService = aa.getService(ServingStationService.class);

        Intent intent = getIntent();
        stationCode = intent.getStringExtra("code");

        nameTV = (TextView) findViewById(R.id.name);
        nameTV.setText(intent.getStringExtra("name"));
        distanceTV = (TextView) findViewById(R.id.distance);
        distanceTV.setText(intent.getStringExtra("distance"));
        phoneTV = (TextView) findViewById(R.id.phone);
        phoneTV.setText(intent.getStringExtra("phone"));
        bookByCallTV = (TextView) findViewById(R.id.book_by_call);
        bookByCallTV.setOnClickListener(this);
        myNameET = (EditText) findViewById(R.id.my_name);
        myPhoneET = (EditText) findViewById(R.id.my_phone);
        pts = getResources().getStringArray(R.array.pts);
        engineId = (EditText) findViewById(R.id.engine_id);
        bookTypeSV = (SelectView) findViewById(R.id.book_type);
        bookNowTV = (TextView) findViewById(R.id.book_now);
        bookNowTV.setOnClickListener(this);

        // The presence of the "bookType" extra alone selects repair mode; its value is never read.
        // In repair mode the selector holds one item, so getSelectedIndex yields 0, which maps to
        // appointment type "0" on submit.
        String repair = intent.getStringExtra("bookType");
        if(repair != null){
            bookTypeSV.init(this, new String[]{"即时报修"},null);
            setTitle(R.string.repair_station_book);
            bookNowTV.setText(R.string.book_repair);
        } else {
            // Here the resource array supplies the choices, and onClick maps indices 0 to 3 onto
            // type codes "0" to "3", so the array order must match that mapping.
            bookTypeSV.init(this, getResources().getStringArray(R.array.book_types),null);
            setTitle(R.string.service_station_book);
            bookNowTV.setText(R.string.book_now);
        }

        serviceTimeTV = (TextView) findViewById(R.id.service_time);
        serviceTimeTV.setOnClickListener(this);
        serviceAddrET = (EditText) findViewById(R.id.service_address);
        otherDescET = (EditText) findViewById(R.id.other_desc);
        scrollviewEdit = (ScrollviewEdit) findViewById(R.id.scrollviewEdit);
        // The listener answers true only while the address or description field has focus;
        // ScrollviewEdit decides how that answer affects touch handling.
        scrollviewEdit.setOnInterceptTouchEventListener(new ScrollviewEdit.OnInterceptTouchEventListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return otherDescET.hasFocus() || serviceAddrET.hasFocus();
            }
        });
    }

    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }

    private String[] pts;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_by_call:
                // An empty station phone makes this tap do nothing, so no call dialog appears
                // without a number.
                if (!TextUtils.isEmpty(phoneTV.getText())) {
                    CustomerDialogBuilder dialogBuilder = new CustomerDialogBuilder(this);
                    final String phone = phoneTV.getText().toString();

                    String realPhone;

                    // The first run of digits and hyphens is taken as the number to dial; for the
                    // text "Tel 0755-1234 ext 9" that is "0755-1234". If no such run exists, the
                    // whole text is used.
                    String patternStr = "[\\d-]+";
                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(phone);
                    if (matcher.find()) {
                        realPhone = matcher.group();
                    } else {
                        realPhone = phone;
                    }

                    String content = getString(R.string.confirm_call_format, realPhone);
                    // Finds the number inside the formatted message so that the bold and colour
                    // spans cover exactly its characters.
                    int start = content.indexOf(realPhone);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                    ssb.setSpan(new BoldTextSpan(), start, start + realPhone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)),
                            start, start + realPhone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final String phoneNumber = realPhone;
                    dialogBuilder.setMessage(ssb)
                            .setRightButton(R.string.cancel, null)
                            .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // When requestLackedPermissions returns true, the dialog is
                                    // already dismissed and no call starts, so the user must tap
                                    // the link again to call.
                                    if (PermissionUtils.requestLackedPermissions(ServiceStationBookActivity.this, Manifest.permission.CALL_PHONE)) {
                                        return;
                                    }
                                    Intent call = new Intent(Intent.ACTION_CALL);
                                    // Hyphens are stripped before dialing, so "0755-1234" becomes
                                    // tel:07551234.
                                    call.setData(Uri.parse("tel:" + phoneNumber.replace("-", "")));
                                    startActivity(call);
                                }
                            }).show();
                }
                break;
            case R.id.service_time:
                showDatePickerDialog();
                break;
            case R.id.book_now:
                // Checks run in this order and stop at the first failure with one toast: name
                // present, name passing Utils.isChineseAlphabet, phone present, phone shape,
                // engine id, service time, address. The description is the only optional field.
                if (TextUtils.isEmpty(myNameET.getText())) {
                    Toast.makeText(this, R.string.book_my_name_hint, Toast.LENGTH_SHORT).show();
                } else if (!Utils.isChineseAlphabet(myNameET.getText().toString())) {
                    Toast.makeText(this, R.string.name_no_ch, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(myPhoneET.getText())) {
                    Toast.makeText(this, R.string.book_my_phone_hint, Toast.LENGTH_SHORT).show();
                } else if(myPhoneET.getText().toString().length() != 11||!myPhoneET.getText().toString().startsWith("1")){
                    Toast.makeText(this, R.string.book_my_phone_right_hint, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(engineId.getText())) {
                    Toast.makeText(this, R.string.book_engine_number, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(serviceTimeTV.getText())) {
                    Toast.makeText(this, R.string.book_service_time_hint, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(serviceAddrET.getText())) {
                    Toast.makeText(this, R.string.book_service_address_hint, Toast.LENGTH_SHORT).show();
                } else {
                    final ServiceStationBook book = new ServiceStationBook();
                    book.setStationId(stationCode);
                    // The station name is read again from the launching Intent, not from nameTV.
                    book.setStationName(getIntent().getStringExtra("name"));
                    book.setName(myNameET.getText().toString());
                    book.setAppointmentAdd(serviceAddrET.getText().toString());
                    book.setMobile(myPhoneET.getText().toString());
                    book.setEngineId(engineId.getText().toString());
                    // An empty description is sent as the localized "none" string, so the remark
                    // is never empty.
                    if (TextUtils.isEmpty(otherDescET.getText().toString())) {
                        book.setRemark(getString(R.string.none));
                    } else {
                        book.setRemark(otherDescET.getText().toString());
                    }
                    final String REPAIR = "0";
                    final String MAINTAIN = "1";
                    final String RESERVATION = "2";
                    final String INSTALLATION = "3";
                    // Maps the selector position to the server type code; index 1 gives "1". Any
                    // index outside 0 to 3 leaves the type unset on the book.
                    switch (bookTypeSV.getSelectedIndex()){
                        case 0:
                            book.setAppointmentType(REPAIR);
                            break;
                        case 1:
                            book.setAppointmentType(MAINTAIN);
                            break;
                        case 2:
                            book.setAppointmentType(RESERVATION);
                            break;
                        case 3:
                            book.setAppointmentType(INSTALLATION);
                            break;
                        default:
                            break;
                    }
                    // The text was written by the picker in this same pattern, so it normally
                    // parses back. On ParseException the trace is printed and setAppointmentTime
                    // is skipped.
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date appointmentTime = dateFormat.parse(serviceTimeTV.getText().toString());
                        book.setAppointmentTime(appointmentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The save runs on a background thread. On success a toast is shown and the
                    // activity finishes. On failure the server's message is toasted, and this
                    // override does not finish the activity, so the filled form can be submitted
                    // again.
                    new ApiInvocationTask<Void, Void>(this) {
                        @Override
                        protected void onPostExecuteInternal(Void result) {
                            super.onPostExecuteInternal(result);
                            Toast.makeText(getApplicationContext(), R.string.sava_book_success, Toast.LENGTH_SHORT).show();
                            ServiceStationBookActivity.this.finish();
                        }

                        @Override
                        protected Void doInBackgroundInternal(Void... params) {
                            servingStationService.saveReservation(book);
                            return null;
                        }

                        @Override
                        protected void onInvocationFailed(String status, String message) {
                            super.onInvocationFailed(status, message);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                }
                break;
            default:
                break;
        }
    }

    private boolean carNoOnPts(String carNo) {
        boolean z = false;
        if (!TextUtils.isEmpty(carNo)) {
            for (String pt : pts) {
                if (carNo.startsWith(pt)) {
                    return true;
                }
            }
        }
        return z;
    }

    /**
     * Opens the date-time picker, seeded with the current time plus 30 minutes or with the time
     * already in serviceTimeTV when that text parses.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 30);
        // A previously chosen time replaces the default, so reopening keeps the user's choice; a
        // parse failure keeps the plus-30-minute seed.
        if (!TextUtils.isEmpty(serviceTimeTV.getText())) {
            try {
                Date timeDate = dateFormat.parse(serviceTimeTV.getText().toString());
                calendar.setTime(timeDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        DialogDateTimeAlert.show(this, calendar, new DialogDateTimeAlert.OnSetDateTimeListener() {
            @Override
            public void onSetDateTime(Calendar dateTime) {
                //check, the time should be later than the current time
                if (dateTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                    // A past time shows a message, and dismissing that message reopens the picker,
                    // so the field only ever receives a time no earlier than the moment of
                    // choosing. The 30-minute offset is only a seed: a time one minute ahead is
                    // still accepted.
                    new CustomerDialogBuilder(ServiceStationBookActivity.this)
                            .setMessage(R.string.schedule_time_should_later_than_current_time)
                            .disableRightButton()
                            .setLeftButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showDatePickerDialog();
                                }
                            }).show();
                } else {
                    // Stored as text in dateFormat's pattern, which onClick later parses back into
                    // the booking's Date.
                    serviceTimeTV.setText(dateFormat.format(dateTime.getTime()));
                }
            }
        });
    }
}
