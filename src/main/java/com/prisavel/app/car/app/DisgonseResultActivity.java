/*
 * Builds a diagnosis report screen from intent extras and locally stored fault records, and fills
 * the header fields: device, time range, mileage, drive time and average speed. Every figure shown
 * is also put into the request map prod, which onCreate completes before a background task passes
 * it to ObdService.getRank. A successful result is copied into rank. Three labels act as tabs that
 * swap fragments in one container, and the drive and fuel tabs hand rank to their fragment only if
 * the task has already finished when the tab is clicked.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.dao.FaultDao;
import com.prisavel.app.car.dao.FaultInfoDao;
import com.prisavel.app.car.dao.impl.FaultDaoImpl;
import com.prisavel.app.car.dao.impl.FaultInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.CarFaultInfo;
import com.prisavel.app.car.entity.CarHealthInfomation;
import com.prisavel.app.car.entity.DriveReportInfo;
import com.prisavel.app.car.entity.EngineFault;
import com.prisavel.app.car.entity.FaultInfo;
import com.prisavel.app.car.entity.ObdData;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class DisgonseResultActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * Intent extra keys under which callers pass the start and end ObdData samples and the sample
     * count; RANK is a fragment tag and RANK_INFO a Bundle key, both used in onClick.
     */
    public static String START = "startObdData";
    public static String END = "endObdData";
    public static String NUM = "gather_num";
    public static String RANK = "rank";
    public static String RANK_INFO = "rank_info";
    @Resolve
    private AccountService accountService;
    @Resolve
    private DiagnoseService diagnoseService;
    private FragmentManager fragmentManager;
    private TextView error, drive, fuel;
    private ObdService obdService;
    /**
     * Request map for getRank; it is filled entirely inside onCreate before the background task
     * reads it, so it must not change after the task starts.
     */
    private HashMap<String, Object> prod;
    private FaultDao faultDao;
    private FaultInfoDao faultInfoDao;
    private List<DriveReportInfo> driveReportInfoList;
    private Double oilFuel = 0.0;
    private Integer num = 0;
    private ObdData startObdData;
    private ObdData endObdData;
    /**
     * Stays null until the rank task returns a non-null result, so a tab opened earlier gets a
     * Bundle without RANK_INFO.
     */
    private RankInfo rank;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disgonse_result);
        // Fills the fields marked @Resolve (accountService, diagnoseService).
        ServiceUtil.getInstance(this).resolve(this);
        setTitle(R.string.disgonse_report);
        setRightButton(R.drawable.service_list);
        this.prod = new HashMap<String, Object>();
        this.faultInfoDao = new FaultInfoDaoImpl("fault_info");
        this.faultDao = new FaultDaoImpl("fault");
        this.driveReportInfoList = new ArrayList<DriveReportInfo>();
        this.obdService = AndroidApplication.getApplication().getService(ObdService.class);
        
        Intent it = getIntent();
        if (it != null) {
            oilFuel = it.getDoubleExtra(FuelFragment.OIL_FUEL, 0.0);
            // A negative fuel value is stored and sent as 0.0.
            if (oilFuel < 0) {
                oilFuel = 0.0;
            }
            // May be null when the extra is missing; it is replaced by an empty list before being
            // put into prod.
            driveReportInfoList = it
                .<DriveReportInfo>getParcelableArrayListExtra(DrivingbehaviorFragment.DRIVE_REPORT);
            startObdData = (ObdData) it.getSerializableExtra(START);
            endObdData = (ObdData) it.getSerializableExtra(END);
            num = it.getIntExtra(NUM, 0);
        }
        
        TextView device = (TextView) findViewById(R.id.dr_device);
        TextView date = (TextView) findViewById(R.id.dr_disgnose_time);
        TextView type = (TextView) findViewById(R.id.dr_disgnose_type);
        TextView mile = (TextView) findViewById(R.id.dr_mile);
        TextView times = (TextView) findViewById(R.id.dr_time);
        TextView speed = (TextView) findViewById(R.id.dr_speed);
        error = (TextView) findViewById(R.id.error_report);
        drive = (TextView) findViewById(R.id.drive_report);
        fuel = (TextView) findViewById(R.id.fuel_consumption_report);
        fragmentManager = getSupportFragmentManager();
        // The first tab is highlighted because FaultCodeFragment is the fragment added at the end
        // of onCreate.
        error.setTextColor(getResources().getColor(R.color.price_red));
        drive.setTextColor(getResources().getColor(R.color.label_color));
        fuel.setTextColor(getResources().getColor(R.color.label_color));
        error.setOnClickListener(this);
        drive.setOnClickListener(this);
        fuel.setOnClickListener(this);
        
        SimpleDateFormat pdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat pdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // sub drops leading zeros, e.g. "000123" becomes "123"; an empty DTU number gives null for
        // both the label and "dtu_id".
        String div = sub(ObdServiceDataRemind.getInstance().getDeviceInfo().getHeader().getDtuNum());
        device.setText(div);
        prod.put("dtu_id", div);
        
        type.setText(getString(R.string.dr_disgnose_type));
        prod.put("diagnose_type", "R");
        
        Double totalMile = 0.0;
        long driTime = 0;
        // Mileage, time, speed and "gather_num" are computed only when both samples arrived;
        // otherwise those views keep their layout text and prod lacks those keys.
        if (startObdData != null && endObdData != null) {
            try {
                // A ParseException thrown here also skips the two puts below, so "begin_time" and
                // "end_time" are then absent from prod.
                if (!TextUtils.isEmpty(startObdData.getTime()) && !TextUtils.isEmpty(endObdData.getTime())) {
                    date.setText(pdf2.format(pdf.parse(startObdData.getTime())) + "至 "
                        + pdf2.format(pdf.parse(endObdData.getTime())));
                }
                prod.put("begin_time", startObdData.getTime());
                prod.put("end_time", endObdData.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            prod.put("gather_num", num);
            if (startObdData != null && endObdData != null) {
                Double satrtMile = startObdData.getValue();
                Double endMile = endObdData.getValue();
                // Mileage is the difference of the two sample values, e.g. 1200.0 to 1250.4 gives
                // 50.4 and shows "50KM"; a decrease is clamped to 0.
                if (satrtMile != null && endMile != null) {
                    totalMile = endMile - satrtMile;
                    if (totalMile < 0) {
                        totalMile = 0.0;
                    }
                    mile.setText(String.format("%.0fKM", totalMile));
                    prod.put("tot_mileage", totalMile);
                }
            }
            prod.put("tot_oilwear", oilFuel);
            
            // Any failure in this block (unparseable or null time) is swallowed, leaving driTime
            // at 0, "tot_drivetime" absent and the time view unchanged.
            try {
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d11 = sd.parse(startObdData.getTime());
                Date d22 = sd.parse(endObdData.getTime());
                // diff is in milliseconds: 5,400,000 ms gives tot_drivetime 5400 s and driTime 90
                // minutes, shown as "01:30"; hours above 99 print with three digits.
                long diff = d22.getTime() - d11.getTime();
                prod.put("tot_drivetime", diff / 1000);
                driTime = diff / 1000 / 60;
                String hh = null;
                String mm = null;
                if (driTime / 60 < 10) {
                    hh = "0" + driTime / 60;
                } else {
                    hh = "" + driTime / 60;
                }
                if (driTime % 60 < 10) {
                    mm = "0" + driTime % 60;
                } else {
                    mm = "" + driTime % 60;
                }
                times.setText(hh + ":" + mm);
            } catch (Exception e) {
            }
            float sp = 0;
            // Average speed in km/h is km per minute times 60, e.g. 50.4 km over 90 min gives
            // 33.6; the guard keeps it 0 rather than dividing by a zero drive time.
            if (totalMile > 0 && driTime > 0) {
                sp = (float) (totalMile / driTime * 60);
            }
            speed.setText(String.format(getResources().getString(R.string.km_hour), sp));
            prod.put("avg_speed", sp);
        }
        
        // Empty lists are still sent, so the "healthList" and "enginefaults" keys are always
        // present in prod.
        List<CarHealthInfomation> healthList = new ArrayList<CarHealthInfomation>();
        prod.put("healthList", healthList);
        
        List<CarFaultInfo> list = new ArrayList<CarFaultInfo>();
        // Each stored fault is expanded by its spn/fmi pair into detail rows; null or empty
        // lookups add nothing, and rows are appended in table order without removing duplicates.
        for (FaultInfo fault : faultInfoDao.getAll(DataBaseHelperUtil.getReadableDatabase())) {
            List<CarFaultInfo> items = faultDao.getFaultInfoEx(DataBaseHelperUtil.getReadableDatabase(), fault.getSpn(),
                fault.getFmi());
            if (items != null && items.size() > 0) {
                list.addAll(items);
            }
        }
        prod.put("faultList", list);
        List<EngineFault> enginefaults = new ArrayList<EngineFault>();
        prod.put("enginefaults", enginefaults);
        // Guarantees "driveInfos" is a non-null list, empty when no report extra was passed.
        if (driveReportInfoList != null) {
            prod.put("driveInfos", driveReportInfoList);
        } else {
            driveReportInfoList = new ArrayList<DriveReportInfo>();
            prod.put("driveInfos", driveReportInfoList);
        }
        
        // Started only after prod is complete; on failure the base handling runs and rank stays
        // null.
        new ApiInvocationTask<Void, RankInfo>(DisgonseResultActivity.this) {
            
            @Override
            protected RankInfo doInBackgroundInternal(Void... params) {
                return obdService.getRank(prod);
            }
            
            @Override
            protected void onPostExecuteInternal(RankInfo result) {
                super.onPostExecuteInternal(result);
                if (result != null) {
                    // The five fields are copied into a new RankInfo, which is what the tab
                    // fragments later receive.
                    rank = new RankInfo();
                    rank.setDiagnoseId(result.getDiagnoseId());
                    rank.setDriveAhead(result.getDriveAhead());
                    rank.setDriveRank(result.getDriveRank());
                    rank.setOilAhead(result.getOilAhead());
                    rank.setOilRank(result.getOilRank());
                }
            }
            
            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
            }
            
        }.execute();
        
        // Initial content of the shared container, shown without a back stack entry, matching the
        // red error label set above.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FaultCodeFragment fragment = new FaultCodeFragment();
        fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        fragmentTransaction.replace(R.id.drive_fragment, fragment);
        fragmentTransaction.commit();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.error_report:
            error.setTextColor(getResources().getColor(R.color.price_red));
            drive.setTextColor(getResources().getColor(R.color.label_color));
            fuel.setTextColor(getResources().getColor(R.color.label_color));
            FragmentTransaction fragmentTransactionError = fragmentManager.beginTransaction();
            FaultCodeFragment fragmentError = new FaultCodeFragment();
            fragmentTransactionError.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            fragmentTransactionError.replace(R.id.drive_fragment, fragmentError);
            fragmentTransactionError.commit();
            break;
        case R.id.drive_report:
            error.setTextColor(getResources().getColor(R.color.label_color));
            drive.setTextColor(getResources().getColor(R.color.price_red));
            fuel.setTextColor(getResources().getColor(R.color.label_color));
            FragmentTransaction fragmentTransactionDrive = fragmentManager.beginTransaction();
            DrivingbehaviorFragment fragmentDrive = new DrivingbehaviorFragment();
            Bundle bundleDrive = new Bundle();
            // rank is read at click time; a fragment shown before the task finishes keeps its
            // Bundle without rank until the tab is clicked again.
            if (rank != null) {
                bundleDrive.putSerializable(RANK_INFO, rank);
            }
            fragmentDrive.setArguments(bundleDrive);
            fragmentTransactionDrive.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            // Drive and fuel fragments share the tag RANK, so a lookup by that tag returns
            // whichever of the two is currently shown.
            fragmentTransactionDrive.replace(R.id.drive_fragment, fragmentDrive, RANK);
            fragmentTransactionDrive.commit();
            break;
        case R.id.fuel_consumption_report:
            error.setTextColor(getResources().getColor(R.color.label_color));
            drive.setTextColor(getResources().getColor(R.color.label_color));
            fuel.setTextColor(getResources().getColor(R.color.price_red));
            FragmentTransaction fragmentTransactionFuel = fragmentManager.beginTransaction();
            FuelFragment fragmentFuel = new FuelFragment();
            Bundle bundleFuel = new Bundle();
            if (rank != null) {
                bundleFuel.putSerializable(RANK_INFO, rank);
            }
            fragmentFuel.setArguments(bundleFuel);
            fragmentTransactionFuel.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            fragmentTransactionFuel.replace(R.id.drive_fragment, fragmentFuel, RANK);
            fragmentTransactionFuel.commit();
            break;
        }
    }
    
    // Strips the leading zeros from the DTU number; null when it is empty.
    public String sub(String dtu) {
        // An all-zero input such as "0000" leaves index equal to the length and yields an empty
        // string rather than null.
        String dtuId = null;
        if (!TextUtils.isEmpty(dtu)) {
            int index = 0;
            for (; index < dtu.length(); index++) {
                if (dtu.charAt(index) != '0')
                    break;
            }
            dtuId = dtu.substring(index, dtu.length());
        }
        return dtuId;
    }
    
    /**
     * The header's right button calls the inherited gotoWeixinSercice with this activity.
     */
    @Override
    protected void onRightClicked(View v) {
        gotoWeixinSercice(this);
    }
}
