/*
 * Draws a circular gauge that fills a 270° arc in proportion to a rate. onSizeChanged derives each
 * ring radius, each stroke width and both gradients from the smaller view side. onDraw works from
 * the view center and paints dark background tracks, then gradient progress arcs over them, the
 * center image and radial tick lines. setRate stores the value and requests a redraw, and onDraw
 * relies on onSizeChanged having run first.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.solveren.enen.R;

public class OilUseRateView extends View {
    private float size;
    private Paint paint;
    private SweepGradient blueSweepGradient;
    private SweepGradient graySweepGradient;
    private RectF outRingRectF;
    private float outRingWidth;
    private RectF midOutRingRectF;
    private float midOutRingWidth;
    private float midInnerRingWidth;
    private RectF midInnerRingRectF;
    private RectF centerRectF;
    private float centerRadius;
    private Bitmap centerBitmap;
    private Rect centerBitmapRect;
    private float rate;
    private DisplayMetrics displayMetrics;

    public OilUseRateView(Context context) {
        this(context, null);
    }

    public OilUseRateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OilUseRateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVar(context);
    }

    private void initVar(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        displayMetrics = context.getResources().getDisplayMetrics();
        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_oil_use_rate);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The smaller side is used so the gauge stays round; a 400×300 view uses 300.
        size = Math.min(w, h);
        blueSweepGradient = new SweepGradient(size / 2, size / 2,
                                              0xff3f9cfd, 0xff0467cd);
        graySweepGradient = new SweepGradient(size / 2, size / 2,
                                              0xff3e75a4, 0xff243c52);

        outRingWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics);
        // The radius runs to the middle of the stroke, so a 3 dp stroke stays inside the bounds;
        // at density 1 and size 300 it is 148.5.
        float radius = (size - outRingWidth) / 2;
        outRingRectF = new RectF(-radius, -radius, radius, radius);


        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, displayMetrics);
        midOutRingWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        // The mid ring sits 9 dp in from the edge with a 16 dp stroke; at size 300 its center
        // radius is 150 - 9 - 8 = 133.
        radius = size / 2 - margin - midOutRingWidth / 2;
        midOutRingRectF = new RectF(-radius, -radius, radius, radius);


        // The inner ring fills from the mid ring down to size/6, so its inner edge meets the
        // center circle; at size 300 its width is 100 - 9 - 16 = 75 and its radius 87.5, with
        // edges at 50 and 125.
        midInnerRingWidth = size / 3 - margin - midOutRingWidth;
        radius = size / 2 - margin - midOutRingWidth - midInnerRingWidth / 2;
        midInnerRingRectF = new RectF(-radius, -radius, radius, radius);

        centerRadius = size / 6;
        // The image is drawn 2 dp inside the center circle.
        float centerRealRadius = centerRadius - TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 2, displayMetrics);
        centerRectF = new RectF(-centerRealRadius, -centerRealRadius, centerRealRadius,
                                centerRealRadius);
        centerBitmapRect = new Rect(0, 0, centerBitmap.getWidth(), centerBitmap.getHeight());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The rects are built around the origin, so the canvas is first moved to the view center;
        // save and restore keep this and the later rotation from leaking.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        paint.setColor(0xff2b3d4f);
        paint.setStrokeWidth(outRingWidth);
        // Angles run clockwise from 3 o'clock, so a start of 135 with a sweep of 270 leaves the
        // open gap at the bottom.
        canvas.drawArc(outRingRectF, 135, 270, false, paint);

        paint.setStrokeWidth(midInnerRingWidth);
        canvas.drawArc(midInnerRingRectF, 135, 270, false, paint);

        // Progress is a share of the 270° track; a rate of 0.5 sweeps 135°.
        float sweepAngle = 270 * rate;

        paint.setShader(graySweepGradient);
        canvas.drawArc(midInnerRingRectF, 135, sweepAngle, false, paint);

        paint.setStrokeWidth(midOutRingWidth);
        paint.setShader(blueSweepGradient);
        canvas.drawArc(midOutRingRectF, 135, sweepAngle, false, paint);

        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics));
        canvas.drawArc(outRingRectF, 135, sweepAngle, false, paint);

        canvas.drawBitmap(centerBitmap, centerBitmapRect, centerRectF, paint);

        // Nine ticks run from the center circle to 5 dp short of the edge, drawn over the rings at
        // 135°, 165° and on in 30° steps up to 375°.
        canvas.rotate(135);
        paint.setShader(null);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue
                                                               .COMPLEX_UNIT_DIP, 1, displayMetrics));
        paint.setColor(0xff1b2630);
        for (int i = 0; i < 9; i++) {
            canvas.drawLine(centerRadius, 0, size / 2 - TypedValue.applyDimension(TypedValue
                                                                                          .COMPLEX_UNIT_DIP, 5, displayMetrics), 0, paint);
            canvas.rotate(30);
        }

        canvas.restore();
    }

    public void setRate(float rate) {
        this.rate = rate;
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

}
