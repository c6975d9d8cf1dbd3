/*
 * Shows Product search results with an image, name and price, plus a checkbox that adds or removes
 * the product's goods id in a shared ItemID list. bindView sets the checkbox from that list and
 * attaches a listener. Unchecking adds the id and reports onJoinCar, while checking removes it and
 * reports onRemoveCar, both passing the same ItemID. The checkbox is unchecked when the id is in
 * the list and checked when it is not.
 */
package com.prisavel.app.car.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.entity.Product;
import com.loopj.android.image.SmartImageView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class PagedSearchListAdapter extends PagedAdapter<Product> {

	private Activity activity;

	private ItemID ids;

	private OnJoinCarListener onJoinCarListener;

	/**
	 * Scratch flag shared by bindView and the unchecked callback: true means the goods id was not
	 * found in the list.
	 */
	private Boolean frag;

	public PagedSearchListAdapter(Activity activity, int pageSize, ItemID ids, OnJoinCarListener onJoinCarListener) {
		super(activity, pageSize);
		this.activity = activity;
		// A null ids gets an empty ItemID, so later calls on it need no null check.
		if (ids == null) {
			this.ids = new ItemID();
		} else {
			this.ids = ids;
		}
		this.onJoinCarListener = onJoinCarListener;
		frag = true;
	}

	/**
	 * Holds the row's child views in the view tag so bindView need not look them up again.
	 */
	private static final class ViewHolder {
		public SmartImageView spView;
		public TextView spPrice;
		public TextView spName;
		public CheckBox joinCar;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		final View v = inflater.inflate(R.layout.shopping_list_view, parent, false);
		final ViewHolder vh = new ViewHolder();
		vh.spView = (SmartImageView) v.findViewById(R.id.shopping_view);
		vh.spName = (TextView) v.findViewById(R.id.sp_name);
		vh.spPrice = (TextView) v.findViewById(R.id.sp_price);
		vh.joinCar = (CheckBox) v.findViewById(R.id.join_car);
		v.setTag(vh);
		return v;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void bindView(View v, final Product item, int position) {
		final ViewHolder vh = (ViewHolder) v.getTag();
		vh.spView.setImageUrl(item.getGoodsImage());
		vh.spName.setText(item.getGoodsName());
		vh.spPrice.setText(activity.getString(R.string.show_price, item.getGoodsPrice()));

		List<String> idList = ids.getItemId();

		vh.joinCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means the product is taken out of the list.
				if (isChecked) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							vh.joinCar.setBackgroundColor(activity.getResources().getColor(R.color.light_blue));
							vh.joinCar.setText(activity.getString(R.string.join_car));
							List<String> list = ids.getItemId();
							if (list == null) {
								list = new ArrayList<String>();
							}
							if (list.size() > 0) {
								for (String id : list) {
									if (item.getGoodsId().equals(id)) {
										// The break right after removing ends the for-each before
										// its iterator sees the change.
										list.remove(id);
										break;
									}
								}
							}
							ids.setItemId(list);
							onJoinCarListener.onRemoveCar(ids);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							vh.joinCar.setBackgroundColor(activity.getResources().getColor(R.color.car_gray));
							vh.joinCar.setText(activity.getString(R.string.have_join_car));
							List<String> list = ids.getItemId();
							if (list == null) {
								list = new ArrayList<String>();
							}
							frag = true;
							if (list != null && list.size() > 0) {
								for (String id : list) {
									if (item.getGoodsId().equals(id)) {
										frag = false;
										break;
									}
								}
							}
							// Adds the id only when absent, so it is never listed twice.
							if (frag) {
								list.add(item.getGoodsId());
							}
							ids.setItemId(list);
							onJoinCarListener.onJoinCar(ids);
						}
					});
				}
			}
		});

		// The listener above is already attached, so a checked state that changes here runs its
		// callback too, updating the list and calling the join or remove listener.
		frag = true;
		if (idList != null && idList.size() > 0) {
			for (String id : idList) {
				if (item.getGoodsId().equals(id)) {
					vh.joinCar.setChecked(false);
					frag = false;
					break;
				}
			}
		}
		if (frag) {
			vh.joinCar.setChecked(true);
		}
	}

	public interface OnJoinCarListener {
		void onJoinCar(ItemID ids);

		void onRemoveCar(ItemID ids);
	}

}
