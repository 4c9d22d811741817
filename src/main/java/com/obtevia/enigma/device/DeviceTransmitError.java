package com.obtevia.enigma.device;

/**
 * Why an exchange failed: 1 input/output, 2 protocol, 3 password, 4 socket in use, 5 model,
 * 6 version, 7 read address, 8 read length, 9 read verify, 10 verify, 11 checksum.
 */
public class DeviceTransmitError {

	private final int errorType;

	public DeviceTransmitError(int errorType) {
		this.errorType = errorType;
	}

	public int getErrorType() {
		return errorType;
	}
}
