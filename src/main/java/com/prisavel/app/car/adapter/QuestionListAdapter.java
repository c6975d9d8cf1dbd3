/*
 * Fills an expandable question list: each title row shows the Question's question text with an
 * arrow, and each content row shows its answer. The arrow points up while the content is visible
 * and down otherwise, both when a title is drawn and after the base class handles a click.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.Question;
import com.prisaren.view.ExpandableListItemAdapter;
import com.solveren.enen.R;

import java.util.List;

public class QuestionListAdapter extends ExpandableListItemAdapter<Question> {

	public QuestionListAdapter(Context context, int titleLayoutResId, int titleResId, int contentResId, List<Question> items) {
		super(context, titleLayoutResId, titleResId, contentResId, items);
	}

	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {
		RelativeLayout titleLayout = (RelativeLayout) convertView;
		if (titleLayout == null) {
			// Without a view to reuse, it takes the existing title layout found in parent by id
			// instead of inflating one.
			titleLayout = (RelativeLayout) parent.findViewById(R.id.item_title_content_layout);
		}

		TextView tv = (TextView) titleLayout.findViewById(R.id.item_title);
		tv.setText(getItem(position).getQuestion());

		ImageView iv = (ImageView) titleLayout.findViewById(R.id.item_title_arrow);

		if (isContentVisible(position)) {
			iv.setImageResource(R.drawable.up_icon);
		} else {
			iv.setImageResource(R.drawable.down_icon);
		}
		return titleLayout;
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			// As with titles, a missing convertView is replaced by the content view found in
			// parent by id.
			tv = (TextView) parent.findViewById(R.id.item_content);
		}
		tv.setText(getItem(position).getAnswer());
		return tv;
	}

	@Override
	protected void onActionClick(View view, long itemId, boolean isContentVisible) {
		// The base handler runs first; the arrow then follows the isContentVisible value passed
		// in.
		super.onActionClick(view, itemId, isContentVisible);
		ImageView iv = (ImageView) view.findViewById(R.id.item_title_arrow);

		if (isContentVisible) {
			iv.setImageResource(R.drawable.up_icon);
		} else {
			iv.setImageResource(R.drawable.down_icon);
		}
	}
}
