/*
 * Keeps its own zoom factor and pan offset and turns them into an image matrix in applyMatrix.
 * Every change calls it: zoom steps, finger drags, size changes and a new drawable. The zoom is
 * relative to the fit-centre size, so the same factor looks the same on any view size. A new
 * drawable resets zoom and pan to the plain fit.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that zooms in steps (the zoom buttons) and pans by dragging once the image is bigger
 * than the view. Scale 1 is the fit-centre size; zooming stays between 0.25 and 4 times that.
 */
public class ScrollZoomImageView extends ImageView {

    /** setScale mode: zoom in. */
    public static final int ZOOM_IN = 0;
    /** setScale mode: zoom out. */
    public static final int ZOOM_OUT = 1;

    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 4f;

    private float scale = 1f;
    private float transX, transY;
    private float lastX, lastY;

    public ScrollZoomImageView(Context context) {
        super(context);
    }

    public ScrollZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Changes the zoom by step (0.125 = an eighth of the fit size) in the given mode.
     */
    public void setScale(float step, int mode) {
        scale = mode == ZOOM_IN ? scale + step : scale - step;
        // Example: at 3.9, a ZOOM_IN step of 0.25 gives 4.15, which is held to 4.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        applyMatrix();
    }

    public float getScale() {
        return scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The deltas added here are clamped in applyMatrix, so dragging past an edge stops
                // at that edge.
                transX += event.getX() - lastX;
                transY += event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                applyMatrix();
                break;
        }
        // super still sees the event, but its result is ignored and true is returned, so MOVE
        // events keep coming after DOWN.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Fits the drawable, applies the zoom around the view's centre, then the pan, which is held
     * within the part of the image outside the view (none when the image fits).
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // Nothing is applied until the view is laid out and the drawable has a size; onSizeChanged
        // runs this again once the view has one.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: a 400x400 view and a 200x100 image fit at min(2, 4) = 2; at zoom 2, s = 4 and
        // the image is 800x400.
        float s = Math.min(vw / dw, vh / dh) * scale;
        // For that example maxX = (800 - 400) / 2 = 200 and maxY = 0, so the image pans 200px
        // either way horizontally and not at all vertically.
        float maxX = Math.max(0, (dw * s - vw) / 2);
        float maxY = Math.max(0, (dh * s - vh) / 2);
        transX = Math.max(-maxX, Math.min(maxX, transX));
        transY = Math.max(-maxY, Math.min(maxY, transY));
        Matrix m = new Matrix();
        m.postScale(s, s);
        // Centres the scaled image, then shifts it by the pan: in the example x = (400 - 800) / 2
        // + transX = -200 + transX.
        m.postTranslate((vw - dw * s) / 2 + transX, (vh - dh * s) / 2 + transY);
        // The MATRIX scale type makes ImageView draw with the image matrix instead of its own
        // scaling.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(m);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        transX = 0;
        transY = 0;
        applyMatrix();
    }
}
