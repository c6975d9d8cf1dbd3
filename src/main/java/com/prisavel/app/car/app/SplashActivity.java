/*
 * Shows a splash image that fades from 30% to full opacity over three seconds. It then counts
 * launches in shared preferences and opens the guide screen on the first launch or the main screen
 * afterwards, finishing itself either way.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;

public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		ImageView ivSplash = (ImageView) findViewById(R.id.iv_splash);
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(3000);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				onSplashEnd();
			}
		});
		ivSplash.startAnimation(animation);
	}

	private void onSplashEnd() {
		// 启动次数缓存sharedPreferences
		SharedPreferences settings = MySharedPreferences.getSharedPreferences(this, "count");
		//提取count的值，若无，默认为0
	    int currentcount = settings.getInt("count",0);
	    // The stored count is incremented and committed synchronously before navigating. The first
	    // launch reads 0, stores 1 and opens the guide; the next reads 1 and stores 2.
	    int nextcount = currentcount + 1;
	    SharedPreferences.Editor editor = settings.edit();
	    //写入nextcount的值
	    editor.putInt("count", nextcount);
	    editor.commit();
		if (currentcount == 0) {//启动次数等于0，即第一次启动，打开导航页
			Intent it = new Intent(this, GuideActivity.class);
			startActivity(it);
		} else {
			Intent it2 = new Intent(this, Main3Activity.class);
			startActivity(it2);
		}
		// Finishing removes the splash screen from the back stack.
		finish();
	}

}
