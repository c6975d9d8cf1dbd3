/*
 * Fills a ListView with one row per daily drive report of a single device, showing date, mileage,
 * drive duration, average speed and an optional warning icon. getView reuses rows through a
 * ViewHolder kept in the view's tag and hides rows whose report is null. It collapses the detail
 * block for days without mileage. The track button opens VehicleBaiduTrackingActivity with the
 * device id and that day's figures. reset swaps both the report list and the device id, then
 * redraws.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.app.VehicleBaiduTrackingActivity;
import com.prisavel.app.car.entity.CarDriveReport;
import com.prisaren.util.DialogUtils;
import com.solveren.enen.R;

import java.text.DecimalFormat;
import java.util.List;

public class CarDriveReportAdapter extends BaseAdapter {

	private Activity activity;
	private List<CarDriveReport> data;
	private String devId;
	/**
	 * Formats mileage to one decimal, e.g. 12.36 becomes "12.4". The "##0" part keeps at least one
	 * integer digit, so 0.4 shows as "0.4".
	 */
	DecimalFormat fnum;

	public CarDriveReportAdapter(Activity activity, List<CarDriveReport> data, String devId) {
		this.activity = activity;
		this.data = data;
		this.devId = devId;
		fnum = new DecimalFormat("##0.0");
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A fresh row is inflated and its views looked up once; recycled rows take the holder back
		// from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_driving_listview, parent, false);
			holder = new ViewHolder();
			holder.driveDate = (TextView) convertView.findViewById(R.id.drive_date);
			holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
			holder.mileage = (TextView) convertView.findViewById(R.id.mileage_value);
			holder.time = (TextView) convertView.findViewById(R.id.time_value);
			holder.speed = (TextView) convertView.findViewById(R.id.total_average_speed_value);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.goTrack = (FrameLayout) convertView.findViewById(R.id.go_track);
			holder.ivWarning = (ImageView) convertView.findViewById(R.id.iv_warning);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CarDriveReport carDriveReport = data.get(position);

		// A null report hides the whole row. The VISIBLE branch restores a recycled row that was
		// hidden this way.
		if (carDriveReport == null) {
			convertView.setVisibility(View.GONE);
		} else {
			convertView.setVisibility(View.VISIBLE);
			// Zero or negative mileage counts as no driving that day. The detail block is hidden
			// and the date gets a no-record suffix. No track listener is set in this branch.
			if (carDriveReport.getTotalMileage() <= 0) {
				holder.llContent.setVisibility(View.GONE);
				holder.driveDate.setText(carDriveReport.getDriveDate() + " 无行车记录");
			} else {
				holder.llContent.setVisibility(View.VISIBLE);
				holder.driveDate.setText(carDriveReport.getDriveDate());
				holder.mileage.setText(activity.getString(R.string.km, fnum.format((double) data.get(position).getTotalMileage())));

				// 行车时长以秒计，换算成分钟后按“时/分”显示
				if (!TextUtils.isEmpty(carDriveReport.getDrivieTime())){

					// Seconds become rounded minutes: 3725 s → 62.08 → 62 min, shown as "01时02分".
					// A non-numeric value leaves 0 and shows "00时00分".
					int driTime = 0;
					try {
						driTime = Math.round(Integer.parseInt(carDriveReport.getDrivieTime()) / (float) 60);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					final String hh;
					final String mm;
					// Hours and minutes are padded to two digits; 100 hours or more print in full.
					if (driTime / 60 < 10) {
						hh = "0" + driTime / 60;
					} else {
						hh = driTime / 60 + "";
					}
					if (driTime % 60 < 10) {
						mm = "0" + driTime % 60;
					} else {
						mm = driTime % 60 + "";
					}

					holder.time.setText(hh + "时" + mm + "分");
				}else {
					holder.time.setText("00时00分");
				}


				// Average speed is shown with two decimals, e.g. 45.678 → "45.68km/h".
				holder.speed.setText(String.format("%.2fkm/h", data.get(position).getAvgSpeed()));
				holder.goTrack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Intent intent = new Intent(activity, VehicleBaiduTrackingActivity.class);
						intent.putExtra("vehicle.tracking.devid", devId);
						intent.putExtra("vehicle.tracking.date", carDriveReport.getDriveDate());
						intent.putExtra("totalMileage", carDriveReport.getTotalMileage());
						// Drive time goes to the tracking screen as unrounded minutes, e.g. 3725 s
						// → about 62.08. A missing or unparsable value sends 0.
						float totalTime = 0.0f;
						try {
							totalTime = Float.parseFloat(carDriveReport.getDrivieTime()) / 60;
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent.putExtra("totalTime", totalTime);
						intent.putExtra("avgSpeed", carDriveReport.getAvgSpeed());
						activity.startActivity(intent);
					}
				});
			}

			// 如果异常, 显示异常提醒
			if ("1".equals(data.get(position).getMaybeAbn())) {
				// The icon shows only when the flag is exactly "1". Otherwise it is hidden, since
				// a recycled row may still carry it. Clicking it shows the report's tip text.
				holder.ivWarning.setVisibility(View.VISIBLE);
				holder.ivWarning.setOnClickListener(new View .OnClickListener() {
					@Override
					public void onClick(View view) {
						DialogUtils.showWarning(activity, carDriveReport.getTipInfo());
					}
				});
			} else {
				holder.ivWarning.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Both the list and the device id change together, so track clicks after a reset use the new
	 * device.
	 */
	public void reset(List<CarDriveReport> lists, String devId) {
		this.data = lists;
		this.devId = devId;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView driveDate;
		LinearLayout llContent;
		TextView mileage;
		TextView time;
		TextView speed;
		ImageView img;
		FrameLayout goTrack;
		ImageView ivWarning;      // 异常提醒
	}
}
