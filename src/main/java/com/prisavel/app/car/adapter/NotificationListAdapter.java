/*
 * Backs a notification list whose rows can be swiped open to expose a delete button. getView binds
 * each MessageInfo's text and time, colors the text by read state, and marks the message read
 * locally and then on the server. Order notices are marked read only when the row is tapped, which
 * also opens a web page at the message URL; other types are marked read as soon as they are bound.
 * Delete clicks go through a confirmation dialog, then delete locally and remotely, drop the item
 * and refresh. TouchListener lets the host react to deletes and to presses on closed rows.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CordovaWebActivity;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.LeftSwipeLayout;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NotificationListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Shared by every instance; the pattern gives year/month/day and a 24-hour hour:minute.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);

	private NotificationService notificationService;
	private List<MessageInfo> data;
	private Activity activity;
	private TouchListener touchListener;
	private int deleteWidth = -1;
	private int unReadColor;
	private int readColor;

	public NotificationListAdapter(Activity activity, TouchListener touchListener)
	{
		this.activity = activity;
		this.touchListener = touchListener;
		notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
		// Dark text marks unread messages, light grey marks read ones.
		unReadColor = Color.parseColor("#333333");
		readColor = Color.parseColor("#d9dadc");
	}

	public void setData(List<MessageInfo> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so nothing is shown before setData is called.
		return data == null ? 0 : data.size();
	}

	@Override
	public MessageInfo getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts after an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		View v = convertView;
		if (v == null)
		{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_state, parent, false);
			holder = new ViewHolder();
			holder.btDelete = v.findViewById(R.id.bt_delete);
			holder.llMain = v.findViewById(R.id.ll_main);
			holder.tvInfo = (TextView) v.findViewById(R.id.info);
			holder.tvTime = (TextView) v.findViewById(R.id.time);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}

		// A recycled row may still carry the swipe state of the item it showed before, so it is
		// reset with quickClose before rebinding.
		if (v instanceof LeftSwipeLayout) {
			((LeftSwipeLayout) v).quickClose();
		}

		// Returning false lets the touch continue to the swipe layout and the click listeners.
		// Only a press on a row whose state is 0 is reported to the host.
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (v instanceof LeftSwipeLayout)
					{
						LeftSwipeLayout lsi = (LeftSwipeLayout) v;
						// state 0: the row is not swiped open
						if (lsi.getState() == 0 && touchListener != null) {
							touchListener.onTouchOutside();
						}
					}
				}
				return false;
			}
		});

		// getCount is 0 for a null list, so data is non-null whenever a row is bound.
		final MessageInfo info = data.get(position);
		holder.tvInfo.setText(info.getCCnt());
		if (MessageInfoState.UnRead.equals(info.getMessageState())) {
			holder.tvInfo.setTextColor(unReadColor);
		} else {
			holder.tvInfo.setTextColor(readColor);
		}
		holder.tvTime.setText(SDF.format(info.getTCrtTm()));
		holder.btDelete.setOnClickListener(this);
		// The delete handler reads this position back from the tag to find the item.
		holder.btDelete.setTag(position);
		if (info.getMessageType() == MessageInfoType.OrderNotice)
		{
			holder.llMain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent it = new Intent(activity, CordovaWebActivity.class);
					it.putExtra(CordovaWebActivity.WEB_URL, info.getCUrl());
					it.putExtra(CordovaWebActivity.TITLE_INTRESID, "订单详情");
					activity.startActivity(it);
					// Already-read messages are skipped, so local and remote updates happen once.
					// The server call is made only when the local update reports success.
					if (!MessageInfoState.Read.equals(info.getMessageState()))
					{
						if (notificationService.readNotification(info.getDbId()))
						{
							new ApiInvocationTask<Void, Void>(activity)
							{
								@Override
								protected Void doInBackgroundInternal(Void... params) {
									notificationService.requestReadNotification(info.getCMessageId());
									return null;
								}
							}.disableLoadingView(false).execute();
						}
					}
					// The state is set to Read even if the local update failed.
					// notifyDataSetChanged then redraws the row in the read color.
					info.setMessageState(MessageInfoState.Read);
					notifyDataSetChanged();
				}
			});
		}
		else
		{
			// Clears a tap handler that a recycled row may still hold from an order notice.
			holder.llMain.setOnClickListener(null);
			// No notifyDataSetChanged here, so the row keeps the unread color it was just given
			// until it is bound again.
			if (!MessageInfoState.Read.equals(info.getMessageState()))
			{
				if (notificationService.readNotification(info.getDbId()))
				{
					new ApiInvocationTask<Void, Void>(activity)
					{
						@Override
						protected Void doInBackgroundInternal(Void... params) {
							notificationService.requestReadNotification(info.getCMessageId());
							return null;
						}
					}.disableLoadingView(false).execute();
				}
			}
			info.setMessageState(MessageInfoState.Read);
		}
		return v;
	}

	@Override
	public void onClick(View v)
	{
		new CustomerDialogBuilder(activity).setMessage(R.string.Confirm_delete).setLeftButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The position is the one stored at bind time.
				final int position = (int) v.getTag();
				final MessageInfo info = getItem(position);
				// The host is told before the item is removed.
				if (touchListener != null) {
					touchListener.onDelete();
				}
				if (notificationService.deleteNotification(info.getDbId()))
				{
					new ApiInvocationTask<Void, Void>(activity)
					{
						@Override
						protected Void doInBackgroundInternal(Void... params) {
							notificationService.requestDeleteNotification(info.getCMessageId());
							return null;
						}
					}.disableLoadingView(false).execute();
				}
				// Removes by index, so the list given to setData must be modifiable. The item is
				// dropped even when the local delete fails.
				data.remove(position);
				notifyDataSetChanged();
			}
		}).setRightButton(R.string.cancel, null).show();
	}

	public interface TouchListener
	{
		void onDelete();

		void onTouchOutside();
	}

	private static class ViewHolder
	{
		private View btDelete;

		private View llMain;

		private TextView tvInfo;

		private TextView tvTime;
	}
}
