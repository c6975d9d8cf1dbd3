/*
 * Pages through the home page's ad images without an end: getCount reports Integer.MAX_VALUE while
 * there are images, and instantiateItem maps each page to an image by modulo. Every page is a
 * fresh ImageView filled by the shared ImageLoader, and destroyItem removes it again. A tap passes
 * the image's index, not the page number, to the listener.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Endless pager of the home page's ad images: page p shows image p % count, so the pager can
 * start far into the range and be swiped both ways. A tap reports the image's index.
 */
public class HomeAdAdapter extends PagerAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<String> imgUrls;
    private final OnItemClickListener listener;

    public HomeAdAdapter(Context context, List<String> imgUrls, OnItemClickListener listener) {
        this.context = context;
        this.imgUrls = imgUrls;
        this.listener = listener;
    }

    public int getImgCount() {
        return imgUrls == null ? 0 : imgUrls.size();
    }

    @Override
    public int getCount() {
        // Zero when there are no images, so the pager never asks for a page and the modulo in
        // instantiateItem never divides by zero.
        return getImgCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 5 images, page 12 shows image 12 % 5 = 2, and the click listener below reports 2.
        final int index = position % getImgCount();
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(imgUrls.get(index), iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(index);
                }
            }
        });
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
