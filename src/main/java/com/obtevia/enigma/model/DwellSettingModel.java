package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * Chart of the dwell settings (in tenths of a millisecond) against engine speed, one point per
 * DwellData of the ignition full map. The chart edits the given array itself, so a changed point
 * is a changed dwell value.
 */
public class DwellSettingModel implements ChartModel {

	private static final int Y_SCALE_COUNT = 5;

	/**
	 * The application's dwell setting range, taken by the latest model built; the edit cells read
	 * it through getYMax and getYMin.
	 */
	private static int yMaxSetting;
	private static int yMinSetting;

	private DwellData[] datas;
	private int yMax;
	private int yMin;

	public DwellSettingModel(DwellData[] datas, BaseApplication application) {
		this(datas, application.getMinDwellSetting(), application.getMaxDwellSetting());
		yMinSetting = yMin;
		yMaxSetting = yMax;
	}

	/**
	 * The chart over the range yMin to yMax.
	 */
	protected DwellSettingModel(DwellData[] datas, int yMin, int yMax) {
		this.datas = datas;
		this.yMin = yMin;
		this.yMax = yMax;
	}

	public static int getYMax() {
		return yMaxSetting;
	}

	public static int getYMin() {
		return yMinSetting;
	}

	@Override
	public int getYScaleCount() {
		return Y_SCALE_COUNT;
	}

	@Override
	public Object getYScaleTitle(int index) {
		return String.format("%.1f", getYWithIndex(index) / 10.0f);
	}

	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public Object getXScaleTitle(int index) {
		// Only whole thousands of rpm are labelled, so 3000 is shown as "3" and 3500 not at all.
		int engineSpeed = datas[index].engineSpeed;
		return engineSpeed % 1000 == 0 ? String.valueOf(engineSpeed / 1000) : "";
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
		return yMin + (yMax - yMin) * index / (Y_SCALE_COUNT - 1);
	}

	/**
	 * Callers pass the new value first and the point's index second.
	 */
	@Override
	public void setYWithX(int y, int x) {
		datas[x].percent = y;
	}
}
