package com.obtevia.enigma.device.entity;

/**
 * A block of device memory as the readers, writers and verifyers move it: values and dwell values
 * by index (two bytes each on the device), the header bytes by offset, and the EEPROM address of
 * a byte offset. The before and after hooks run around each transfer.
 */
public interface DeviceData {

	public Integer getValueWithIndex(int index);

	public void setValueWithIndex(Integer value, int index);

	public Integer getDwellValueWithIndex(int index);

	public void setDwellValueWithIndex(Integer value, int index);

	public int getCount();

	public int getDwellCount();

	public int getByteDataCount();

	public byte[] getByteValueWithOffset(int offset, int length);

	public void setByteValueWithOffset(byte[] source, int offset, int length);

	public String getEEpromAddress(int offset);

	public void afterReadingFromDevice();

	public void prepareWritingToDevice();

	public void prepareVerifyingToDevice();

	public boolean afterVerifyingFromDevice();

	public String getDeviceSavedTime();
}
