/*
 * Shows one list row per day of fuel or gas use for a single device, based on a list of
 * FuelConsumption records. The constructor reads the Device once and caches its ship and gas
 * flags, unit and label texts, so every row is bound from the same values. getView binds each
 * record into a recycled row through a ViewHolder. A row shows "--" when the fuel value is outside
 * the accepted range, and folds trip seconds into an hours-and-minutes string. When a record is
 * flagged, the row shows a warning icon whose tap opens the record's tip text in a dialog.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.UploadShareActivity;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.service.AccountService;
import com.prisaren.util.DialogUtils;
import com.solveren.enen.R;

import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class FuelConsumptionAdapter extends BaseAdapter{
    /**
     * Used for inflating rows, reading resources, showing dialogs and starting the share activity.
     */
    private Activity context;
    private List<FuelConsumption> data;
    private boolean isShip;
    private boolean isGas;
    private String consumeText;
    private String fuelUnitText;
    private String avgSpeedText;

    private String flowNo;
    private String shipNo;
    private String deviceId;
    private AccountService accountService;

    /**
     * The device must be non-null, because its car type, engine type, plate and ids are all read
     * here and kept for the adapter's lifetime. A different device needs a new adapter.
     */
    public FuelConsumptionAdapter(Activity context, List<FuelConsumption> data, Device device) {
        this.context = context;
        this.data = data;
        isShip = Device.isShip(device.getCarType().getText());
        isGas = Device.isGas(device.getEngineType());
        consumeText = Device.getConsumeText(device);
        fuelUnitText = Device.getConsumeUnit(device);
        // Ships get their own average-speed label. All other devices share the second label.
        avgSpeedText = isShip ? "平均航速" : "平均速度";
        flowNo = device.getCarFlowNo();
        shipNo = device.getPlateNumber();
        deviceId = device.getDeviceId();

        accountService = AndroidApplication.getApplication().getService(AccountService.class);
    }

    /**
     * Replaces the list reference without copying it and redraws. Passing null shows zero rows.
     */
    public void setData(List<FuelConsumption> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is clickable as a list item. Interaction happens only through the share and
        // warning icons inside a row.
        return false;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before data arrives.
        return data == null? 0: data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a row and finds its views only when there is no recycled view. Otherwise it reuses
     * the holder stored as the view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fuel_listview, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.item_fule_date);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.avgFuel = (TextView) convertView.findViewById(R.id.item_fuel);
            holder.avgFuelUnit = (TextView) convertView.findViewById(R.id.avg_fuel_unit);
            holder.mileage = (TextView) convertView.findViewById(R.id.item_fuel_mile);
            holder.time = (TextView) convertView.findViewById(R.id.item_fuel_time);
            holder.speed = (TextView) convertView.findViewById(R.id.item_fuel_speed);
            holder.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
            holder.ivWarning = (ImageView) convertView.findViewById(R.id.iv_warning);
            holder.tvConsume = (TextView) convertView.findViewById(R.id.tv_consume);
            holder.tvAvgSpeed = (TextView) convertView.findViewById(R.id.tv_avg_speed);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, even on recycled rows, because the texts are per-device constants.
        holder.tvConsume.setText(consumeText);
        holder.tvAvgSpeed.setText(avgSpeedText);

        final FuelConsumption fuelConsumption = data.get(position);
        // A null entry still takes a list position but collapses to an invisible row. The
        // visibility is reset to VISIBLE below because recycled views may have been hidden.
        if(fuelConsumption == null) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            // A mileage of zero or less means there was no driving that day. The detail block is
            // hidden and only the date with a suffix is shown.
            if(fuelConsumption.getMileage() <= 0) {
                holder.llContent.setVisibility(View.GONE);
                holder.date.setText(fuelConsumption.getDrivie_date() + " 无行车记录");
            } else {
                holder.llContent.setVisibility(View.VISIBLE);
                holder.date.setText(fuelConsumption.getDrivie_date());
                // Values outside the range (0, 80] are treated as missing: the unit is hidden and
                // "--" is shown.
                if(fuelConsumption.getAvg_fuel() <= 0 || fuelConsumption.getAvg_fuel() > 80) { // 耗油小于0或大于个合理值都表示未获取到油耗数据
                    holder.avgFuelUnit.setVisibility(View.GONE);
                    holder.avgFuel.setText("--");
                } else {
                    holder.avgFuelUnit.setVisibility(View.VISIBLE);
                    holder.avgFuelUnit.setText(fuelUnitText);
                    // For ships the figure is the day's total, avg_fuel × mileage / 100. For
                    // example, 8.0 per 100 km over 150 km gives 12.0. Other devices show avg_fuel
                    // itself, with one decimal place.
                    holder.avgFuel.setText(String.format(Locale.CHINA, "%.1f", (isShip ? fuelConsumption.getAvg_fuel() * fuelConsumption.getMileage() / 100: fuelConsumption.getAvg_fuel())));
                }

                // Locale.CHINA keeps the decimal separator a dot whatever the device locale is.
                // For example, 152.36 becomes "152.4km".
                holder.mileage.setText(String.format(Locale.CHINA, "%.1fkm", fuelConsumption.getMileage()));
                // The speed is formatted with the km_hour string resource as the pattern, so that
                // resource must accept the avg_speed value.
                holder.speed.setText(String.format(context.getResources().getString(R.string.km_hour),
                        fuelConsumption.getAvg_speed()));

                holder.ivShare.setVisibility(View.GONE);
                holder.tvDetail.setVisibility(View.GONE);
                // The listener holds the final record of this bind. It is replaced each time the
                // recycled row is bound again.
                holder.ivShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoShare(fuelConsumption);
                    }
                });

                // drive time is parsed as seconds and rounded to whole minutes. For example,
                // "3725" gives 62.08, which rounds to 62, then "01时02分". A string that cannot be
                // parsed leaves 0 and shows zeros.
                if (!TextUtils.isEmpty(fuelConsumption.getDrivie_time())) {
                    int driTime = 0;
                    try {
                        driTime = Math.round(Integer.parseInt(fuelConsumption.getDrivie_time()) / 60f);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    String drivingTime = drivingTimeFormChange(driTime);
                    holder.time.setText(drivingTime);
                } else {
                    holder.time.setText("00时00分");
                }
            }

            // The warning check runs even for days with no mileage. Only the exact string "1"
            // shows the icon.
            if ("1".equals(fuelConsumption.getMaybeAbn())) {
                holder.ivWarning.setVisibility(View.VISIBLE);
                holder.ivWarning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tipInfo = fuelConsumption.getTipInfo();
                        // For gas engines the word for oil consumption in the tip is replaced with
                        // the gas wording before the tip is shown.
                        if(isGas) {
                            tipInfo = tipInfo.replaceAll("油耗", "气耗");
                        }
                        DialogUtils.showWarning(context, tipInfo);
                    }
                });
            } else {
                holder.ivWarning.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private void gotoDetail(FuelConsumption fuelConsumption, String driveDate) {
    }

    /**
     * Packs the record and the current user's profile into a Bundle under the key "bundle" and
     * opens UploadShareActivity. A user must be logged in, because the account is dereferenced
     * directly.
     */
    private void gotoShare(FuelConsumption fuelConsumption) {
        Account account = accountService.currentUser();

        Bundle bundle = new Bundle();
        bundle.putInt("tag", 2);
        bundle.putString("portraitUrl", account.getPortrait());
        // Falls back to the account number when the nickname is null or empty.
        bundle.putString("name", TextUtils.isEmpty(account.getNiceName()) ? account.getAccountNum():account.getNiceName());
        bundle.putString("date", fuelConsumption.getDrivie_date());
        // The day's total is computed the same way as the ship display: avg_fuel × mileage / 100.
        bundle.putFloat("todayOil", fuelConsumption.getAvg_fuel() * fuelConsumption.getMileage() / 100);
        bundle.putFloat("avgOil", fuelConsumption.getAvg_fuel());
        bundle.putFloat("oilCompare", fuelConsumption.getOil_compare());

        Intent intent = new Intent(context, UploadShareActivity.class);
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    /**
     * Converts minutes into hours and minutes, each padded to at least two digits. Hours are not
     * capped, so 125 gives "02时05分" and 6000 gives "100时00分". Fractions are dropped by the cast to
     * long.
     */
    private String drivingTimeFormChange(float time) {
        long driTime = (long) time;
        String hh;
        String mm;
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
        return hh + "时" + mm + "分";
    }

    /**
     * Caches the row's child views so that rebinding a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        private TextView avgFuelUnit;
        private TextView date;
        private LinearLayout llContent;
        private TextView avgFuel;
        private TextView mileage;
        private TextView time;
        private TextView speed;
        private ImageView ivShare;
        private TextView tvConsume;
        private TextView tvAvgSpeed;
        private TextView tvDetail;
        private ImageView ivWarning;
    }
}
