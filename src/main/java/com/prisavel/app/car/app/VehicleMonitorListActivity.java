/*
 * Lists monitored vehicles with pull-to-refresh and keyword search. Title buttons go back, run a
 * service action and open the map screen. Data loads on every resume and on every pull-to-refresh
 * through a task given the current user. A non-empty result replaces both the adapter and mdata.
 * Search filters mdata in memory by plate number and device id, and puts the matches into the
 * current adapter.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.VehicleMonitorListAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.TitleView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleMonitorListActivity extends BaseActivity implements MySwipeRefreshLayout.OnRefreshListener {
    /**
     * Keeps a reference to the activity, because inside the anonymous task below "this" means the
     * task.
     */
    private Activity activity = this;

    private TitleView title;


    private ListView listview;

    private VehicleMonitorListAdapter adapter;

    /**
     * The last full load; search results go only to the adapter, so this list stays complete. It
     * is null until a load returns data.
     */
    private List<CarPositionInfo> mdata;

    private MySwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehiclemonitorlist);
        initTitle();
        listview = (ListView) findViewById(R.id.vm_listview);

        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setSp(getSharedPreferences("link_pref", MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_vehicle_monitor");
        swipe.requestFocus();

        final EditText keyword = (EditText) findViewById(R.id.vm_keyword);

        findViewById(R.id.vm_btn_search).setOnClickListener(new View.OnClickListener() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input shows a tip and changes nothing.
                if (keyword.getText().toString().trim().length() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.keyword_tips, Toast.LENGTH_SHORT).show();
                } else if (mdata == null) {
                    // 尚未加载到车辆数据
                    Toast.makeText(getApplicationContext(), R.string.car_no_exist, Toast.LENGTH_SHORT).show();
                } else {
                    // The key is not trimmed and is matched case-insensitively against
                    // "plate,deviceId". For example, "a1" matches plate "A123" with device "9"
                    // because "A123,9" contains "A1", and "3,9" matches across both fields.
                    String key = keyword.getText().toString();
                    List<CarPositionInfo> searchList = new ArrayList<CarPositionInfo>();
                    for (CarPositionInfo info : mdata) {
                        String search = info.getPlateNumber() + "," + info.getDeviceId();
                        if (search.toUpperCase().contains(key.toUpperCase())) {
                            searchList.add(info);
                        }
                    }
                    // adapter is non-null here because mdata is only set together with a new
                    // adapter.
                    adapter.setData(searchList);
                    // An empty result is still applied, which clears the list, and a toast is
                    // shown as well.
                    if (searchList.size() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.car_no_exist, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void initTitle() {
        title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.vehicle_monitor);
        title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.pushRightButton(R.drawable.service_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWeixinSercice(VehicleMonitorListActivity.this);
            }
        });

        title.pushRightButton(R.drawable.s_map, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //地图模式
                Intent intent = new Intent(VehicleMonitorListActivity.this,
                        WorriesFreeActivity.class);

                // If a WorriesFreeActivity is already in the back stack, the activities above it
                // are closed instead of a new instance being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData(true);
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    private void loadData(boolean isNeed) {
        // Resume passes true and pull-to-refresh passes false; the flag is used only in
        // disableLoadingView. The current user from AccountService is the task's argument.
        new ApiInvocationTask<Account, List<CarPositionInfo>>(this) {
            @Override
            protected List<CarPositionInfo> doInBackgroundInternal(Account... params) {
                List<CarPositionInfo> result = null;
                return result;
            }

            @Override
            protected void onPostExecuteInternal(List<CarPositionInfo> result) {
                // A null or empty result keeps the previous list and mdata; the refresh indicator
                // is stopped in every case.
                if (result != null && result.size() > 0) {
                    adapter = new VehicleMonitorListAdapter(activity, result);
                    mdata = result;
                    listview.setAdapter(adapter);
                }
                swipe.setRefreshing(false);
                super.onPostExecuteInternal(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // On failure, the server message is formatted into the error string, and the
                // indicator is stopped here too.
                Toast.makeText(VehicleMonitorListActivity.this, getString(R.string.get_car_list_error_format, message), Toast.LENGTH_LONG).show();
                swipe.setRefreshing(false);
            }
        }.
                disableLoadingView(isNeed)
                .execute(((AndroidApplication) getApplication()).getService(AccountService.class).currentUser());
    }

}
