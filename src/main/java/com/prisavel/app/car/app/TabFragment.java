/*
 * Template for tab pages. getAndInitView inflates the layout into mRootView, then calls initView
 * and loadData in that order, so views are found before data fills them; reloadData repeats
 * loadData.
 */
package com.prisavel.app.car.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class TabFragment extends BaseFragment{
	
	protected View mRootView;
	
	public View getAndInitView(LayoutInflater inflater, ViewGroup container,
			int resId) {
		mRootView = inflater.inflate(resId, container, false);
		initView();
		loadData();
		return mRootView;
	}
	
	abstract protected void initView();
	
	abstract protected void loadData();
	
	protected void reloadData(){
		loadData();
	}
	
	protected void onTabClick(boolean pressed){
	}
	
}
