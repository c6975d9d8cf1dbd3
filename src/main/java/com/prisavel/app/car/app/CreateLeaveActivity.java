/*
 * Collects an online message: business type, name choice, a text field, phone, plate prefix and
 * remainder, and a brief text, then submits them through LeaveMsgService in the background.
 * onCreate wires the views, fills the name and plate-prefix selectors from resource arrays,
 * installs the plate upper-casing watcher and calls init. init loads the business types and the
 * user's cars off the main thread; the types map filled there is what submit later uses to turn
 * the chosen text into a value. The background submit passes its result back to the main thread
 * through the msg field.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prisavel.app.car.adapter.LeavePicAdapter;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.LeaveMsgService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.DialogUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateLeaveActivity extends HeaderActivity implements
        android.view.View.OnClickListener {
    private SelectView businessType;
    private SelectView name;
    private EditText kubin;
    private EditText phone;
    private SelectView selectPlate;
    private EditText plateEt;
    private Button car;
    private EditText briefly;
    private Button submit;

    /**
     * Plate prefixes from R.array.pts, used by both the prefix selector and carNoOnPts.
     */
    private String[] pts;

    /**
     * Maps business-type display text to its value. It is filled in init's post-execute, so a
     * submit before that load finishes looks up a missing key and sends null.
     */
    private HashMap<String, String> types;
    private List<String> texts;
    private List<String> pics;
    private LeavePicAdapter adapter;

    private AccountService accountService;
    private LeaveMsgService leaveMsgService;
    private AndroidApplication app;

    /**
     * Written in the background submit and read in its post-execute; an empty string means
     * success.
     */
    private String msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_leave);
        setTitle(R.string.online_message);

        app = (AndroidApplication) getApplication();
        accountService = app.getService(AccountService.class);
        leaveMsgService = app.getService(LeaveMsgService.class);
        businessType = (SelectView) findViewById(R.id.business_type);
        name = (SelectView) findViewById(R.id.my_name);
        kubin = (EditText) findViewById(R.id.kubin);
        phone = (EditText) findViewById(R.id.my_phone);
        selectPlate = (SelectView) findViewById(R.id.select_plate);
        plateEt = (EditText) findViewById(R.id.select_plate_et);
        car = (Button) findViewById(R.id.my_car);
        briefly = (EditText) findViewById(R.id.briefly);
        submit = (Button) findViewById(R.id.btn_submit);
        pics = new ArrayList<String>();
        texts = new ArrayList<String>();
        types = new HashMap<String, String>();
        submit.setOnClickListener(this);
        car.setOnClickListener(this);

        // The same array is read again on submit, where its first two entries decide the sex code.
        String[] arr = getResources().getStringArray(R.array.names);
        name.init(this, arr, null);

        pts = getResources().getStringArray(R.array.pts);
        selectPlate.init(this, pts,null);

        onSetEditText();

        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_car:
                if (accountService.currentUser() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // Each key of the current user's roles map is one selectable car.
                    List<Device> cars = new ArrayList<Device>();
                    for (Device device : accountService.currentUser().getRoles()
                            .keySet()) {
                        cars.add(device);
                    }
                    // With no cars, no dialog is shown and the tap does nothing.
                    if (!cars.isEmpty()) {
                        DialogUtils.showSimpleSelectList(this, cars.toArray(),
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent,
                                                            View view, int position, long id) {
                                        // The list row's tag holds the Device that was picked.
                                        DialogUtils.TextHolder h = (DialogUtils.TextHolder) view.getTag();
                                        Device car = (Device) h.value;
                                        String carNo = car.getPlateNumber();
                                        // A plate that starts with a known prefix is split. For
                                        // example, if pts held "A", the plate "A12345" puts "A" in
                                        // the selector and "12345" in the edit field. Only the
                                        // first character goes to the selector.
                                        if (carNoOnPts(carNo)) {
                                            selectPlate.setText(carNo.substring(0, 1));
                                            // A plate that is only the prefix leaves the edit
                                            // field unchanged.
                                            if (carNo != null && carNo.length() > 1) {
                                                plateEt.setText(car.getPlateNumber().substring(1));
                                            }
                                        } else {
                                            // An unknown prefix puts the whole plate into the edit
                                            // field and leaves the selector as it was.
                                            plateEt.setText(carNo);
                                        }
                                    }
                                });
                    }

                }

                break;
            case R.id.btn_submit:
                if (accountService.currentUser() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    final String typeText = businessType.getText().toString();
                    String kubinText = kubin.getText().toString();
                    final String phoneText = phone.getText().toString();
                    String plateEtText = plateEt.getText().toString();
                    String brieflyText = briefly.getText().toString();
                    // Checks run in order and stop at the first failure, which shows its toast.
                    // The business type, name and plate prefix are not checked.
                    if(TextUtils.isEmpty(kubinText)) {
                        Toast.makeText(this, R.string.null_kubin, Toast.LENGTH_SHORT).show();
                    } else if (!Utils.isChineseAlphabet(kubinText)) {
                        Toast.makeText(this, R.string.no_ch, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(phoneText)) {
                        Toast.makeText(this, R.string.null_phone, Toast.LENGTH_SHORT).show();
                    } else if(TextUtils.isEmpty(plateEtText)) {
                        Toast.makeText(this, R.string.null_plate_et, Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(brieflyText)) {
                        Toast.makeText(this, R.string.null_briefly, Toast.LENGTH_SHORT).show();
                    } else {

                        final String type = types.get(typeText);
                        String nameText2 = name.getText().toString();
                        String[] arr = getResources().getStringArray(R.array.names);
                        final String sex;
                        // The first name entry maps to "1", the second to "0", and anything else
                        // to "2".
                        if (nameText2.equals(arr[0])) {
                            sex = "1";
                        } else if (nameText2.equals(arr[1])) {
                            sex = "0";
                        } else {
                            sex = "2";
                        }
                        String selectPlateText = selectPlate.getText().toString();
                        // The prefix comes from the selector alone; plateEtText carries the rest
                        // of the plate.
                        final String plate = selectPlateText;

                        new ApiInvocationTask<String, Void>(this) {

                            @Override
                            protected Void doInBackgroundInternal(String... params) {
                                try{
                                    // Parameter order follows execute: type, sex, the text field,
                                    // phone, prefix, plate remainder, brief text, then a null
                                    // eighth argument.
                                    leaveMsgService.addComment(params[0],params[1],params[2], params[3],params[4],params[5],params[6],params[7]);
                                    // Cleared on success so that an error left by an earlier
                                    // submit does not show as a failure.
                                    msg = "";
                                }catch (ApiInvocationException e) {
                                    msg = e.getInvocationStatus().getMessage();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecuteInternal(Void data) {
                                super.onPostExecuteInternal(data);

                                // A failure shows the server message and keeps the form open for
                                // another try. Success shows a confirmation and closes the
                                // activity.
                                if (!TextUtils.isEmpty(msg)) {
                                    Toast.makeText(CreateLeaveActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(CreateLeaveActivity.this, R.string.add_msg_ok, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }.execute(type,sex,kubinText,phoneText,plate,plateEtText,brieflyText,null);

                    }
                }

                break;
        }
    }

    /**
     * Returns false for null or empty input. Otherwise it returns true if the plate starts with
     * any entry of pts.
     */
    private boolean carNoOnPts(String carNo) {
        boolean on = false;
        if (!TextUtils.isEmpty(carNo)) {
            for (String pt : pts) {
                if (carNo.startsWith(pt)) {
                    on = true;
                    break;
                }
            }
        }
        return on;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing makes the window half transparent. Assigning flags replaces any others with
        // FLAG_KEEP_SCREEN_ON alone.
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wl.alpha = 0.5f;
        window.setAttributes(wl);
    }

    @Override
    public void onResume() {
        // Restores full opacity and sets the same single flag as onPause.
        super.onResume();
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wl.alpha = 1f;
        window.setAttributes(wl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 101 with result 21 is handled, and only a non-empty "pic" path is added to
        // pics before the adapter is refreshed.
        if(requestCode == 101 && resultCode == 21) {
            String filePath = data.getStringExtra("pic");
            if (!TextUtils.isEmpty(filePath)){
                pics.add(filePath);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void init() {
        // Fills the phone only for a logged-in user; onClick sends a logged-out user to the login
        // screen.
        if (accountService.currentUser() != null) {
            phone.setText(accountService.currentUser().getAccountNum());
        }
        // The result list is positional: index 0 holds the business types and index 1 holds the
        // cars. The post-execute casts by index, so both sides must keep this order.
        new ApiInvocationTask<Void, List<Object>>(this) {

            @Override
            protected List<Object> doInBackgroundInternal(Void... params) {

                List<Object> list = new ArrayList<Object>();

                list.add(leaveMsgService.getType());

                List<Device> cars = new ArrayList<Device>();
                // A logged-out user gives an empty car list, so nothing is prefilled.
                if (accountService.currentUser() != null) {
                    for (Device device : accountService.currentUser().getRoles()
                            .keySet()) {
                        cars.add(device);
                    }
                }
                list.add(cars);


                return list;
            }

            @Override
            protected void onPostExecuteInternal(List<Object> data) {

                super.onPostExecuteInternal(data);

                if (data != null && data.size() > 0) {
                    List<ValueText> list = (List<ValueText>) data.get(0);
                    if (list != null && list.size() > 0) {
                        // If two entries share the same text, the later value replaces the earlier
                        // one in types, but texts keeps both.
                        for (ValueText vt : list) {
                            texts.add(vt.getText());
                            types.put(vt.getText(), vt.getValue());
                        }
                        // The type selector is initialised only when at least one type came back.
                        businessType.init(
                                CreateLeaveActivity.this,
                                texts.toArray(new String[texts.size()]), null);
                    }

                    List<Device> list2 = (List<Device>) data.get(1);
                    if (list2 != null && list2.size() > 0) {

                        // Only the first car is used, split between selector and edit field the
                        // same way the car dialog does it.
                        String carNo = list2.get(0).getPlateNumber();
                        if (carNoOnPts(carNo)) {
                            selectPlate.setText(carNo.substring(0, 1));
                            if (carNo != null && carNo.length() > 1) {
                                plateEt.setText(list2.get(0).getPlateNumber().substring(1));
                            }
                        } else {
                            plateEt.setText(carNo);
                        }
                    }
                }
            }

        }.execute();
    }

    public void onSetEditText() {
        // Only afterTextChanged does anything; the other two callbacks are empty.
        plateEt.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
                 try{
                     final String temp = s.toString();
                     // On an empty field, substring(-1, 0) throws; the catch absorbs it, so
                     // clearing the field does nothing.
                     String tem = temp.substring(temp.length() - 1, temp.length());
                     char[] tempChar = tem.toCharArray();
                     int mid = tempChar[0];
                     // Upper-case the plate once a lowercase letter was typed
                     if (mid >= 97 && mid <= 122) {
                         Handler handler = new Handler();
                         // setText re-enters afterTextChanged, but the new text ends in an
                         // upper-case letter, so the loop stops after one round. After the 300 ms
                         // delay the field's current text is used, so characters typed within the
                         // delay are kept.
                         handler.postDelayed(new Runnable() {
                             @SuppressLint("DefaultLocale")
                             @Override
                             public void run() {
                                 String current = plateEt.getText().toString();
                                 plateEt.setText(current.toUpperCase());
                                 // Puts the cursor back at the end of the text, because setText
                                 // would otherwise move it.
                                 plateEt.setSelection(current.length());
                             }
                         }, 300);
                     }
                 } catch(Exception e) {
                     e.printStackTrace();
                 }

            }
        });
    }

}
