/*
 * Shows the pictures of a leave message as cropped thumbnails, decoding each one from its stored
 * path every time a cell is bound.
 */
package com.prisavel.app.car.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prisavel.app.car.util.BitmapUtil;

import java.util.List;

/**
 * Thumbnails of the pictures attached to a leave message, one per picture path.
 */
public class LeavePicAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> pics;

    public LeavePicAdapter(Context context, List<String> pics) {
        this.context = context;
        // The list is held by reference, so adding a path to it and notifying the adapter shows
        // the new thumbnail.
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public String getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(context);
            // Set only on creation: a recycled cell keeps its scale type and just gets a new
            // bitmap below.
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        iv.setImageBitmap(BitmapUtil.getBitmapFromSdcard(getItem(position), 200));
        return iv;
    }
}
