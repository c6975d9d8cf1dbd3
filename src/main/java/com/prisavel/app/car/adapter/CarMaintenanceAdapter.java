/*
 * Lists vehicle maintenance messages in a ListView whose rows can swipe left to reveal a delete
 * button. Tapping a row opens CarMaintenanceExActivity for the message's device. For an unread
 * message it also marks the message read locally, then on the server in a background task. Delete
 * asks for confirmation, deletes locally, then on the server, and drops the row. The host's
 * TouchListener hears when a touch starts on a closed row and when a delete is confirmed. Unread
 * rows use dark text; read rows use light grey.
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
import com.prisavel.app.car.app.CarMaintenanceExActivity;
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

/**
 * 车辆维护
 */
public class CarMaintenanceAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Formats each message's creation time as year/month/day hour:minute, shared by all rows.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);

    private Activity activity;

    private TouchListener touchListener;

    private List<MessageInfo> data;

    private NotificationService notificationService;

    private int deleteWidth = -1;

    private int unReadColor, readColor;

    public CarMaintenanceAdapter(Activity activity, TouchListener touchListener) {
        this.activity = activity;
        this.touchListener = touchListener;
        // One service instance serves both the local read/delete bookkeeping (by database id) and
        // the server requests (by message id).
        this.notificationService = AndroidApplication.getApplication().getService(NotificationService.class);

        unReadColor = Color.parseColor("#333333");
        readColor = Color.parseColor("#d9dadc");
    }

    /**
     * Does not redraw by itself; callers must call notifyDataSetChanged after it.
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
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_maintenance, parent, false);
            holder = new ViewHolder();
            holder.btDelete = convertView.findViewById(R.id.bt_delete);
            holder.llMain = convertView.findViewById(R.id.ll_main);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still be swiped open from the item it showed before. Closing it at
        // once keeps the new item from appearing with its delete button exposed.
        if (convertView instanceof LeftSwipeLayout) {
            ((LeftSwipeLayout) convertView).quickClose();
        }
        // The listener returns false, so the swipe layout still receives the event. Only an
        // ACTION_DOWN on a row in state 0 calls onTouchOutside.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按下时若该项处于关闭状态，通知外部关闭其它已展开的项
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v instanceof LeftSwipeLayout &&
                            ((LeftSwipeLayout) v).getState() == 0 &&
                            touchListener != null) {
                        touchListener.onTouchOutside();
                    }
                }

                return false;
            }
        });

        final MessageInfo info = data.get(position);
        holder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info != null) {
                    Intent i = new Intent(v.getContext(), CarMaintenanceExActivity.class);
                    i.putExtra("vehicle.locating.dev.id", info.getCDevCde());
                    v.getContext().startActivity(i);

                    // The server request runs only if the message was not already Read and the
                    // local readNotification returns true. The item is then set to Read and the
                    // list redrawn in either case, so its colour changes at once.
                    if (info.getMessageState() != MessageInfoState.Read && notificationService.readNotification(info.getDbId())) {
                        new ApiInvocationTask<Void, Void>(activity) {

                            @Override
                            protected Void doInBackgroundInternal(Void... voids) {
                                notificationService.requestReadNotification(info.getCMessageId());
                                return null;
                            }

                        }.disableLoadingView(false).execute();
                    }

                    info.setMessageState(MessageInfoState.Read);
                    notifyDataSetChanged();
                }
            }
        });
        // Colours are set on every bind because a recycled row keeps the colours of its previous
        // item.
        holder.tvContent.setText(info.getCCnt());
        holder.tvTime.setText(SDF.format(info.getTCrtTm()));
        if (MessageInfoState.UnRead == info.getMessageState()) {
            holder.tvContent.setTextColor(unReadColor);
            holder.tvTime.setTextColor(unReadColor);
        } else {
            holder.tvContent.setTextColor(readColor);
            holder.tvTime.setTextColor(readColor);
        }

        // All delete buttons share this adapter as listener. The row position is stored as the
        // button's tag and refreshed on each bind, so the handler knows which row to remove.
        holder.btDelete.setOnClickListener(this);
        holder.btDelete.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(final View v) {
        new CustomerDialogBuilder(activity)
                .setMessage(R.string.Confirm_delete)
                .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The position is read from the tag only after confirmation. onDelete
                        // fires before any deletion happens.
                        final int position = (Integer) v.getTag();
                        final MessageInfo info = getItem(position);
                        if (touchListener != null) {
                            touchListener.onDelete();
                        }
                        // Same gating as marking read: the server delete runs only when the local
                        // delete succeeds. The row leaves the in-memory list regardless.
                        if (notificationService.deleteNotification(info.getDbId())) {
                            new ApiInvocationTask<Void, Void>(activity) {
                                @Override
                                protected Void doInBackgroundInternal(Void... voids) {
                                    notificationService.requestDeleteNotification(info.getCMessageId());
                                    return null;
                                }
                            }.disableLoadingView(false).execute();
                        }
                        data.remove(position);
                        notifyDataSetChanged();
                    }
                })
                .setRightButton(R.string.cancel, null)
                .show();
    }

    /**
     * Callbacks for the host list: onTouchOutside when a touch starts on a closed row, onDelete
     * when a delete is confirmed.
     */
    public interface TouchListener {
        void onDelete();

        void onTouchOutside();
    }

    private static class ViewHolder {

        private View btDelete;

        private View llMain;

        private TextView tvContent;

        private TextView tvTime;
    }
}
