/*
 * Shows today's fuel prices for the user's province in a grid. On each start, if the device is
 * online, cached prices are shown at once, labelled with the province of the last known location.
 * If there is no cache, a coarse location is requested. Its province, or a fixed fallback when
 * locating fails, is turned into an area code by one background task. A second task fetches prices
 * for that code. The province field carries the name from the location step to the label set in
 * updatePriceView.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.prisavel.app.car.adapter.OilPriceAdapter;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.NoScrollGridView;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.util.List;

public class TodayOilPriceActivity extends HeaderActivity {

    private DataService dataService;
    private LocationService locationService;
    private TextView provinceTv;
    private NoScrollGridView oilPriceGv;
    private OilPriceAdapter adapter;
    private String province;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_oil_price);
        setTitle(R.string.find_by_oil_price);
        locationService = ((AndroidApplication)getApplication()).getService(LocationService.class);
        dataService = ((AndroidApplication)getApplication()).getService(DataService.class);
        provinceTv = (TextView)findViewById(R.id.province);
        oilPriceGv = (NoScrollGridView)findViewById(R.id.oil_price);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Offline, nothing is requested and the screen keeps whatever it showed before.
        if (NetworkUtil.isConnectingInternet(this)) {
            beginLocateMyself();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void beginLocateMyself() {
        // A cache hit makes no network calls; if there is no last location, province keeps its
        // earlier value, which is null on first start and then shows as empty text.
        List<PetroPrice> prices = dataService.getPetroPricesCache();
        if (prices != null) {
            LocationService.Location loc = locationService.getLastLocation();
            if (loc != null) {
                province = loc.province;
            }
            updatePriceView(prices);
        } else {
            locationService.getCoarseLocation(new LocationService.OnLocationUpdateListener() {
                @Override
                public void onLocated(LocationService.Location location) {
                    Log.d("LOCATING", "Located. " + location.city + ", " + location.latitude + ", " + location.longitude);
                    province = location.province;
                    getAreaOilPrice();
                }

                @Override
                public void onFailedLocating() {
                    Log.d("LOCATING", "Locating failed.");
                    // Fixed province used when locating fails, so prices still load.
                    province = "广西壮族自治区";
                    getAreaOilPrice();
                }
            });
        }
    }

    /**
     * Runs the first step of a two-step chain: province name to area code here, then area code to
     * prices in showOilPrice.
     */
    private void getAreaOilPrice() {
        new ApiInvocationTask<String, String>(this) {
            @Override
            protected String doInBackgroundInternal(String... params) {
                String code = null;
                try {
                    code = dataService.getAreaInfoCode(params[0]);
                } catch (ApiInvocationException e) {
                    // A lookup failure is only logged and yields a null code, which ends the chain
                    // below without a price request.
                    e.printStackTrace();
                }
                return code;
            }

            @Override
            protected void onPostExecuteInternal(String result) {
                if (result != null) {
                    showOilPrice(result);
                }
            }
        }.disableLoadingView(false).execute(province);
    }

    private void showOilPrice(String code) {
        new ApiInvocationTask<String, List<PetroPrice>>(this) {
            @Override
            protected List<PetroPrice> doInBackgroundInternal(String... params) {
                List<PetroPrice> prices = null;
                try {
                    prices = dataService.getPetroPrices(params[0]);
                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                }
                return prices;
            }

            @Override
            protected void onPostExecuteInternal(List<PetroPrice> prices) {
                // Null prices from a failed request are ignored by updatePriceView, so the old
                // grid stays.
                updatePriceView(prices);
            }
        }.disableLoadingView(false).execute(code);
    }

    /**
     * Builds a new adapter on every call instead of updating the old one; the label and the grid
     * change together, and only for non-null prices.
     */
    private void updatePriceView(List<PetroPrice> prices) {
        if (prices != null) {
            provinceTv.setText(province);
            adapter = new OilPriceAdapter(this, prices);
            oilPriceGv.setAdapter(adapter);
        }
    }
}
