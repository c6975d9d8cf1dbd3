/*
 * Shows one order, received as the parcelable extra "apiOrder": its number, status, amount and
 * receiver, logistics rows only when they have values, and one inflated row per item. Item images
 * are loaded through Universal Image Loader. Without the extra, the fields keep whatever the
 * layout holds. The header's right button returns result code 1 and finishes; the back button only
 * finishes.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.entity.ApiOrder;
import com.prisavel.app.car.entity.ApiOrderItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solveren.enen.R;

import java.util.List;

/**
 * 订单详情activity
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {

    private TextView orderSn;//订单编号
    private TextView orderStatus;//订单状态
    private LinearLayout mlistview;//商品列表
    private TextView all;//**元
    private TextView address;//收货地址

    private TextView contract;//联系人
    private TextView tel;//号码
    private TextView logCompany;//物流公司
    private TextView logNum;//物流单号

    /**
     * Table rows that hold the logistics fields; each row is hidden when its value is null or
     * empty.
     */
    private View trLogistiscCompany;
    private View trLogisticsNum;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate but before setContentView, which is the point by which window
        // features must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_detail);

        initView();

        //标题栏
        title= (TextView) findViewById(R.id.Title);
        title.setText(getString(R.string.order_detail_title));
        findViewById(R.id.right_container).setOnClickListener(this);
            findViewById(R.id.btnGoback).setOnClickListener(this);
        //获取订单信息
        Intent i = getIntent();
        // Without an "apiOrder" extra, setData is never called.
        ApiOrder apiOrder = i.getParcelableExtra("apiOrder");
        if (apiOrder != null) {
            //初始化数据
            setData(apiOrder);
        }

    }

    /**
     * Must run before setData, which writes into the views looked up here.
     */
    public void initView() {
        orderSn = (TextView) findViewById(R.id.order);
        orderStatus = (TextView) findViewById(R.id.status);
        mlistview = (LinearLayout) findViewById(R.id.mlistview);
        all = (TextView) findViewById(R.id.all);
        address = (TextView) findViewById(R.id.address);
        contract = (TextView) findViewById(R.id.contact);
        tel = (TextView) findViewById(R.id.tel);
        logCompany = (TextView) findViewById(R.id.logistics_company);
        logNum = (TextView) findViewById(R.id.logistics_num);
        trLogistiscCompany=findViewById(R.id.tr_logistics_company);
        trLogisticsNum=findViewById(R.id.tr_logistics_num);
    }

    public void setData(ApiOrder apiOrder) {
        orderSn.setText(notNullOrEmpty(apiOrder.getOrderSn()));
        address.setText(notNullOrEmpty(apiOrder.getReceiveInfo().getAddress()));
        tel.setText(notNullOrEmpty(apiOrder.getReceiveInfo().getPhone()));
        contract.setText(notNullOrEmpty(apiOrder.getReceiveInfo().getName()));
        // Hides each logistics row when its value is null or empty, and shows it otherwise, so the
        // row state follows the latest order passed in.
        if(TextUtils.isEmpty(apiOrder.getShippingCompany())){
            trLogistiscCompany.setVisibility(View.GONE);
        }else{
            trLogistiscCompany.setVisibility(View.VISIBLE);
            logCompany.setText(notNullOrEmpty(apiOrder.getShippingCompany()));
        }
        if(TextUtils.isEmpty(apiOrder.getShippingCode())){
            trLogisticsNum.setVisibility(View.GONE);
        }else{
            trLogisticsNum.setVisibility(View.VISIBLE);
            logNum.setText(notNullOrEmpty(apiOrder.getShippingCode()));
        }

        // A non-empty amount is parsed as a double and formatted with order_price; a non-numeric
        // string throws NumberFormatException. An empty amount leaves the text blank.
        all.setText(!TextUtils.isEmpty(apiOrder.getOrderAmount()) ? getString(R.string.order_price, Double.parseDouble(apiOrder.getOrderAmount())) : "");
        orderStatus.setText(notNullOrEmpty(apiOrder.getOrderState()));
        List<ApiOrderItem> apiOrderItems = apiOrder.getApiOrderItems();

        if (apiOrderItems != null) {
            // Clearing first keeps rows from piling up if setData runs again.
            mlistview.removeAllViews();
            for (ApiOrderItem api : apiOrderItems) {
                final View convertView = LayoutInflater.from(this).inflate(R.layout.item_order_inner, null);
                Child child = new Child();
                child.title = (TextView) convertView.findViewById(R.id.title);
                child.photo = (ImageView) convertView.findViewById(R.id.photo);
                child.price = (TextView) convertView.findViewById(R.id.price);
                child.number = (TextView) convertView.findViewById(R.id.number);
                child.title.setText(notNullOrEmpty(api.getGoodsName()));
                child.price.setText(!TextUtils.isEmpty(api.getGoodsPrice()) ? getString(R.string.order_price, Double.parseDouble(api.getGoodsPrice())) : "");
                // The item count is passed to shopping_num as the raw string, without parsing.
                child.number.setText(!TextUtils.isEmpty(api.getGoodsNums()) ? getString(R.string.shopping_num, api.getGoodsNums()) : "");
                // Caches the images in memory and on disk. RGB_565 uses two bytes per pixel, half
                // of ARGB_8888.
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(api.getGoodsImage(), child.photo, imageOptions);
                mlistview.addView(convertView);
            }
        }
    }

    /**
     * Maps both null and "" to "".
     */
    private String notNullOrEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGoback:
                finish();
                break;
            case R.id.right_container:
                Intent it = new Intent(this, CustomerOrderListActivity.class);
                // Result code 1 is a plain value, not RESULT_OK (-1), so the caller must check for
                // 1.
                setResult(1, it);
                finish();
                break;
        }
    }

    /**
     * Holds a row's views only while that row is filled; it is not kept on the view afterwards.
     */
    private static class Child {
        ImageView photo;
        TextView title;
        TextView price;
        TextView number;
    }
}
