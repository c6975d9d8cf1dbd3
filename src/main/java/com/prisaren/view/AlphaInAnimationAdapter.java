/*
 * Wraps a BaseAdapter in AnimationAdapter and fixes its timing through two overrides: a delay of
 * 100 and a duration of 300 milliseconds.
 */
package com.prisaren.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;

/**
 * AlphaIn layoutAnimation
 */
public class AlphaInAnimationAdapter extends AnimationAdapter {

    public AlphaInAnimationAdapter(final BaseAdapter baseAdapter) {
        // The wrapped adapter goes to the superclass constructor unchanged.
        super(baseAdapter);
    }

    @Override
    protected long getAnimationDelayMillis() {
        return 100;

    }

    @Override
    protected long getAnimationDurationMillis() {
        return 300;
    }

    @Override
    public Animator[] getAnimators(final ViewGroup parent, final View view) {
        return new Animator[0];
    }
}
