/*
 * Feeds a list view with the agent's common phrases, one plain text row per phrase showing its
 * content. setWords swaps in the whole list, and the caller then notifies the view.
 */
package com.prisavel.app.car.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisavel.app.car.entity.CommonWord;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's common phrases, one text row each; an item is the phrase's text.
 */
public class CommonWordAdapter extends BaseAdapter {

    private List<CommonWord> words = new ArrayList<CommonWord>();

    public void setWords(List<CommonWord> words) {
        // A null list becomes empty, so getCount never meets null. A given list is kept by
        // reference, not copied.
        this.words = words == null ? new ArrayList<CommonWord>() : words;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public String getItem(int position) {
        return words.get(position).getContent();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a lone TextView, so a recycled row is that
        // same view.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        tv.setText(getItem(position));
        return tv;
    }
}
