/*
 * Builds a shareable trip card. The track image is read from a file and cropped to its middle
 * half, then initView fills the mileage, date, duration, average speed and fuel use. Each numeric
 * field gets spans that bold, enlarge and narrow the value and stop a fixed number of characters
 * before the end, leaving the trailing text plain. Nothing here loads asynchronously, so
 * UploadShareActivity.IS_DRAW_OK is set as soon as the text is in place.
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
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveren.enen.R;

public class ShareTrackFragment extends Fragment {
	private TextView mileage;
	private TextView date;
	private TextView time;
	private TextView avgSpeed;
	private TextView oilWear;
	private ImageView imageTrack;
	public static final String MILEAGE="mileage";
	public static final String DATE="date";
	public static final String TIME="time";
	public static final String AVG_SPEED="aveSpeed";
	public static final String OIL_WEAR="oilWear";
	public static final String FILE_PATH="filePath";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_track, container,
				false);
		Bundle args = getArguments();
		String filePath=args.getString(FILE_PATH);
		// Without a path no track image is set and only an error is logged; the text fields are
		// still filled.
		if (filePath!=null) {
			imageTrack = (ImageView) view.findViewById(R.id.image_track);
			// decodeFile returns null for an unreadable file, in which case the image is left
			// empty.
			Bitmap bm=BitmapFactory.decodeFile(filePath);
			if (bm!=null) {
			int bmWidth=bm.getWidth();
			int bmHeight=bm.getHeight();
			// Keeps the vertical middle half: for a 600x800 bitmap the crop starts at row 200 and
			// is 400 rows tall, covering rows 200 to 599.
			Bitmap s=Bitmap.createBitmap(bm, 0, bmHeight/4, bmWidth, bmHeight/2);
			imageTrack.setImageBitmap(s);
			}
		}else {
			Log.e("yzpWrong", "图片路径空");
		}
		initView(view, args);
		return view;
	}

	private void initView(View root, Bundle args) {
		mileage = (TextView) root.findViewById(R.id.tv_mileage);
		SpannableString  ss=new SpannableString(getString(R.string.share_track_mileage, args.getFloat(MILEAGE)));
		// The spans end two characters before the end, so the last two characters of the formatted
		// mileage resource stay plain.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length()-2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(2.5f), 0, ss.length()-2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ScaleXSpan(0.8f), 0, ss.length() - 2,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mileage.setText(ss);
		date = (TextView) root.findViewById(R.id.tv_date);
		date.setText(args.getString(DATE));
		time = (TextView) root.findViewById(R.id.tv_time);
		// The duration arrives as a float and is rounded to the nearest int before formatting, so
		// 59.6 becomes 60; the whole resulting string is styled.
		ss = new SpannableString(VehicleTrackingActivity.drivingTimeFormChange(Math.round(args.getFloat(TIME))));
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.3f), 0, ss.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ScaleXSpan(0.8f), 0, ss.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		time.setText(ss);

		avgSpeed = (TextView) root.findViewById(R.id.tv_avg_speed);
		ss = new SpannableString(getString(R.string.share_track_avg_speed,
				args.getFloat(AVG_SPEED)));
		// The last four characters of the formatted speed resource stay unstyled.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length() - 4,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.3f), 0, ss.length() - 4,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ScaleXSpan(0.8f), 0, ss.length() - 4,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		avgSpeed.setText(ss);

		oilWear = (TextView) root.findViewById(R.id.tv_oil_wear);
		ss = new SpannableString(getString(R.string.share_oil_avg,
				args.getFloat(OIL_WEAR)));
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length() - 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.3f), 0, ss.length() - 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ScaleXSpan(0.8f), 0, ss.length() - 7,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		oilWear.setText(ss);
		// Set here directly because this card has no asynchronous image load to wait for.
		UploadShareActivity.IS_DRAW_OK=true;
	}

}
