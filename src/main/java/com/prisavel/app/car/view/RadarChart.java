/*
 * Draws a radar chart for a fixed number of axes. onMeasure trims the view to a height-to-width
 * ratio and derives radarRadius, which every drawing step reads, so drawing relies on a measure
 * pass having run. onDraw first draws the background: spokes, axis titles and concentric guide
 * polygons. It then draws the data polygon with a translucent fill on top. Each vertex i sits at
 * angle 2π(i+0.5)/dataSize, measured clockwise from straight up, so no axis points exactly upward.
 */
package com.prisavel.app.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

public class RadarChart extends View {

	/**
	 * A value equal to fullMark reaches the outer vertex: with fullMark 10, a value of 5 is drawn
	 * at half the radius.
	 */
	private float fullMark = 10f;// 由于有多个维度，所以需要一个指定的满分值是多少
	/**
	 * Set once in the constructor and never changed by updateData, so it fixes how many axes are
	 * drawn.
	 */
	private int dataSize = 3;// 多边形的角数，即拥有几个熟悉

	private int baseLineColor = 0xffd9dadc;
	private int baseLineWidth = 2;

	private int markColor = 0xff4b5056;
	private int dataLineColor = 0xffdd5365;
	private int dataLineWidth = 4;
	/**
	 * Ring curPly is drawn at curPly/baseLinePly of the radius: with 2, the rings sit at 0.5 and
	 * 1.0.
	 */
	private int baseLinePly = 2;// 基准线的层数

	private int radarRadius;// 雷达中心到顶点的距离
	private float radarScale = 0.75f;// 雷达半径占总体显示半径的比例
	/**
	 * Used as height = width * 0.7 when onMeasure trims one side.
	 */
	private float heiWidScale = 0.7f;// 本自定义View的高宽（自动高/自动宽）比例

	// 拥有的数据
	private float[] dataArray;
	private String[] dataTitle;// 数组对应每个部分的标题

	public RadarChart(Context context, float fullMark, int dataSize, float[] dataArray, String[] dataTitle) {
		super(context);
		this.fullMark = fullMark;
		// Values below 3 are ignored and the default of 3 kept, since a polygon needs at least
		// three corners.
		if (dataSize >= 3)
			this.dataSize = dataSize;
		this.dataArray = dataArray;
		this.dataTitle = dataTitle;
	}

	/**
	 * The axis count stays at dataSize, so extra values are ignored and missing ones are drawn at
	 * the centre; invalidate schedules the redraw.
	 */
	public void updateData(float[] dataArray, String[] dataTitle) {
		this.dataArray = dataArray;
		this.dataTitle = dataTitle;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example: 1000x600 gives 600/0.7≈857, so width becomes 857, viewRadius 300 and
		// radarRadius 225; 700x600 gives height 490, viewRadius 245 and radarRadius 183.
		if (width > height / heiWidScale)
			width = (int) (height / heiWidScale);
		else if (width < height / heiWidScale)
			height = (int) (width * heiWidScale);
		int viewRadius = Math.min(width, height) / 2;
		radarRadius = (int) (viewRadius * radarScale);
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBaseLine(canvas);
		// The base is drawn first so the data polygon paints over it; with no data only the
		// background grid shows.
		if (dataArray != null) {
			drawDataLine(canvas, dataArray);
		}
	}

	private void drawDataLine(Canvas canvas, float[] dataArray) {
		Point[] dataPoint = getDataPoint(dataArray);
		Paint dataLinePaint = new Paint();
		dataLinePaint.setAntiAlias(true);
		dataLinePaint.setColor(dataLineColor);
		dataLinePaint.setStrokeWidth(dataLineWidth);
		lineThePoints(canvas, dataLinePaint, dataPoint, true);

	}

	/**
	 * Uses the same angle formula as getVertexs, with the radius scaled by value/fullMark.
	 * Example: dataSize 4, i 0, value 10, fullMark 10, radius 200 gives angle π/4 and an offset of
	 * (+141, −141), up and to the right of centre.
	 */
	private Point[] getDataPoint(float[] dataArray) {
		Point[] dataPoint = new Point[dataSize];
		for (int i = 0; i < dataSize; i++) {
			if (i < dataArray.length) {
				dataPoint[i] = new Point(getWidth() / 2 + (int) (radarRadius * dataArray[i] / fullMark * Math.sin(2 * Math.PI * (i + 0.5f) / dataSize)),
						getHeight() / 2 - (int) (radarRadius * dataArray[i] / fullMark * Math.cos(2 * Math.PI * (i + 0.5f) / dataSize)));
			} else {
				// An axis with no matching value collapses to the centre point.
				dataPoint[i] = new Point(getWidth() / 2, getHeight() / 2);
			}
		}
		return dataPoint;
	}

