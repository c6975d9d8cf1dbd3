/*
 * Draws a square progress ring: a light grey full circle as the track and a blue arc over it,
 * whose sweep in degrees comes from updateRate and whose start is angle plus 90 degrees. onMeasure
 * forces a square of the smaller side into wid, and onDraw uses wid for both axes.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prisaren.util.Utils;

public class CircleProgressView extends View {
    /**
     * Stroke width is 10dp in pixels. The oval is inset by half of it, so the stroke centred on
     * the path stays inside the view.
     */
    private int strokeWidth = Utils.dip2px(getContext(), 10);
    /**
     * Sweep of the coloured arc in degrees. The default of 90 is a quarter ring.
     */
    private int rate = 90;
    private int angle = 0;

    RectF rectF = new RectF();
    Paint paint = new Paint();
    private int wid;

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        // No invalidate here, so a new angle only shows at the next redraw, for example after
        // updateRate.
        this.angle = angle;
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // For example, 300 by 200 offered gives a 200 by 200 view.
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
        paint.setColor(0xffeeeeee);
        canvas.drawArc(rectF, 0, 360, false, paint);

        paint.setColor(0xff4ca2e5);
        // One pixel thinner than the track, so a half-pixel rim of grey stays visible on each side
        // of the blue arc.
        paint.setStrokeWidth(strokeWidth - 1);
        // Canvas angles start at 3 o'clock and run clockwise, so adding 90 puts angle 0 at 6
        // o'clock. With angle 0 and rate 90 the arc runs from the bottom to the left side.
        canvas.drawArc(rectF, (angle + 90) % 360, rate, false, paint);
    }
}
