package com.obtevia.enigma.model;

import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.enigma.BaseApplication;

/**
 * Scale of the engine speed meter: 0 to the model's maximum rpm, small ticks every 250 rpm,
 * red ones every 500 and 1000, labels in thousands of rpm, and a red zone from the rev limit up.
 */
public class EngineSpeedMeterParams implements AnalogMeter.Params {

	private final int maxValue;
	private Integer redZoneValue;

	public EngineSpeedMeterParams(BaseApplication application) {
		maxValue = application.maxEngineRPM();
	}

	public void setRedZoneValue(int value) {
		redZoneValue = value;
	}

	@Override
	public int getMinValue() {
		return 0;
	}

	@Override
	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public int getScale() {
		return 250;
	}

	@Override
	public int getMediumScale() {
		return 500;
	}

	@Override
	public int getLargeScale() {
		return 1000;
	}

	@Override
	public String getScaleText(int scale) {
		return String.valueOf(scale / 1000);
	}

	@Override
	public Integer getRedZoneValue() {
		return redZoneValue;
	}

	@Override
	public int scaleTextInterval() {
		return 1000;
	}
}
