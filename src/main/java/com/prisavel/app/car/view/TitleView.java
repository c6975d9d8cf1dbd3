/*
 * A title bar whose parts come from XML. onFinishInflate looks up the title text and the left and
 * right button containers, so the other methods need a layout with those ids. Each button is an
 * ImageView inside a wrapper of fixed width, and an optional string tag lets right buttons be
 * found or removed. Left buttons are appended, while right buttons are inserted at index 0, so the
 * newest right button comes first and popRightButton removes it.
 */
package com.prisavel.app.car.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveren.enen.R;

public class TitleView extends LinearLayout {

	private TextView title;

	private LinearLayout leftButtonGroups;
	private LinearLayout rightButtonGroups;

	public TitleView(Context context) {
		super(context);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		title = (TextView) findViewById(R.id.titleText);
		leftButtonGroups = (LinearLayout) findViewById(R.id.buttons_group_left);
		rightButtonGroups = (LinearLayout) findViewById(R.id.buttons_group_right);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setTitle(CharSequence titleText) {
		title.setText(titleText);
	}

	public void pushLeftButton(int resId, View.OnClickListener onClickListener) {
		pushLeftButton(resId, null, onClickListener);
	}

	public void pushLeftButton(int resId, String tag, View.OnClickListener onClickListener) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(resId);
		View v = wrap(button);
		// The listener and tag go on the wrapper, so the whole wrapper area responds to taps.
		v.setOnClickListener(onClickListener);
		if (tag != null) {
			v.setTag(tag);
		}
		leftButtonGroups.addView(v);
	}

	/**
	 * Untagged children are skipped, so a null tag never matches.
	 */
	public boolean isRightButtonPushed(String tag) {
		boolean found = false;
		for (int i = 0; i < rightButtonGroups.getChildCount(); i++) {
			if (rightButtonGroups.getChildAt(i).getTag() != null
					&& rightButtonGroups.getChildAt(i).getTag().equals(tag)) {
				found = true;
				break;
			}

		}
		return found;
	}

	public void pushRightButton(int resId, View.OnClickListener onClickListener) {
		pushRightButton(resId, null, onClickListener);
	}

	public void pushRightButton(int resId, String tag, View.OnClickListener onClickListener) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(resId);
		View v = wrap(button);
		v.setOnClickListener(onClickListener);
		if (tag != null) {
			v.setTag(tag);
		}
		// Inserting at index 0 makes the right group behave like a stack.
		rightButtonGroups.addView(v, 0);
	}

	public void popAllRightButtons() {
		rightButtonGroups.removeAllViews();
	}

	public void popRightButton() {
		rightButtonGroups.removeViewAt(0);
	}

	/**
	 * Only the first child with an equal tag is removed; tag must not be null, since tag.equals is
	 * called on it.
	 */
	public void removeRightButton(String tag) {
		int max = rightButtonGroups.getChildCount();
		for (int i = 0; i < max; i++) {
			View v = rightButtonGroups.getChildAt(i);
			Object viewTag = v.getTag();
			if (viewTag != null && tag.equals(viewTag)) {
				rightButtonGroups.removeView(v);
				break;
			}
		}
	}

	/**
	 * Centres the view in a FrameLayout that is title_height wide and as tall as the bar, giving
	 * every button the same width.
	 */
	private View wrap(View v) {
		FrameLayout outer = new FrameLayout(getContext());
		FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		vlp.gravity = Gravity.CENTER;
		v.setLayoutParams(vlp);
		outer.addView(v);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getContext().getResources()
																									 .getDimensionPixelSize(R.dimen.title_height),
				LayoutParams.MATCH_PARENT);
		outer.setLayoutParams(lp);
		return outer;
	}

}
