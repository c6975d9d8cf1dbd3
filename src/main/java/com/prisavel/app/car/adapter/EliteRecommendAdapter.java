/*
 * Binds a list of recommended goods to RecyclerView cards. Each card shows an image loaded through
 * Universal Image Loader, a name, a sale price and a struck-through original price. Tapping a card
 * that has an open URL opens that URL in CordovaWebActivity.
 */
package com.prisavel.app.car.adapter;

import android.graphics.Bitmap;
import android.graphics.Paint;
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
import java.util.Locale;

public class EliteRecommendAdapter extends RecyclerView.Adapter<EliteRecommendAdapter.ViewHolder> {

	private List<HomeRecommendation.Elite.Detail> details;
	/**
	 * Images are cached in memory and on disk, so rebinding a card can reuse a bitmap that was
	 * already loaded.
	 */
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).build();

	public EliteRecommendAdapter(List<HomeRecommendation.Elite.Detail> eliteDetails) {
		details = eliteDetails;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_elite_recommend, parent,
				false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Only the first card shows the left spacer, and each bind resets it so recycled holders
		// stay correct.
		holder.leftMargin.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		final HomeRecommendation.Elite.Detail detail = details.get(position);
		// Setting the placeholder background and clearing the bitmap stops a recycled holder from
		// showing the previous item's image while the new one loads.
		holder.ivPic.setBackgroundResource(R.drawable.image_default);
		holder.ivPic.setImageBitmap(null);
		if (!TextUtils.isEmpty(detail.getImageUrl())) {
			ImageLoader.getInstance().displayImage(detail.getImageUrl(), holder.ivPic, displayImageOptions,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							// The placeholder is removed only once the image arrives, so a failed
							// load keeps it.
							holder.ivPic.setBackgroundResource(0);
						}
					});
		} else {
			// Cancels any load still tied to this recycled ImageView, so a late image cannot fill
			// an item that has no URL.
			ImageLoader.getInstance().cancelDisplayTask(holder.ivPic);
		}
		holder.tvName.setText(detail.getName());
		// Shows two decimals, so 12.5 displays as "¥12.50".
		holder.tvPrice.setText(String.format(Locale.CHINA, "¥%.2f", detail.getSellPrice()));
		holder.tvOriginPrice.setText(String.format(Locale.CHINA, "¥%.2f", detail.getOriginalPrice()));
		if (TextUtils.isEmpty(detail.getOpenUrl())) {
			// Cleared so a recycled holder does not keep the previous item's link.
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
		return details == null ? 0 : details.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		private View leftMargin;
		private LinearLayout llContent;
		private ImageView ivPic;
		private TextView tvName;
		private TextView tvPrice;
		private TextView tvOriginPrice;

		public ViewHolder(View itemView) {
			super(itemView);
			leftMargin = itemView.findViewById(R.id.left_margin);
			llContent = (LinearLayout) itemView.findViewById(R.id.ll_content);
			ivPic = (ImageView) itemView.findViewById(R.id.iv_pic);
			tvName = (TextView) itemView.findViewById(R.id.tv_name);
			tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
			tvOriginPrice = (TextView) itemView.findViewById(R.id.tv_origin_price);
			// setPaintFlags replaces the paint's flags with this value. It runs once per holder,
			// because the flag persists across binds.
			tvOriginPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
}
