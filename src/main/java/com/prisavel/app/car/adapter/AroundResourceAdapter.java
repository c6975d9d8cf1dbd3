/*
 * Shows a fixed list of nearby-service shortcuts in a RecyclerView. Each entry pairs an icon, a
 * display name, a search keyword and a category code. Tapping an entry opens
 * AroundResourceActivity with that entry's name, keyword and category. The list is built once in
 * the constructor and nothing here changes it, so the item count is always eight.
 */
package com.prisavel.app.car.adapter;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.app.AroundResourceActivity;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

public class AroundResourceAdapter extends RecyclerView.Adapter<AroundResourceAdapter.ViewHolder> {

    /**
     * Entries filled in the constructor; their order here is the order on screen.
     */
    private List<AroundResourceBean> aroundResourceBeans;

    /**
     * Each bean takes its arguments as icon, display name, keyword, then category code. The codes
     * pass unchanged to AroundResourceActivity through the click handler.
     */
    public AroundResourceAdapter() {
        aroundResourceBeans = new ArrayList<>();
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_hotel, "酒店住宿", "住宿", "100000"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_cate, "周边美食", "餐饮服务", "050000"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_oil_station, "加油站", "加油站", "010100"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_gas_station, "加气站", "加气站", "010300"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_traffic_police, "交警队", "交警支队", "130601"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_tyre, "轮胎店", "轮胎修理", "010000"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_logistics_park, "物流园", "货运物流园", "070500"));
        aroundResourceBeans.add(new AroundResourceBean(R.drawable.ic_service_car_repair, "修理厂", "汽车维修", "030000"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_around, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listener is replaced on every bind, so a recycled holder always launches the entry
        // it currently shows.
        final AroundResourceBean bean = aroundResourceBeans.get(position);
        holder.ivIcon.setImageResource(bean.iconResource);
        holder.tvName.setText(bean.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.getContext().startActivity(AroundResourceActivity.getStartIntent(v.getContext(),
                        bean.name, bean.keyword, bean.category));
            }
        });
    }

    @Override
    public int getItemCount() {
        return aroundResourceBeans.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    private class AroundResourceBean {
        private String keyword, category, name;
        
        private int iconResource;

        /**
         * Parameter order differs from the field declaration: name comes before keyword, and the
         * category code comes last.
         */
        AroundResourceBean(@DrawableRes int iconResource, String name, String keyword, String category) {
            this.iconResource = iconResource;
            this.name = name;
            this.keyword = keyword;
            this.category = category;
        }
    }
}
