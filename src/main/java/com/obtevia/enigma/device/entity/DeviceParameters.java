/*
 * Holds sixteen integer device parameters by index, serving both the generic DeviceData index
 * access and named getters and setters for the known slots, with slot 0 used as a bit field of two
 * limiter flags. Static helpers check the rev and pit-in limits against fixed inclusive ranges,
 * and getEEpromAddress maps a slot index to a four-digit hex address. Dwell and byte-block access
 * are empty, the read and write hooks do nothing, and verification always passes.
 */
package com.obtevia.enigma.device.entity;

public class DeviceParameters implements DeviceData {

	/**
	 * Slots 13 and 14 have no named constant and are reached only by index.
	 */
	private static final int COUNT = 16;

	private static final int IDX_LIMITER_CUT = 0;
	private static final int IDX_REV_LIMIT = 1;
	private static final int IDX_TPS_LOW = 2;
	private static final int IDX_TPS_HIGH = 3;
	private static final int IDX_PIT_IN_LIMIT = 7;
	private static final int IDX_MAP = 8;
	private static final int IDX_IDLE_ADJUST = 9;
	private static final int IDX_VVA_SWITCH = 10;
	private static final int IDX_LOOPBACK_SWITCH = 11;
	private static final int IDX_CLOSEDLOOP_ADJUST = 12;
	private static final int IDX_COOLING_FAN_TEMP = 15;
    private static final int IDX_SUBFULLSWRPM = 4;
    private static final int IDX_SUBFULLSWHIS = 5;
    private static final int IDX_NOREVLIMITHIS = 6;


	/**
	 * Slots start as null; getValueWithIndex reports unset slots as 0, but the named getters and
	 * flag setters unbox directly and need the slot set first.
	 */
	private Integer[] parameters;

	public DeviceParameters() {
		super();
		parameters = new Integer[COUNT];
	}

	public static boolean isValidRevLimit(int value) {
		return isValidRevLimit(value, maxRevLimit(), minRevLimit());
	}

	/**
	 * Inclusive bounds: with the defaults, 5000 and 14000 pass and 14001 does not.
	 */
	public static boolean isValidRevLimit(int value, int max, int min) {
		if (value > max) {
			return false;
		}
		if (value < min) {
			return false;
		}
		return true;
	}

	public static int maxRevLimit() {
		return 14000;
	}

	public static int minRevLimit() {
		return 5000;
	}

	public static boolean isValidPitInLimit(int value) {
		return isValidPitInLimit(value, maxPitInLimit(), minPitInLimit());
	}

	/**
	 * Inclusive as well: 4000 to 9000 pass.
	 */
	public static boolean isValidPitInLimit(int value, int max, int min) {
		if (value > max) {
			return false;
		}
		if (value < min) {
			return false;
		}
		return true;
	}

	public static int maxPitInLimit() {
		return 9000;
	}

	public static int minPitInLimit() {
		return 4000;
	}

	@Override
	public void setValueWithIndex(Integer val, int idx) {
		parameters[idx] = val;
	}

	@Override
	public Integer getValueWithIndex(int idx) {
		Integer result = parameters[idx];
		return result != null ? result : 0;
	}

	/**
	 * No dwell values here: reads give 0 and writes are dropped.
	 */
	@Override
	public Integer getDwellValueWithIndex(int idx) {
		return 0;
	}

