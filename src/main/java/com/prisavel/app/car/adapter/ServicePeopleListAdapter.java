/*
 * Fills list rows from a list of SEIMUserInfo entries, inflating each row once and then reusing it
 * through a ServiceImHolder kept in the view's tag. Until setData supplies a list the adapter
 * reports no rows. Each row binds only the vCard avatar and the user name.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solveren.enen.R;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;

import java.util.List;

public class ServicePeopleListAdapter extends BaseAdapter {
	private Context context;
	private List<SEIMUserInfo> contactList;

	public ServicePeopleListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Only the reference is stored and no refresh is triggered, so the caller must call
	 * notifyDataSetChanged after passing a new list.
	 */
	public void setData(List<SEIMUserInfo> contactList) {
		this.contactList = contactList;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as empty, so getView is not asked for rows before
		// setData.
		return contactList != null ? contactList.size() : 0;
	}

	@Override
	public SEIMUserInfo getItem(int position) {
		return contactList != null ? contactList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServiceImHolder holder = null;
		// A null convertView means a fresh row: inflate it, look up its child views once, and keep
		// them in the tag so later reuses skip findViewById.
		if (null == convertView) {
			holder = new ServiceImHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_assist_service_im, parent, false);
			holder.icon = (SmartImageView) convertView
					.findViewById(R.id.service_icon);

			holder.name = (TextView) convertView
					.findViewById(R.id.service_name);
			holder.date = (TextView) convertView
					.findViewById(R.id.service_date);
			holder.time = (TextView) convertView
					.findViewById(R.id.service_time);
			holder.number = (TextView) convertView
					.findViewById(R.id.service_num);
			holder.call = (TextView) convertView
					.findViewById(R.id.call_service);

			convertView.setTag(holder);
		} else {
			holder = (ServiceImHolder) convertView.getTag();
		}

		SEIMUserInfo userInfo = getItem(position);
		SEIMVCard vcard = userInfo.imVCard;
		// Without a vCard the icon is left as it was, so a reused row keeps the image it showed
		// last.
		if (vcard != null) {
			holder.icon.setImageUrl(vcard.avatarUrl);
		}
		holder.name.setText(userInfo.userName);
		return convertView;
	}

	/**
	 * Caches the row's child views; only icon and name are written by getView.
	 */
	public class ServiceImHolder {
		public SmartImageView icon;
		public TextView name;
		public TextView number;
		public TextView time;
		public TextView date;
		public TextView call;
	}

}
