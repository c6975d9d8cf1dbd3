package com.prisavel.app.car.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.AdminInfo;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ChatMsgSendStatus;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.util.PermissionUtils;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisaren.util.ImageUtils;
import com.solveren.enen.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * List adapter for service chat entries, one row per enterprise role, showing logo, name, unread
 * count, last message and an optional call button.
 */
public class ServiceListAdapter extends BaseAdapter {

	private Activity activity;
	private List<AdminListMessage> items;
	/**
	 * Index from enterprise code to role name to list position. Entries are only added or
	 * overwritten, never removed, so a stale position stays until setItems reaches the same key
	 * again.
	 */
	private Map<String, Map<String, Integer>> servicePositionMap = new HashMap<String, Map<String, Integer>>();

	public ServiceListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A null list is ignored and keeps the previous items. Entries with no admin info, enterprise
	 * code or role name get no index entry, so they can never be found by getServiceItemPosition.
	 */
	public void setItems(List<AdminListMessage> items) {
		if (items != null) {
			this.items = items;
			for (int i = 0; i < items.size(); i++) {
				AdminListMessage m = items.get(i);
				if (m.getAdminInfo() == null
						|| m.getAdminInfo().getEnterpriseCode() == null
						|| m.getAdminInfo().getRoleName() == null) {
					continue;
				}

				AdminInfo info = m.getAdminInfo();
				if (!servicePositionMap.containsKey(info.getEnterpriseCode())) {
					servicePositionMap.put(info.getEnterpriseCode(),
							new HashMap<String, Integer>());
				}
				Map<String, Integer> map = servicePositionMap.get(info
						.getEnterpriseCode());
				// If two entries share the same enterprise code and role name, the later position
				// wins.
				map.put(info.getRoleName(), i);
			}
		}
	}

	/**
	 * Returns -1 when either the enterprise or the role is unknown. getItem treats -1 as "no
	 * item".
	 */
	public int getServiceItemPosition(String roleName, String enterpriseCode) {
		if (servicePositionMap.containsKey(enterpriseCode)) {
			return servicePositionMap.get(enterpriseCode).get(roleName) != null ? servicePositionMap
					.get(enterpriseCode).get(roleName).intValue()
					: -1;
		} else {
			return -1;
		}
	}

	/**
	 * Puts the message at the front of the records, so it becomes the row's last message, then
	 * bumps the unread count by one. The count rises even when message is null. Callers need
	 * resortList and notifyDataSetChanged to show the new order.
	 */
	public void refreshNotReadCountAndMsg(String enterpriseCode,
			String roleName, ServiceChatMessage message) {
		int position = getServiceItemPosition(roleName, enterpriseCode);
		AdminListMessage msg = getItem(position);
		if (msg != null) {
			if (message != null) {
				msg.getRecords().add(0, message);
			}
			// Setting the admin-log flag clears the greyed-out icon in getView.
			msg.setNotReadCount(msg.getNotReadCount() + 1);
			msg.setIsAdminLog(true);
			msg.setRefreshTime(System.currentTimeMillis());
		}
	}

	/**
	 * Unlike refreshNotReadCountAndMsg, this leaves the unread count alone and drops messages
	 * whose send status is ERROR. The refresh time is still updated either way.
	 */
	public void refreshLastMsg(String enterpriseCode,
			String roleName, ServiceChatMessage message) {
		int position = getServiceItemPosition(roleName, enterpriseCode);
		AdminListMessage msg = getItem(position);
		if (msg != null) {
			if (message != null && !ChatMsgSendStatus.ERROR.equals(message.getSendStatus())) {
				msg.getRecords().add(0, message);
			}
			msg.setRefreshTime(System.currentTimeMillis());
		}
	}

