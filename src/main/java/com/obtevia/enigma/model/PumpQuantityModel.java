package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * Chart of the accel pump quantities against throttle position, one point per PumpQuantityData.
 * The chart edits the given array itself, so a changed point is a changed quantity.
 */
public class PumpQuantityModel implements ChartModel {

	private static final int Y_MAX = 1000;
	private static final int Y_MIN = 0;
	private static final int Y_SCALE = 200;

	private PumpQuantityData[] datas;

	public PumpQuantityModel(PumpQuantityData[] datas) {
		this.datas = datas;
	}

	/**
	 * Largest quantity that can be entered.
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
		return String.valueOf(datas[index].throttlePosition);
	}

	@Override
	public int getX(int index) {
		return datas[index].throttlePosition;
	}

	@Override
	public int getYWithX(int x) {
		return datas[x].quantity;
	}

	@Override
	public int getYWithIndex(int index) {
		return Y_MIN + index * Y_SCALE;
	}

	/**
	 * Callers pass the new quantity first and the point's index second.
	 */
	@Override
	public void setYWithX(int y, int x) {
		datas[x].quantity = y;
	}
}
