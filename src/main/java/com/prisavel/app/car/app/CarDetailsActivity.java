/*
 * Shows and edits one tracked vehicle's details (plate, type, length, load, remark) and the users
 * bound to it, keyed by the device id from the launching intent. onCreate binds the views, starts
 * a background load of car info and users in init, prefetches the type and length option lists,
 * then attaches click handlers. Edit dialogs write straight into the TextViews, and saveSel reads
 * those views back, validates them and submits through CarManageService. A single bound user gets
 * an unbind button, while several get a list. Pull-to-refresh redraws from the already loaded user
 * list.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.adapter.CarUserInfoAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisaren.util.DialogUtils;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

import java.util.List;

public class CarDetailsActivity extends HeaderActivity implements
		MySwipeRefreshLayout.OnRefreshListener {

	/**
	 * Intent extra key for the device id, which init, saveSel, onUnbound and onRefresh all pass to
	 * the services.
	 */
	public static final String ARG_DEVICE_ID = "vehicle.tracking.devid";
	public static final String PLATE_NUMBER = "plateNumber";

	private AndroidApplication app;

	private RelativeLayout plateInfo;
	private TextView plateNumber;
	private RelativeLayout carTypeInfo;
	private TextView carTypeText;
	private RelativeLayout carLenthInfo;
	private TextView carLenthText;
	private RelativeLayout carKgInfo;
	private TextView carKgText;
	private RelativeLayout remarkInfo;
	private TextView remarkText;
	private ListView listView;
	private Button btnUnbound;
	private LinearLayout userInfo;
	private Button save;
	/**
	 * Single holder for the activity's life: init's background task fills it, and onRefresh reads
	 * it again without refetching.
	 */
	private CarUserInfoList carUserInfoList;
	private MySwipeRefreshLayout swipe;

	private String deviceId;
	private DataService dataService;
	private Account account;
	private CarUserInfoAdapter adapter;
	/**
	 * Carries error text from a background method to its onPostExecuteInternal; in saveSel an
	 * empty value means the save succeeded.
	 */
	private String msg;
	private List<CarLengthInfo> lengths;
	private CarLengthInfo selectLength;
	private CarTypeInfo selectType;
	private List<CarTypeInfo> types;
	/**
	 * cType and cLenth hold the codes from getValue() that are sent on save, while the text views
	 * show only the labels. They start from the loaded car info and are replaced by a picker
	 * choice.
	 */
	private String cType;
	private String cLenth;
	/**
	 * Plate as loaded from the server; saveSel compares the edited plate against it to detect an
	 * unchanged plate.
	 */
	private String plate;

	public class CarUserInfoList {
		private CarInfo carInfo;
		private List<CarUserInfo> info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_details);
		setTitle(R.string.car_details);
		app = (AndroidApplication) getApplication();
		carUserInfoList = new CarUserInfoList();
		plateInfo = (RelativeLayout) findViewById(R.id.plate_info);
		plateNumber = (TextView) findViewById(R.id.plate_text);
		carTypeInfo = (RelativeLayout) findViewById(R.id.car_type_info);
		carTypeText = (TextView) findViewById(R.id.car_type_text);
		carLenthInfo = (RelativeLayout) findViewById(R.id.car_lenth_info);
		carLenthText = (TextView) findViewById(R.id.car_lenth_text);
		carKgInfo = (RelativeLayout) findViewById(R.id.car_kg_info);
		carKgText = (TextView) findViewById(R.id.car_kg_text);
		remarkInfo = (RelativeLayout) findViewById(R.id.remark_info);
		remarkText = (TextView) findViewById(R.id.remark_text);
		listView = (ListView) findViewById(R.id.list_view_result);
		btnUnbound = (Button) findViewById(R.id.btn_unbound);
		userInfo = (LinearLayout) findViewById(R.id.user_info);
		save = (Button) findViewById(R.id.save);
		dataService = app.getService(DataService.class);
		deviceId = getIntent().getStringExtra(ARG_DEVICE_ID);
		swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
		swipe.setLastTimePrefName("pref_last_car_detail");
		// init and both queries run as background tasks, so the listeners below are attached
		// before any data arrives; the type and length handlers cope by refetching when their list
		// is still null.
		init();
		queryLengths();
		queryTypes();
		onPlate();
		onType();
		onLenth();
		onKg();
		onRemark();
		onSaveClick();
	}

	/**
	 * Loads car info and then the user list, both for the current account and deviceId; note the
	 * two calls take the account number and device id in opposite order. If either call throws,
	 * msg gets the error and null is returned, though carInfo may already have been stored. This
	 * also assigns account, which saveSel and onUnbound dereference later.
	 */
	public void init() {
		new ApiInvocationTask<String, CarUserInfoList>(this) {

			@SuppressLint("SimpleDateFormat")
			@Override
			protected CarUserInfoList doInBackgroundInternal(String... params) {
				try {
					account = app.getService(AccountService.class)
							.currentUser();
					carUserInfoList.carInfo = app
							.getService(CarManageService.class).getCarInfo(
									account.getAccountNum(), params[0]);
					carUserInfoList.info = app
							.getService(CarManageService.class).getCarUserInfo(
									params[0], account.getAccountNum());
				} catch (ApiInvocationException e) {
					msg = e.getInvocationStatus().getMessage();
					return null;
				}
				return carUserInfoList;
			}

			@Override
			protected void onPostExecuteInternal(CarUserInfoList data) {
				// doInBackgroundInternal returns null on an API error, with msg holding the
				// error text.
				if (data == null) {
					Toast.makeText(CarDetailsActivity.this, msg,
							Toast.LENGTH_SHORT).show();
				} else {
					if (data.carInfo != null) {
						plate=data.carInfo.getCLcnNo();
						plateNumber.setText(plate);
						
						cType=data.carInfo.getCType().getValue();
						carTypeText.setText(data.carInfo.getCType().getText());
						
						cLenth=data.carInfo.getCLength().getValue();
						carLenthText.setText(data.carInfo.getCLength()
								.getText());
						// Concatenation with "" turns the numeric weight into display text, for
						// example 12.5 becomes "12.5".
						carKgText.setText(data.carInfo.getNWeight() + "");
						remarkText.setText(data.carInfo.getCRmk());
					}
					// init() fills carUserInfoList.info, which this branch and the one in
					// onRefresh read.
					if (data.info != null && data.info.size() > 0) {
						// Exactly one user shows the unbind button and hides the list container;
						// two or more show the adapter list instead. A null or empty list leaves
						// both views as the layout set them.
						if (data.info.size() == 1) {
							userInfo.setVisibility(View.GONE);
							btnUnbound.setVisibility(View.VISIBLE);
							onUnbound();
						} else {
							btnUnbound.setVisibility(View.GONE);
							userInfo.setVisibility(View.VISIBLE);
							adapter = new CarUserInfoAdapter(
									CarDetailsActivity.this, data.info,
									deviceId, userInfo);
							listView.setAdapter(adapter);
						}
					}
				}
				super.onPostExecuteInternal(data);
			}
		}.execute(deviceId);
	}

	@Override
	protected void onGoBackClicked(View v) {
		super.onGoBackClicked(v);
	}

	public void onPlate() {
		plateInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog edits the plate text and writes the result back into plateNumber,
				// which saveSel reads on save.
				DialogUtils.showModifyDialog(CarDetailsActivity.this, plateNumber
						.getText().toString(), null, plateNumber,
						-1, 7,true);
			}
		});
	}
	public void onSaveClick(){
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSel();
			}
		});
	}
	/**
	 * Validates in order, with a toast for each failure: empty plate, plate not matching
	 * Const.PLATE_PATTERN, then empty load, load starting with "." or ending with "." (so ".5" and
	 * "5." are rejected while "5.5" is parsed). Nothing is sent unless every check passes. account
	 * comes from init, so that load must have completed first.
	 */
	private void saveSel(){
		SubmitCarInfo info=new SubmitCarInfo();
		info.setCDevCde(deviceId);
		 if (TextUtils.isEmpty(plateNumber.getText().toString())) {
			 Toast.makeText(this, R.string.book_car_num_hint, Toast.LENGTH_SHORT).show();
		}else if(!plateNumber.getText().toString().matches(Const.PLATE_PATTERN)){
					 Toast.makeText(CarDetailsActivity.this, R.string.please_right_car_num, Toast.LENGTH_SHORT).show();
		}else{
			// A plate equal to the loaded one ignoring case, such as "abc123" against "ABC123",
			// counts as unchanged and is sent as null.
			if(plateNumber.getText().toString().equalsIgnoreCase(plate)){
				info.setCLcnNo(null);
			}else{
				info.setCLcnNo(plateNumber.getText().toString());
			}
			info.setCLength(cLenth);
			info.setCRmk(remarkText.getText().toString());
			info.setCType(cType);
			info.setCUserId(account.getAccountNum());
			if (TextUtils.isEmpty(carKgText.getText().toString())) {
				 Toast.makeText(this, R.string.please_initial_msg, Toast.LENGTH_SHORT).show();
			}else if(carKgText.getText().toString().startsWith(".")){
				 Toast.makeText(this, R.string.please_right_car_load, Toast.LENGTH_SHORT).show();
			}else if(carKgText.getText().toString().endsWith(".")){
				 Toast.makeText(this, R.string.please_right_car_load, Toast.LENGTH_SHORT).show();
			}else{
				info.setNWeight(Float.parseFloat(carKgText.getText().toString()));
				new ApiInvocationTask<SubmitCarInfo, Void>(this) {

					@Override
					protected Void doInBackgroundInternal(SubmitCarInfo... params) {
						try {
							account = app.getService(AccountService.class)
									.currentUser();
							app.getService(CarManageService.class).save(
									params[0]);
							// An empty msg signals success to onPostExecuteInternal below.
							msg="";
						} catch (ApiInvocationException e) {
							msg=e.getInvocationStatus().getMessage();
						}
						return null;
					}

					@Override
					protected void onPostExecuteInternal(Void data) {
						if(TextUtils.isEmpty(msg)){
							Toast.makeText(CarDetailsActivity.this, R.string.save_OK, Toast.LENGTH_SHORT).show();
								// Reports success to the calling activity, but this activity stays
								// open.
								setResult(RESULT_OK);
						}else{
							Toast.makeText(CarDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
						super.onPostExecuteInternal(data);
					}

				}.execute(info);
	
			}
		 }
	}
	public void onType() {
		carTypeInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the type list is still missing because the prefetch failed or has not
				// finished, a click retries the fetch instead of opening the picker, and the user
				// has to click again.
				if(types==null){
					queryTypes();
				}else{
					DialogUtils.showSimpleSelectList(CarDetailsActivity.this, types.toArray(), new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Each picker row's tag is a DialogUtils.TextHolder whose value is the
							// list element that was chosen.
							DialogUtils.TextHolder h=(DialogUtils.TextHolder)view.getTag();
							selectType=(CarTypeInfo) h.value;
							cType=selectType.getValue();
							carTypeText.setText(selectType.getText());
						}
					});
				}
			}
		});
	}
	public void onLenth() {
		carLenthInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(lengths==null){
					queryLengths();
				}else{
					DialogUtils.showSimpleSelectList(CarDetailsActivity.this, lengths.toArray(), new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							DialogUtils.TextHolder h=(DialogUtils.TextHolder)view.getTag();
							selectLength=(CarLengthInfo) h.value;
							cLenth=selectLength.getValue();
							carLenthText.setText(selectLength.getText());
						}
					});
				}
			}
		});
	}
	public void onKg() {
		carKgInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restricts input to decimal numbers, which saveSel then checks further before
				// parsing.
				DialogUtils.showModifyDialog(CarDetailsActivity.this, carKgText
						.getText().toString(), null, carKgText,
						InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL, 10,false);
			}
		});
	}

	public void onRemark() {
		remarkInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showModifyDialog(CarDetailsActivity.this, remarkText
						.getText().toString(),  remarkText.getHint().toString(), remarkText,
						-1, 25,false);
			}
		});
	}

	public void onUnbound() {
		btnUnbound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Runs with params[0] = account number and params[1] = device id, taken from
				// execute below. Nothing is caught here, so a failing call is left to
				// ApiInvocationTask and reported through onInvocationFailed. On success the user
				// is sent back to the main activity.
				new ApiInvocationTask<String, Void>(CarDetailsActivity.this) {

					@Override
					protected Void doInBackgroundInternal(String... params) {
						app.getService(CarManageService.class).unbindCar(
								params[0], params[1]);
						// The refreshed user list returned here is not stored anywhere.
						app.getService(CarManageService.class)
								.getCarUserInfo(deviceId,
										account.getAccountNum());
						return null;
					}

					@Override
					protected void onPostExecuteInternal(Void data) {
						super.onPostExecuteInternal(data);
						AndroidApplication.backToMainActivity(
								CarDetailsActivity.this, false, false);
					}

					@Override
					protected void onInvocationFailed(String status,
							String message) {
						super.onInvocationFailed(status, message);
						// Shows the failure message inside the unbind_car_error_format string.
						Toast.makeText(
								CarDetailsActivity.this,
								CarDetailsActivity.this.getString(
										R.string.unbind_car_error_format,
										message), Toast.LENGTH_SHORT).show();
					}

				}.execute(account.getAccountNum(), deviceId);
			}
		});
	}

	/**
	 * Swallows the API exception and returns null, which turns into a toast; a non-null result
	 * becomes the list that onLenth's picker uses.
	 */
	private void queryLengths() {
		new ApiInvocationTask<Void, List<?>>(this) {
			@Override
			protected void onPostExecuteInternal(List<?> result) {
				if (result != null) {
					// Unchecked cast from List<?>; doInBackgroundInternal only ever returns a
					// List<CarLengthInfo> or null.
					lengths = (List<CarLengthInfo>)result;
				} else {
					Toast.makeText(CarDetailsActivity.this,
							R.string.get_car_length_error, Toast.LENGTH_SHORT)
							.show();
				}
				super.onPostExecuteInternal(result);
			}

			@Override
			protected List<?> doInBackgroundInternal(Void... params) {
				List<CarLengthInfo> list=null;
				try {
					list=dataService.getCarLengthInfos();
				} catch (ApiInvocationException e) {}
				return list;
			}}.disableLoadingView(false).execute();
	}

	/**
	 * Same pattern as queryLengths, for the type list that onType's picker uses.
	 */
	private void queryTypes() {
		new ApiInvocationTask<Void, List<?>>(this) {
			@Override
			protected void onPostExecuteInternal(List<?> result) {
				if (result != null) {
					types = (List<CarTypeInfo>)result;
				} else {
					Toast.makeText(CarDetailsActivity.this,
							R.string.get_car_type_error, Toast.LENGTH_SHORT)
							.show();
				}
				super.onPostExecuteInternal(result);
			}

			@Override
			protected List<?> doInBackgroundInternal(Void... params) {
				List<CarTypeInfo> list=null;
				try {
					list=dataService.getCarTypeInfos();
				} catch (ApiInvocationException e) {}
				return list;
			}}.disableLoadingView(false).execute();
	}
	

	@Override
	protected int getCoverView() {
		// Returns -1 while connected and the offline layout id otherwise.
		return NetworkUtil.isConnectingInternet(this) ? -1
				: R.layout.layout_network_useless;
	}

	/**
	 * The background step fetches nothing, so a pull only redraws from carUserInfoList as init
	 * last filled it. Each path stops the refresh indicator.
	 */
	@Override
	public void onRefresh() {
		new ApiInvocationTask<String, Void>(this) {

			@Override
			protected Void doInBackgroundInternal(String... params) {
				return null;
			}

			@Override
			protected void onInvocationFailed(String status, String message) {
				super.onInvocationFailed(status, message);
				Toast.makeText(
						CarDetailsActivity.this,
						CarDetailsActivity.this.getString(
								R.string.get_car_users_error_format, message),
						Toast.LENGTH_LONG).show();
				// Stops the spinner on failure too, so it does not keep spinning.
				swipe.setRefreshing(false);
			}

			@Override
			protected void onPostExecuteInternal(Void data) {
				// Same one-user versus many-users choice as init's post-execute branch.
				if (carUserInfoList.info != null
						&& carUserInfoList.info.size() > 0) {
					if (carUserInfoList.info.size() == 1) {
						userInfo.setVisibility(View.GONE);
						btnUnbound.setVisibility(View.VISIBLE);
						onUnbound();
					} else {
						btnUnbound.setVisibility(View.GONE);
						userInfo.setVisibility(View.VISIBLE);
						adapter = new CarUserInfoAdapter(CarDetailsActivity.this,
								carUserInfoList.info, deviceId,
								userInfo);
						listView.setAdapter(adapter);
					}
				}
				super.onPostExecuteInternal(data);
				swipe.setRefreshing(false);
			}
			

		}.disableLoadingView(false).execute(deviceId);
	}

}
