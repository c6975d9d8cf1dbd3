/*
 * Builds a shareable fuel-usage card from the arguments bundle. onCreateView inflates the layout
 * and passes it with the bundle to initView, which fills the avatar, name, date, main fuel figure,
 * average and national comparison. The avatar loads asynchronously, and every end of that load
 * sets UploadShareActivity.IS_DRAW_OK. With isMonth set, the main figure comes from monthOil and
 * an optional chart file is decoded into the card; otherwise todayOil is shown.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisaren.util.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solveren.enen.R;

import java.text.DecimalFormat;

public class ShareFuelFragment extends Fragment {
	private ImageView portrait;
	private TextView name;
	private TextView date;
	private TextView todayOil;
	private TextView avgOil;
	private TextView oilCompare;
	public static final String PORTRAIT_URL = "portraitUrl";
	public static final String NAME = "name";
	public static final String DATE = "date";
	public static final String TODAY_OIL = "todayOil";
	public static final String AVG_OIL = "avgOil";
	public static final String OIL_COMPARE = "oilCompare";
	public static final String IS_MONTH = "isMonth";
	public static final String FILE_PATH = "filePath";
	public static final String MONTH_OIL = "monthOil";
	/**
	 * One decimal place with at least one integer digit, so 12.34 becomes "12.3" and 0 becomes
	 * "0.0".
	 */
	private static DecimalFormat decimalFormat=new DecimalFormat("##0.0");
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_fuel, container,
				false);
		// The arguments bundle must be set before the view is created, since initView reads every
		// value from it.
		Bundle args = getArguments();
		initView(view, args);
		return view;
	}

	private void initView(View root, Bundle args) {
		portrait = (ImageView) root.findViewById(R.id.portrait);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Sets the default listener on the process-wide loader instance, so it also covers later
		// loads that pass no listener of their own.
		imageLoader.setDefaultLoadingListener(new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				// Failure, completion and cancellation all raise the flag, so it is set whether or
				// not an avatar arrives.
				UploadShareActivity.IS_DRAW_OK = true;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				UploadShareActivity.IS_DRAW_OK = true;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				UploadShareActivity.IS_DRAW_OK = true;
			}
		});
		imageLoader.displayImage(args.getString(PORTRAIT_URL), portrait,
				ImageUtils.getCircleOptions(R.drawable.logout_icon));
		name = (TextView) root.findViewById(R.id.tv_name);
		name.setText(args.getString(NAME));
		date = (TextView) root.findViewById(R.id.tv_date);
		date.setText(args.getString(DATE));
		todayOil = (TextView) root.findViewById(R.id.tv_today_oil);
		SpannableString ss;
		if (args.getBoolean(IS_MONTH)) {
			ss = new SpannableString(
					getString(R.string.share_fuel_today_oil,
							args.getFloat(TODAY_OIL)));
			TextView tv_todayoil = ((TextView) root.findViewById(R.id.tv_oil));
			// Relabels the caption for the monthly card.
			tv_todayoil.setText("本月油耗");
			String filePath=args.getString(FILE_PATH);
			// The chart is optional; without a path the chart view keeps what the layout gives it.
			if (filePath!=null) {
				ImageView iv_chart = (ImageView)root.findViewById(R.id.iv_chart);
				Bitmap bm=BitmapFactory.decodeFile(filePath);
				iv_chart.setImageBitmap(bm);
			}
			// Monthly total, 0 when absent; for example 12.34 gives "12.3 L".
			ss=new SpannableString(decimalFormat.format(args.getFloat(MONTH_OIL, 0))+" L");
		} else {
			ss = new SpannableString(
					decimalFormat.format(args.getFloat(TODAY_OIL, 0)) + " L");
		}
		// The span stops one character short of the end, so the number and the space are bold and
		// doubled while the final L stays normal.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length()-1,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length()-1,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		todayOil.setText(ss);

		avgOil = (TextView) root.findViewById(R.id.tv_avg_oil);
		ss = new SpannableString(getString(R.string.share_oil_avg,
				args.getFloat(AVG_OIL)));
		// The last seven characters of the formatted resource stay plain, so the text after the
		// number must keep that length for only the value to be emphasised.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length() - 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length() - 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		avgOil.setText(ss);

		oilCompare = (TextView) root.findViewById(R.id.tv_oil_compare);
		// The formatted comparison value is placed inside a fixed sentence that ends with a
		// percent sign.
		oilCompare.setText("击败了全国"
				+ getString(R.string.share_oil_compare,
						args.getFloat(OIL_COMPARE)) + "%的车友！");

	}

}
