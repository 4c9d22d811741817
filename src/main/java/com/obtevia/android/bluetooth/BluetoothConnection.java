package com.obtevia.android.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketTransmitCallback;
import com.obtevia.android.net.SocketWriter;
import com.obtevia.enigma.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth side of the app: the adapter's state, the paired and discovered devices, and one
 * serial-port (RFCOMM) link to a device. The link is opened and read on its own thread; the bytes
 * it reads go to the transmit callback, and the steps of opening it go to the connect callback,
 * both on the main thread.
 */
@SuppressLint("MissingPermission")
public class BluetoothConnection implements SocketWriter
{
	private static final String LOG_TAG = "BluetoothConnection";

	static final UUID SERIAL_PORT_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	private final Context context;
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler( Looper.getMainLooper() );

	private BluetoothCallback callback;
	private SocketConnectCallback connectCallback;
	private volatile SocketTransmitCallback transmitCallback;

	/**
	 * The open link; null while closed. Each connect draws a new generation, so a link that a
	 * later connect or disconnect replaced reports nothing more.
	 */
	private volatile BluetoothSocket socket;
	private OutputStream outputStream;
	private Thread linkThread;
	private volatile int generation = 0;
	private boolean discovering = false;

	public BluetoothConnection( Context context )
	{
		this.context = context;
		BluetoothManager manager = (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE );
		adapter = manager != null ? manager.getAdapter() : null;
	}

	public void setCallback( BluetoothCallback callback )
	{
		this.callback = callback;
	}

	public void setConnectCallback( SocketConnectCallback connectCallback )
	{
		this.connectCallback = connectCallback;
	}

	@Override
	public void setTrasmitCallback( SocketTransmitCallback callback )
	{
		this.transmitCallback = callback;
	}

	public boolean isAvailable()
	{
		return adapter != null;
	}

	public boolean isEnabled()
	{
		return adapter != null && adapter.isEnabled();
	}

	public boolean isOpened()
	{
		return socket != null;
	}

	/**
	 * False when the device has no Bluetooth. With the adapter off, it asks the user to switch it
	 * on and reports the change through onChangeBluetoothState; with it on, it starts a discovery
	 * whose finds come through onDiscovered.
	 */
	public boolean enableDevice()
	{
		if ( callback != null ) callback.onCheckAvailability( isAvailable() );
		if ( !isAvailable() ) return false;

		if ( adapter.isEnabled() ) {
			startDiscovery();
		} else {
			context.getApplicationContext().registerReceiver( stateReceiver,
					new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
			Intent intent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
			if ( !( context instanceof Activity ) ) intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( intent );
		}
		return true;
	}

	public Set<BluetoothDevice> getPairedDevices()
	{
		if ( adapter == null ) return new HashSet<BluetoothDevice>();
		return adapter.getBondedDevices();
	}

	public boolean isPairedDevice( BluetoothDevice device )
	{
		return device != null && getPairedDevices().contains( device );
	}

	public BluetoothDevice getDevice( String address )
	{
		return adapter.getRemoteDevice( address );
	}

	private void startDiscovery()
	{
		if ( !discovering ) {
			IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
			filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
			context.getApplicationContext().registerReceiver( discoveryReceiver, filter );
			discovering = true;
		}
		if ( callback != null ) callback.onDiscoveryStarting();
		adapter.startDiscovery();
	}

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context c, Intent intent )
		{
			if ( BluetoothDevice.ACTION_FOUND.equals( intent.getAction() ) ) {
				BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				if ( device != null && callback != null ) callback.onDiscovered( device );
			} else if ( discovering ) {
				discovering = false;
				context.getApplicationContext().unregisterReceiver( this );
			}
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context c, Intent intent )
		{
			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
			if ( state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF ) {
				context.getApplicationContext().unregisterReceiver( this );
				if ( callback != null ) callback.onChangeBluetoothState( state == BluetoothAdapter.STATE_ON );
			}
		}
	};

	/**
	 * Closes any link, then opens one to the device on a new thread, which goes on to read it
	 * until it is closed. A failure to open comes back through onFailedToOpenConnection; a link
	 * lost while open goes to the transmit callback's onErrorOccured.
	 */
	public void connect( final BluetoothDevice device )
	{
		disconnect();
		if ( connectCallback != null ) connectCallback.onConnecting();
		final int myGeneration;
		synchronized ( this ) {
			myGeneration = ++generation;
		}
		linkThread = new Thread( new Runnable() {
			@Override
			public void run()
			{
				BluetoothSocket s;
				InputStream in;
				try {
					if ( adapter.isDiscovering() ) adapter.cancelDiscovery();
					s = device.createRfcommSocketToServiceRecord( SERIAL_PORT_UUID );
					s.connect();
					in = s.getInputStream();
					synchronized ( BluetoothConnection.this ) {
						if ( myGeneration != generation ) {
							s.close();
							return;
						}
						outputStream = s.getOutputStream();
						socket = s;
					}
				} catch ( IOException | RuntimeException e ) {
					Logger.e( LOG_TAG, "failed to open the link", e );
					post( myGeneration, new Runnable() {
						@Override
						public void run()
						{
							if ( connectCallback != null ) connectCallback.onFailedToOpenConnection();
						}
					} );
					return;
				}
				post( myGeneration, new Runnable() {
					@Override
					public void run()
					{
						if ( connectCallback != null ) {
							connectCallback.onOpenConnection();
							connectCallback.onConnected( true );
						}
					}
				} );
				read( s, in, myGeneration );
			}
		}, LOG_TAG );
		linkThread.start();
	}

	private void read( BluetoothSocket s, InputStream in, int myGeneration )
	{
		byte[] buffer = new byte[1024];
		while ( true ) {
			int len;
			try {
				len = in.read( buffer );
				if ( len < 0 ) throw new IOException( "link closed by the device" );
			} catch ( IOException e ) {
				if ( socket == s ) {
					Logger.e( LOG_TAG, "link lost", e );
					disconnect();
					handler.post( new Runnable() {
						@Override
						public void run()
						{
							SocketTransmitCallback cb = transmitCallback;
							if ( cb != null ) cb.onErrorOccured();
						}
					} );
				}
				return;
			}
			final byte[] bytes = Arrays.copyOf( buffer, len );
			post( myGeneration, new Runnable() {
				@Override
				public void run()
				{
					SocketTransmitCallback cb = transmitCallback;
					if ( cb != null && !cb.isCanceled() ) cb.onDataArrived( bytes.length, bytes );
				}
			} );
		}
	}

	/**
	 * Runs the task on the main thread unless a later connect or disconnect came first.
	 */
	private void post( final int myGeneration, final Runnable task )
	{
		handler.post( new Runnable() {
			@Override
			public void run()
			{
				if ( myGeneration == generation ) task.run();
			}
		} );
	}

	public void disconnect()
	{
		BluetoothSocket s;
		synchronized ( this ) {
			generation++;
			s = socket;
			socket = null;
			outputStream = null;
		}
		if ( s != null ) {
			try {
				s.close();
			} catch ( IOException e ) {
				Logger.e( LOG_TAG, "failed to close the link", e );
			}
		}
		// A read blocked on the stream ends with the close; the interrupt ends one that does not.
		if ( linkThread != null ) {
			linkThread.interrupt();
			linkThread = null;
		}
	}

	@Override
	public synchronized boolean write( byte[] bytes )
	{
		if ( outputStream == null ) return false;
		try {
			outputStream.write( bytes );
			outputStream.flush();
			return true;
		} catch ( IOException e ) {
			Logger.e( LOG_TAG, "failed to write", e );
			return false;
		}
	}
}
