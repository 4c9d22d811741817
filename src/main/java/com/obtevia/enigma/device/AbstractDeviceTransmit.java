package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.net.SocketStringTransmitCallback;

/**
 * One exchange with the device over a SocketStringTransmit: start() sends the first command, and
 * each reply comes to onDataArrived, which sends the next one or reports to the callback. A lost
 * link is reported as an input/output error.
 */
public abstract class AbstractDeviceTransmit implements SocketStringTransmitCallback {

	protected SocketStringTransmit transmit;
	protected DeviceTransmitCallback callback;
	protected String connectionSocketNo;
	private boolean canceled = false;

	public AbstractDeviceTransmit(SocketStringTransmit transmit, String socketNo) {
		this(transmit, null, socketNo);
	}

	public AbstractDeviceTransmit(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		this.transmit = transmit;
		this.callback = callback;
		this.connectionSocketNo = socketNo;
		transmit.setCallback(this);
	}

	public abstract boolean start();

	@Override
	public abstract void onDataArrived(String received);

	@Override
	public void onErrorOccured() {
		if (callback != null) {
			callback.onErrored(this, new DeviceTransmitError(1));
		}
	}

	protected boolean write(String command) {
		return transmit.write(command);
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	public synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Four upper-case hex digits of the low 16 bits; -1 gives "FFFF".
	 */
	protected String to4HexString(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/**
	 * The four hex digits at offset as a signed 16-bit value; "FFFF" gives -1.
	 */
	protected int intValueFrom4HexString(String s, int offset) {
		if (s.length() < offset + 4) {
			throw new NumberFormatException("no 4 hex digits at " + offset + " in " + s);
		}
		return (short) Integer.parseInt(s.substring(offset, offset + 4), 16);
	}
}
