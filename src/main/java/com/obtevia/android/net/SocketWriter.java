package com.obtevia.android.net;

/**
 * A byte link to a peer: writes go out as they are, and what arrives is handed to the transmit
 * callback.
 */
public interface SocketWriter
{
	public boolean write( byte[] bytes );

	public void setTrasmitCallback( SocketTransmitCallback callback );
}
