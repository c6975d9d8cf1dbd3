/*
 * Backs the fault-detail list. Each CatFaultData row shows its codes, description and advice, an
 * optional recommended-goods bar, and either a check label or a selected count. Two maps keyed by
 * the recommended-goods keyword tie selection to rows. goodIdMap holds the goods ids chosen for a
 * keyword. viewPositionMap holds every row index sharing that keyword, so one count update reaches
 * all of them. setCatFaultDataList must run before the count methods, which index the list by
 * those stored positions. None of these methods notify the list view, so callers must call
 * notifyDataSetChanged after changing counts.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.CatFaultData;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CarFaultDetailAdapter extends BaseAdapter {

    /**
     * Null until setCatFaultDataList is called; getCount then reports 0 rows.
     */
    private List<CatFaultData> catFaultDataList;
    private Activity activity;
    private Map<String,List<String>> goodIdMap=new HashMap<>();//可购买的商品id，可能有多个
    private Map<String,List<Integer>> viewPositionMap=new HashMap<>();//当前选择商品后，需要对界面进行更新的view的position集合
    public CarFaultDetailAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps a reference to the caller's list, so the counts set later are written into the
     * caller's CatFaultData objects.
     */
    public void setCatFaultDataList(List<CatFaultData> dataList){
        catFaultDataList=dataList;
        // Row indices from any earlier list are cleared before the new list is indexed.
        viewPositionMap.clear();
        if(dataList==null){
            return;
        }
        // Example: keywords ["oil", "", "oil"] give {"oil": [0, 2], "": [1]}. A null keyword also
        // becomes its own key, since HashMap accepts null.
        for(int i=0;i<dataList.size();i++){
            String keyn=dataList.get(i).getRecomGood();
            if(!viewPositionMap.containsKey(keyn)){
                viewPositionMap.put(keyn,new ArrayList<Integer>());
            }
            viewPositionMap.get(keyn).add(i);
        }
    }

    /**
     * 清空所有选择的商品
     */
    public void cleanAllSelectGoods(){
        // Resets the count on every indexed row, including rows whose keyword is empty; goodIdMap
        // is left untouched.
        Iterator<Map.Entry<String, List<Integer>>> iter = viewPositionMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, List<Integer>> entry = iter.next();
            List<Integer> list = entry.getValue();
            for(int i:list){
                catFaultDataList.get(i).setSelectGoodsNum(0);
            }
        }
    }

    /**
     * 选中的id
     */
    public void putSelectGoodsId(String key,List<String> value){
        // Replaces any earlier list for the key; the given list is stored as is.
        goodIdMap.put(key,value);
    }

    public List<String> getSelectGoodsId(String key){
        // Returns null when no ids are stored for the key.
        return goodIdMap.get(key);
    }
    /**
     * 更新选择商品数量
     */
    public void changeDataHadSelectGoods(String key,int selectNum){
        // Keys with no rows are ignored. Example: "oil" with selectNum 2 sets rows 0 and 2 to 2.
        if(viewPositionMap.containsKey(key)){
            List<Integer> list=viewPositionMap.get(key);
            for(int i:list){
                catFaultDataList.get(i).setSelectGoodsNum(selectNum);
            }
        }
    }

    public void removeGoodsId(String key){
        goodIdMap.remove(key);
    }

    public Map<String, List<String>> getGoodIdMap() {
        // Returns the adapter's own map, so changes the caller makes to it show up here.
        return goodIdMap;
    }

    @Override
    public int getCount() {
        return catFaultDataList!=null?catFaultDataList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return catFaultDataList!=null?catFaultDataList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows reuse their ViewHolder from the tag, which avoids repeating findViewById
        // on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_carfaultdetail, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Assumes a non-null list; ListView asks for views only while getCount is above 0.
        initViewData(holder, position, catFaultDataList.get(position));
        return convertView;
    }

    private void initViewData(ViewHolder holder,int position,CatFaultData catFaultData){
        if(catFaultData!=null){
            // The list shows 1-based row numbers.
            holder.tvPosition.setText(String.valueOf(position+1));
            holder.tvFaultCode.setText(String.format("故障代码 : %s", dataIsEmpty(catFaultData.getFaultCode())));
            holder.tvFlashCode.setText(String.format("故障闪码 : %s", dataIsEmpty(catFaultData.getFlashCode())));
            holder.tvFaultDescribe.setText(String.format("故障描述 : %s", dataIsEmpty(catFaultData.getFaultDesc())));
            holder.tvFaultAppearance.setText(String.format("故障现象 : %s", dataIsEmpty(catFaultData.getFaultPhenom())));
            holder.tvFaultCause.setText(String.format("故障原因 : %s", dataIsEmpty(catFaultData.getFaultReason())));
            holder.tvFaultResolve.setText(String.format("解决建议 : %s", dataIsEmpty(catFaultData.getRepairAdvise())));
            // Both branches set visibility explicitly, because a recycled row may still carry the
            // previous row's state.
            if(TextUtils.isEmpty(catFaultData.getRecomGood())){
                setViewVisibility(View.GONE, holder.vLine,holder.llFaultGoodsContent);
            }else{
                // Each bind replaces the click listener, so a recycled row never opens a search
                // for its old keyword.
                final String recomGood=catFaultData.getRecomGood();
                setViewVisibility(View.VISIBLE, holder.vLine,holder.llFaultGoodsContent);
                holder.tvFaultGoods.setText(String.format("推荐商品 : %s", dataIsEmpty(catFaultData.getRecomGood())));
                holder.llFaultGoodsContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CordovaWebActivity.openWeb(activity, Const.getSearchUrl(recomGood));
                    }
                });
            }
            // A positive count swaps the check label for the number; 0 shows the label again.
            if(catFaultData.getSelectGoodsNum()>0){
                setViewVisibility(View.GONE,holder.tvFaultGoodCheck);
                setViewVisibility(View.VISIBLE,holder.llFaultCoodsSelect);
                holder.tvFaultGoodSelectNum.setText(String.valueOf(catFaultData.getSelectGoodsNum()));
            }else{
                setViewVisibility(View.VISIBLE,holder.tvFaultGoodCheck);
                setViewVisibility(View.GONE, holder.llFaultCoodsSelect);
            }

        }
    }



    /**
     * 设置控件显示或者隐藏
     */
    private void setViewVisibility(int model, View... removeViews) {
        // Applies the same visibility constant to every view passed in.
        for (View removeView : removeViews) {
            removeView.setVisibility(model);
        }
    }
    private String dataIsEmpty(String data){
        return TextUtils.isEmpty(data)?"":data;
    }

    private static class ViewHolder {
        TextView tvFlashCode;
        TextView tvPosition;
        TextView tvFaultCode;
        TextView tvFaultDescribe;
        TextView tvFaultAppearance;
        TextView tvFaultCause;
        TextView tvFaultResolve;
        TextView tvFaultGoods;
        TextView tvFaultGoodCheck;
        TextView tvFaultGoodSelectNum;
        LinearLayout llFaultCoodsSelect;
        View vLine;
        LinearLayout llFaultGoodsContent;
        public ViewHolder(View convertView) {
            tvFlashCode=(TextView)convertView.findViewById(R.id.tv_flash_code);
            tvPosition =(TextView)convertView.findViewById(R.id.tv_position);
            tvFaultCode=(TextView)convertView.findViewById(R.id.tv_fault_code);
            tvFaultDescribe=(TextView)convertView.findViewById(R.id.tv_fault_describe);
            tvFaultAppearance=(TextView)convertView.findViewById(R.id.tv_fault_appearance);
            tvFaultCause=(TextView)convertView.findViewById(R.id.tv_fault_cause);
            tvFaultResolve=(TextView)convertView.findViewById(R.id.tv_fault_resolve);
            tvFaultGoods =(TextView)convertView.findViewById(R.id.tv_fault_goods);
            tvFaultGoodCheck =(TextView)convertView.findViewById(R.id.tv_fault_goods_check);
            tvFaultGoodSelectNum=(TextView)convertView.findViewById(R.id.tv_fault_num);
            llFaultCoodsSelect=(LinearLayout)convertView.findViewById(R.id.ll_fault_goods_select);
            vLine=convertView.findViewById(R.id.view_line);
            llFaultGoodsContent=(LinearLayout)convertView.findViewById(R.id.ll_fault_goods_content);
        }
    }
}
