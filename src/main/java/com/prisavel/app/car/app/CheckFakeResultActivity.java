/*
 * Renders the check's HTML in a WebView as UTF-8 text/html, using the passed base URL so relative
 * links resolve against it. Both strings come from the BASE_URL and WEB_DATA extras that
 * CheckFakeActivity fills.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.solveren.enen.R;

public class CheckFakeResultActivity extends HeaderActivity {

	public static String BASE_URL = "base_url";
	public static String WEB_DATA = "web_data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkfakeresult);
		setTitle(R.string.check_result);
		WebView view = (WebView) findViewById(R.id.result);
		
		String base = getIntent().getStringExtra(BASE_URL);
		String data = getIntent().getStringExtra(WEB_DATA);
		
		view.loadDataWithBaseURL(base, data, "text/html", "utf-8", null);
	}
}
