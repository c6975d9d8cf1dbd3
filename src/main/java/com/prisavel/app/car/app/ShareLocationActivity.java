/*
 * Lets the user pick a share destination and returns it to the caller. Tapping either target puts
 * SHARE_TYPE (80 or 81) in a result intent with RESULT_OK and closes the screen, while the back
 * button closes it without setting a result.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prisavel.app.car.view.TitleView;
import com.solveren.enen.R;

public class ShareLocationActivity extends BaseActivity implements View.OnClickListener {
	public final static int REQUEST_SHARE = 0x00000016;
	public final static String SHARE_TYPE="share_type";
	public final static int WECHAT_FRIENDS=80;
	public final static int CIRCLE_OF_FRIENDS=81;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_location);
		initTitle();
		findViewById(R.id.wechat_friends).setOnClickListener(this);
		findViewById(R.id.circle_of_friends).setOnClickListener(this);
		// Optional heading; when the extra is missing the layout's own text stays.
		String shareTitle=getIntent().getStringExtra("shareTitle");
		if(shareTitle!=null)
		((TextView) findViewById(R.id.share_title)).setText(shareTitle);
	}

	private void initTitle() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle("分享");
		title.pushLeftButton(R.drawable.s_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// -1 marks a click from any other view, which leaves the screen open.
		int type=-1;
		switch (v.getId()) {
		case R.id.wechat_friends:
			type=WECHAT_FRIENDS;
			break;
		case R.id.circle_of_friends:
			type=CIRCLE_OF_FRIENDS;
			break;
		default:
			break;
		}
		if (type!=-1) {
			Intent intent=new Intent();
			intent.putExtra(SHARE_TYPE, type);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
