/*
 * A TextView that works as a dropdown. init shows the first string and builds a PopupWindow
 * holding a height-capped list. When there is more than one string, a click toggles that popup.
 * The list leaves out the current selection: the adapter reports one row fewer and shifts
 * positions at or after selectedIndex forward by one. Tapping a row stores its index in the data
 * array, updates the text, refreshes the list, closes the popup and notifies the listener.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solveren.enen.R;

/**
 * 一个类似Spinner和PopupMenu的自定义View
 */
public class SelectView extends TextView {
	/**
	 * Set to this in the constructor.
	 */
	public TextView view;// 对外显示
	private PopupWindow pop;
	private OnItemClickLister listener;
	private int selectedIndex = 0;
	private myAdapter adapter;
	
	public interface OnItemClickLister {
		public void onItemItemClick(int position);
	}

	public SelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = this;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void init(Context context, String[] data, OnItemClickLister listener) {
		// On null or empty data no adapter or popup is built, so setSelectedIndex later only
		// stores the index.
		if (data == null || data.length == 0) {
			return;
		}
		selectedIndex = 0;
		LayoutInflater inflater = LayoutInflater.from(context);
		this.listener = listener;
		view.setText(data[selectedIndex]);
		MaxHeightListView listview = (MaxHeightListView) inflater.inflate(
				R.layout.select_listview, null, false);
		Resources rs = context.getResources();
		DisplayMetrics dm = rs.getDisplayMetrics();
		// Caps the list at 200dp, converted to pixels with the display density.
		listview.setMaxHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200,
				dm));
		adapter = new myAdapter(context, data);
		listview.setAdapter(adapter);
		// 初始化PopupMenu
		pop = new PopupWindow(listview);
		// A background is set so that the outside-touchable setting can dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// With a single string the list would have zero rows, so there is no click handler and no
		// arrow.
		if (data.length > 1) {
			// 可以显示下拉箭头
			this.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						// The popup takes the view's current width and opens 5px below it.
						pop.setWidth(view.getWidth());
						pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						pop.showAsDropDown(SelectView.this, 0, 5);
					}
				}

			});
			// 增加下拉图标
			Drawable img = context.getResources().getDrawable(
					R.drawable.drop_down_arrow);
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			this.setCompoundDrawables(null, null, img, null);
		} else {
			// 去除下拉图标
			this.setCompoundDrawables(null, null, null, null);
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The index must lie within the array passed to init; the adapter refresh makes the list drop
	 * the new selection.
	 */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		if (adapter != null) {
			view.setText(adapter.items[index]);
			adapter.notifyDataSetChanged();
		}
	}

	public CharSequence getSelectedText_2() {
		return this.view.getText();
	}

	private class myAdapter extends BaseAdapter {
		private String[] items;// 显示的items
		private Context context;
		private class ViewHolder {
			public TextView textView;
		}

		public myAdapter(Context context, String[] data) {
			items = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			// One row fewer because the selected string is hidden.
			return items.length - 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_selectview, parent, false);
				mHolder = new ViewHolder();
				mHolder.textView = (TextView) convertView
						.findViewById(R.id.select_item);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// 列表中不显示当前选中项
			final int curPos = position<selectedIndex?position:position+1;
			mHolder.textView.setText(items[curPos]);
			// Rows copy the padding, height, text colour and size of the view so they match it.
			mHolder.textView.setPadding(view.getPaddingLeft(),
					view.getPaddingTop(), view.getPaddingRight(),
					view.getPaddingBottom());
			mHolder.textView.setHeight(view.getHeight());
			mHolder.textView.setTextColor(view.getTextColors());
			mHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize());
			final ViewHolder clickedHolder = mHolder;
			mHolder.textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// curPos is an index into the data array, not a list row, and that index is
					// what the listener receives.
					selectedIndex = curPos;
					view.setText(clickedHolder.textView.getText());
					myAdapter.this.notifyDataSetChanged();
					pop.dismiss();
					if (listener != null) {
						listener.onItemItemClick(curPos);
					}
				}
			});
			return convertView;
		}

	}
}
