package com.obtevia.android.net;

/**
 * Reports the steps of opening a link: connecting, the socket opened, the link ready for use, or
 * the failure to open it.
 */
public interface SocketConnectCallback
{
	public void onConnecting();

	public void onConnected( boolean isValid );

	public void onOpenConnection();

	public void onFailedToOpenConnection();
}
