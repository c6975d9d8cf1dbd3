/*
 * Wraps each subclass layout in a common frame under a custom title bar. onCreate requests the
 * custom-title window feature, which must happen before any content is set. setContentView then
 * inflates the frame and inserts the content, optionally inside a ViewSwitcher with a cover view.
 * It then calls initHeader, which installs the header layout and wires the back and right buttons
 * to overridable handlers. The setTitle overloads keep the header text and the window title in
 * step.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.solveren.enen.R;

/**
 * 带有头部标题文字的Activity
 * @see HeaderActivity
 * */
public class ShopHeaderActivity extends BaseActivity {

	private static final String TAG = HeaderActivity.class.getSimpleName();
	// 标题栏区域
	protected View mHeaderContainer;
	
	protected ImageView mButtonGoback;// 返回按钮
	
	protected ImageView mButtonRight;// 添加按钮
	protected LinearLayout rightContainer;
	
	/**
	 * Created only when getCoverView returns a layout id; it holds the cover at COVER_VIEW_INDEX
	 * and the content at CONTENT_VIEW_INDEX.
	 */
	protected ViewSwitcher viewSwitcher;
	
	private FrameLayout TitleView;
	
	public static final int COVER_VIEW_INDEX = 0;
	public static final int CONTENT_VIEW_INDEX = 1;

	// 底部选项卡区域
	protected LinearLayout mBottomTab;
	protected View mainContainer;
	protected TextView mTitle;

	/**
	 * Shared by both header buttons and routed by view id, so subclasses change behaviour by
	 * overriding onGoBackClicked or onRightClicked.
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
			default:
				break;
			}
		}
	};

	/**
	 * 初始化标题栏
	 * */
	private void initHeader() {
		// 标题栏设置为自定义布局
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_header_shop);
		
		mHeaderContainer = findViewById(R.id.header_container);// 标题栏

		// The header's parent is set to full width and content height with no padding, so the
		// custom layout fills the title area; without a parent the header fields stay null.
		ViewGroup titleView = (ViewGroup) mHeaderContainer.getParent();
		if (titleView != null) {
			LayoutParams lp = titleView.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			}else{
				lp.height = LayoutParams.WRAP_CONTENT;
				lp.width = LayoutParams.MATCH_PARENT;
			}
			titleView.setLayoutParams(lp);
			titleView.setPadding(0, 0, 0, 0);
		
			mButtonGoback = (ImageView) mHeaderContainer.findViewById(R.id.btnGoback);// 返回按钮
			
			TitleView = (FrameLayout) mHeaderContainer.findViewById(R.id.TitleView);
			
			mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);// 标题文字
			
			rightContainer = (LinearLayout) mHeaderContainer.findViewById(R.id.right_container);// 右侧容器
			
			mButtonRight = (ImageView) mHeaderContainer.findViewById(R.id.btnRight);// 添加按钮
			
			mButtonGoback.setOnClickListener(mOnClickListener);
			mButtonRight.setOnClickListener(mOnClickListener);
		}
	}
	
	public void showView(int index){
		// Indexes at or past the child count are ignored, as is every call when no cover view was
		// configured.
		if (viewSwitcher != null && viewSwitcher.getChildCount() > index) {
			viewSwitcher.setDisplayedChild(index);
		}
	}

	/**
	 * Needs initHeader to have run. It hides the text title and adds the given view to the title
	 * frame.
	 */
	public void setTitleView(View view){
		mTitle.setVisibility(View.GONE);
		TitleView.addView(view);
	}
	
	public void setBottomInitCheck(int checkIndex) {
		// 子类继承实现，设置底部导航栏的初始选中项
	}

	@Override
	public void setContentView(int layoutResID) {
		// The frame is set first, so the call to setContentView(View) below finds mainContainer
		// already built and does not inflate it again.
		mainContainer = getLayoutInflater().inflate(
				R.layout.layout_common_bottom_activity, null);
		super.setContentView(mainContainer);

		// 设置内容
		ViewGroup container = (ViewGroup) mainContainer
				.findViewById(R.id.content_container);

		View view = getLayoutInflater().inflate(layoutResID, container,
				false);
		view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		if (mainContainer == null) {
			mainContainer = getLayoutInflater().inflate(
					R.layout.layout_common_bottom_activity, null);
			super.setContentView(mainContainer);
		}
		

		LinearLayout container = (LinearLayout) mainContainer.findViewById(R.id.content_container);
		
		// A cover layout id makes the content the second child of a new ViewSwitcher; -1 adds the
		// content directly at the top of the container.
		if(getCoverView() != -1){
			viewSwitcher = new ViewSwitcher(this);
			viewSwitcher.addView(getLayoutInflater().inflate(getCoverView(), null), 0);
			viewSwitcher.addView(view, 1);
			viewSwitcher.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
			container.addView(viewSwitcher, 0);
		}else{
			container.addView(view, 0);
		}
		
		// 初始化标题
		initHeader();

		view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
		// Re-applies the current title now that mTitle exists, since titles set earlier reached
		// only the window.
		setTitle(getTitle());
	}
	
	/**
	 * Sets the view directly as window content, without the common frame or cover view, then
	 * initializes the header the same way.
	 */
	@Override
	public void setContentView(View view, LayoutParams params) {
		// 设置内容
		super.setContentView(view, params);

		// 初始化标题
		initHeader();

		view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
		setTitle(getTitle());
	}

	/** 设置左边按钮图片 */
	public void setLeftButton(int res) {
		mButtonGoback.setImageResource(res);
		mButtonGoback.setVisibility(View.VISIBLE);
	}
	
	public void setLeftButtonGONE() {
		mButtonGoback.setVisibility(View.GONE);
	}

	/** 设置右边按钮图片 */
	public void setRightButton(int res) {
		mButtonRight.setImageResource(res);
		mButtonRight.setVisibility(View.VISIBLE);
	}

	/** 显示/隐藏标题栏左边按钮 */
	public void showLeftButton(boolean show) {
		mButtonGoback.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 显示/隐藏标题栏右边按钮 */
	public void showRightAddButton(boolean show) {
		mButtonRight.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置标题栏名称
	 * 
	 * @param title
	 */
	@Override
	public void setTitle(CharSequence title) {
		// mTitle is null until initHeader runs, so calls made earlier only update the window
		// title.
		if (mTitle != null) {
			mTitle.setText(title);
		}
		super.setTitle(title);
	}

	/**
	 * 设置标题栏名称
	 * 
	 * @param title
	 */
	public void setTitle(CharSequence title, int compoundDrawablesLeft) {
		if (mTitle != null) {
			mTitle.setText(title);
			// Puts the icon left of the text with a 4-pixel gap; 0 for the other sides means no
			// drawable there.
			mTitle.setCompoundDrawablesWithIntrinsicBounds(
					compoundDrawablesLeft, 0, 0, 0);// 设置左侧图标对象
			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(title);
	}
	
	/**
	 * 设置标题栏名称
	 */
	@Override
	public void setTitle(int titleId) {
		if (mTitle != null) {
			mTitle.setText(titleId);
		}
		super.setTitle(titleId);
	}

	/**
	 * 设置标题栏名称
	 * 
	 * @param title
	 */
	public void setTitle(int title, int compoundDrawablesLeft) {
		if (mTitle != null) {
			mTitle.setText(title);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(
					compoundDrawablesLeft, 0, 0, 0);// 设置左侧图标对象
			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(title);
	}
	
	/**
	 * Subclasses return a layout id to show a cover view; the default of -1 means none.
	 */
	protected int getCoverView() {
		return -1;
	}
	
	/**
	 * 返回按钮点击
	 */
	protected void onGoBackClicked(View v) {
		finish();
	}

	/**
	 * 添加按钮点击
	 */
	protected void onRightClicked(View v) {
		finish();
	}
	
	public ViewGroup getRightContainer(){
		return rightContainer;
	}
	
	/**
	 * Clears the container first, so it ends up holding only the given view.
	 */
	public void addViewToRightContainer(View v) {
		rightContainer.removeAllViews();
		rightContainer.addView(v);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before any setContentView call, which is when window
        // features must be requested.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }
}