	@Override
	public void setDwellValueWithIndex(Integer val, int idx) {
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public int getDwellCount() {
		return 0;
	}

	public int getRevLimit() {
		return parameters[IDX_REV_LIMIT];
	}

	public void setRevLimit(int limit) {
		this.parameters[IDX_REV_LIMIT] = limit;
	}

	/**
	 * 0x01 is limiter cut and 0x02 is the pit-in limiter; a value of 3 sets both.
	 */
	public boolean isLimiterCut() {
		return (parameters[IDX_LIMITER_CUT] & 0x01) != 0;
	}

	public void setLimiterCut(boolean limiterCut) {

		// Only bit 0x01 changes: clearing turns 3 into 2.
		if (limiterCut) {
			parameters[IDX_LIMITER_CUT] |= 0x01;
		} else {
			parameters[IDX_LIMITER_CUT] &= ~0x01;
		}
	}

	public int getTpsLow() {
		return parameters[IDX_TPS_LOW];
	}

	public void setTpsLow(int limit) {
		this.parameters[IDX_TPS_LOW] = limit;
	}

	public int getTpsHigh() {
		// A stored 0 is reported as 0xfff (4095).
		if (parameters[IDX_TPS_HIGH] == 0) {
			return 0xfff;
		}
		return parameters[IDX_TPS_HIGH];
	}

	public void setTpsHigh(int limit) {
		this.parameters[IDX_TPS_HIGH] = limit;
	}

	public boolean isPitInLimitter() {
		return (parameters[IDX_LIMITER_CUT] & 0x02) != 0;
	}

	public void setPitInLimitter(boolean pitInLimitter) {

		if (pitInLimitter) {
			parameters[IDX_LIMITER_CUT] |= 0x02;
		} else {
			parameters[IDX_LIMITER_CUT] &= ~0x02;
		}
	}

	public int getPitInLimit() {
		return parameters[IDX_PIT_IN_LIMIT];
	}

	public void setPitInLimit(int limit) {
		this.parameters[IDX_PIT_IN_LIMIT] = limit;
	}

	public int getMap() {
		return parameters[IDX_MAP];
	}

	public void setMap(int val) {
		this.parameters[IDX_MAP] = val;
	}

	public int getIdleAdjust() {
		return parameters[IDX_IDLE_ADJUST];
	}

	public void setIdleAdjust(int val) {
		this.parameters[IDX_IDLE_ADJUST] = val;
	}

	public int getVVASwitch() {
		return parameters[IDX_VVA_SWITCH];
	}

	public void setVVASwitch(int val) {
		this.parameters[IDX_VVA_SWITCH] = val;
	}

	public int getLoopbackSwitch() {
		return parameters[IDX_LOOPBACK_SWITCH];
	}

	public void setLoopbackSwitch(int val) {
		this.parameters[IDX_LOOPBACK_SWITCH] = val;
	}

	public int getClosedLoopAdjust() {
		return parameters[IDX_CLOSEDLOOP_ADJUST];
	}

	public void setClosedLoopAdjust(int val) {
		this.parameters[IDX_CLOSEDLOOP_ADJUST] = val;
	}

    public int getCoolingFanTemp() {
        return parameters[IDX_COOLING_FAN_TEMP];
    }

    public void setCoolingFanTemp(int val) {
        this.parameters[IDX_COOLING_FAN_TEMP] = val;
    }

    public void setSubFullSWRpm(int val) {
        this.parameters[IDX_SUBFULLSWRPM] = val;
    }

    public void setSubFullSWHis(int val) {
        this.parameters[IDX_SUBFULLSWHIS] = val;
    }

    public void setNoRevLimitHis(int val) {
        this.parameters[IDX_NOREVLIMITHIS] = val;
    }

	/**
	 * No byte block here: the count is 0, reads are empty and writes are ignored.
	 */
	@Override
	public int getByteDataCount() {
		return 0;
	}

	@Override
	public byte[] getByteValueWithOffset(int offset, int len) {
		return new byte[0];
	}

	@Override
	public void setByteValueWithOffset(byte[] source, int offset, int len) {
	}

	@Override
	public String getEEpromAddress(int idx) {
		// Addresses start at 8192 (0x2000), so idx 15 gives 200F.
		return to4HexString(idx + 8192);
	}

	protected String to4HexString(int offset) {
		// The cast keeps the low 16 bits, so 0x12345 prints as 2345; %04x pads to four digits
		// before upper-casing.
		short s = (short)offset;
		return String.format("%1$04x", s).toUpperCase();
	}

	/**
	 * Reading and writing need no conversion for these values, so these hooks are empty.
	 */
	public void afterReadingFromDevice() {
	}

	public void prepareWritingToDevice() {
	}

	public void prepareVerifyingToDevice() {
	}

	public boolean afterVerifyingFromDevice() {
		return true;
	}

	public String getDeviceSavedTime() {
		return "";
	}
}
