/*
 * Bottom popup that shows a list and lets the user pick one row. A subclass supplies the rows
 * through queryData(), which passes the list to setDataList(), and sets each row's text in
 * formTextShow(). The constructor inflates the layout, wires up closing and the adapter, then
 * calls init() to set up the window and item clicks, so all of this is ready before startLoad() or
 * refreshLoad() runs. The adapter reads dataList directly, so every change to it needs
 * notifyDataSetChanged(). Tapping a row reports the item to the OnSelectedListener and closes the
 * popup; the close button or the root view closes it without a selection.
 */
package com.prisavel.app.car.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solveren.enen.R;

import java.util.List;

public abstract class BaseListPopupWindow<T> extends PopupWindow implements View.OnClickListener {

    public interface OnSelectedListener<T> {

        void onSelected(T item);
    }

    private Activity activity;
    private View rootView;
    private TextView tvTitle;
    private ListView listView;

    /**
     * Created once in the constructor. It holds no copy of the data and reads dataList on every
     * call.
     */
    protected BaseListPopupWindow<T>.ListAdapter adapter;
    protected List<T> dataList;
    /**
     * Raw type, so the typed item from getItem() is passed on without a check. While it is null,
     * row clicks only close the popup.
     */
    protected OnSelectedListener onSelectedListener;

    public BaseListPopupWindow(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.card_list_popup, null, false);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        // A click on the root view itself, outside any child that handles the click, also reaches
        // onClick() and closes the popup.
        rootView.setOnClickListener(this);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        listView = (ListView) rootView.findViewById(R.id.list_card_list_popup);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        // In single-choice mode the list marks at most one position as checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // init() runs last because it uses rootView and listView, which are set above.
        init();
    }

    /**
     * 开始加载数据，具体查询由子类的queryData()实现
     */
    public void startLoad(){
        queryData();
    }


    /**
     * 清空已有数据后重新加载
     */
    public void refreshLoad(){
        // The list is cleared in place, so the caller's list object is emptied too. The adapter is
        // notified at once so the list view shows the empty list.
        if (dataList != null) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        // queryData() runs even when dataList is still null, as on a first load.
        queryData();
    }

    /**
     * 子类查询到需要显示的list后调用此方法把它传进来并刷新列表
     */
    public void setDataList(List<T> list) {
        // The list is kept by reference, not copied, so later changes the caller makes to it
        // appear on the next redraw or notify. A null list gives zero rows.
        dataList = list;
        adapter.notifyDataSetChanged();
    }

    /**
     * 判断查询到的list是否为空
     */
    public boolean isEmpty(){
        return dataList==null || dataList.isEmpty();
    }

    private void init() {
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        setBackgroundDrawable(new ColorDrawable(0x7f000000));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dataList check keeps getItem() from calling get() on null. The popup closes
                // after every row click, whether or not a listener got the item.
                if (onSelectedListener != null && dataList != null) {
                    onSelectedListener.onSelected(adapter.getItem(position));
                }
                BaseListPopupWindow.this.dismiss();
            }
         });
    }

    public void setTitle(String title) {
        // A null or empty title is shown as empty text.
        tvTitle.setText(TextUtils.isEmpty(title) ? "" : title);
    }

    @Override
    public void onClick(View v) {
        // Shared by the close button and the root view, so either click closes the popup.
        dismiss();
    }

    public void setOnSelectedListener(OnSelectedListener<T> l) {
        onSelectedListener = l;
    }

	/*===============数据加载相关的方法==========================================*/

    /**
     * 根据item中显示的内容不同，重载该方法
     * @param textView     充当显示内容的
     * @param item         dataList中的每一项
     */
    protected abstract void formTextShow(TextView textView, T item);

    /**
     * 数据查询方法，子类重载
     */
    protected abstract void queryData();

    /**
     * listView的缓存类
     */
    private static class Holder {

        ChoiceListItemView choiceListItemView;

        ImageView iv;

        TextView tv;
    }

    protected class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView asks for no item before data
            // arrives.
            return dataList == null ? 0 : dataList.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getItem(int position) {
            // Throws if dataList is null or position is out of range; the list view keeps position
            // below getCount().
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow an item when the list changes.
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // A row is inflated only when no recycled view is given. Its child views are cached in
            // a Holder stored as the tag and are reused on later binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_list_popup, parent, false);
                holder = new Holder();
                holder.choiceListItemView = (ChoiceListItemView) convertView.findViewById(R.id.choice_list_item);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_click);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_item_content);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Holder currentHolder = holder;
            // The listener is set again on every bind, so a recycled row moves the icon of the row
            // it now shows. INVISIBLE hides the icon but keeps its space, so the text does not
            // shift.
            holder.choiceListItemView.setOnCheckedListener(new ChoiceListItemView.onCheckedListener() {
                @Override
                public void onChecked(boolean check) {
                    if (check) {
                        currentHolder.iv.setVisibility(View.VISIBLE);
                    } else {
                        currentHolder.iv.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // The row's text comes from the subclass, using the item at this position.
            formTextShow(holder.tv, getItem(position));
            return convertView;
        }
    }
}
