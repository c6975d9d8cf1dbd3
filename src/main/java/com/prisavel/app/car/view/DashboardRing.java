/*
 * Draws a square gauge ring: a blue full-circle track, a white arc over it whose sweep in degrees
 * comes from updateRate, and a filled dot at each end of the arc. The arc starts at angle minus 45
 * degrees. onMeasure forces a square of the smaller side into wid, which onDraw uses for the oval
 * bounds.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prisaren.util.Utils;

public class DashboardRing extends View {
    private int strokeWidth = Utils.dip2px(getContext(), 10);
    /**
     * The default sweep of 180 degrees is half the ring.
     */
    private int rate = 180;
    private int angle = 0;

    RectF rectF = new RectF();
    Paint paint = new Paint();
    private int wid;

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public DashboardRing(Context context) {
        this(context, null);
    }

    public DashboardRing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public DashboardRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateRate(int rate) {
        this.rate = rate;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        wid = Math.min(width, height);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(wid, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(wid, MeasureSpec.EXACTLY));
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rectF.left = getPaddingLeft() + strokeWidth / 2;
        rectF.top = getPaddingTop() + strokeWidth / 2;
        rectF.right = wid - getPaddingRight() - strokeWidth / 2;
        rectF.bottom = wid - getPaddingBottom() - strokeWidth / 2;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xff5787be);
        canvas.drawArc(rectF, 0, 360, false, paint);

        paint.setColor(0xffffffff);
        paint.setStrokeWidth(strokeWidth - 1);
        // With angle 0 this is -45, which the canvas treats as 315, up and to the right. Java's %
        // keeps the sign, so negative values stay negative, and both drawArc and the trig below
        // accept them.
        float startAngle = (angle - 45) % 360;
        canvas.drawArc(rectF, startAngle, rate, false, paint);
        
        // Fill style for the two end dots, which cover the square ends of the stroked arc.
        paint.setStyle(Paint.Style.FILL);
        // Radius to the centre line of the stroke, half the width of the inset oval.
        float radius = (rectF.right - rectF.left)/2;
        // Degrees become radians through /360*2π. The dot is placed on the ring at the start angle
        // around the view centre, which matches the oval centre when the padding is equal on
        // opposite sides. Its radius of half the stroke makes it as wide as the arc.
        canvas.drawCircle((float)(radius * Math.cos(startAngle / 360f* 2 * Math.PI)) + getWidth()/2, 
                (float)(radius * Math.sin(startAngle / 360f* 2 * Math.PI)) + getHeight()/2, strokeWidth/2, paint);
        // The second dot sits at the arc's end angle. With the defaults this is -45 + 180 = 135,
        // lower left.
        canvas.drawCircle((float)(radius * Math.cos((rate + startAngle) / 360f* 2 * Math.PI)) + getWidth()/2, 
                (float)(radius * Math.sin((rate + startAngle) / 360f* 2 * Math.PI)) + getHeight()/2, strokeWidth/2, paint);
    }
}
