/*
 * Lets the user view and change the automatic-diagnosis settings of one of the devices bound to
 * the account. onCreate fills the two radio groups from the Const arrays and fills a device
 * selector from the account's roles. Choosing a device loads its DiagnoseParam in the background
 * and checks the matching switch and radio buttons. Saving writes the checked choices back into
 * that loaded parameter and sends it. Radio button positions and Const array positions match one
 * to one, which is how values and choices are translated in both directions.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.DiagnoseParam;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.SelectView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Automatic-diagnosis settings of a bound device (DiagnoseService.getDiagnoseParam and
 * setDiagnoseParam): the switch, the sample count (Const.AUTO_SAMPNUM) and the sample period in
 * minutes (Const.AUTO_SAMPTTIMES).
 */
public class AutoSetActivity extends HeaderActivity implements View.OnClickListener {

    private AccountService accountService;
    private DiagnoseService diagnoseService;
    private final List<String> devices = new ArrayList<String>();
    /**
     * The device last chosen. It is set when loading starts, so a save always targets the device
     * currently selected.
     */
    private String deviceId;
    /**
     * Null until the first load returns; until then the save button does nothing.
     */
    private DiagnoseParam param;
    private CheckBox autoSwitch;
    private RadioGroup sampNum, sampTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);
        setTitle("自动诊断设置");
        AndroidApplication app = AndroidApplication.getApplication();
        accountService = app.getService(AccountService.class);
        diagnoseService = app.getService(DiagnoseService.class);
        autoSwitch = (CheckBox) findViewById(R.id.cb_auto_switch);
        sampNum = (RadioGroup) findViewById(R.id.rg_sampnum);
        sampTimes = (RadioGroup) findViewById(R.id.rg_samptimes);
        addChoices(sampNum, Const.AUTO_SAMPNUM);
        addChoices(sampTimes, Const.AUTO_SAMPTTIMES);
        findViewById(R.id.btn_save).setOnClickListener(this);

        // The caller opens this screen only for a logged-in user with a bound device.
        Account account = accountService.currentUser();
        List<String> plates = new ArrayList<String>();
        // plates and devices are filled in the same loop, so the index the selector reports picks
        // the matching device id.
        for (Device d : account.getRoles().keySet()) {
            plates.add(d.getPlateNumber());
            devices.add(d.getDeviceId());
        }
        SelectView select = (SelectView) findViewById(R.id.sv_device);
        select.init(this, plates.toArray(new String[plates.size()]), new SelectView.OnItemClickLister() {
            @Override
            public void onItemItemClick(int curIndex) {
                loadParam(devices.get(curIndex));
            }
        });
        // An account with no devices shows an empty selector and loads nothing, which leaves save
        // inert.
        if (!devices.isEmpty()) {
            loadParam(devices.get(0));
        }
    }

    private void addChoices(RadioGroup group, Integer[] values) {
        // Buttons are added in array order, which check and checkedIndex rely on to map indexes to
        // values.
        for (Integer value : values) {
            RadioButton button = new RadioButton(this);
            button.setText(String.valueOf(value));
            group.addView(button);
        }
    }

    /**
     * Checks the choice holding value, or the first one when value is not among them.
     */
    private void check(RadioGroup group, Integer[] values, Integer value) {
        // indexOf gives -1 for an unknown or null value, which max turns into 0. With values 5,
        // 10, 20, for instance, the value 10 checks the second button and 7 checks the first.
        int index = Math.max(0, Arrays.asList(values).indexOf(value));
        ((RadioButton) group.getChildAt(index)).setChecked(true);
    }

    private int checkedIndex(RadioGroup group) {
        // With nothing checked the id is -1, findViewById finds no view and indexOfChild gives -1,
        // so the first choice is used.
        return Math.max(0, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
    }

    private void loadParam(String devId) {
        deviceId = devId;
        new ApiInvocationTask<String, DiagnoseParam>(this) {
            @Override
            protected DiagnoseParam doInBackgroundInternal(String... params) {
                return diagnoseService.getDiagnoseParam(accountService.currentUser().getAccountNum(), params[0]);
            }

            @Override
            protected void onPostExecuteInternal(DiagnoseParam result) {
                super.onPostExecuteInternal(result);
                // A null answer falls back to an empty DiagnoseParam, so the form shows its first
                // choices and can still be saved.
                param = result != null ? result : new DiagnoseParam();
                // Only the string "1" counts as on; a save writes back "1" or "0".
                autoSwitch.setChecked("1".equals(param.getAutoSwitch()));
                check(sampNum, Const.AUTO_SAMPNUM, param.getAutoSampnum());
                check(sampTimes, Const.AUTO_SAMPTTIMES, param.getAuto_samptimes());
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(AutoSetActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute(devId);
    }

    @Override
    public void onClick(View v) {
        // Ignores other clicks, and any save before a parameter has loaded.
        if (v.getId() != R.id.btn_save || param == null) {
            return;
        }
        param.setCUserId(accountService.currentUser().getAccountNum());
        param.setDtuId(deviceId);
        param.setAutoSwitch(autoSwitch.isChecked() ? "1" : "0");
        param.setAutoSampnum(Const.AUTO_SAMPNUM[checkedIndex(sampNum)]);
        param.setAuto_samptimes(Const.AUTO_SAMPTTIMES[checkedIndex(sampTimes)]);
        // A parameter without a diagnosis count gets the first entry of Const.AUTO_DIAGNUM, which
        // this screen does not show.
        if (param.getAutoDiagnum() == null) {
            param.setAutoDiagnum(Const.AUTO_DIAGNUM[0]);
        }
        new ApiInvocationTask<DiagnoseParam, Boolean>(this) {
            @Override
            protected Boolean doInBackgroundInternal(DiagnoseParam... params) {
                // Returns true whenever setDiagnoseParam returns without throwing.
                diagnoseService.setDiagnoseParam(params[0]);
                return true;
            }

            @Override
            protected void onPostExecuteInternal(Boolean result) {
                super.onPostExecuteInternal(result);
                Toast.makeText(AutoSetActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(AutoSetActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute(param);
    }
}