	/**
	 * 标注出部分与数据之间的刻度关系
	 * 
	 * @param canvas
	 */
	private void drawMark(Canvas canvas) {
		Paint markPaint = new Paint();
		markPaint.setAntiAlias(true);
		markPaint.setColor(markColor);
		markPaint.setTextSize(30);

		for (int i = 0; i <= baseLinePly; i++) {
			// Example: fullMark 10 and baseLinePly 2 give the labels 0, 5 and 10, stepping upward
			// from the centre by radius/baseLinePly.
			float markValue = i * 1.0f * fullMark / baseLinePly;
			String markText;
			// Whole values are printed without a decimal part, so 5.0 shows as "5".
			if (markValue % 1 == 0.0f)
				markText = String.valueOf((int) markValue);
			else
				markText = String.valueOf(markValue);
			canvas.drawText(markText, getWidth() / 2 - radarRadius / baseLinePly / 2, getHeight() / 2 - radarRadius * i / baseLinePly,
					markPaint);
		}
	}

	/**
	 * 雷达图原始图形{直线、折线}
	 * 
	 * @param canvas
	 */
	private void drawBaseLine(Canvas canvas) {
		Paint baseLinePaint = new Paint();
		baseLinePaint.setAntiAlias(true);
		baseLinePaint.setColor(baseLineColor);
		baseLinePaint.setStrokeWidth(baseLineWidth);

		drawMainLinesAndTitles(canvas, baseLinePaint);
		drawPolygons(canvas, baseLinePaint);
	}

	private void drawMainLinesAndTitles(Canvas canvas, Paint baseLinePaint) {
		// percent 1 gives the outer vertices, which anchor both the spokes and the titles.
		Point[] vertexs = getVertexs(1f);
		int i;
		for (i = 0; i < vertexs.length; i++) {
			canvas.drawLine(getWidth() / 2, getHeight() / 2, vertexs[i].x, vertexs[i].y, baseLinePaint);
		}
		if (dataTitle != null && dataTitle.length > 0) {
			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			int textSize = (int) (12 * getResources().getDisplayMetrics().density);
			textPaint.setTextSize(textSize);
			// Titles beyond dataSize are skipped so vertexs is never indexed out of range.
			for (i = 0; i < dataTitle.length && i < dataSize; i++) {
				int textX = vertexs[i].x;
				// A small downward nudge that grows with the axis count.
				int textY = vertexs[i].y + (int) (0.8 * dataSize);
				// Axes whose mid-angle is past half the circle lie on the left, so the text is
				// moved left by length*textSize, a rough text width. With 5 axes, i=3 (3.5 > 2.5)
				// goes left and i=2 goes right.
				if (i + 0.5f > dataSize / 2f) {// 左边
					textX -= dataTitle[i].length() * textSize;
				} else
					textX += 15;
				// Only i=0 and i=dataSize−1 match here: they flank the top, so the text is raised
				// and pushed outward.
				if ((i + 0.5f < 1) || (i + 0.5f - dataSize > -1)) {
					textY -= (int) (textSize * 0.7);
					if (i + 0.5f < 1)
						textX -= textSize;
					else
						textX += textSize;
				} else if (Math.abs(i + 0.5f - dataSize / 2f) < 1) {
					textY += (int) (textSize * 0.7);
					if (i + 0.5f - dataSize / 2f <= 0)
						textX -= textSize;
					else
						textX += textSize;
				}
				canvas.drawText(dataTitle[i], textX, textY, textPaint);
			}
		}
	}

	private void drawPolygons(Canvas canvas, Paint baseLinePaint) {
		for (int curPly = 1; curPly <= baseLinePly; curPly++) {
			drawPolygon(canvas, baseLinePaint, 1f * curPly / baseLinePly);
		}
	}

	private void drawPolygon(Canvas canvas, Paint baseLinePaint, float percent) {
		Point[] vertexs = getVertexs(percent);
		lineThePoints(canvas, baseLinePaint, vertexs, false);

	}

	/**
	 * The next index wraps from the last vertex back to 0, so the outline closes. With isData,
	 * each centre–vertex–next triangle is also filled with a translucent colour, and together
	 * these triangles cover the polygon.
	 */
	private void lineThePoints(Canvas canvas, Paint linePaint, Point[] vertexs, boolean isData) {
		for (int i = 0; i < vertexs.length; i++) {
			int nextIndex = i + 1 >= vertexs.length ? 0 : i + 1;
			canvas.drawLine(vertexs[i].x, vertexs[i].y, vertexs[nextIndex].x, vertexs[nextIndex].y, linePaint);
			if (isData) {
				// 三角形数据支持
				Path path = new Path();
				path.moveTo(getWidth() / 2, getHeight() / 2);
				path.lineTo(vertexs[i].x, vertexs[i].y);
				path.lineTo(vertexs[nextIndex].x, vertexs[nextIndex].y);
				path.lineTo(getWidth() / 2, getHeight() / 2);
				Paint fillPaint = new Paint();
				fillPaint.setAntiAlias(true);
				fillPaint.setColor(0x55dd5365);
				canvas.drawPath(path, fillPaint);
			}
		}

	}

	/**
	 * percent scales the radius, so 1f gives the outer ring.
	 */
	private Point[] getVertexs(float percent) {
		Point[] vertexs = new Point[dataSize];
		for (int i = 0; i < vertexs.length; i++) {
			vertexs[i] = new Point(getWidth() / 2 + (int) (radarRadius * percent * Math.sin(2 * Math.PI * (i + 0.5f) / dataSize)), getHeight()
					/ 2 - (int) (radarRadius * percent * Math.cos(2 * Math.PI * (i + 0.5f) / dataSize)));
		}
		return vertexs;
	}

}
