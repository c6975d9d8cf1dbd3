/*
 * Shows a list of petrol prices with one row per PetroPrice entry, giving the brand name and the
 * price. getView inflates a row or reuses it through a small ViewHolder. A null entry hides both
 * text views and leaves the row empty.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.util.StringUtil;
import com.prisavel.app.car.util.ViewUtil;
import com.solveren.enen.R;

import java.util.List;
import java.util.Locale;

public class OilPriceAdapter extends BaseAdapter {

    private Activity activity;

    private List<PetroPrice> data;

    public OilPriceAdapter(Activity activity, List<PetroPrice> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null data list counts as empty, so the list shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are provided, so callers cannot use getItem or getItemId to find
        // an entry.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_oil_price, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.oil_type);
            holder.price = (TextView) convertView.findViewById(R.id.oil_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PetroPrice price = data.get(position);
        // A recycled row may have been hidden by a null entry earlier, so a non-null entry makes
        // both views visible again first.
        if (price != null) {
            ViewUtil.changeViewVisible(View.VISIBLE, holder.type, holder.price);
            Log.d("", "PetroPrice:type: " + price.getBrand() + "//price:" + String.format(Locale.CHINA, "%.2f", price.getPrice()));
            holder.type.setText(StringUtil.getShowStringNotNull(price.getBrand()));
            // The price always shows two decimals, so 7.456 shows as 7.46. The fixed locale keeps
            // the decimal mark the same whatever the device language.
            holder.price.setText(String.format(Locale.CHINA, "%.2f", price.getPrice()));

        } else {
            ViewUtil.changeViewVisible(View.GONE, holder.type, holder.price);
        }
        return convertView;
    }

    private static class ViewHolder {

        private TextView type;
        private TextView price;

    }

}
