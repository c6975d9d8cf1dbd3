/*
 * Runs the first-launch guide: a full-screen pager of guide images with a privacy dialog shown
 * over it on creation. Refusing privacy writes 0 under "count" in a separate preferences file and
 * closes the screen. Tapping the last page records the app's version code and name in "link_pref",
 * opens Main3Activity and finishes the guide.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.view.PrivacydialogView;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;

public class GuideActivity extends BaseActivity {

	/**
	 * Page images in order. The array length sets the page count, and the last entry is the page
	 * whose tap leaves the guide.
	 */
	private static final int[] PICS = new int[] { R.drawable.guide_1,
			R.drawable.guide_4};
	private ViewPager pager;
	/**
	 * Stays 0, and versionName stays null, if the package lookup throws; gotoMainActivity stores
	 * these values as they are.
	 */
	private int version = 0;
	private String versionName;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);
		pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new SplashPagerAdapter(this));
		// Same preferences file that gotoMainActivity writes the guide version into.
		sp = getSharedPreferences("link_pref", MODE_PRIVATE);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// openPrivacy shows the policy page in the web activity and leaves the guide open; onBack
		// records the refusal and then closes the guide.
		PrivacydialogView.show(this, new PrivacydialogView.OnPrivacyListener() {
			@Override
			public void openPrivacy() {
				openPrivacyb();
			}

			@Override
			public void onBack() {
				refusePrivacy();
				finish();
			}
		});

	}

	private void refusePrivacy(){
		// commit writes synchronously, so the value is stored before finish runs.
		SharedPreferences preferences = MySharedPreferences.getSharedPreferences(this, "count");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("count", 0);
		editor.commit();
	}

	private void openPrivacyb(){
		CordovaWebActivity.openWeb(this, Const.getSecretPolicyUrl(), false);
	}

	private class SplashPagerAdapter extends PagerAdapter {

		private Context context;

		SplashPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return PICS.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public View instantiateItem(View container, int position) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.item_first_guide, null, false);
			ImageView poster = (ImageView) view.findViewById(R.id.content);
			poster.setImageResource(PICS[position]);
			((ViewPager) container).addView(view, 0);
			// Only the last page gets a click listener; with two images that is position 1.
			if (position == PICS.length - 1) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoMainActivity();
					}
				});
			}
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

	}

	private void gotoMainActivity() {
		// apply saves asynchronously. finish removes the guide so Back from the main screen does
		// not return to it.
		sp.edit().putInt("pref_guide_version",version).putString("pref_guide_version_name",versionName).apply();
		startActivity(new Intent(this, Main3Activity.class));
		finish();
	}

}
