/*
 * Keeps a 512-byte header of six fixed-width text fields as hex text, two characters per header
 * byte, in a 1024-byte buffer. toBytes encodes the public string fields into the buffer and
 * fromBytes decodes them, while getBytes and setBytes move raw hex slices in and out. Offsets and
 * lengths are counted in header bytes and are doubled to index the buffer, and the bytes are
 * stored with each adjacent pair swapped.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class DeviceDataProperty {

	private static final int LENGTH_VERSION = 32;
	private static final int LENGTH_MODEL_NAME = 32;
	private static final int LENGTH_SAVED_TIME = 32;
	private static final int LENGTH_DATA_TYPE = 32;
	private static final int LENGTH_TITLE = 128;
	private static final int LENGTH_COMMENT = 256;

	/**
	 * 32*4+128+256 = 512; the field offsets come out as 0, 32, 64, 96, 128 and 256.
	 */
	private static final int LENGTH = LENGTH_VERSION + LENGTH_MODEL_NAME
			+ LENGTH_SAVED_TIME + LENGTH_DATA_TYPE + LENGTH_TITLE
			+ LENGTH_COMMENT;

	private static final int OFFSET_VERSION = 0;
	private static final int OFFSET_MODEL_NAME = OFFSET_VERSION
			+ LENGTH_VERSION;
	private static final int OFFSET_SAVED_TIME = OFFSET_MODEL_NAME
			+ LENGTH_MODEL_NAME;
	private static final int OFFSET_DATA_TYPE = OFFSET_SAVED_TIME
			+ LENGTH_SAVED_TIME;
	private static final int OFFSET_TITLE = OFFSET_DATA_TYPE + LENGTH_DATA_TYPE;
	private static final int OFFSET_COMMENT = OFFSET_TITLE + LENGTH_TITLE;

	private byte[] bytes;
	private byte[] slicedBytes;

	public String version;
	public String modelName;
	public String savedTime;
	public String dataType;
	public String title;
	public String comment;

	public DeviceDataProperty() {
		bytes = new byte[LENGTH * 2];
	}

	/**
	 * Returns a reused buffer that only grows, so it may be longer than length*2 and is
	 * overwritten by the next call. For example, offset 500 with length 20 copies the last 24
	 * buffer bytes and fills bytes 24 to 39 with a filler pair.
	 */
	public byte[] getBytes(int offset, int length) {
		Logger.v("DeviceDataProperty", "Start offset= " + offset + " length= "
				+ length);
		if (slicedBytes == null || slicedBytes.length < length * 2)
			slicedBytes = new byte[length * 2];

		System.arraycopy(bytes, offset * 2
				, slicedBytes, 0, (offset + length)*2 > bytes.length ? bytes.length - offset*2 : length*2);
		if ((offset + length)*2 > bytes.length) {
			for (int i = bytes.length - offset*2; i < length*2; i=i+2) {
				slicedBytes[i] = (byte)0x32;
				slicedBytes[i+1] = (byte)0x30;
			}
		}
		
		return slicedBytes;
	}

	public void setBytes(byte[] source, int offset, int length) {

		if (length > source.length)
			length = source.length;

		// source must be hex text laid out like the buffer; the copy stops at the buffer end.
		// Follow with fromBytes to refresh the string fields.
		System.arraycopy(source, 0, bytes, offset * 2,
				(offset + length) * 2 > bytes.length ? bytes.length - offset * 2
						: length * 2);
	}

	public void fromBytes() {

		version = getStringFromBytes(OFFSET_VERSION, LENGTH_VERSION);
		modelName = getStringFromBytes(OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
		savedTime = getStringFromBytes(OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
		dataType = getStringFromBytes(OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
		title = getStringFromBytes(OFFSET_TITLE, LENGTH_TITLE);
		comment = getStringFromBytes(OFFSET_COMMENT, LENGTH_COMMENT);

	}

	public void toBytes() {

		setBytesFromString(version, OFFSET_VERSION, LENGTH_VERSION);
		setBytesFromString(modelName, OFFSET_MODEL_NAME, LENGTH_MODEL_NAME);
		setBytesFromString(savedTime, OFFSET_SAVED_TIME, LENGTH_SAVED_TIME);
		setBytesFromString(dataType, OFFSET_DATA_TYPE, LENGTH_DATA_TYPE);
		setBytesFromString(title, OFFSET_TITLE, LENGTH_TITLE);
		setBytesFromString(comment, OFFSET_COMMENT, LENGTH_COMMENT);
	}

	private void setBytesFromString(String src, int offset, int length) {

		byte[] encoded = null;

		if (src == null)
			src = "";

		encoded = stringToBytes(src, length);

		for (int i = 0; i < encoded.length; i++) {

			// toHexString gives ffffffxx for a negative byte, so only the last two characters are
			// copied; leftPad turns a into 0a.
			String hex = Integer.toHexString(encoded[i]);
			hex = StringUtils.leftPad(hex, 2, '0');

			byte[] hexBytes = hex.getBytes();

			if ((offset + i)*2 > bytes.length - 2)
				break;

			System.arraycopy(hexBytes, hexBytes.length - 2, bytes, (offset + i) * 2, 2);
		}
	}

	private String getStringFromBytes(int offset, int length) {
		byte[] hexBytes = new byte[length*2];
		System.arraycopy(bytes, offset*2, hexBytes, 0, length*2);
		byte target[] = new byte[length];
		// Each pass decodes four hex characters into two bytes, so i steps by two; ffff is
		// replaced by the same filler that a parse error writes.
		for (int i = 0; i < length; i = i + 2){
			byte[] value = { hexBytes[(i * 2)], hexBytes[(i * 2) + 1], hexBytes[(i * 2) + 2], hexBytes[(i * 2) + 3]};
			String hexText = "";
			try {
				hexText = new String(value, "UTF-8");
				if ("ffff".equalsIgnoreCase(hexText)) {
					hexText = "2020";
				}
				target[i] = (byte)Integer.parseInt(hexText.substring(0, 2), 16);
				target[i+1] = (byte)Integer.parseInt(hexText.substring(2, 4), 16);
			} catch (UnsupportedEncodingException e) {

			} catch (NumberFormatException e) {
				Logger.e("DeviceDataProperty", "format error - offset/length/s - " + offset + "/" + length + "/" + hexText);
				target[i] = (byte)Integer.parseInt("20", 16);
				target[i+1] = (byte)Integer.parseInt("2020".substring(2, 4), 16);
			}

		}
		// Undoes the swap from stringToBytes; the trim in bytesToString then drops the space
		// padding.
		target = swapBytes(target);
		return bytesToString(target);
	}

	private byte[] stringToBytes(String src, int length) {
		byte[] result = null;
		// Pads to the field length with spaces but does not cut longer input.
		src = StringUtils.rightPad(src, length, ' ');

		try {
			result = src.getBytes("UTF-8");
			result = swapBytes(result);

			return result;

		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	private String bytesToString(byte[] src) {
		String result = "";

		try {
			result = new String(src, "UTF-8");
			result = StringUtils.trim(result);

			return result;

		} catch (UnsupportedEncodingException e) {
			return result;
		}
	}

	protected byte[] swapBytes(byte[] src) {
		byte[] swapped = new byte[src.length];

		// For example, [1,2,3,4] becomes [2,1,4,3]; for an odd length the last slot stays 0.
		for (int i = 0; i < src.length - 1; i = i + 2) {
			swapped[i] = src[i + 1];
			swapped[i + 1] = src[i];
		}

		return swapped;
	}

	/**
	 * Counted in header bytes; the hex buffer is twice this.
	 */
	public int length() {
		return LENGTH;
	}

}
