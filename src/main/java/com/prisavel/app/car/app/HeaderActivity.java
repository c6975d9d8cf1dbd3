/*
 * Base for screens that wrap their own layout in a shared container under a custom title header.
 * onCreate requests the custom title feature, so subclasses must call super.onCreate before
 * setContentView. setContentView(int) inflates the subclass layout and passes it to
 * setContentView(View). That method builds the container once, optionally puts the content in a
 * ViewSwitcher behind a cover view, then binds the header and reapplies the title. Header fields
 * stay null until setContentView has run, so header methods depend on that order.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solveren.enen.R;

public abstract class HeaderActivity extends BaseActivity {

	private static final String TAG = HeaderActivity.class.getSimpleName();

	/**
	 * Child positions inside viewSwitcher: the cover view is added first and the real content
	 * second.
	 */
	public static final int COVER_VIEW_INDEX = 0;
	public static final int CONTENT_VIEW_INDEX = 1;

	protected View mHeaderContainer;

	protected LinearLayout rightContainer;

	protected ImageView mButtonGoback;

	protected ImageView mButtonRight;

	protected LinearLayout mBottomTab;

	protected TextView mTitle;

	protected ViewSwitcher viewSwitcher;
	protected View mainContainer;

	private FrameLayout TitleView;


	/**
	 * Routes header button clicks to the overridable hooks onGoBackClicked and onRightClicked.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnGoback:
				onGoBackClicked(v);
				break;

			case R.id.btnRight:
				onRightClicked(v);
				break;
			}
		}
	};

	private void initHeader() {
		// Works only because onCreate requested FEATURE_CUSTOM_TITLE; the header views can be
		// looked up only after this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_header);
		mHeaderContainer = findViewById(R.id.header_container);
		ViewGroup parent = (ViewGroup) mHeaderContainer.getParent();
		// The header's parent is made full width and content height with no padding. If there is
		// no parent, the header buttons stay null.
		if (parent != null) {
			ViewGroup.LayoutParams lp = parent.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			parent.setLayoutParams(lp);
			parent.setPadding(0, 0, 0, 0);
			mButtonGoback = (ImageView) mHeaderContainer
					.findViewById(R.id.btnGoback);
			TitleView = (FrameLayout) mHeaderContainer.findViewById(R.id.TitleView);
			mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);
			rightContainer = (LinearLayout) mHeaderContainer
					.findViewById(R.id.right_container);
			mButtonRight = (ImageView) mHeaderContainer
					.findViewById(R.id.btnRight);
			mButtonGoback.setOnClickListener(mOnClickListener);
			mButtonRight.setOnClickListener(mOnClickListener);
		}
	}

	/**
	 * Does nothing without a switcher or for an index past the last child. With a cover view,
	 * showView(CONTENT_VIEW_INDEX) replaces the cover with the content.
	 */
	public void showView(int index) {
		if (viewSwitcher != null && viewSwitcher.getChildCount() > index) {
			viewSwitcher.setDisplayedChild(index);
		}
	}

	/**
	 * Needs initHeader to have run, since mTitle and TitleView are set there.
	 */
	public void setTitleView(View view){
		mTitle.setVisibility(View.GONE);
		TitleView.addView(view);
	}
	
	public void setBottomInitCheck(int tab){
		
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Passing content_container as the parent with attach false gives the view matching layout
		// params without adding it yet.
		mainContainer = this.getLayoutInflater().inflate(
				R.layout.layout_common_bottom_activity, null);
		super.setContentView(mainContainer);
		View view = getLayoutInflater().inflate(layoutResID,
				(ViewGroup) mainContainer.findViewById(R.id.content_container),
				false);
		view.setBackgroundColor(getResources().getColor(
				R.color.header_activtiy_body));
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		// The shared container is created only once, even if setContentView(View) is called
		// directly.
		if (mainContainer == null) {
			mainContainer = this.getLayoutInflater().inflate(
					R.layout.layout_common_bottom_activity, null);
			super.setContentView(mainContainer);
		}
		LinearLayout content = (LinearLayout) mainContainer
				.findViewById(R.id.content_container);
		// -1 means no cover view. A subclass returning a layout id gets a switcher, which first
		// shows child 0, the cover.
		if (getCoverView() != -1) {
			viewSwitcher = new ViewSwitcher(this);
			viewSwitcher.addView(getLayoutInflater().inflate(getCoverView(),
					null), COVER_VIEW_INDEX);
			viewSwitcher.addView(view, CONTENT_VIEW_INDEX);
			viewSwitcher.setBackgroundColor(getResources().getColor(
					R.color.header_activtiy_body));
			// Index 0 puts the content before any other children already in content_container.
			content.addView(viewSwitcher, 0);
		} else {
			content.addView(view, 0);
		}
		initHeader();
		view.setBackgroundColor(getResources().getColor(
				R.color.header_activtiy_body));
		// Reapplies the title so the header shows a title that was set before mTitle existed.
		setTitle(getTitle());
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initHeader();
		view.setBackgroundColor(getResources().getColor(
				R.color.header_activtiy_body));
		setTitle(getTitle());
	}

	public void setLeftButton(int bgResId) {
		mButtonGoback.setImageResource(bgResId);
		mButtonGoback.setVisibility(View.VISIBLE);
	}

	public void setLeftButtonGONE() {
		mButtonGoback.setVisibility(View.GONE);
	}


	public void setRightButton(int bgResId) {
		mButtonRight.setImageResource(bgResId);
		mButtonRight.setVisibility(View.VISIBLE);
	}

	public void showLeftButton(boolean isShow) {
		mButtonGoback.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void showRightAddButton(boolean isShow) {
		mButtonRight.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Before initHeader, mTitle is null and only the window title changes; setContentView
		// copies it into the header later.
		if (mTitle != null) {
			mTitle.setText(title);
		}
		super.setTitle(title);
	}

	public void setTitle(CharSequence title, int iconId) {
		if (mTitle != null) {
			mTitle.setText(title);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			// The gap between icon and text is given in pixels.
			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		if (mTitle != null) {
			mTitle.setText(titleId);
		}
		super.setTitle(titleId);
	}

	public void setTitle(int titleId, int iconId) {
		if (mTitle != null) {
			mTitle.setText(titleId);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(titleId);
	}

	/**
	 * Override to return a cover layout resource; -1 keeps the plain layout.
	 */
	protected int getCoverView() {
		return -1;
	}

	/**
	 * Gets called when the left go back button is clicked. <br>
	 * 点击左上角按钮时响应此方法<br>
	 * <br>
	 * 重写此方法以响应用户点击左上角按钮
	 *
	 * @param v
	 *            The clicked button.
	 * @see #onRightClicked
	 */
	protected void onGoBackClicked(View v) {
		finish();
	}

	/**
	 * Gets called when the right button is clicked. <br>
	 * 点击右上角按钮时响应此方法<br>
	 * <br>
	 * 重写此方法以响应用户点击右上角按钮
	 *
	 * @param v
	 *            The clicked button.
	 * @see #onGoBackClicked
	 */
	protected void onRightClicked(View v) {

	}

	public ViewGroup getRightContainer() {
		return rightContainer;
	}

	/**
	 * Replaces anything already in the right container, so it holds one view at a time.
	 */
	public void addViewToRightContainer(View v) {
		rightContainer.removeAllViews();
		rightContainer.addView(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any setContentView call, since window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**
	 * The result comes back through onActivityResult with the given requestCode.
	 */
	public void gotoWeb(int titleId, String url, int requestCode) {
		Intent it = new Intent(this, CordovaWebActivity.class);
		it.putExtra(CordovaWebActivity.WEB_URL, url);
		it.putExtra(CordovaWebActivity.TITLE_INTRESID, titleId);
		startActivityForResult(it, requestCode);
	}

}
