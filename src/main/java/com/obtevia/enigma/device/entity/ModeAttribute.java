package com.obtevia.enigma.device.entity;

/**
 * The spark mode of the device: the mode it runs in now, the mode stored in its EEPROM (used
 * from the next start) and the mode a write asks for. 0 is easy, 1 is pro.
 */
public class ModeAttribute {

	static final int PRO_MODE = 1;

	public int nowMode;
	public int eepromMode;
	public int changeMode;

	public boolean isNowProMode() {
		return nowMode == PRO_MODE;
	}

	public boolean isEepromProMode() {
		return eepromMode == PRO_MODE;
	}
}
