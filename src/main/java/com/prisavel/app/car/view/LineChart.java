/*
 * Draws a month-long line chart with two value series, each scaled to its own vertical range, and
 * a touch-driven marker for a single day. Day indices 0–30 run across the plot. onDraw runs
 * drawBase first, which lays out the plot box and finds each series' min and max, then drawData
 * and drawAimingLine, which both place values with valToY using those bounds. onTouchEvent turns
 * the touch x into a day index and invalidates only when that index differs from preDate.
 * drawAimingLine then draws the marker lines, asks the OnDateChangedListener for text to show, and
 * records the day in preDate.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.prisaren.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LineChart extends View{
    /**
     * Plot-area height in pixels, recomputed by drawBase on every draw as the view height minus
     * four markTextSize units kept free below for the day labels and callback text.
     */
    private int height;
    /**
     * Plot-area width: the view width minus the left margin taken on both sides; day index d sits
     * at x = left + d * width / 30.
     */
    private int width;
    /**
     * Left margin of the plot area, 3.3 × markTextSize; the same amount is left free on the right
     * for the right-axis labels.
     */
    private int left;
    private int topDashed;// 顶部虚线Y坐标
    private int bottomDashed;// 底部虚线Y坐标
    /**
     * Day indices (day of month minus one, clamped to 0–30): date is the touched day and preDate
     * the last day the marker was drawn for; both start at 0.
     */
    private int preDate, date;
    /**
     * Values of each series at the touched day, reset to 0 when the series has no entry for it,
     * and passed to the listener.
     */
    private float curLeftVal, curRightVal;

    /**
     * Per-series bounds recomputed by drawBase; valToY maps the min to bottomDashed and the max to
     * topDashed.
     */
    private float leftMinVal, leftMaxVal, rightMinVal, rightMaxVal;

    /**
     * Each key is a day of month starting at 1; entries are joined in list order, so a
     * left-to-right line needs the list sorted by key.
     */
    private List<Map.Entry<Integer, Float>> data1;// 左轴数据
    private List<Map.Entry<Integer, Float>> data2;// 右轴数据

    /**
     * onMeasure derives the free side from this ratio: height = width × 0.45.
     */
    private float heiWidScale = 0.45f;// 高宽的比例

    /**
     * Field initializers run after View's constructor, so getContext() is already set here.
     */
    private int markTextSize = Utils.dip2px(getContext(), 11);
    private int leftColor = 0xff48a0e5;
    private int rightColor = 0xffdd5365;
    /**
     * Supplies the month and year for the callback; drawAimingLine overwrites its day of month
     * with the touched day.
     */
    private Calendar calendar = Calendar.getInstance();
    private Context context;
    /**
     * Formats axis labels to one decimal place.
     */
    private DecimalFormat fnum = new DecimalFormat("##0.0");

    public LineChart(Context context, List<Map.Entry<Integer, Float>> data) {
        this(context, data, null);
    }

    public LineChart(Context context) {
        this(context, null, null);
    }

    /**
     * Keeps references to the lists as passed; either may be null, and that series is then skipped
     * in every drawing step.
     */
    public LineChart(Context context, List<Map.Entry<Integer, Float>> data1,List<Map.Entry<Integer, Float>> data2) {
        super(context);
        this.context = context;
        this.data1 = data1;
        this.data2 = data2;
    }

    /**
     * 设置对应月份的数据源
     * @param data1 左轴数据
     * @param data2 右轴数据
     */
    public void setData(List<Map.Entry<Integer, Float>> data1, List<Map.Entry<Integer, Float>> data2) {
        // The new bounds and scales are computed from these lists in drawBase on the redraw that
        // invalidate schedules.
        this.data1 = data1;
        this.data2 = data2;

        invalidate();
    }

    /**
     * 设置日期
     */
    public void setDate(Date date) {
        // Does not redraw; only the year and month matter, because the day is set from the touch
        // before the listener is called.
        calendar.setTime(date);
    }

    private OnDateChangedListener onDateChangedListener;

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        onDateChangedListener = listener;
    }

    /**
     * 根据高、宽的比例调整view的大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only the fixed side is kept: a fixed width of 400 gives a height of 180, and a fixed
        // height of 180 gives a width of 400. In all other cases both spec sizes are used as
        // given.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {// 宽度确定
            height = (int) (width * heiWidScale);
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {// 高度确定
            width = (int) (height / heiWidScale);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: drawBase sets left, width and the min/max bounds that valToY uses in the
        // two calls after it. The marker is drawn last so it lies over the data.
        drawBase(canvas);// 绘制横纵坐标
        drawData(canvas);// 绘制数据

        drawAimingLine(canvas);// 移动时的提示线
    }

    /**
     * 绘制移动时的提示线
     */
    private void drawAimingLine(Canvas canvas) {
        boolean haveLeftVal = false;
        boolean haveRightVal = false;
        // The marker and text are drawn only on a pass where the touched day differs from preDate.
        // Because preDate is updated at the end, later redraws for the same day skip them.
        if (date != preDate) {
            curLeftVal = 0f;
            curRightVal = 0f;

            Paint paint;
            Path path = new Path();
            int x = 0;
            PathEffect effects = new DashPathEffect(
                    new float[] { Utils.dip2px(getContext(), 2.5f), Utils.dip2px(getContext(), 1) }, 0);

            // 绘制左轴线
            int leftY = 0;
            if (data1 != null && data1.size() > 0) {
                for (int i = 0; i < data1.size(); i++) {
                    // key - 1 turns the day of month into the index, so key 16 matches date 15.
                    // With duplicate keys, each match draws a line and the last match's value is
                    // kept.
                    if (data1.get(i).getKey() - 1 == date) {
                        curLeftVal = data1.get(i).getValue();
                        leftY = (int) valToY(curLeftVal, true);
                        paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(leftColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Utils.dip2px(getContext(), 1));

                        path.reset();
                        path.moveTo(left, leftY);
                        path.lineTo(left + width, leftY);

                        paint.setPathEffect(effects);
                        canvas.drawPath(path, paint);

                        haveLeftVal = true;
                    }
                }
            }

            // 绘制右轴线
            int rightY = 0;
            if (data2 != null && data2.size() > 0) {
                for (int i = 0; i < data2.size(); i++) {
                    if (data2.get(i).getKey() - 1 == date) {
                        curRightVal = data2.get(i).getValue();
                        rightY = (int) valToY(curRightVal, false);
                        paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(rightColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(Utils.dip2px(getContext(), 1));

                        path.reset();
                        path.moveTo(left, rightY);
                        path.lineTo(left + width, rightY);

                        paint.setPathEffect(effects);
                        canvas.drawPath(path, paint);

                        haveRightVal = true;
                    }
                }
            }

            // 绘制竖轴线
            x = (int) (date * (width / 30.0)) + left;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dip2px(getContext(), 1));
            // With both values present, the line takes the color of the series plotted higher
            // (smaller y). With only a left value it takes the left color; without a left value
            // the paint keeps its default color. A y of 0 counts as no value.
            if (leftY != 0) {
                if (rightY != 0) {
                    if (leftY > rightY) {
                        paint.setColor(rightColor);
                    } else {
                        paint.setColor(leftColor);
                    }
                } else {
                    paint.setColor(leftColor);
                }
            }
            path.reset();
            path.moveTo(x, 0);
            path.lineTo(x, (int) height);

            paint.setPathEffect(effects);
            canvas.drawPath(path, paint);

            // 回调时间
            if (onDateChangedListener != null) {
                List<String> textToShow = new ArrayList<String>();
                // The listener is called only for days inside the calendar's month; date 30 in a
                // 30-day month skips it, and the empty list then draws nothing.
                if (date >= 0 && date < calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    calendar.set(Calendar.DAY_OF_MONTH, date + 1);
                    textToShow = onDateChangedListener.onDateChanged(calendar, haveLeftVal, curLeftVal, haveRightVal,
                            curRightVal);
                }
                // A null list draws nothing, and so does any list whose size is not 2 or 3.
                if (textToShow != null) {
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setTextSize(Utils.dip2px(getContext(), 10));
                    // Three strings share a baseline two-thirds of markTextSize above the bottom:
                    // the first in grey at the far left, the second in the left color centred at
                    // 4/11 of the width, and the third in the right color, right-aligned half a
                    // markTextSize from the edge.
                    if (textToShow.size() == 3) {
                        Rect rect = new Rect();

                        paint.setColor(0xff666666);
                        canvas.drawText(textToShow.get(0), markTextSize / 4, getHeight() - markTextSize * 2 / 3,
                                paint);

                        paint.setColor(leftColor);
                        paint.getTextBounds(textToShow.get(1), 0, textToShow.get(1).length(), rect);
                        canvas.drawText(textToShow.get(1), getWidth() * 4 / 11 - rect.centerX(),
                                getHeight() - markTextSize * 2 / 3, paint);

                        paint.setColor(rightColor);
                        paint.getTextBounds(textToShow.get(2), 0, textToShow.get(2).length(), rect);
                        canvas.drawText(textToShow.get(2), getWidth() - rect.width() - markTextSize / 2,
                                getHeight() - markTextSize * 2 / 3, paint);
                    } else if (textToShow.size() == 2) {
                        paint.setColor(0xff666666);
                        canvas.drawText(textToShow.get(0),
                                (int) (getWidth() * 2 / 7.0) - textToShow.get(0).length() * markTextSize / 2,
                                getHeight() - markTextSize * 2 / 3, paint);

                        paint.setColor(leftColor);
                        canvas.drawText(textToShow.get(1),
                                (int) (getWidth() * 3 / 4.0) - textToShow.get(1).length() * markTextSize / 2,
                                getHeight() - markTextSize * 2 / 3, paint);
                    }
                }
            }

            preDate = date;
        }

    }

    /**
     * 绘制数据
     */
    private void drawData(Canvas canvas) {
        // 绘制右轴数据
        if (data2 != null && data2.size() > 0) {
            // The right series is drawn before the left one so the left line ends up on top where
            // they cross.
            Paint rightPaint = new Paint();
            rightPaint.setAntiAlias(true);
            rightPaint.setColor(rightColor);//绘制的颜色格式
            rightPaint.setStrokeWidth(Utils.dip2px(getContext(), 1));//笔画宽度

            Paint rightPointPaint = new Paint();
            rightPointPaint.setAntiAlias(true);
            rightPointPaint.setStrokeWidth(Utils.dip2px(getContext(), 1.5f));
            rightPointPaint.setColor(rightColor);


            // Key 1 lands at left and key 31 at left + width; each y comes from valToY on the
            // right-axis bounds.
            for (int i = 0; i < data2.size(); i++) {
                canvas.drawPoint((int) ((data2.get(i).getKey() - 1) / 30.0 * width) + left, valToY(data2.get(i)//绘制数据点
                        .getValue(), false), rightPointPaint);
            }

            // Segments join neighbouring list entries, so a single entry shows only as a point.
            for (int i = 0; i < data2.size() - 1; i++) {
                canvas.drawLine((int) ((data2.get(i).getKey() - 1) / 30.0 * width) + left, valToY(data2.get(i)//连接相邻两点
                                .getValue(), false), (int) ((data2.get(i + 1).getKey() - 1) / 30.0 * width) + left,
                        valToY(data2.get(i + 1).getValue(), false), rightPaint);
            }
        }

        // 绘制左轴数据
        if (data1 != null && data1.size() > 0) {
            Paint leftPaint = new Paint();
            leftPaint.setAntiAlias(true);
            leftPaint.setColor(leftColor);
            leftPaint.setStrokeWidth(Utils.dip2px(getContext(), 1));

            Paint leftPointPaint = new Paint();
            leftPointPaint.setAntiAlias(true);
            leftPointPaint.setStrokeWidth(Utils.dip2px(getContext(), 1.5f));
            leftPointPaint.setColor(leftColor);

            for (int i = 0; i < data1.size(); i++) {
                canvas.drawPoint((int) ( (data1.get(i).getKey() - 1) / (double)(30) * width) + left, valToY(data1.get(i)
                        .getValue(), true), leftPointPaint);
            }

            for (int i = 0; i < data1.size() - 1; i++) {
                canvas.drawLine((int) ((data1.get(i).getKey() - 1) / 30.0 * width) + left, valToY(data1.get(i)
                                .getValue(), true), (int) ((data1.get(i + 1).getKey() - 1) / 30.0 * width) + left,
                        valToY(data1.get(i + 1).getValue(), true), leftPaint);
            }
        }
    }

    /**
     * 根据值得到对应的Y坐标
     */
    private float valToY(Float val, boolean isLeft) {
        // Linear map from [min, max] to [bottomDashed, topDashed]. With min 10, max 20, top 20 and
        // bottom 300, the value 15 gives 300 - 5 × 280 / 10 = 160. A value equal to min returns
        // bottomDashed directly, which also covers a series whose values are all equal.
        float y = 0;
        if (isLeft) {
            // 计算左轴
            y = bottomDashed - (val - leftMinVal != 0 ? (val - leftMinVal) * (bottomDashed - topDashed)
                    / (leftMaxVal - leftMinVal) : 0);
        } else {
            // 计算右轴
            y = bottomDashed - (val - rightMinVal != 0 ? (val - rightMinVal) * (bottomDashed - topDashed)
                    / (rightMaxVal - rightMinVal) : 0);
        }
        return y;
    }

    /**
     * 绘制横纵坐标
     */
    private void drawBase(Canvas canvas) {
        // Layout is recomputed from the current view size on every draw, so a resize needs no
        // extra handling.
        left = (int) (markTextSize * 3.3);
        width = getWidth() - left * 2;

        height = getHeight() - markTextSize * 4;

        // Dashed guide lines sit at 1/16 and 15/16 of the plot height, with the middle one at
        // height/2; a height of 320 gives 20, 160 and 300.
        topDashed = height / 16;
        bottomDashed = height * 15 / 16;

        // 绘制背景线
        Paint baseLinePaint = new Paint();
        baseLinePaint.setAntiAlias(true);
        baseLinePaint.setColor(0xffd9dadc);

        Path path = new Path();
        PathEffect effects = new DashPathEffect(
                new float[] { Utils.dip2px(getContext(), 1), Utils.dip2px(getContext(), 1.5f) }, 0);
        baseLinePaint.setPathEffect(effects);
        baseLinePaint.setStyle(Paint.Style.STROKE);

        Paint xMarkPaint = new Paint();
        xMarkPaint.setAntiAlias(true);
        xMarkPaint.setTextSize(markTextSize);
        xMarkPaint.setColor(0xff666666);
        int widPly = 7;
        // Seven vertical grid lines are labelled 1, 6, …, 31 and spaced width/6 apart (integer
        // division), so each step covers five days. Each label is shifted left by a quarter of
        // markTextSize per character to roughly centre it.
        for (int i = 0; i < widPly; i++) {// 绘制竖线
            String xMarkText = String.valueOf(i * 5 + 1);
            canvas.drawText(xMarkText, left + width / 6 * i - markTextSize * xMarkText.length() / 4,
                    height + (int) (markTextSize * 1.2), xMarkPaint);
            path.moveTo(left + width / 6 * i, 0);
            path.lineTo(left + width / 6 * i, height);
        }
        canvas.drawPath(path, baseLinePaint);// 绘制竖线

        // 绘制底线
        canvas.drawLine(0, height, getWidth(), height, baseLinePaint);//底线
        // A second full-width rule sits two markTextSize units below the plot, under the day
        // labels.
        canvas.drawLine(markTextSize, height + markTextSize * 2, getWidth() - markTextSize,
                height + markTextSize * 2, baseLinePaint);//X轴底部那一短横线

        // 绘制虚线
        path.reset();
        path.moveTo(left, topDashed);
        path.lineTo(getWidth() - left, topDashed);
        path.moveTo(left, height / 2);
        path.lineTo(getWidth() - left, height / 2);
        path.moveTo(left, bottomDashed);
        path.lineTo(getWidth() - left, bottomDashed);
        canvas.drawPath(path, baseLinePaint);

        // 绘制Y轴刻度
        if (data1 != null && data1.size() > 0) {
            // 获取此月的最小值和最大值
            float min = data1.get(0).getValue();
            float max = data1.get(0).getValue();
            // A single pass finds the series min and max; these become the bounds valToY uses in
            // drawData and drawAimingLine on the same draw.
            for (Map.Entry<Integer, Float> val : data1) {
                if (val.getValue() < min) {
                    min = val.getValue();
                }
                if (val.getValue() > max) {
                    max = val.getValue();
                }
            }
            leftMinVal = min;
            leftMaxVal = max;

            Paint leftMarkPaint = new Paint();
            leftMarkPaint.setAntiAlias(true);
            leftMarkPaint.setTextSize(markTextSize);
            leftMarkPaint.setColor(leftColor);

            Rect rect = new Rect();
            // Left labels are right-aligned by measuring their bounds so they end half a
            // markTextSize left of the plot. The baseline is lowered by a third of markTextSize to
            // sit level with its guide line.
            String leftTopMark = cutFloat(leftMaxVal);
            leftMarkPaint.getTextBounds(leftTopMark, 0, leftTopMark.length(), rect);
            canvas.drawText(leftTopMark, left - rect.width() - markTextSize / 2, topDashed + markTextSize / 3,
                    leftMarkPaint);

            // The midpoint value belongs beside height/2, which lies midway between the 1/16 and
            // 15/16 lines.
            String leftMiddleMark = cutFloat((leftMinVal + leftMaxVal) / 2);
            leftMarkPaint.getTextBounds(leftMiddleMark, 0, leftMiddleMark.length(), rect);
            canvas.drawText(leftMiddleMark, left - rect.width() - markTextSize / 2, height / 2 + markTextSize / 3,
                    leftMarkPaint);

            String leftBottomMark = cutFloat(leftMinVal);
            leftMarkPaint.getTextBounds(leftBottomMark, 0, leftBottomMark.length(), rect);
            canvas.drawText(leftBottomMark, left - rect.width() - markTextSize / 2,
                    bottomDashed + markTextSize / 3, leftMarkPaint);
        }
        if (data2 != null && data2.size() > 0) {
            // 获取此月的最小值和最大值
            float min = data2.get(0).getValue();
            float max = data2.get(0).getValue();
            for (Map.Entry<Integer, Float> val : data2) {
                if (val.getValue() < min) {
                    min = val.getValue();
                }
                if (val.getValue() > max) {
                    max = val.getValue();
                }
            }
            rightMinVal = min;
            rightMaxVal = max;

            Paint rightMarkPaint = new Paint();
            rightMarkPaint.setAntiAlias(true);
            rightMarkPaint.setTextSize(markTextSize);
            rightMarkPaint.setColor(rightColor);
            
            String rightTopMark = cutFloat(rightMaxVal);

            
            // Right labels start half a markTextSize right of the plot and are left-aligned, so no
            // measuring is needed.
            canvas.drawText(rightTopMark, getWidth() - left + markTextSize / 2, topDashed + markTextSize / 3,
                    rightMarkPaint);

            String rightMiddleMark = cutFloat((rightMinVal + rightMaxVal) / 2);
            canvas.drawText(rightMiddleMark, getWidth() - left + markTextSize / 2, height / 2
                    + markTextSize / 3, rightMarkPaint);

            String rightBottomMark = cutFloat(rightMinVal);
            canvas.drawText(rightBottomMark, getWidth() - left + markTextSize / 2, bottomDashed + markTextSize / 3,
                    rightMarkPaint);
        }
    }

    /**
     * 格式化数据
     */
    private String cutFloat(float f) {
    	// Rounds to one decimal and keeps at least one integer digit: 12.34 becomes "12.3" and 5
    	// becomes "5.0".
    	return fnum.format(f); 
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch x measured from the plot's left edge.
        float tempX = event.getX() - left;
        // width / 30.0 pixels per day, so this truncates to the day whose x lies at or left of the
        // touch.
        date = (int) (tempX / (width / 30.0));
        // Rounds the day index to the nearest day: if the floor of tempX / (width / 60.0) is even
        // the truncated index is kept, otherwise it is bumped by one. With width 300 and
        // tempX 25, 25 / 5 = 5 is odd, so date goes from 2 to 3.
        date = (int) Math.floor(tempX / (width / 60.0)) % 2 == 0 ? date : date + 1;
        // Clamps to the 31 indices 0–30 that the x mapping covers.
        if (date < 0) {
            date = 0;
        } else if (date > 30) {
            date = 30;
        }
        // Redraws only when the day changes; returning true keeps delivering the rest of the
        // gesture to this view.
        if (date != preDate) {//更新方法
            invalidate();
        }
        return true;
    }

    /**
     * Receives the calendar set to the touched day, whether each series has a value, and those
     * values. It returns 2 or 3 strings to draw at the bottom, or null.
     */
    public interface OnDateChangedListener {
        /**
         * 回调方法，参数：Calendar日历，hasLeft是否有左数据，left:左数据，hasRight是否有右数据，right:右数据
         */
        public List<String> onDateChanged(Calendar calendar, boolean hasLeft, float left, boolean hasRight, float right);
    }
}
