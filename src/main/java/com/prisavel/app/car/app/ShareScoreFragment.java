/*
 * Builds a shareable driving-score card. onCreateView passes the inflated layout and the arguments
 * bundle to initView, which starts the asynchronous avatar load and fills the name, date and
 * score. Success, failure and cancellation of the avatar load each set
 * UploadShareActivity.IS_DRAW_OK, so the card is marked drawn once the image step is over. The
 * bundle must be present and must use the key constants declared here.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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

public class ShareScoreFragment extends Fragment {

	private ImageView portrait;
	private TextView name;
	private TextView date;
	private TextView score;
	public static final String PORTRAIT_URL = "portraitUrl";
	public static final String NAME = "name";
	public static final String DATE = "date";
	public static final String SCORE = "score";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_score, container,
				false);
		Bundle args=getArguments();
		initView(view,args);
		return view;
	}

	private void initView(View root,Bundle args) {
		portrait = (ImageView) root.findViewById(R.id.portrait);
		ImageLoader imageLoader=ImageLoader.getInstance();
		// Replaces the default listener on the shared loader instance, which also affects later
		// loads that supply none of their own.
		imageLoader.setDefaultLoadingListener(new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				UploadShareActivity.IS_DRAW_OK=true;
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				UploadShareActivity.IS_DRAW_OK=true;
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				UploadShareActivity.IS_DRAW_OK=true;
				
			}
		});
		imageLoader.displayImage(args.getString(PORTRAIT_URL), portrait,
				ImageUtils.getCircleOptions(R.drawable.logout_icon));
		name = (TextView) root.findViewById(R.id.tv_name);
		name.setText(args.getString(NAME));
		date=(TextView)root.findViewById(R.id.tv_date);
		date.setText(args.getString(DATE));
		score=(TextView) root.findViewById(R.id.tv_score);
		Log.e("yzpScore_2", args.getInt(SCORE)+"");
		// The score is an integer followed by one suffix character, and the spans stop before that
		// character. For 85 the text is "85分", and only "85" is bold and doubled in size.
		SpannableString ss=new SpannableString(args.getInt(SCORE)+"分");
		ss.setSpan(new StyleSpan(Typeface.BOLD),0, ss.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		score.setText(ss);
		
	}

}
