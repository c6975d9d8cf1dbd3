/*
 * Shows a pager of the user's devices, one page per device with a car-type icon and plate number,
 * and tapping a page opens the failure-alert screen. With no devices it shows a single page whose
 * rows list purchase records instead. A Handler refreshes those rows: startPurchaseRecord, or
 * building the empty page, posts message 0 after 2 s. Each handled message fetches the records and
 * posts itself again 5 s later, until stopPurchaseRecord removes it. llPurchaseRecord is shared
 * state: instantiateItem sets it, and the code that handles fetched records reads it.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.FailureAlertActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.PurchaseRecord;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardAdapter extends PagerAdapter {

	/**
	 * Device order follows the key set of roles at construction. It is null when the adapter is
	 * built without roles, and getCount treats that like an empty list.
	 */
	private List<Device> devices;
	private Map<Device, Account.Role> roles;
	private Activity activity;
	private boolean isCarInfo;
	/**
	 * Holds the purchase-record container of the page instantiated most recently.
	 * refreshPurchaseRecord writes into whichever layout this holds when its results arrive.
	 */
	private LinearLayout llPurchaseRecord;
	private PurchaseRecordHandler purchaseRecordHandler;
	/**
	 * Shared by every instance, and formats buy times as hours, minutes and seconds only.
	 */
	private static SimpleDateFormat purchaseTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

	private AccountService accountService;
	private CarManageService carManageService;
	private DataService dataService;

	public DashboardAdapter(Activity activity) {
		this(activity, null);
	}

	public DashboardAdapter(Activity activity, Map<Device, Account.Role> roles) {
		this.activity = activity;
		this.roles = roles;
		// Without roles, devices stays null, so the pager shows only the purchase-record page.
		if (roles != null) {
			devices = new ArrayList<Device>(roles.keySet());
		}
		accountService = AndroidApplication.getApplication().getService(AccountService.class);
		carManageService = AndroidApplication.getApplication().getService(CarManageService.class);
		// A Handler built without a looper argument binds to the looper of the thread that
		// constructs it, so this adapter needs a thread with a looper.
		purchaseRecordHandler = new PurchaseRecordHandler();
		dataService = AndroidApplication.getApplication().getService(DataService.class);
	}

	public boolean isCarInfo() {
		return isCarInfo;
	}

	public void startPurchaseRecord() {
		if (purchaseRecordHandler != null) {
			// Removing a pending message 0 first stops repeated calls from stacking several
			// refresh loops.
			purchaseRecordHandler.removeMessages(0);
			purchaseRecordHandler.sendEmptyMessageDelayed(0, 2000L);
		}
	}

	public void stopPurchaseRecord() {
		if (purchaseRecordHandler != null) {
			purchaseRecordHandler.removeMessages(0);
		}
	}

	@Override
	public int getCount() {
		// As a side effect, this sets isCarInfo, so isCarInfo() reflects the last getCount call.
		// For example, two devices give a count of 2 and true, while a null or empty list gives a
		// count of 1 and false.
		int count = 1;
		if (devices == null || devices.size() == 0) {
			isCarInfo = false;
		} else {
			isCarInfo = true;
			count = devices.size();
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_dashboard, container, false);
		LinearLayout llCarInfo = (LinearLayout) view.findViewById(R.id.ll_car_info);
		llPurchaseRecord = (LinearLayout) view.findViewById(R.id.ll_purchase_record);
		if (devices == null || devices.size() <= 0) {
			llCarInfo.setVisibility(View.GONE);
			llPurchaseRecord.setVisibility(View.VISIBLE);
			// Starts the refresh loop without clearing pending messages first, unlike
			// startPurchaseRecord.
			purchaseRecordHandler.sendEmptyMessageDelayed(0, 2000L);
		} else {
			llCarInfo.setVisibility(View.VISIBLE);
			llPurchaseRecord.setVisibility(View.GONE);
			// position is in range because getCount returned devices.size() for this branch.
			final Device device = devices.get(position);
			ImageView ivCarType = (ImageView) view.findViewById(R.id.iv_car_type);
			TextView tvPlateNumber = (TextView) view.findViewById(R.id.tv_plate_number);
			if (device != null) {
				setIvCarType(ivCarType, device.getCarType());
			} else {
				ivCarType.setImageBitmap(null);
			}
			// A null device or a null plate shows an empty string.
			tvPlateNumber.setText((device == null || device.getPlateNumber() == null ? "" : device.getPlateNumber()));

			llCarInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), FailureAlertActivity.class);
					// A null device still opens the screen, only without the plate and device
					// extras.
					if (device != null) {
						intent.putExtra("plateNumber", device.getPlateNumber());
						intent.putExtra("CDevCde", device.getDeviceId());
					}
					v.getContext().startActivity(intent);
				}
			});
		}
		container.addView(view);
		return view;
	}

	/**
	 * Picks an icon from the car type text. Six named types get icons 1 to 6. The remaining named
	 * case, any other text, a null type and null text all fall back to icon 2.
	 */
	private void setIvCarType(ImageView ivCarType, ValueText carType) {
		if (carType == null || carType.getText() == null) {
			ivCarType.setImageResource(R.drawable.ic_car_type2);
		} else {
			switch (carType.getText()) {
			case "客车":
				ivCarType.setImageResource(R.drawable.ic_car_type1);
				break;
			case "货车":
				ivCarType.setImageResource(R.drawable.ic_car_type2);
				break;
			case "工程机械":
				ivCarType.setImageResource(R.drawable.ic_car_type3);
				break;
			case "特种车":
				ivCarType.setImageResource(R.drawable.ic_car_type4);
				break;
			case "农机":
				ivCarType.setImageResource(R.drawable.ic_car_type5);
				break;
			case "船机":
				ivCarType.setImageResource(R.drawable.ic_car_type6);
				break;
			case "发电机":
				ivCarType.setImageResource(R.drawable.ic_car_type2);
				break;
			default:
				ivCarType.setImageResource(R.drawable.ic_car_type2);
				break;
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void refreshPurchaseRecord() {
		new ApiInvocationTask<Void, List<PurchaseRecord>>(activity) {

			@Override
			protected List<PurchaseRecord> doInBackgroundInternal(Void... params) {
				// The fetched list is passed to onPostExecuteInternal.
				return dataService.getPurchaseRecords();
			}

			@Override
			protected void onPostExecuteInternal(List<PurchaseRecord> result) {
				super.onPostExecuteInternal(result);
				// A null or empty result leaves the rows unchanged.
				if (result != null && result.size() > 0) {
					// Sorts ascending by buy time, so the loop shows the three earliest records.
					// For example, times 30, 10 and 20 fill the rows as 10, 20, 30.
					Collections.sort(result, new Comparator<PurchaseRecord>() {
						@Override
						public int compare(PurchaseRecord lhs, PurchaseRecord rhs) {
							return Long.valueOf(lhs.getBuyTime()).compareTo(Long.valueOf(rhs.getBuyTime()));
						}
					});
					// Needs at least three TextView children at indexes 0 to 2 in the
					// purchase-record layout. Fewer records fill fewer rows and leave the rest as
					// they were.
					for (int i = 0; i < 3 && i < result.size(); i++) {
						TextView textView = (TextView) llPurchaseRecord.getChildAt(i);
						PurchaseRecord purchaseRecord = result.get(i);
						// 地区
						String province = purchaseRecord.getAreaName();
						if (province == null) {
							province = "";
						} else {
							// These two prefixes are three characters long, so they keep three
							// characters. Other names keep their first two, and a one-character
							// name stays whole.
							if (province.startsWith("黑龙江") || province.startsWith("内蒙古")) {
								province = province.substring(0, 3);
							} else {
								if (province.length() >= 2) {
									province = province.substring(0, 2);
								}
							}
						}
						// 昵称
						String nickname;
						if (TextUtils.isEmpty(purchaseRecord.getBuyerName())) {
							// The member nickname is used only when the buyer name is null or
							// empty.
							nickname = purchaseRecord.getMemberNickname();
						} else {
							nickname = purchaseRecord.getBuyerName();
						}
						if (TextUtils.isEmpty(nickname)) {
							nickname = "";
						} else {
							// Masks everything after the first character, so "Alice" becomes
							// "A**".
							nickname = nickname.substring(0, 1) + "**";
						}
						// 商品名称
						String goodsName;
						if (purchaseRecord.getGoodsName() == null) {
							goodsName = "";
						} else {
							goodsName = purchaseRecord.getGoodsName();
						}
						if (goodsName.length() > 3) {
							// Keeps only the last three characters, so "ABCDE" becomes "CDE".
							goodsName = goodsName.substring(goodsName.length() - 3);
						}
						// 时间
						String time = "";
						try {
							// buyTime is in seconds, so it is multiplied by 1000 to get the
							// milliseconds Date expects. If this fails, time stays empty and the
							// row is still written.
							time = purchaseTimeFormat.format(new Date(purchaseRecord.getBuyTime() * 1000L));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 设置
						StringBuilder sb = new StringBuilder();
						sb.append(province).append(" ").append(nickname).append(" ").append("已购 ")
								.append(goodsName).append(" ").append(time);
						textView.setText(sb.toString());
					}
				}
			}
		}.disableLoadingView(false).execute();
	}

	private class PurchaseRecordHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 0 drives the loop. Each run schedules the next one, so refreshes repeat
			// every 5 s until the message is removed.
			if (msg.what == 0) {
				refreshPurchaseRecord();
				sendEmptyMessageDelayed(0, 5000);
			}
		}
	}
}
