/*
 * Shows fuel prices for four grades in the user's province. onCreateView binds the text views and
 * fetches the location and data services from the application. onStart starts loading only when
 * the network check passes. A cached price list is shown at once; otherwise the coarse location
 * gives a province, the province is turned into an area code in the background, and that code
 * gives the price list. The province field is shared by these asynchronous callbacks and is
 * written into the city label when the prices are drawn.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.util.List;

public class FuelPriceFragment extends Fragment {

	/**
	 * Listener that receives a whole list of prices at once when they change.
	 */
	public interface OilPriceCallback {
		void onOilPriceChange(List<PetroPrice> petroPrices);
	}

	private static final String TAG = FuelPriceFragment.class.getSimpleName();

	private View view;
	private TextView _0_oil;
	private TextView _90_oil;
	private TextView _93_oil;
	private TextView _97_oil;
	private TextView city_oil;

	/**
	 * Written from the last or newly found location, or from a fixed fallback when locating fails;
	 * updatePriceView and getAreaOilPrice read it later.
	 */
	private String province;
	
	private Activity activity;
	private LocationService locationService;
	private DataService dataService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		view = inflater.inflate(R.layout.frag_fuel_price, container, false);
		activity = getActivity();
		_90_oil = (TextView) view.findViewById(R.id.main_90_oil);
		_93_oil = (TextView) view.findViewById(R.id.main_93_oil);
		_97_oil = (TextView) view.findViewById(R.id.main_97_oil);
		_0_oil = (TextView) view.findViewById(R.id.main_0_oil);
		city_oil = (TextView) view.findViewById(R.id.main_city);

		// The cast requires the application object to be an AndroidApplication.
		locationService = ((AndroidApplication) activity.getApplication())
				.getService(LocationService.class);
		dataService = ((AndroidApplication) activity.getApplication())
				.getService(DataService.class);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no connection nothing is loaded, not even the cache, so the views keep whatever the
		// layout shows.
		if (NetworkUtil.isConnectingInternet(activity)) {
			beginLocateMyself();
		}
	}

	private void beginLocateMyself() {
		// A cached list skips all network calls. Province comes from the last known location, and
		// stays as it was if there is none.
		List<PetroPrice> prices = dataService.getPetroPricesCache();
		if (prices != null) {
			LocationService.Location loc = locationService.getLastLocation();
			if (loc != null) {
				province = loc.province;
			}
			updatePriceView(prices);
			return;
		}

		// Locating is asynchronous. Both outcomes go on to getAreaOilPrice, so a failed locate
		// still shows prices, for the fallback province.
		locationService
				.getCoarseLocation(new LocationService.OnLocationUpdateListener() {

					@Override
					public void onLocated(LocationService.Location location) {
						Log.d("LOCATING", "Located. " + location.city + ", "
								+ location.latitude + ", " + location.longitude);
						province = location.province;
						getAreaOilPrice();
					}

					@Override
					public void onFailedLocating() {
						Log.d("LOCATING", "Locating failed.");
						// Fixed fallback province used whenever locating fails.
						province = "广西壮族自治区";
						getAreaOilPrice();
					}
				});
	}

	private void getAreaOilPrice() {
		// First step of a two-step chain: province to area code in the background, then
		// showOilPrice on the UI thread. A null code, which is what a failed lookup returns, ends
		// the chain silently.
		new ApiInvocationTask<String, String>(activity) {

			@Override
			protected String doInBackgroundInternal(String... params) {
				String code = null;
				try {
					code = dataService.getAreaInfoCode(params[0]);
				} catch (ApiInvocationException e) {
					// The exception is only logged; code stays null.
					e.printStackTrace();
				}
				return code;
			}

			@Override
			protected void onPostExecuteInternal(String code) {
				if (code != null)
					showOilPrice(code);
			}

		}.disableLoadingView(false).execute(province);
	}

	private void showOilPrice(String code) {
		// Second step: fetches the price list for the area code. On failure it returns null, and
		// updatePriceView ignores null.
		new ApiInvocationTask<String, List<PetroPrice>>(activity) {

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
				updatePriceView(prices);
			}

		}.disableLoadingView(false).execute(code);
	}

	/**
	 * Each entry's brand is matched exactly against four grade labels. Entries that match none are
	 * skipped, and a repeated grade is overwritten by the later entry. A price of 7.456 is shown
	 * as "7.46".
	 */
	private void updatePriceView(List<PetroPrice> prices) {
		if (prices != null) {
			city_oil.setText(province);
			for (int i = 0; i < prices.size(); i++) {
				if (prices.get(i).getBrand().equals("0#")) {
					_0_oil.setText(String.format("%.2f", Float.valueOf(prices.get(i)
							.getPrice())));
				} else if (prices.get(i).getBrand().equals("90#")) {
					_90_oil.setText(String.format("%.2f", Float.valueOf(prices.get(i)
							.getPrice())));
				} else if (prices.get(i).getBrand().equals("93#")) {
					_93_oil.setText(String.format("%.2f", Float.valueOf(prices.get(i)
							.getPrice())));
				} else if (prices.get(i).getBrand().equals("97#")) {
					_97_oil.setText(String.format("%.2f", Float.valueOf(prices.get(i)
							.getPrice())));
				}
			}
		}
	}
}
