/*
 * Shows special recommendation details in a RecyclerView, each as a picture with a title that
 * opens its URL in CordovaWebActivity when tapped. The picture width comes from the constructor
 * and is applied once per holder when it is created. Images load through the shared ImageLoader
 * with one set of cache options. Every bind resets the picture, the placeholder and the click
 * listener, because holders are reused across positions.
 */
package com.prisavel.app.car.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.app.CordovaWebActivity;
import com.prisavel.app.car.entity.HomeRecommendation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solveren.enen.R;

import java.util.List;

public class SpecialRecommendAdapter extends
		RecyclerView.Adapter<SpecialRecommendAdapter.ViewHolder> {
	/**
	 * One options object is shared by every bind and caches loaded images both in memory and on
	 * disk.
	 */
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	private List<HomeRecommendation.Special.Detail> details;
	/**
	 * Width in pixels, written straight into the picture's layout params.
	 */
	private int itemWidth;
	
	public SpecialRecommendAdapter(List<HomeRecommendation.Special.Detail> details, int itemWidth) {
		this.details = details;
		this.itemWidth = itemWidth;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_special_recommend, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Only the first item shows the left spacer; with three items, position 0 gets it and
		// positions 1 and 2 hide it.
		holder.leftMargin.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		final HomeRecommendation.Special.Detail detail = details.get(position);
		// Show the placeholder and drop the old bitmap first, so a reused holder does not show the
		// previous item's picture while the new one loads.
		holder.ivPic.setBackgroundResource(R.drawable.image_default);
		holder.ivPic.setImageBitmap(null);
		if (!TextUtils.isEmpty(detail.getImageUrl())) {
			ImageLoader.getInstance().displayImage(detail.getImageUrl(), holder.ivPic, displayImageOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// Once the image arrives, the placeholder background is removed so it no
					// longer shows around the picture.
					holder.ivPic.setBackgroundResource(0);
				}
			});
		} else {
			// With no URL, any load still pending on this view is cancelled so an earlier item's
			// image cannot land here later.
			ImageLoader.getInstance().cancelDisplayTask(holder.ivPic);
		}
		holder.tvName.setText(detail.getTitle());
		if (TextUtils.isEmpty(detail.getOpenUrl())) {
			// Clearing the listener stops a reused row from opening the previous item's link.
			holder.llContent.setOnClickListener(null);
		} else {
			holder.llContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CordovaWebActivity.openWeb(v.getContext(), detail.getOpenUrl());				
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty.
		return details == null ? 0 : details.size();
	}

	/**
	 * Non-static so the constructor can read the adapter's itemWidth.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		private View leftMargin;
		private LinearLayout llContent;
		private ImageView ivPic;
		private TextView tvName;

		public ViewHolder(View itemView) {
			super(itemView);
			leftMargin = itemView.findViewById(R.id.left_margin);
			llContent = (LinearLayout) itemView.findViewById(R.id.ll_content);
			ivPic = (ImageView) itemView.findViewById(R.id.iv_pic);
			ViewGroup.LayoutParams layoutParams = ivPic.getLayoutParams();
			// The width is only applied when the inflated picture already has layout params.
			if (layoutParams != null) {
				layoutParams.width = itemWidth;
				ivPic.setLayoutParams(layoutParams);
			}
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
		}

	}
}
