package com.obtevia.enigma.model;

import com.obtevia.android.opengl.PeakMeter;

/**
 * Scale of the throttle position meter: 0 to 100 %, in four parts, labelled every 50 %.
 */
public class ThrottlePositionMeterParams implements PeakMeter.Params {

	@Override
	public int getScale() {
		return 4;
	}

	@Override
	public String getScaleText(int scale) {
		return String.valueOf(scale);
	}

	@Override
	public int scaleTextInterval() {
		return 50;
	}

	@Override
	public int getMinValue() {
		return 0;
	}

	@Override
	public int getMaxValue() {
		return 100;
	}
}
