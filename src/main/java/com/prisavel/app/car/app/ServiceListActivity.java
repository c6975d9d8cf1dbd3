/*
 * Lets the user narrow service stations by province, city and area through three cascading
 * SelectView pickers, then opens a results screen for the choice. provincesData loads the region
 * tree in the background and fills the province picker. Text watchers on the province and city
 * pickers then fill the next picker, using the stored list and selectedCity. Entry 0 of every
 * picker is the please-select hint, so real names start at index 1. The search button passes the
 * three selected texts to ServiceRangeActivity, and a map icon in the header switches to the map
 * search screen.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisavel.app.car.entity.City;
import com.prisavel.app.car.entity.Country;
import com.prisavel.app.car.entity.ServiceArea;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.List;

public class ServiceListActivity extends HeaderActivity implements View.OnClickListener{
	
	private SelectView provinceTypeSV,cityTypeSV,areaTypeSV;
	
	/**
	 * Region tree from the last successful load; it is null until then, and the province watcher
	 * does nothing while it is null or empty.
	 */
	private List<ServiceArea> list;
	
	/**
	 * Cities of the province most recently matched by the province watcher; the city watcher looks
	 * up the chosen city name in this list.
	 */
	private List<City> selectedCity;
	private List<Country> selectedCountries;
	
	ServingStationService servingStationService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_list);
		
		setTitle(com.solveren.enen.R.string.service_list_hint);
        setRightButton(com.solveren.enen.R.drawable.service_list);
        
        // Extra header icon with 10dp of padding converted to pixels. It is inserted at index 0 so
        // it sits before the existing right-hand button.
        ImageView ivGoMap = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        ivGoMap.setLayoutParams(layoutParams);
        int ivPadding = Utils.dip2px(ServiceListActivity.this, 10);
        ivGoMap.setPadding(ivPadding, ivPadding, ivPadding, ivPadding);
        ivGoMap.setImageResource(R.drawable.hl_map);
        ivGoMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startActivity(new Intent(ServiceListActivity.this, ServiceSearchingBaiduActivity.class));
            	// This screen finishes after starting the map search, so Back from the map does
            	// not return here.
            	finish();
            }
        });
        getRightContainer().addView(ivGoMap, 0);
		
		AndroidApplication aa = (AndroidApplication) this.getApplication();
        servingStationService = aa.getService(ServingStationService.class);
        
        areaTypeSV = (SelectView)findViewById(R.id.area_select);
        findViewById(R.id.researchBtn).setOnClickListener(this);
        provinceTypeSV = (SelectView)findViewById(R.id.province_select);
        cityTypeSV = (SelectView)findViewById(R.id.city_select);
        
        // The pickers are filled asynchronously, while setupViews attaches the watchers at once;
        // the watchers return early until the data has arrived.
        provincesData();
        setupViews();
	}
	
	private void setupViews() {
		provinceTypeSV.view.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Provinces are matched by exact display name.
				String province = provinceTypeSV.getText().toString();
                if (list == null || list.size() == 0) {
                    return;
                }
                // Each province that is not the chosen one resets city and area to the hint.
                // Reaching the match rebuilds the city picker and returns, so the resets only
                // remain when no province matches, for example while the hint itself is shown.
                for (ServiceArea area : list) {
                	if(area.getProvinceName().equals(province)) {
                		List<City> cityList = area.getCity();
                		selectedCity = cityList;
                		int len = cityList.size();
                		// For a province with 3 cities the array has 4 entries: the hint at index
                		// 0 and the names at 1 to 3, where each cities[i] comes from
                		// cityList.get(i - 1).
                		String[] cities = new String[len+1];
                		cities[0] = getString(R.string.please_select_hint);
                		for(int i=1; i<(len+1); i++) {
                			cities[i] = cityList.get(i - 1).getCityName();
                		}
                		if(len>0){
                			cityTypeSV.setSelectedIndex(0);
                			cityTypeSV.init(ServiceListActivity.this, cities, null);
                		} else {
                			// A province without cities gets the hint plus an empty entry, the
                			// same two-item placeholder used whenever a picker has nothing to
                			// offer.
                			cityTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                		}
                		// Any new province clears the area picker, because its areas belonged to
                		// the previously chosen city.
                		areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                		return ;
                	} else {
                		cityTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                		areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                	}
                }
			}
		});
		
		cityTypeSV.view.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String cityStr = cityTypeSV.getText().toString();
				// Choosing the hint leaves the area picker as it is.
				if(cityStr.equals(getString(R.string.please_select_hint))) {
					return ;
				}
				if(selectedCity == null) {
					return ;
				}
				// Same pattern as the province watcher, one level down: cities that do not match
				// reset the area picker, and a match fills it from that city's countries.
				for(City city : selectedCity) {
					if(city.getCityName().equals(cityStr)) {
						List<Country> countryList = city.getCountry();
						selectedCountries = countryList;
						int len = countryList.size();
						String[] countries = new String[len+1];
						countries[0] = getString(R.string.please_select_hint);
						for(int i=1; i<(len+1); i++) {
							countries[i] = countryList.get(i - 1).getCountryName();
						}
						if(len > 0) {
							areaTypeSV.setSelectedIndex(0);
	                		areaTypeSV.init(ServiceListActivity.this, countries, null);
	                	} else {
	                		areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
	                	}
						return ;
					} else {
						areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
					}
				}
			}
		});
	}
	
	@Override
	protected void onRightClicked(View v) {
		gotoWeixinSercice(ServiceListActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.researchBtn:
			// A search needs a province; city and area may still hold the hint or an empty entry
			// and are passed on as they are.
			if(provinceTypeSV.getSelectedText_2().toString().equals(getString(com.solveren.enen.R.string.please_select_hint))) {
				return ;
			}
			// The three extras carry display texts, not ids.
			Intent it = new Intent(ServiceListActivity.this, ServiceRangeActivity.class);
			it.putExtra("area", areaTypeSV.getSelectedText_2().toString());
			it.putExtra("city", cityTypeSV.getSelectedText_2().toString());
			it.putExtra("province", provinceTypeSV.getSelectedText_2().toString());
			startActivity(it);
			break;
		}
	}
	
	public void provincesData() {
		new ApiInvocationTask<Void, List<ServiceArea>>(this) {
            @Override
            protected List<ServiceArea> doInBackgroundInternal(Void... voids) {
                return servingStationService.getAreaList();
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceArea> serviceAreas) {
                super.onPostExecuteInternal(serviceAreas);
                // A null or empty result leaves the pickers untouched, and list stays null.
                if (serviceAreas == null || serviceAreas.size() <= 0) {
                	return;
                }
                list = serviceAreas;
                // For 5 provinces arr has 6 entries, with the hint first.
                String[] arr = new String[list.size() + 1];
                arr[0] = getString(R.string.please_select_hint);
                for (int i = 1; i < list.size() + 1; i++) {
                    arr[i] = list.get(i - 1).getProvinceName();
                }
                provinceTypeSV.init(ServiceListActivity.this, arr, null);
                cityTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // On failure every picker shows only the two-item placeholder.
                provinceTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                cityTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
                areaTypeSV.init(ServiceListActivity.this, new String[] {getString(R.string.please_select_hint), ""}, null);
            }
        }.disableLoadingView(true).execute();
	}
}
