/*
 * Gives activities a custom title bar with a back button, a title text and a right-hand button or
 * container, and places their content inside a shared frame layout. onCreate requests the
 * custom-title window feature. Each setContentView overload then installs the content, calls
 * initHeader to fill the title bar and find its views, and copies the activity title into the
 * header. A subclass may return a cover layout from getCoverView; the content then sits behind
 * that cover in a ViewSwitcher, and showView flips between the two. Button clicks go to the
 * overridable onGoBackClicked and onRightClicked hooks.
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

public class QRCodeHeaderActivity extends BaseActivity {

    /**
     * These are the child positions inside viewSwitcher: the cover layout is added first and the
     * caller's content second.
     */
    public static final int COVER_VIEW_INDEX = 0;

    public static final int CONTENT_VIEW_INDEX = COVER_VIEW_INDEX + 1;

    private static final String TAG = HeaderActivity.class.getSimpleName();

    protected View mHeaderContainer;

    private FrameLayout TitleView;

    protected TextView mTitle;

    protected ImageView mButtonGoback;

    protected LinearLayout rightContainer;

    protected ImageView mButtonRight;

    protected LinearLayout mBottomTab;

    protected View mainContainer;

    protected ViewSwitcher viewSwitcher;

    /**
     * Both header buttons share this listener, which routes each click by view id to the matching
     * hook and ignores any other id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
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

    public void setBottomInitCheck(int position) {
    }

    /**
     * This needs the custom-title feature requested in onCreate. mTitle and the button fields stay
     * null until it runs, and they are assigned only when the header container has a parent. That
     * parent is forced to full width, wrapped height and zero padding.
     */
    private void initHeader() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_header_qrcode);

        mHeaderContainer = findViewById(R.id.header_container);
        final ViewGroup container = (ViewGroup) mHeaderContainer.getParent();

        if (container != null) {
            ViewGroup.LayoutParams p = container.getLayoutParams();

            if (p == null) {
                p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            container.setLayoutParams(p);
            container.setPadding(0, 0, 0, 0);

            mButtonGoback = (ImageView) mHeaderContainer.findViewById(R.id.btnGoback);
            TitleView = (FrameLayout) mHeaderContainer.findViewById(R.id.TitleView);
            mTitle = (TextView) mHeaderContainer.findViewById(R.id.Title);
            rightContainer = (LinearLayout) mHeaderContainer.findViewById(R.id.right_container);
            mButtonRight = (ImageView) mHeaderContainer.findViewById(R.id.btnRight);
            mButtonGoback.setOnClickListener(mOnClickListener);
            mButtonRight.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Nothing happens when there is no cover (viewSwitcher is null) or when index is not below the
     * child count. For example, index 2 on the two-child switcher is ignored.
     */
    public void showView(int index) {
        if (viewSwitcher != null) {
            if (viewSwitcher.getChildCount() > index) {
                viewSwitcher.setDisplayedChild(index);
            }
        }
    }

    public void setTitleView(View view) {
        mTitle.setVisibility(View.GONE);
        TitleView.addView(view);
    }

    /**
     * Inflating against content_container without attaching gives the view layout params that
     * match that parent. mainContainer is already set when setContentView(View) runs, so that
     * overload does not inflate the frame a second time.
     */
    @Override
    public void setContentView(int layoutResID) {
        mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
        super.setContentView(mainContainer);

        final View view = getLayoutInflater().inflate(layoutResID,
                (ViewGroup) mainContainer.findViewById(R.id.content_container), false);

        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));

        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        final LinearLayout layoutContent;

        // The frame is only created here when a view is passed in directly rather than through the
        // layout-id overload.
        if (mainContainer == null) {
            mainContainer = getLayoutInflater().inflate(R.layout.layout_common_bottom_activity, null);
            super.setContentView(mainContainer);
        }

        layoutContent = (LinearLayout) mainContainer.findViewById(R.id.content_container);

        // A value of -1 means no cover, and any other value is used as a layout id. The switcher
        // shows its first child, the cover, until showView(CONTENT_VIEW_INDEX) is called.
        if (this.getCoverView() != -1) {
            viewSwitcher = new ViewSwitcher(this);
            viewSwitcher.addView(getLayoutInflater().inflate(this.getCoverView(), null), COVER_VIEW_INDEX);
            viewSwitcher.addView(view, CONTENT_VIEW_INDEX);
            viewSwitcher.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
            layoutContent.addView(viewSwitcher, 0);
        } else {
            layoutContent.addView(view, 0);
        }

        initHeader();

        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        // The title may have been set before initHeader created mTitle, so this applies it again
        // to the header text.
        setTitle(getTitle());
    }

    /**
     * This overload skips the shared frame and the cover: the view becomes the window content
     * directly, and no switcher is built.
     */
    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        initHeader();

        view.setBackgroundColor(getResources().getColor(R.color.header_activtiy_body));
        setTitle(getTitle());
    }

    public void setLeftButton(int resId) {
        mButtonGoback.setImageResource(resId);
        mButtonGoback.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonGONE() {
        mButtonGoback.setVisibility(View.GONE);
    }

    public void setRightButton(int resId) {
        mButtonRight.setImageResource(resId);
        mButtonRight.setVisibility(View.VISIBLE);
    }

    public void showLeftButton(boolean show) {
        mButtonGoback.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showRightAddButton(boolean show) {
        mButtonRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }

        super.setTitle(title);
    }

    /**
     * This also places drawable id to the left of the title with 4 pixels of padding; an id of 0
     * shows no drawable. Before initHeader runs, only the window title is stored.
     */
    public void setTitle(CharSequence title, int id) {
        if (mTitle != null) {
            mTitle.setText(title);
            mTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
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

    public void setTitle(int titleId, int id) {
        if (mTitle != null) {
            mTitle.setText(titleId);
            mTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
            mTitle.setCompoundDrawablePadding(4);
        }

        super.setTitle(titleId);
    }

    /**
     * Subclasses return a layout id to show a cover in front of the content, or -1 for none.
     */
    protected int getCoverView() {
        return -1;
    }

    protected void onRightClicked(final View view) {
    }

    /**
     * By default the back button closes the activity.
     */
    protected void onGoBackClicked(final View view) {
        finish();
    }

    public ViewGroup getRightContainer() {
        return rightContainer;
    }

    /**
     * Whatever the container held is cleared first, so it carries only one custom view at a time.
     */
    public void addViewToRightContainer(View view) {
        rightContainer.removeAllViews();
        rightContainer.addView(view);
    }

    /**
     * The feature request has to come before any setContentView call, and subclasses make that
     * call after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    public void gotoWeb(int title, String web) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, web);
        it.putExtra(WebActivity.TITLE_INTRESID, title);
        startActivity(it);
    }

    /**
     * The result is delivered to onActivityResult with requestCode.
     */
    public void gotoWeb(int title, String web, int requestCode) {
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra(WebActivity.WEB_URL, web);
        it.putExtra(WebActivity.TITLE_INTRESID, title);
        startActivityForResult(it, requestCode);
    }
}
