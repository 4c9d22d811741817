package com.obtevia.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Reports the adapter's availability and state changes, and the devices a discovery finds.
 */
public interface BluetoothCallback
{
	public void onCheckAvailability( boolean available );

	public void onChangeBluetoothState( boolean enabled );

	public void onDiscoveryStarting();

	public void onDiscovered( BluetoothDevice device );
}
