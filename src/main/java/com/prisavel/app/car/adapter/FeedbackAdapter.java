/*
 * Shows paged feedback items, each with an image, title, time and comment line. Tapping an item
 * toggles its content text and checks or writes a local server-message record for its id.
 * positionList holds the positions that are currently expanded. Because of it, expansion survives
 * view recycling, and reset clears it.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.dao.ServiceMsgDao;
import com.prisavel.app.car.dao.impl.ServiceMsgDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.entity.ServerMsg;
import com.loopj.android.image.SmartImageView;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends PagedAdapter<Feedback> {

	private Activity activity;
	private ServiceMsgDao serviceMsgDao;
	/**
	 * Positions of the items whose content is expanded.
	 */
	private List<Integer> positionList;

	public FeedbackAdapter(Activity activity, int pageSize) {
		super(activity, pageSize);
		this.activity = activity;
		serviceMsgDao = new ServiceMsgDaoImpl("server_msg_info");
		positionList = new ArrayList<Integer>();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup parent) {
		View convertView = LayoutInflater.from(activity).inflate(R.layout.item_service_feedback, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
		holder.Img = (SmartImageView) convertView.findViewById(R.id.sercice_view);
		holder.title = (TextView) convertView.findViewById(R.id.service_title);
		holder.time = (TextView) convertView.findViewById(R.id.service_time);
		holder.content = (TextView) convertView.findViewById(R.id.service_content);
		holder.comment = (TextView) convertView.findViewById(R.id.service_comment);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void bindView(View v, final Feedback item, final int position) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.Img.setImageUrl(item.getImg());
		holder.title.setText(item.getTitle());
		holder.time.setText(item.getTime());
		holder.comment.setText(activity.getString(R.string.comment, item.getCommentCCnt()));
		holder.content.setText(activity.getString(R.string.content, item.getContent()));
		// Hidden first so a recycled view does not keep another item's expanded state. The loop at
		// the end shows it again for listed positions.
		holder.content.setVisibility(View.GONE);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			// true while the content is collapsed
			Boolean flag = !positionList.contains(position);

			@Override
			public void onClick(View v) {
				// Looks up the item's id in the local store. If a record exists, the comment text
				// is drawn bold. If not, a record is inserted with flag "1" and the comment is
				// drawn normally.
				ServerMsg readmsg = serviceMsgDao.getMsgInfoByID(DataBaseHelperUtil.getReadableDatabase(),
						item.getId());
				TextPaint tp;
				if (readmsg != null) {
					tp = holder.comment.getPaint();
					tp.setFakeBoldText(true);
				} else {
					ServerMsg msgInfo = new ServerMsg();
					msgInfo.setMsgID(item.getId());
					msgInfo.setFrag("1");
					serviceMsgDao.insert(DataBaseHelperUtil.getWritableDatabase(), msgInfo);
					tp = holder.comment.getPaint();
					tp.setFakeBoldText(false);
				}
				if (flag) {
					flag = false;
					holder.content.setVisibility(View.VISIBLE);
					positionList.add(position);
				} else {
					flag = true;
					holder.content.setVisibility(View.GONE);
					// The cast to Integer calls remove(Object) and drops the value. remove(int)
					// would remove by index instead, which could drop the wrong entry or throw.
					positionList.remove((Integer) position);
				}
			}
		});
		// Re-expands this row if its position is listed.
		for (int pos : positionList) {
			if (position == pos) {
				holder.content.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void reset(boolean append) {
		// Expanded positions are cleared on every reset, whether append is true or false.
		super.reset(append);
		positionList.clear();
	}

	private class ViewHolder {
		private LinearLayout layout;
		private SmartImageView Img;
		private TextView title;
		private TextView time;
		private TextView comment;
		private TextView content;
	}
}
