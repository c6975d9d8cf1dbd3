/*
 * Lists vehicles as check-box rows with a text filter and, when unfiltered, an extra "all" row at
 * the top. Checked state lives in a map keyed by device id that covers every car, not just the
 * visible ones. A selection therefore survives filtering, and getSelectedDeviceIds reads it back.
 * Filtering swaps visibleItems for a matching subset. While the visible count equals the full
 * count, position 0 is the "all" row and each car moves down by one position. Taps are handled by
 * listeners on each row's root view rather than by the list's item clicks.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.prisavel.app.car.entity.CarPositionInfo;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VehicleMonitorCarListAdapter extends BaseAdapter implements
		Filterable {
	private LayoutInflater inflater;
	private List<CarPositionInfo> items;
	private List<CarPositionInfo> visibleItems;
	private Filter filter;
	/**
	 * A missing entry means unchecked, so lookups treat null as false.
	 */
	private HashMap<String, Boolean> status = new HashMap<String, Boolean>();
	private final String all;

	public VehicleMonitorCarListAdapter(Context context,
			List<CarPositionInfo> allItems, Set<String> selectedItems) {
		this.inflater = LayoutInflater.from(context);
		// The filter's empty-constraint branch publishes this same list, which the size
		// comparisons then treat as the unfiltered state.
		this.items = Collections.unmodifiableList(allItems);
		for (CarPositionInfo cpi : items) {
			// selectedItems must not be null. Ids in it that belong to no car are ignored.
			if (selectedItems.contains(cpi.getDeviceId())) {
				status.put(cpi.getDeviceId(), true);
			}
		}
		this.all = (String) context.getText(R.string.all);
		this.visibleItems = items;
	}

	@Override
	public int getCount() {
		// For example, five cars unfiltered give six rows including "all", and a filter matching
		// two cars gives two rows. A filter that matches every car also shows the "all" row.
		return visibleItems.size() == items.size() ? items.size() + 1
				: visibleItems.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are disabled so the list does not handle item clicks itself; the root listeners set
		// in getView do instead.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public CarPositionInfo getItem(int position) {
		// A null result marks the synthetic "all" row at position 0 of the unfiltered list.
		return visibleItems.size() == items.size() ? position == 0 ? null
				: visibleItems.get(position - 1) : visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_vehicle_monitor_car,
					parent, false);
			holder = new ViewHolder();
			holder.root = convertView;
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.indicator);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.title_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CarPositionInfo cpi = getItem(position);
		// The "all" row reflects whether every car, including filtered-out ones, is checked.
		if (cpi == null) {
			holder.titleText.setText(all);
			holder.checkBox.setChecked(isAllChecked());
			holder.root.setOnClickListener(onSelectAllClicked);
		} else {
			holder.titleText.setText(cpi.getPlateNumber());
			holder.checkBox.setChecked(isChecked(position));
			// The device id is kept on the holder so the click listener knows which car it is
			// without a position.
			holder.deviceId = cpi.getDeviceId();
			holder.root.setOnClickListener(onItemClicked);
		}
		return convertView;
	}

	/**
	 * Takes a list position and resolves it through getItem, so it is valid only for car rows, not
	 * the "all" row.
	 */
	private boolean isChecked(int position) {
		CarPositionInfo cpi = getItem(position);
		Boolean checked = status.get(cpi.getDeviceId());
		return checked != null && checked;
	}

	/**
	 * Returns true for an empty car list, since no entry fails the check.
	 */
	private boolean isAllChecked() {
		boolean result = true;
		for (CarPositionInfo cpi : items) {
			Boolean checked = status.get(cpi.getDeviceId());
			if (checked == null || !checked) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * The tapped view is the row root, whose tag is the holder. A checked "all" box unchecks every
	 * car, and otherwise every car is checked; the refresh then redraws all rows.
	 */
	private View.OnClickListener onSelectAllClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder.checkBox.isChecked()) {
				for (CarPositionInfo cpi : items) {
					status.put(cpi.getDeviceId(), false);
				}
			} else {
				for (CarPositionInfo cpi : items) {
					status.put(cpi.getDeviceId(), true);
				}
			}
			VehicleMonitorCarListAdapter.this.notifyDataSetChanged();
		}
	};

	private View.OnClickListener onItemClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			// The box and the map are toggled together. A redraw is needed only when the "all" row
			// is shown, so that its box can follow the change.
			if (holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
				status.put(holder.deviceId, false);
			} else {
				holder.checkBox.setChecked(true);
				status.put(holder.deviceId, true);
			}
			if (visibleItems.size() == items.size()) {
				VehicleMonitorCarListAdapter.this.notifyDataSetChanged();
			}
		}

	};

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new CarFilter();
		}
		return filter;
	}

	/**
	 * Builds a new set on each call from the map, limited to ids of known cars.
	 */
	public Set<String> getSelectedDeviceIds() {
		HashSet<String> result = new HashSet<String>();
		for (CarPositionInfo cpi : items) {
			Boolean checked = status.get(cpi.getDeviceId());
			if (checked != null && checked) {
				result.add(cpi.getDeviceId());
			}
		}
		return result;
	}

	private static final class ViewHolder {
		public View root;
		public String deviceId;
		public CheckBox checkBox;
		public TextView titleText;
	}

	private class CarFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults fr = new FilterResults();
			// An empty or null constraint restores the full list, which brings the "all" row back.
			if (TextUtils.isEmpty(constraint)) {
				fr.count = items.size();
				fr.values = items;
			} else {
				ArrayList<CarPositionInfo> result = new ArrayList<CarPositionInfo>();
				int max = items.size();
				for (int i = 0; i < max; i++) {
					CarPositionInfo cpi = items.get(i);
					// A case-sensitive substring match on either the device id or the plate
					// number; for example, "12" keeps every car whose plate contains "12".
					if (cpi.getDeviceId().contains(constraint)
							|| cpi.getPlateNumber().contains(constraint)) {
						result.add(cpi);
					}
				}
				fr.count = result.size();
				fr.values = result;
			}
			return fr;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Filter calls this on the UI thread, so swapping the list and notifying here is where
			// the view changes.
			visibleItems = (List<CarPositionInfo>) results.values;
			notifyDataSetChanged();
		}
	}

	/**
	 * Clears any filter and rebuilds the map so that every car is checked, then redraws.
	 */
	public void selectAll() {
		visibleItems = items;
		status.clear();
		for (CarPositionInfo cpi : visibleItems) {
			status.put(cpi.getDeviceId(), true);
		}
		this.notifyDataSetChanged();
	}
}
