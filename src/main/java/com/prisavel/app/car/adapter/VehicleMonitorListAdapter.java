/*
 * Binds a list of vehicle position records to list rows, each showing a 1-based index, plate
 * number, device id, SIM, location and update time. Both a row's button and its detail area share
 * one click listener per bind. The button opens an action dialog built from the current account's
 * device record. The detail area opens a details screen only for an admin of that device, and
 * shows a short toast otherwise. The account service is fetched once at construction. Rows read
 * the list by position both when drawn and when clicked, so replacing it through setData redraws
 * everything.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarActionFragment;
import com.prisavel.app.car.app.CarDetailsActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.solveren.enen.R;

import java.util.List;

public class VehicleMonitorListAdapter extends BaseAdapter {

	private Activity activity;
	private List<CarPositionInfo> data;
	private AccountService accountService;

	public VehicleMonitorListAdapter(Activity activity, List<CarPositionInfo> data) {
		this.activity = activity;
		this.data = data;
		// The activity's Application must be an AndroidApplication, or this cast throws
		// ClassCastException.
		accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);
	}

	/**
	 * Stores the given list reference as is and asks the list view to rebind every visible row.
	 */
	public void setData(List<CarPositionInfo> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must be non-null from construction on, since the row count reads it directly.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows expose no item and give every row id 0; click handling reads the list by position
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		viewHolder holder;
		// A row view is inflated only once, and its child lookups are cached in the tag so
		// recycled views skip findViewById.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_vm_listview, parent, false);

			holder.index = (TextView) convertView.findViewById(R.id.vm_index);
			holder.plateNum = (TextView) convertView.findViewById(R.id.vm_platenum);
			holder.zhongduanNum = (TextView) convertView.findViewById(R.id.vm_zhongduan);
			holder.SIM = (TextView) convertView.findViewById(R.id.vm_sim);
			holder.location = (TextView) convertView.findViewById(R.id.vm_location);
			holder.time = (TextView) convertView.findViewById(R.id.vm_time);
			holder.btn = (Button) convertView.findViewById(R.id.vm_btn);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.vm_detail);

			convertView.setTag(holder);

		} else {
			holder = (viewHolder) convertView.getTag();
		}

		// Built per bind so it captures this row's position; the list is read at click time, so
		// after setData the same position means the new list's item.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {

				case R.id.vm_btn:
					Account account = accountService.currentUser();
					String deviceId = data.get(position).getDeviceId();
					Device device = account.getDevice(deviceId);
					// The current account must hold a Device for this id, since its type, car
					// type, engine type and flow number are read without a null check.
					CarActionFragment frag = CarActionFragment.newInstance(data.get(position).getDeviceId(), data
							.get(position).getPlateNumber(), account.isAdminOf(deviceId), device.getDeviceType(),
							device.getCarType().getText(), device.getEngineType(), device.getCarFlowNo());
					// The hosting activity must be a FragmentActivity for the support fragment
					// manager cast.
					frag.show((((FragmentActivity) activity).getSupportFragmentManager()), "action");

					break;

				case R.id.vm_detail:
					Account acc = accountService.currentUser();
					if (acc.isAdminOf(data.get(position).getDeviceId())) {
						intent = new Intent(activity, CarDetailsActivity.class);
						intent.putExtra("plateNumber", data.get(position).getPlateNumber());
						intent.putExtra("vehicle.tracking.devid", data.get(position).getDeviceId());
						activity.startActivity(intent);
					} else {
						Toast.makeText(activity, R.string.limit_no, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};

		// Position 0 shows "1.", position 4 shows "5.".
		holder.index.setText((position + 1) + ".");
		holder.plateNum.setText(data.get(position).getPlateNumber());
		holder.zhongduanNum.setText(data.get(position).getDeviceId());
		holder.SIM.setText(data.get(position).getSimId());
		holder.location.setText(data.get(position).getLocation());
		holder.time.setText(data.get(position).getUpdateTime());

		// Set again on every bind, so a recycled row never keeps a listener bound to its old
		// position.
		holder.btn.setOnClickListener(listener);
		holder.layout.setOnClickListener(listener);

		return convertView;
	}

	private static class viewHolder {
		private TextView index;
		private TextView plateNum;
		private TextView zhongduanNum;
		private TextView SIM;
		private TextView location;
		private TextView time;
		private Button btn;
		private LinearLayout layout;
	}
}
