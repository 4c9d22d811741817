package com.obtevia.enigma.model;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * Chart of the dwell adjustments (in tenths of a percent) against engine speed, one point per
 * DwellData of the ignition sub map: DwellSettingModel's chart over the dwell adjust range.
 */
public class DwellAdjustModel extends DwellSettingModel {

	/**
	 * The application's dwell adjust range, taken by the latest model built; the edit cells read
	 * it through getYMax and getYMin.
	 */
	private static int yMaxAdjust;
	private static int yMinAdjust;

	public DwellAdjustModel(DwellData[] datas, BaseApplication application) {
		super(datas, application.getMinDwellAdjust(), application.getMaxDwellAdjust());
		yMinAdjust = application.getMinDwellAdjust();
		yMaxAdjust = application.getMaxDwellAdjust();
	}

	public static int getYMax() {
		return yMaxAdjust;
	}

	public static int getYMin() {
		return yMinAdjust;
	}
}
