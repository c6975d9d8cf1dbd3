/*
 * Draws a horizontal bar chart: one row per added entry, with its label right-aligned on the left,
 * a colored bar and a value text after the bar. A numeric tick scale and two axis lines run along
 * the bottom and left. Spacing, colors, text size and unit come from styled attributes read once
 * in init. onMeasure walks the entries to find the widest label, the widest value text and the
 * value range, and caches label widths. onDraw depends on those cached results, so data changes go
 * through addData, which requests a new layout. The entry list is saved and restored with the view
 * state.
 */
package com.prisavel.app.car.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DrivingBehaviorChartView extends View {

    /**
     * One bar entry; parceled as label, value, color, and createFromParcel must read the fields
     * back in that same order.
     */
    private static class ChartData implements Parcelable {
        public String label;
        public int value;
        public int color;

        public static Parcelable.Creator<ChartData> CREATOR = new Parcelable.Creator<ChartData>() {
            @Override
            public ChartData createFromParcel(Parcel source) {
                ChartData data = new ChartData();
                data.label = source.readString();
                data.value = source.readInt();
                data.color = source.readInt();
                return data;
            }

            @Override
            public ChartData[] newArray(int size) {
                return new ChartData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeInt(value);
            dest.writeInt(color);
        }
    }

    /**
     * Rows are drawn top to bottom in insertion order.
     */
    private ArrayList<ChartData> data = new ArrayList<>();
    private TextPaint textPaint = new TextPaint();
    private Paint axisLinePaint = new Paint();
    private float paddingBeforeDataStart = 20;
    private float axisXLabelPadding = 10;
    private float axisYLabelPadding = 0;
    private float valueLabelPadding = 10;
    private int axisLineColor = Color.BLACK;
    private int axisLineWidth = 1;
    private String unit = "";
    private int labelTextColor = Color.BLACK;
    private int labelTextSize = 12;
    private float axisXLabelWidth;
    private float minSpacing = 1.5f;

    /**
     * Lower and upper ends of the value axis; onMeasure widens them to cover every entry's value.
     */
    private int dataRangeStart = 0;
    private int dataRangeEnd = 1;
    /**
     * Widest value text, which onDraw reserves to the right of the longest bar.
     */
    private float valueLabelMaxWidth = 0;

    /**
     * Width of "M" in the label paint, used as the gap between tick labels on the value scale.
     */
    private float mWidth = 1;
    /**
     * Label text to measured width, filled by onMeasure and read in onDraw to right-align each
     * label.
     */
    private HashMap<String, Float> labelWidths = new HashMap<>();

    public DrivingBehaviorChartView(Context context) {
        super(context);
    }

    public DrivingBehaviorChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DrivingBehaviorChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are read by index into the styleable array, so the indices must match its
        // declared order.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DrivingBehaviorChartView);
        paddingBeforeDataStart = ta.getDimensionPixelSize(0, 0);
        axisXLabelPadding = ta.getDimensionPixelSize(1, 0);
        axisYLabelPadding = ta.getDimensionPixelSize(2, 0);
        valueLabelPadding = ta.getDimensionPixelSize(3, 0);
        axisLineColor = ta.getColor(4, Color.BLACK);
        axisLineWidth = ta.getDimensionPixelSize(5, 1);
        // A missing unit becomes empty so later contains/concatenation calls need no null checks.
        unit = ta.getString(6);
        if (unit == null) {
            unit = "";
        }
        labelTextSize = ta.getDimensionPixelSize(7, 12);
        labelTextColor = ta.getColor(8, Color.BLACK);
        axisLinePaint.setColor(axisLineColor);
        axisLinePaint.setStrokeWidth(axisLineWidth);
        textPaint.setColor(labelTextColor);
        textPaint.setTextSize(labelTextSize);
        // Measured after the text size is set, so the gap scales with the label font.
        mWidth = textPaint.measureText("M");
        minSpacing = ta.getFloat(9, 1.5f);
    }

    public void addData(String label, int value, int color) {
        ChartData data = new ChartData();
        data.label = label;
        data.value = value;
        data.color = color;
        this.data.add(data);
        // Triggers onMeasure, which recomputes the cached widths and value range that onDraw uses.
        requestLayout();
    }

    public void initChart() {
        // Only empties the list; the next addData call requests layout.
        data.clear();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState s = (SavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            // Replaces the entries with the parceled copy, so the chart reappears after recreation
            // without the caller re-adding data.
            data = s.chartData;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.chartData = data;
        return savedState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float paddingTop = getPaddingTop();
        float paddingBottom = getPaddingBottom();
        labelWidths.clear();
        axisXLabelWidth = 0;
        dataRangeEnd = 1;
        for (ChartData cd : data) {
            float textWidth = textPaint.measureText(cd.label);
            String value;
            // A unit holding "%d" is a format pattern, so "%d km" with 42 gives "42 km"; otherwise
            // it is appended, giving "42km" for "km".
            if (unit.contains("%d")) {
                value = String.format(unit, cd.value);
            } else {
                value = cd.value + unit;
            }
            float labelWidth = textPaint.measureText(value);
            if (textWidth > axisXLabelWidth) {
                axisXLabelWidth = textWidth;
            }
            if (dataRangeStart > cd.value) {
                dataRangeStart = cd.value;
            }
            if (dataRangeEnd < cd.value) {
                dataRangeEnd = cd.value;
            }
            labelWidths.put(cd.label, textWidth);
            if (valueLabelMaxWidth < labelWidth) {
                valueLabelMaxWidth = labelWidth;
            }
        }
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // For wrap-content or unbounded height, the height is sized to the rows: minSpacing 1.5
        // with font spacing 20 gives extra 10 and row height 40, so 3 rows take 120 plus top and
        // bottom padding, the tick label padding and one line for the tick labels.
        if (heightSpec == MeasureSpec.UNSPECIFIED || heightSpec == MeasureSpec.AT_MOST) {
            // The max clamps to zero, so a minSpacing below 1 never shrinks a row below one line.
            float extraSpacing = Math.max(textPaint.getFontSpacing() * (minSpacing - 1), 0);
            float rowHeight = textPaint.getFontSpacing() + 2 * extraSpacing;
            float height = data.size() * rowHeight + paddingTop + axisYLabelPadding + textPaint.getFontSpacing() + paddingBottom;
            setMeasuredDimension(widthSize, (int) Math.ceil(height));
            return;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float paddingTop = getPaddingTop();
        float paddingLeft = getPaddingLeft();
        float paddingRight = getPaddingRight();
        float paddingBottom = getPaddingBottom();
        float textHeight = fm.descent - fm.ascent;
        float spacing = textPaint.getFontSpacing();
        float descent = fm.descent;
        float from = paddingTop + textHeight;
        // Bottom of the plot area; below it sits one text line of tick labels plus its padding.
        float yAxisLineEnd = getMeasuredHeight() - (axisYLabelPadding + spacing) - paddingBottom;
        int chartContentHeight = (int) (yAxisLineEnd - paddingTop);
        int rows = Math.max(data.size(), 1);
        // Integer division splits the plot height evenly between rows; with no data it still
        // divides by 1.
        int rowHeight = chartContentHeight / rows;
        // Centers a one-line band in each row, e.g. a 40 px row with 20 px spacing leaves 10 px
        // above.
        float dataRowPaddingTop = (rowHeight - spacing) / 2;
        for (ChartData cd : data) {
            float labelWidth = labelWidths.get(cd.label);
            // Offset that right-aligns each label against the widest one.
            float right = axisXLabelWidth - labelWidth;
            canvas.drawText(cd.label, right + paddingLeft, from + dataRowPaddingTop, textPaint);
            from += rowHeight;
        }
        // Room left for the longest bar after the labels, paddings and the widest value text are
        // reserved.
        float maxBarWidth = getWidth() - (paddingLeft + paddingRight + axisXLabelWidth + axisXLabelPadding + paddingBeforeDataStart + valueLabelPadding + valueLabelMaxWidth);
        float barStartX = paddingLeft + axisXLabelWidth + axisXLabelPadding;
        float barDataStartX = barStartX + paddingBeforeDataStart;
        float step = maxBarWidth / (dataRangeEnd - dataRangeStart);
        float s = barDataStartX;
        float maximumLabelWidth = textPaint.measureText(Integer.toString(dataRangeEnd, 10));
        // Fits as many tick labels as the bar width allows, at least two: 300 px with an "M" of 10
        // px and a widest label of 20 px gives floor(310 / 30) = 10.
        int numLabels = (int) Math.max(Math.floor((mWidth + maxBarWidth) / (mWidth + maximumLabelWidth)), 2);
        // With range 0..100 and 10 labels the step is 100 / 9 = 11, so ticks read 0, 11, ..., 99;
        // it is never below 1.
        int stepSize = Math.max((dataRangeEnd - dataRangeStart) / (numLabels - 1), 1);
        // Pixel distance between ticks: 300 / 100 * 11 = 33 px in the example above.
        float stopGap = (maxBarWidth / (dataRangeEnd - dataRangeStart)) * stepSize;
        for (int i = dataRangeStart; i <= dataRangeEnd; i += stepSize) {
            String label = Integer.toString(i, 10);
            canvas.drawText(label, s - textPaint.measureText(label) / 2, yAxisLineEnd + axisYLabelPadding + textHeight, textPaint);
            s += stopGap;
        }
        Paint barPaint = new Paint();
        RectF barRect = new RectF();
        from = paddingTop;
        for (ChartData cd : data) {
            float delta = cd.value - dataRangeStart;
            // Bars start at the axis line, not at the data start, so the padding before data is
            // added: value 50 with 3 px per unit and 20 px padding gives 170 px.
            float barWidth = step * delta + (barDataStartX - barStartX);
            barPaint.setColor(cd.color);
            // The bar spans one text height in the row band, shifted down by the descent.
            barRect.set(barStartX, from + dataRowPaddingTop + descent, barStartX + barWidth, from + textHeight + dataRowPaddingTop + descent);
            canvas.drawRect(barRect, barPaint);
            String value;
            if (unit.contains("%d")) {
                value = String.format(unit, cd.value);
            } else {
                value = cd.value + unit;
            }
            // Value text sits just past the bar's end, which is why the widest value width was
            // reserved in maxBarWidth.
            canvas.drawText(value, barStartX + barWidth + valueLabelPadding, from + dataRowPaddingTop + textHeight, textPaint);
            from += rowHeight;
        }
        // Vertical axis at the bar origin, then the horizontal axis along the bottom of the plot
        // area to the right padding.
        canvas.drawLine(paddingLeft + axisXLabelWidth + axisXLabelPadding, paddingTop, paddingLeft + axisXLabelWidth + axisXLabelPadding, yAxisLineEnd, axisLinePaint);
        canvas.drawLine(paddingLeft + axisXLabelWidth + axisXLabelPadding, yAxisLineEnd, getWidth() - paddingRight, yAxisLineEnd, axisLinePaint);
    }

    /**
     * Carries the entry list alongside the superclass state across recreation.
     */
    private static class SavedState extends BaseSavedState {

        public ArrayList<ChartData> chartData;

        public static Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcel source) {
            super(source);
            chartData = source.readArrayList(ChartData.class.getClassLoader());
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Entries are written as a list of Parcelables and read back with ChartData's class
            // loader in the Parcel constructor.
            dest.writeList(chartData);
        }

    }

}
