/*
 * Inflates a layout with two text entries, a history-message entry and a common-question entry,
 * and binds the single listener given at construction to both. Callers tell the two apart by view
 * id. The XML constructor inflates nothing.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveren.enen.R;

public class ServiceCenterRightButton extends LinearLayout{

	private TextView historyMsg;
	private TextView commonQuestion;
	private OnClickListener onClickListener;
	
	public ServiceCenterRightButton(Context context, OnClickListener onClickListener) {
		super(context);
		this.onClickListener = onClickListener;
		initWidget(context);
	}
	
	public ServiceCenterRightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initWidget(Context context){
		LayoutInflater.from(context).inflate(R.layout.service_center_right_button, this);
		historyMsg = (TextView)findViewById(R.id.customer_history_msg);
		commonQuestion = (TextView)findViewById(R.id.common_problems);
		// A null listener leaves both entries without click handling.
		if(onClickListener != null){
			historyMsg.setOnClickListener(onClickListener);
			commonQuestion.setOnClickListener(onClickListener);
		}
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
}
