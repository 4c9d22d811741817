package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;

/**
 * Closes the session on the device's socket number with "q"; the device does not reply.
 */
public class RequestDisconnection extends AbstractDeviceTransmit {

	static final String REQUEST_DISCONNECT = "q";

	public RequestDisconnection(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	@Override
	public boolean start() {
		return write(REQUEST_DISCONNECT + connectionSocketNo);
	}

	@Override
	public void onDataArrived(String received) {
	}
}
