/*
 * Shows the more-services screen with a message indicator in the header. Tapping the indicator
 * opens the notification centre through LoginActivity.openLoginAfter. The unread count is
 * refreshed on every resume.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.util.ShowCountUtils;
import com.solveren.enen.R;

public class ServiceActivity extends HeaderActivity implements
		View.OnClickListener {

	private TextView tvMessageCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		setTitle("更多服务");
		// Inflated with the right container as parent but not attached, then added by
		// addViewToRightContainer, so the layout's parameters are kept.
		View rightView = getLayoutInflater().inflate(R.layout.layout_message,
				getRightContainer(), false);
		addViewToRightContainer(rightView);
		rightView.setOnClickListener(this);
		tvMessageCount = (TextView) rightView.findViewById(R.id.tv_message_count);
	}

	@Override
	public void onClick(View v) {
		LoginActivity.openLoginAfter(this, new Intent(this, NotificationCenterActivity2.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed here rather than in onCreate so the count stays current after returning from
		// the notification centre.
		ShowCountUtils.updateMessageCount(tvMessageCount, true, true);
	}

}
