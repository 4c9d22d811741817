/*
 * FrameLayout overlay that outlines a list of rectangles and one active rectangle over its
 * children. Callers add rectangles, mark one active, and clear both together. On each draw, every
 * stored rectangle is stroked in a fixed blue, with corner dots when drag points are on, but only
 * if drag selection was enabled at construction. The active rectangle, when set, is stroked in its
 * own settable color.
 */
package com.obtevia.android.widget.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends FrameLayout {
	private List<Rect> rects = new ArrayList<Rect>();
	private boolean hasDragPoint = false;
	/**
	 * Null means no active outline is drawn, and clearRects resets it to null.
	 */
	private Rect activeRect = null;
	private int activceCellColor = Color.argb(255, 0x00, 0x33, 0xCC);
	private boolean canSelectByDrag;

	public DrawView(Context context, boolean canSelectByDrag) {
		super(context);
		this.canSelectByDrag = canSelectByDrag;
		// A FrameLayout skips onDraw unless told otherwise, and the outlines are drawn there.
		setWillNotDraw(false);
	}

	public void addRect(Rect rect) {
		rects.add(rect);
	}

	public void setActiveRect(Rect rect) {
		activeRect = rect;
	}

	public void clearRects() {
		rects.clear();
		activeRect = null;
	}

	public void setHasDragPoint(boolean hasDragPoint) {
		this.hasDragPoint = hasDragPoint;
	}

	public void setActivceCellColor(int activceCellColor) {
		this.activceCellColor = activceCellColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.setBackgroundColor(Color.TRANSPARENT);
		if (canSelectByDrag) {
			for (Rect rect : rects) {
				drawRect(rect, canvas);
			}
		}
		// The active outline is drawn after the list, so its 6 px stroke lies over any 5 px
		// outline of the same rectangle.
		drawActiveRect(activeRect, canvas);
	}

	private void drawRect(Rect rect, Canvas canvas) {
		Paint paint = new Paint();
		if (canSelectByDrag) {
			paint.setColor(Color.argb(255, 0x00, 0x33, 0xCC));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			canvas.drawRect(rect, paint);
			if (hasDragPoint) {
				paint.setStyle(Paint.Style.FILL);
				// The dots mark the top-left and bottom-right corners with radius 6.
				canvas.drawCircle(rect.left, rect.top, 6, paint);
				canvas.drawCircle(rect.right, rect.bottom, 6, paint);
			}
		}
	}

	private void drawActiveRect(Rect activeRect, Canvas canvas) {
		if (activeRect != null) {
			Paint paint = new Paint();
			paint.setColor(activceCellColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
			canvas.drawRect(activeRect, paint);
		}
	}
}