	/**
	 * Sorts items in reverse of their natural order, then re-indexes them. Without setItems the
	 * position map would still point at the old order.
	 */
	public void resortList() {
		if (items != null) {
			Collections.sort(items, Collections.reverseOrder());
			setItems(items);
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public AdminListMessage getItem(int position) {
		// Negative positions return null, so a -1 from getServiceItemPosition is safe here.
		// Positions past the end still throw.
		return items == null || position < 0 ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServiceHolder holder;
		if (convertView == null) {
			holder = new ServiceHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_crm_user_msg, parent, false);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.layout);
			holder.icon = (SmartImageView) convertView
					.findViewById(R.id.avatar_customer);
			holder.layoutCall = (LinearLayout) convertView
					.findViewById(R.id.content_call);
			holder.call = (ImageView) convertView
					.findViewById(R.id.call_service);
			holder.tvMsgNum = (TextView) convertView
					.findViewById(R.id.message_num);
			holder.tvServiceName = (TextView) convertView
					.findViewById(R.id.customer_send);
			holder.tvLastMsg = (TextView) convertView
					.findViewById(R.id.last_msg);
			holder.time = (TextView) convertView.findViewById(R.id.time);

			convertView.setTag(holder);
		} else {
			holder = (ServiceHolder) convertView.getTag();
		}

		final AdminListMessage message = items.get(position);

		ImageLoader.getInstance().displayImage(
				message.getAdminInfo().getLogo(),
				holder.icon,
				ImageUtils.getOptions(R.drawable.icon_service_default));
		
		// A row whose isAdminLog is false gets a zero-saturation (greyscale) icon. The filter is
		// cleared otherwise because recycled views keep the last filter.
		if(message.getIsAdminLog() == false){
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			holder.icon.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}else{
			holder.icon.setColorFilter(null);
		}
		
		String name = message.getAdminInfo().getEnterpriseName()
				+ " - "
				+ message.getAdminInfo()
						.getRoleName();

		holder.tvServiceName.setText(name);

		final int count = message.getNotReadCount();
		if (count > 0) {
			holder.tvMsgNum.setVisibility(View.VISIBLE);
			holder.tvMsgNum.setText(String.valueOf(count));
		} else {
			holder.tvMsgNum.setVisibility(View.GONE);
		}

		// The null check on admin info comes after getView has already dereferenced it above, so
		// here it only guards the phone number.
		if (message.getAdminInfo() == null
				|| message.getAdminInfo().getServicePhone() == null) {
			holder.layoutCall.setVisibility(View.GONE);
		} else {
			holder.layoutCall.setVisibility(View.VISIBLE);
			holder.call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final CustomerDialogBuilder b = new CustomerDialogBuilder(
							activity);
					String phone = message.getAdminInfo().getServicePhone();
					String content = activity.getString(
							R.string.confirm_call_format, phone);
					// Finds the phone number inside the formatted string so that only that part
					// gets the bold and colour spans. If the format text has no phone, indexOf
					// returns -1 and setSpan would throw.
					int start = content.indexOf(phone);
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							content);
					ssb.setSpan(new BoldTextSpan(), start,
							start + phone.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(
							new ForegroundColorSpan(
									activity.getResources().getColor(
											R.color.light_blue)),
							start,
							start + phone.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					b.setMessage(ssb)
							.setRightButton(R.string.cancel, null)
							.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// ACTION_CALL dials straight away, with no dialler
											// screen, so the app needs the CALL_PHONE permission.
											if (PermissionUtils.requestLackedPermissions(activity, Manifest.permission.CALL_PHONE)) {
												return;
											}
											Intent call = new Intent(
													Intent.ACTION_CALL);
											call.setData(Uri.parse("tel:"
													+ message
															.getAdminInfo()
															.getServicePhone()));
											activity.startActivity(call);
										}
									}).show();
				}
			});
		}

		// The first record is the latest one, because the refresh methods insert at index 0.
		if (message.getRecords() == null || message.getRecords().size() <= 0) {
			holder.time.setVisibility(View.GONE);
			holder.tvLastMsg.setText("");
		} else {
			ServiceChatMessage lastRecord = message.getRecords().get(0);
			holder.tvLastMsg
					.setText(ServiceChatMessage.getShowShotMsg(lastRecord));
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(dateFrom2(lastRecord.getTimestamp()));
		}

		return convertView;
	}

	private static class ServiceHolder {
		LinearLayout layout;
		SmartImageView icon;
		TextView tvMsgNum;
		TextView tvServiceName;
		TextView tvLastMsg;
		TextView time;
		LinearLayout layoutCall;
		ImageView call;
	}

	/**
	 * Splits the timestamp on non-digits into parts like "2016","05","03","14","07","22", then
	 * picks a label. A different year shows yy/MM/dd. The same day of the month shows "刚刚" when
	 * the minute also matches, otherwise HH:mm. Anything else shows MM/dd. The month itself is
	 * never compared.
	 */
	private static String dateFrom2(String date) {
		String reDate = "";
		if (TextUtils.isEmpty(date)) {
			return reDate;
		}
		Pattern p = Pattern.compile("[\\D]");
		String[] str = p.split(date);
		// With fewer than 4 parts this returns empty. With exactly 4 parts and the same year and
		// day, reading str[4] throws.
		if (str == null || str.length < 4) {
			return reDate;
		}
		Calendar ca = Calendar.getInstance();
		String nowYear = String.valueOf(ca.get(Calendar.YEAR));
		String nowDay = String.valueOf(ca.get(Calendar.DATE));
		String nowMin = String.valueOf(ca.get(Calendar.MINUTE));// 当前分钟

		// Zero-pads the day and minute so they match two-digit fields such as "03".
		if (nowDay.length() == 1)
			nowDay = "0" + nowDay;
		if (nowMin.length() == 1)
			nowMin = "0" + nowMin;
		if (!str[0].equals(nowYear)) {
			reDate = timeFormat(date, "yy/MM/dd");// 不是今年
		} else if (str[2].equals(nowDay)) {
			if (nowMin.equals(str[4])) {
				reDate = "刚刚";
			} else {
				reDate = timeFormat(date, "HH:mm");
			}
		} else {
			reDate = timeFormat(date, "MM/dd");
		}
		return reDate;
	}

	/**
	 * Parses the text as yyyy-MM-dd HH:mm:ss and reformats it with the given pattern. If parsing
	 * fails, the stack trace is printed and an empty string is returned.
	 */
	private static String timeFormat(String time, String timeFormat) {
		String date = "";
		DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		DateFormat df = new SimpleDateFormat(timeFormat, Locale.getDefault());
		try {
			Date d1 = df1.parse(time);
			date = df.format(d1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
}
