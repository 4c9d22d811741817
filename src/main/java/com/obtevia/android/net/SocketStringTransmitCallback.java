package com.obtevia.android.net;

/**
 * Receives one whole reply, without its end marker, from a SocketStringTransmit.
 */
public interface SocketStringTransmitCallback
{
	public void onDataArrived( String received );

	public void onErrorOccured();
}
