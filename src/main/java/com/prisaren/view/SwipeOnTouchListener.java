/*
 * A View.OnTouchListener that also reports its current swipe state through one query.
 */
package com.prisaren.view;

import android.view.View;

/**
 * This interface allows a OnTouchListener to report whether it is reacting to a
 * swipe as opposed to a single tap. That is, if the user has started to move or
 * drag his/her finger horizontally across the cell.
 */
public interface SwipeOnTouchListener extends View.OnTouchListener {
	public boolean isSwiping();
}
