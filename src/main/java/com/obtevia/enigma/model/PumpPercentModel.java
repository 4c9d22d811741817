package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpPercentData;

/**
 * Chart of the accel pump percents against engine speed, one point per PumpPercentData. The chart
 * edits the given array itself, so a changed point is a changed percent.
 */
public class PumpPercentModel implements ChartModel {

	private static final int Y_MAX = 100;
	private static final int Y_MIN = 0;
	private static final int Y_SCALE = 20;

	private PumpPercentData[] datas;

	public PumpPercentModel(PumpPercentData[] datas) {
		this.datas = datas;
	}

	/**
	 * Largest percent that can be entered.
	 */
	public static int getYMax() {
		return Y_MAX;
	}

	@Override
	public int getYScaleCount() {
		return (Y_MAX - Y_MIN) / Y_SCALE + 1;
	}

	@Override
	public Object getYScaleTitle(int index) {
		return String.valueOf(getYWithIndex(index));
	}

	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public Object getXScaleTitle(int index) {
		// Engine speed in thousands of rpm, so 3000 is shown as "3".
		return String.valueOf(datas[index].engineSpeed / 1000);
	}

	@Override
	public int getX(int index) {
		return datas[index].engineSpeed;
	}

	@Override
	public int getYWithX(int x) {
		return datas[x].percent;
	}

	@Override
	public int getYWithIndex(int index) {
		return Y_MIN + index * Y_SCALE;
	}

	/**
	 * Callers pass the new percent first and the point's index second.
	 */
	@Override
	public void setYWithX(int y, int x) {
		datas[x].percent = y;
	}
}
