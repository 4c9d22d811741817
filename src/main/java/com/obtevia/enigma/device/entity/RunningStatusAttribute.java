package com.obtevia.enigma.device.entity;

/**
 * One running status of the engine as the device reports it: the status bits, engine speed
 * (rpm), throttle position (%) and the raw A/D values.
 */
public class RunningStatusAttribute {

	private static final int BIT_ENGINE_RUN = 0x01;
	private static final int BIT_REV_LIMIT = 0x02;
	private static final int BIT_IGNITION_SIGN = 0x04;
	private static final int BIT_INJECTION_SIGN = 0x08;

	public int runningStatus;
	public int engineSpeed;
	public int throttlePosition;
	public int tpsAnalog;
	public int resAnalog;
	public int injiAnalog;
	public int revLimitValue;
	public int tempAnalog;

	public boolean engineRun() {
		return (runningStatus & BIT_ENGINE_RUN) != 0;
	}

	public boolean revLimitSwitch() {
		return (runningStatus & BIT_REV_LIMIT) != 0;
	}

	public boolean ignitionSignOn() {
		return (runningStatus & BIT_IGNITION_SIGN) != 0;
	}

	public boolean injectionSignOn() {
		return (runningStatus & BIT_INJECTION_SIGN) != 0;
	}

	/**
	 * Engine speed rounded to the nearest 500 rpm column of the maps.
	 */
	public int getScaledEngineSpeed() {
		return round(engineSpeed, 500);
	}

	/**
	 * Engine speed rounded to the nearest 250 rpm column.
	 */
	public int getScaledEngineSpeed250() {
		return round(engineSpeed, 250);
	}

	/**
	 * Throttle position rounded to the nearest 5 % row of the maps.
	 */
	public int getScaledThrottlePosition() {
		return round(throttlePosition, 5);
	}

	private static int round(int value, int step) {
		return (value + step / 2) / step * step;
	}
}
