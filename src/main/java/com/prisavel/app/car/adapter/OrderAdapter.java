/*
 * Shows a paged list of orders, where each row lists the goods of one order as nested child views.
 * createView inflates the row and stores its ViewHolder as a tag, and bindView reads that tag and
 * fills in one ApiOrder. Tapping the row or its detail button opens OrderDetailActivity for a
 * result. Tapping a good's title or photo opens its URL through gotoWeb in CordovaWebActivity.
 */
package com.prisavel.app.car.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.app.CordovaWebActivity;
import com.prisavel.app.car.app.OrderDetailActivity;
import com.prisavel.app.car.entity.ApiOrder;
import com.prisavel.app.car.entity.ApiOrderItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solveren.enen.R;

import java.util.List;

public class OrderAdapter extends PagedAdapter<ApiOrder> {

    private Activity activity;

    public OrderAdapter(int pageSize, Activity activity) {
        super(activity, pageSize);
        this.activity = activity;
    }

    /**
     * Only inflates and wires up the view; bindView later needs the ViewHolder tag set here.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.item_layout_order, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
        holder.order = (TextView) convertView.findViewById(R.id.order);
        holder.goodsListView = (LinearLayout) convertView.findViewById(R.id.mlistview);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.orderDetailBtn = (TextView) convertView.findViewById(R.id.order_detail_btn);
        holder.orderType = (TextView) convertView.findViewById(R.id.order_type);
        holder.all = (TextView) convertView.findViewById(R.id.all);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View v, ApiOrder item, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The order is looked up again by position when tapped, not captured during binding. The
        // detail screen is started with request code 0 so the activity gets a result back.
        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApiOrder apiOrder = getItem(position);
                Intent it = new Intent(activity, OrderDetailActivity.class);
                it.putExtra("apiOrder", apiOrder);
                activity.startActivityForResult(it, 0);
            }
        });
        holder.order.setText(!TextUtils.isEmpty(item.getOrderSn()) ? item.getOrderSn() : "");
        holder.time.setText(!TextUtils.isEmpty(item.getPaymentTime()) ? item.getPaymentTime() : "");
        // A recycled row still holds the goods rows of its earlier order, so they are removed
        // before this order's rows are added.
        holder.goodsListView.removeAllViews();
        // The amount string is parsed as a double for the order_price format, so a non-numeric
        // amount throws NumberFormatException while binding.
        holder.all.setText(!TextUtils.isEmpty(item.getOrderAmount()) ? activity.getString(R.string.order_price, Double.parseDouble(item.getOrderAmount())) : "");
        holder.orderType.setText(!TextUtils.isEmpty(item.getOrderState()) ? item.getOrderState() : "");
        holder.orderDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiOrder apiOrder = getItem(position);
                Intent it = new Intent(activity, OrderDetailActivity.class);
                it.putExtra("apiOrder", apiOrder);
                activity.startActivityForResult(it, 0);
            }
        });
        List<ApiOrderItem> apiOrderItems = item.getApiOrderItems();
        if (apiOrderItems != null) {
            for (final ApiOrderItem api : apiOrderItems) {
                // Each good gets a freshly inflated child view every time the row is bound; child
                // views are not reused.
                View convertView = LayoutInflater.from(activity).inflate(R.layout.item_order_inner, null);
                Child child = new Child();
                child.title = (TextView) convertView.findViewById(R.id.title);
                child.photo = (ImageView) convertView.findViewById(R.id.photo);
                child.price = (TextView) convertView.findViewById(R.id.price);
                child.number = (TextView) convertView.findViewById(R.id.number);
                child.title.setText(!TextUtils.isEmpty(api.getGoodsName()) ? api.getGoodsName() : "");
                child.price.setText(!TextUtils.isEmpty(api.getGoodsPrice()) ? activity.getString(R.string.order_price, Double.parseDouble(api.getGoodsPrice())) : "");
                child.number.setText(!TextUtils.isEmpty(api.getGoodsNums()) ? activity.getString(R.string.shopping_num, api.getGoodsNums()) : "");
                // RGB_565 halves bitmap memory compared with ARGB_8888 by dropping alpha, and the
                // EXIF flag lets the loader rotate photos to their stored orientation.
                ImageLoader.getInstance().displayImage(api.getGoodsImage(), child.photo, new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build());
                View.OnClickListener goodsListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goods with an empty URL do nothing when tapped. Otherwise the main_0
                        // string resource is sent as the title, because the title text is null.
                        if (!TextUtils.isEmpty(api.getGoodsUrl())) {
                            gotoWeb(activity, R.string.main_0, null, api.getGoodsUrl(), -1);
                        }
                    }
                };
                child.title.setOnClickListener(goodsListener);
                child.photo.setOnClickListener(goodsListener);
                holder.goodsListView.addView(convertView);
            }
        }

    }

    /**
     * A non-null title string takes precedence over titleId, and a titleId of -1 adds no title
     * extra. A negative requestCode starts the web page without waiting for a result.
     */
    private static void gotoWeb(Activity activity, int titleId, String title, String url, int requestCode) {
        Intent it = new Intent(activity, CordovaWebActivity.class);
        it.putExtra(CordovaWebActivity.WEB_URL, url);
        if (title != null) {
            it.putExtra(CordovaWebActivity.TITLE_INTRESID, title);
        } else if (titleId != -1) {
            it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
        }
        if (requestCode < 0) {
            activity.startActivity(it);
        } else {
            activity.startActivityForResult(it, requestCode);
        }
    }

    private static class ViewHolder {

        LinearLayout layout;
        TextView order;
        LinearLayout goodsListView;
        TextView time;
        TextView all;
        TextView orderType;
        TextView orderDetailBtn;

    }

    private static class Child {

        TextView title;
        ImageView photo;
        TextView price;
        TextView number;

    }
}
