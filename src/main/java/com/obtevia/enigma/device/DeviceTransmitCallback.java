package com.obtevia.enigma.device;

/**
 * Receives the outcome of one exchange with the device. onInCompleted means the exchange ran to
 * its end but found a difference (a verify that did not match).
 */
public interface DeviceTransmitCallback {

	public void onCompleted(AbstractDeviceTransmit transmit);

	public void onInCompleted(AbstractDeviceTransmit transmit);

	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

	public void onStatus(AbstractDeviceTransmit transmit, int percent);

	public void onIgnoreMode(AbstractDeviceTransmit transmit);

	public void onShutdown(AbstractDeviceTransmit transmit, boolean byTimeout);
}
