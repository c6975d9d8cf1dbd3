/*
 * Shows a full-screen image picked by the int extra TAB_INDEX and returns to OSMainActivity on
 * back. Both the on-screen back view and the system back key go through onBackPressed.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solveren.enen.R;

public class WebTabActivity extends Activity implements View.OnClickListener {

	public static String TAB_INDEX = "tab_index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_web);
		if (getIntent() != null) {
			// A missing extra reads as 0; an index outside 0 to 3 leaves the layout's own image.
			int index = getIntent().getIntExtra(TAB_INDEX, 0);
			ImageView img = (ImageView) findViewById(R.id.webtab_img);
			if (index == 0) {
				img.setImageResource(R.drawable.social);
			} else if (index == 1) {
				img.setImageResource(R.drawable.contacts);
			} else if (index == 2) {
				img.setImageResource(R.drawable.video);
			} else if (index == 3) {
				img.setImageResource(R.drawable.financial);
			}
		}
		findViewById(R.id.webtab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. Instead OSMainActivity is started with
		// FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it, this one included, when
		// it is already in the task.
		Intent intent = new Intent(WebTabActivity.this, OSMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
	}
}
