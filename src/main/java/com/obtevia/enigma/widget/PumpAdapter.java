package com.obtevia.enigma.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Base of the grid adapters that edit one value per cell. Subclasses inflate layoutId for each
 * cell and hand the first cell to setLayoutSize, whose measured size getWidth and getHeight then
 * report so the screen can work out the grid's columns and height.
 */
public class PumpAdapter<T> extends ArrayAdapter<T> {

	protected LayoutInflater inflater;
	protected int layoutId;

	private int width = 0;
	private int height = 0;

	public PumpAdapter(Context context, int layoutId, T[] datas) {
		super(context, layoutId, datas);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	/**
	 * Measures the cell at its natural size and keeps that size as the size of every cell.
	 */
	protected void setLayoutSize(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
