/*
 * Shows the about text filled in with the installed app's version name.
 */
package com.prisavel.app.car.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.solveren.enen.R;

public class AboutUsActivity extends HeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		setTitle(R.string.about);
		
		PackageManager pm = getPackageManager();
		try {
			// Flags 0 asks only for basic package info, which includes versionName; if the lookup
			// fails, only a stack trace is printed and the text stays as laid out.
			PackageInfo pkgInfo = pm.getPackageInfo(getPackageName(), 0);
			((TextView)findViewById(R.id.about)).setText(getString(R.string.about_text, pkgInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
