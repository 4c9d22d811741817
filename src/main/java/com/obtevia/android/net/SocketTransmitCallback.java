package com.obtevia.android.net;

/**
 * Receives the bytes a SocketWriter reads from its peer, len bytes at a time.
 */
public interface SocketTransmitCallback
{
	public boolean onDataArrived( int len, byte[] bytes );

	public Boolean isCanceled();

	public void setCanceled( Boolean bool );

	public void onErrorOccured();
}
