/*
 * Lists fault-alert messages in rows that can be swiped to reveal a delete button. Tapping a row
 * opens CarFaultDetailActivity when the message has a business id, then marks the message read.
 * The delete button asks for confirmation, then deletes the message and drops the row. Read and
 * delete both call NotificationService locally first and send the server request only when that
 * call returns true. TouchListener tells the host when a closed row is touched or a row is
 * deleted.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.CarFaultDetailActivity;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.LeftSwipeLayout;
import com.solveren.enen.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FailureAlertAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private List<MessageInfo> data;
	private int unReadColor;
	private TouchListener touchListener;
	private int deleteWidth = -1;
	private NotificationService notificationService;
	private int readColor;
	/**
	 * Shared by all instances. SimpleDateFormat is not thread-safe, so it is meant for
	 * single-threaded use, as in getView.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);

	public FailureAlertAdapter(Activity activity, TouchListener touchListener) {
		this.activity = activity;
		this.touchListener = touchListener;
		this.notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
		// Dark text marks unread messages and light grey marks read ones.
		unReadColor = Color.parseColor("#333333");
		readColor = Color.parseColor("#d9dadc");
	}

	/**
	 * The list is kept by reference, and deletes remove items from this same list.
	 */
	public void setData(List<MessageInfo> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public MessageInfo getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_failure_alert_list, parent,
					false);
			holder = new ViewHolder();
			holder.btDelete = convertView.findViewById(R.id.bt_delete);
			holder.llMain = convertView.findViewById(R.id.ll_main);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may still be swiped open, so it is closed before reuse.
		if (convertView instanceof LeftSwipeLayout) {
			((LeftSwipeLayout) convertView).quickClose();
		}

		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing down on a row whose swipe layout is closed reports onTouchOutside.
				// Returning false lets the row go on handling the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (v instanceof LeftSwipeLayout) {
						// state 0: the swipe layout is closed
						if (((LeftSwipeLayout) v).getState() == 0 && touchListener != null) {
							touchListener.onTouchOutside();
						}
					}
				}
				return false;
			}
		});

		// data is non-null here, because getCount returns 0 when it is null.
		final MessageInfo info = data.get(position);

		holder.llMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (info != null) {
					if (!TextUtils.isEmpty(info.getCBusinessId())) {
						Intent i = new Intent(v.getContext(), CarFaultDetailActivity.class);
						i.putExtra("business_Id", info.getCBusinessId());
						i.putExtra("dec_code", info.getCDevCde());
						i.putExtra("car_code", info.getCLcnNo());
						v.getContext().startActivity(i);
					}
					// Only messages not already read trigger the local and server updates, so
					// repeated taps send nothing more.
					if (info.getMessageState() != MessageInfoState.Read) {
						if (notificationService.readNotification(info.getDbId())) {
							new ApiInvocationTask<Void, Void>(activity) {

								@Override
								protected Void doInBackgroundInternal(Void... params) {
									notificationService.requestReadNotification(info.getCMessageId());
									return null;
								}
							}.disableLoadingView(false).execute();
						}
					}
					// The message is marked read and redrawn even when no detail screen was
					// opened.
					info.setMessageState(MessageInfoState.Read);
					notifyDataSetChanged();
				}
			}
		});

		holder.tvContent.setText(info.getCCnt());
		holder.tvTime.setText(SDF.format(info.getTCrtTm()));
		// Only UnRead gets the dark colour, and every other state is drawn light.
		if (MessageInfoState.UnRead == info.getMessageState()) {
			holder.tvContent.setTextColor(unReadColor);
			holder.tvTime.setTextColor(unReadColor);
		} else {
			holder.tvContent.setTextColor(readColor);
			holder.tvTime.setTextColor(readColor);
		}
		holder.btDelete.setOnClickListener(this);
		// The row position travels on the delete button's tag, so the shared onClick can find the
		// message.
		holder.btDelete.setTag(position);
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		new CustomerDialogBuilder(activity).setMessage(R.string.Confirm_delete)
				.setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The tag is read when the user confirms. notifyDataSetChanged then
						// rebinds every tag with its new position after removal.
						int position = (Integer) v.getTag();
						final MessageInfo info = getItem(position);
						if (touchListener != null) {
							touchListener.onDelete();
						}

						// The server delete is requested only if the local delete succeeds, but
						// the row leaves the list either way.
						if (notificationService.deleteNotification(info.getDbId())) {
							new ApiInvocationTask<Void, Void>(activity) {

								@Override
								protected Void doInBackgroundInternal(Void... params) {
									notificationService.requestDeleteNotification(info.getCMessageId());
									return null;
								}
							}.disableLoadingView(false).execute();
						}

						data.remove(position);
						notifyDataSetChanged();
					}
				}).setRightButton(R.string.cancel, null).show();
	}

	private static class ViewHolder {
		private View btDelete;
		private View llMain;
		private TextView tvContent;
		private TextView tvTime;
	}

	public interface TouchListener {
		public void onTouchOutside();

		public void onDelete();
	}
}
