/*
 * Draws a line chart from a ChartModel: a frame with an optional shaded band, interior grid lines,
 * scale labels, the plotted points joined by lines, and two axis notes. onDraw runs these steps in
 * a fixed order, so later layers paint over earlier ones. Every position goes through xFor and
 * yFor. These map model values linearly between the first and last scale values onto a plot area
 * whose margins come from fontSize and the width of the last y-scale title. The model must be set
 * before the first draw, since every drawing step reads it, and setters only store values that
 * show on the next onDraw.
 */
package com.obtevia.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtevia.android.model.ChartModel;

public class LineChartView extends View {
	ChartModel model;

	/**
	 * fontSize
	 */
	private int fontSize = 24;

	/**
	 * lineColor
	 */
	private int lineColor = Color.argb(255, 0, 0, 255);

	/**
	 * scaleLineColor
	 */
	private int scaleLineColor = Color.argb(255, 204, 204, 204);

	/**
	 * frameColor
	 */
	private int frameColor = Color.argb(255, 0, 0, 0);

	private String xAxisNote = "";

	private String yAxisNote = "";

	private int axisNoteTextSize = 24;

	/**
	 * Fill colour of the band from the first x scale value to the model's insensitivity index.
	 */
	private int insensitivityColor = Color.argb(255, 221, 221, 221);

	/**
	 * frame line width
	 */
	private static final float FRAME_LINE_WIDTH = 2;

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineChartView(Context context) {
		super(context);
		init();
	}

	private void init() {
	}

	public void setModel(ChartModel model) {
		this.model = model;
	}

	/**
	 * The frame and its shaded band go first so the grid, labels and data line are drawn over
	 * them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawFrame(canvas);
		drawScaleLines(canvas);
		drawScaleTitle(canvas);
		drawValue(canvas);
		drawScaleNote(canvas);
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public void setScaleLineColor(int scaleLineColor) {
		this.scaleLineColor = scaleLineColor;
	}

	public void setFrameColor(int frameColor) {
		this.frameColor = frameColor;
	}

	public void setXAxisNote(String xAxisNote) {
		this.xAxisNote = xAxisNote;
	}

	public void setYAxisNote(String yAxisNote) {
		this.yAxisNote = yAxisNote;
	}

	public void setAxisNoteTextSize(int axisNoteTextSize) {
		this.axisNoteTextSize = axisNoteTextSize;
	}

	private void drawScaleLines(Canvas canvas) {
		Paint mPaint = new Paint();

		mPaint.setColor(scaleLineColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);

		// Indexes 0 and the last are skipped because those values map exactly onto the frame
		// edges: left and right for x, bottom and top for y.
		for (int i = 1; i < model.getXScaleCount() - 1; i++) {
			final float x = xFor(model.getX(i));
			canvas.drawLine(x, topOfChart(), x, bottomOfChart(), mPaint);
		}
		for (int i = 1; i < model.getYScaleCount() - 1; i++) {
			final float y = yFor(model.getYWithIndex(i));
			canvas.drawLine(leftOfChart(), y, rightOfChart(), y, mPaint);
		}
	}

	private void drawFrame(Canvas canvas) {
		Paint mPaint = new Paint();
		// ditch
		int ditchEndIndex = model.getInsensitivity();
		// With an insensitivity index of 0 or less, nothing is shaded and only the frame is drawn.
		if (ditchEndIndex > 0) {
			int startPos = model.getX(0);
			int endPos = model.getX(ditchEndIndex);
			final float ditchStart = xFor(startPos);
			final float ditchEnd = xFor(endPos);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(insensitivityColor);
			canvas.drawRect(ditchStart, topOfChart(), ditchEnd,
					bottomOfChart(), mPaint);
		}
		// frame
		mPaint.setColor(frameColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(FRAME_LINE_WIDTH);
		canvas.drawRect(leftOfChart(), topOfChart(), rightOfChart(),
				bottomOfChart(), mPaint);
	}

	private void drawScaleTitle(Canvas canvas) {
		Paint mPaint = new Paint();

		mPaint.setColor(Color.argb(255, 0, 0, 0));
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(fontSize);
		// x
		for (int i = 0; i < model.getXScaleCount(); i++) {
			final float x = xFor(model.getX(i));
			String xScaleTitle = model.getXScaleTitle(i).toString();
			// Each x label is centred on its tick by moving left by half its measured width, with
			// its baseline just above the view's bottom edge.
			canvas.drawText(xScaleTitle, x - getTextWidth(xScaleTitle, fontSize)
					/ 2, yOfXAxitTitle(), mPaint);

		}
		// y
		for (int i = 0; i < model.getYScaleCount(); i++) {
			final float y = yFor(model.getYWithIndex(i));
			// Y labels start 2 px from the left, and integer division lowers the baseline by half
			// the font size: 12 for both 24 and 25.
			canvas.drawText(model.getYScaleTitle(i).toString(), 2, y + (float)(fontSize / 2), mPaint);
		}
	}

	private void drawScaleNote(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setColor(Color.argb(255, 136, 136, 136));
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(axisNoteTextSize);
		float xNoteStart = xOfYAxisNote();
		float yNote = yOfYAxitNote();
		canvas.drawText(yAxisNote, xNoteStart, yNote, mPaint);
		xNoteStart = xOfXAxisNote();
		yNote = yOfXAxitNote();
		canvas.drawText(xAxisNote, xNoteStart, yNote, mPaint);
	}

	private void drawValue(Canvas canvas) {
		Paint mPaint = new Paint();

		final float strokeWidth = 3;
		mPaint.setColor(lineColor);
		mPaint.setStrokeWidth(strokeWidth);

		// Points before the insensitivity index are neither dotted nor joined; drawing starts at
		// that index.
		int insezitivity = model.getInsensitivity();
		// insensitivity
		for (int i = insezitivity; i < model.getXScaleCount(); i++) {
			final float x1 = xFor(model.getX(i));
			final float y1 = yFor(model.getYWithX(i));
			// The last point has no successor, so it gets only its dot of radius 4.
			if (i < model.getXScaleCount() - 1) {
				final float x2 = xFor(model.getX(i + 1));
				final float y2 = yFor(model.getYWithX(i + 1));
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(x1, y1, x2, y2, mPaint);
			}
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x1, y1, 4.0f, mPaint);
		}
	}

	/**
	 * Example: an x scale from 0 to 100, a left margin of 40 and a chart width of 500 put x = 25
	 * at 40 + 500 * 0.25 = 165.
	 */
	private float xFor(int x) {
		final float left = leftOfChart();
		int xRange = model.getX(model.getXScaleCount() - 1) - model.getX(0);
		final int xValue = x - model.getX(0);
		final float xPos = left + getChartWidth() * (((float) xValue) / xRange);
		return xPos;
	}

