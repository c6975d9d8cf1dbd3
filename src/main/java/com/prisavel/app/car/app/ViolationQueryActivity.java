/*
 * Screen for entering a violation query and passing it to QueryResultActivity. Two SelectView
 * pickers feed carTypeId and queryTypeId through listeners. The query type also switches which
 * input panel, car or dri, is visible. The query button checks the fields of whichever panel
 * queryTypeId selects, then starts QueryResultActivity with that panel's values as extras. A text
 * watcher keeps the plate field upper-case. onCreate must look up the views and build both
 * listeners before init() hands them to the pickers.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prisavel.app.car.view.SelectView;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;

public class ViolationQueryActivity extends HeaderActivity {
	private SelectView selectRegion;
	private SelectView selectPlate;
	private SelectView selectNumber;
	private SelectView carType;
	private SelectView queryType;
	private EditText inputPlate;
	private Button btnQuery;
	private LinearLayout car;
	private LinearLayout dri;
	private EditText name;
	private EditText idNumber;
	private SelectView.OnItemClickLister carTypeLister;
	private SelectView.OnItemClickLister queryTypeLister;
	/**
	 * Two-digit code of the chosen car type, one more than the picker index; it starts as the
	 * first entry.
	 */
	private String carTypeId = "01";
	private String queryTypeId = "1";//1 车辆违章2驾驶违章

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violation_find);
		setTitle(R.string.violation_fid);

		selectRegion = (SelectView) findViewById(R.id.query_region);
		selectPlate = (SelectView) findViewById(R.id.select_plate);
		selectNumber = (SelectView) findViewById(R.id.select_plate_number);
		carType = (SelectView) findViewById(R.id.car_type);
		queryType = (SelectView) findViewById(R.id.query_type);//车辆违章，驾驶违章
		inputPlate = (EditText) findViewById(R.id.select_plate_et);
		btnQuery = (Button) findViewById(R.id.find_btn);
		car = (LinearLayout) findViewById(R.id.car);
		dri = (LinearLayout) findViewById(R.id.dri);
		name = (EditText) findViewById(R.id.name);
		idNumber = (EditText) findViewById(R.id.id_num);

		carTypeLister = new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				// Zero-pads to two digits: index 0 gives "01", index 8 gives "09", index 9 gives
				// "10".
				if (curIndex < 9) {
					carTypeId = "0" + (curIndex + 1);
				} else {
					carTypeId = "" + (curIndex + 1);
				}
			}
		};

		queryTypeLister = new SelectView.OnItemClickLister() {
			@Override
			public void onItemItemClick(int curIndex) {
				// Index 0 shows the car panel and index 1 the driver panel; a later index yields
				// "3" or more, which changes neither panel and makes the query button do nothing.
				queryTypeId = "" + (curIndex + 1);

				if (queryTypeId.equals("1")) {
					car.setVisibility(View.VISIBLE);
					dri.setVisibility(View.GONE);
				} else if (queryTypeId.equals("2")) {
					car.setVisibility(View.GONE);
					dri.setVisibility(View.VISIBLE);
				}
			}
		};

		// onSetEditText only needs inputPlate; init() needs both listeners, which is why they are
		// built above.
		onSetEditText();
		init();
	}

	public void init() {
		String[] arr1 = getResources().getStringArray(R.array.regions);
		selectRegion.init(this, arr1, null);

		String[] arr2 = getResources().getStringArray(R.array.plates);
		selectPlate.init(this, arr2, null);

		String[] arr3 = getResources().getStringArray(R.array.car_types);
		carType.init(this, arr3, carTypeLister);

		String[] arr4 = getResources().getStringArray(R.array.query_types);
		queryType.init(this, arr4, queryTypeLister);

		String[] arr5 = getResources().getStringArray(R.array.number);
		selectNumber.init(this, arr5, null);

		// 点击查询
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it;
				// Car query: needs a network connection and a plate suffix of exactly five
				// characters.
				if (queryTypeId.equals("1")) {
					// 验证网络
					Context context = getApplicationContext();
					boolean nt = NetworkUtil.isConnectingInternet(context);
					if (!nt) {
						Toast.makeText(getApplicationContext(), R.string.wrong_network,
								Toast.LENGTH_SHORT).show();
					} else {
						String number = inputPlate.getText().toString();
						if (TextUtils.isEmpty(number)) {
							Toast.makeText(ViolationQueryActivity.this, R.string.null_plate,
									Toast.LENGTH_SHORT).show();
						} else if (number.length() != 5) {
							Toast.makeText(ViolationQueryActivity.this, R.string.null_plate_type,
									Toast.LENGTH_SHORT).show();
						} else {
							// The plate extra joins the two picker texts and the typed suffix, in
							// that order.
							it = new Intent(ViolationQueryActivity.this, QueryResultActivity.class);
							it.putExtra("plate_number", selectPlate.getText().toString()
									+ selectNumber.getText().toString() + number);
							it.putExtra("car_type", carTypeId);
							it.putExtra("query_type", queryTypeId);
							startActivity(it);
						}
					}
				} else if (queryTypeId.equals("2")) {
					String nameText = name.getText().toString();
					if (TextUtils.isEmpty(nameText)) {
						Toast.makeText(ViolationQueryActivity.this, R.string.dri_name_null,
								Toast.LENGTH_SHORT).show();
					} else {
						String id = idNumber.getText().toString();
						if (TextUtils.isEmpty(id)) {
							Toast.makeText(ViolationQueryActivity.this, R.string.dri_number_null,
									Toast.LENGTH_SHORT).show();
						} else if (id.length() != 18) {
							Toast.makeText(ViolationQueryActivity.this, R.string.dri_number_err,
									Toast.LENGTH_SHORT).show();
						} else {
							it = new Intent(ViolationQueryActivity.this, QueryResultActivity.class);
							it.putExtra("name", nameText);
							it.putExtra("id_number", id);
							it.putExtra("query_type", queryTypeId);
							startActivity(it);
						}
					}
				}
			}
		});
	}
	
	@Override
	protected int getCoverView() {
		// Checked on each call, so the no-network layout is chosen whenever the device is offline
		// at that moment.
		if (!NetworkUtil.isConnectingInternet(this))
			return R.layout.layout_network_useless;
		return super.getCoverView();
	}	

	public void onSetEditText() {
		inputPlate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// 获得输入框字母
					final String temp = s.toString();
					// 获得输入框最后一个输入的字母
					String tem = temp.substring(temp.length() - 1, temp.length());

					char[] mid = tem.toCharArray();
					// 判断是否为小写字母
					if (mid[0] >= 97 && mid[0] <= 122) {
						// The Handler binds to the current thread's looper, here the UI thread, so
						// run() may update the view.
						Handler handler = new Handler();
						// 延时0.3s
						handler.postDelayed(new Runnable() {

							@SuppressLint("DefaultLocale")
							@Override
							public void run() {
								// 将所有小写字母转换为大写字母
								String current = inputPlate.getText().toString().toUpperCase();
								// setText fires afterTextChanged again, but the last character is
								// now upper-case, so no further update is posted.
								inputPlate.setText(current);
								// 获得输入框长度
								int length = current.length();
								// 光标一直处于输入框最后
								inputPlate.setSelection(length);
							}
						}, 300);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