	private float yFor(int y) {
		final float top = topOfChart();
		int yRange = model.getYWithIndex(model.getYScaleCount() - 1)
				- model.getYWithIndex(0);
		final int yValue = y - model.getYWithIndex(0);
		// The fraction is subtracted from the full height so larger values sit higher; with a y
		// scale of 0 to 50, top 16 and height 200, y = 10 lands at 16 + 200 - 40 = 176.
		final float yPos = top
				+ (getChartHeight() - getChartHeight()
						* (((float) yValue) / yRange));
		return yPos;
	}

	/*
	 * Chart Position
	 */
	private float topOfChart() {
		return topMargin();
	}

	private float bottomOfChart() {
		return topOfChart() + getChartHeight();
	}

	private float leftOfChart() {
		return leftMargin();
	}

	private float rightOfChart() {
		return leftMargin() + getChartWidth();
	}

	/*
	 * Scale Title Position
	 */
	private float yOfXAxitTitle() {
		// The baseline for x labels sits one frame-line width above the view's bottom.
		final float padding = FRAME_LINE_WIDTH;
		return getHeight() - padding;
	}

	/*
	 * Margins
	 */
	private float topMargin() {
		// With the default fontSize of 24, the top margin is 16 and the bottom margin is 28.8.
		return fontSize * 0.6666667f;
	}

	private float bottomMargin() {
		return fontSize * 1.2f;
	}

	private float leftMargin() {
		// Sized from the measured width of the last y scale title: 1.2 times it here, and two
		// thirds of it in rightMargin.
		int index = model.getYScaleCount() - 1;
		String valueStr = model.getYScaleTitle(index).toString();
		return getTextWidth(valueStr, fontSize) * 1.2f;
	}

	private float rightMargin() {
		int index = model.getYScaleCount() - 1;
		String valueStr = model.getYScaleTitle(index).toString();
		return getTextWidth(valueStr, fontSize) * 0.6666667f;
	}

	/*
	 * Chart Size
	 */
	private int getChartHeight() {
		// Truncated to whole pixels; bottomOfChart and yFor both use this same height.
		return (int) (getHeight() - topOfChart() - bottomMargin());
	}

	private int getChartWidth() {
		return (int) (getWidth() - leftMargin() - rightMargin());
	}

	/*
	 * Axis Note Position
	 */
	private float yOfYAxitNote() {
		// The y note sits at the top left inside the frame, its baseline one note size down and
		// indented by half a note size.
		return topOfChart() + (axisNoteTextSize);
	}

	private float xOfYAxisNote() {
		return leftOfChart() + (axisNoteTextSize / 2);
	}

	private float yOfXAxitNote() {
		return bottomOfChart() - (axisNoteTextSize / 2);
	}

	private float xOfXAxisNote() {
		// The x note is right-aligned, ending half a note size inside the right frame edge, with
		// its baseline half a note size above the bottom.
		return rightOfChart() - getTextWidth(xAxisNote, axisNoteTextSize)
				- (axisNoteTextSize / 2);
	}

	/*
	 * Utility methods
	 */
	private int getTextWidth(String text, int textSize) {
		Paint lPaint = new Paint();
		lPaint.setTextSize(textSize);
		int count = text.length();
		float[] lWidths = new float[count];
		lPaint.getTextWidths(text, lWidths);
		int lTextWidth = 0;
		for (int i = 0; i < count; i++) {
			// The int += drops each fraction as it goes: three characters of 10.6 give 10, 20,
			// then 30 rather than 31.8.
			lTextWidth += lWidths[i];
		}
		return lTextWidth;
	}
}
