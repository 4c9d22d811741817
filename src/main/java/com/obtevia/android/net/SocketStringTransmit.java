package com.obtevia.android.net;

/**
 * Collects the incoming bytes of one reply as a string until the end marker arrives.
 */
public class SocketStringTransmit implements SocketTransmitCallback
{
	String endWith = "\n";
	StringBuffer response = new StringBuffer();
	private SocketStringTransmitCallback callback;
	SocketWriter writer;
	private Boolean canceled = false;
	private boolean arrivedCompleted = false;

	public SocketStringTransmit( SocketWriter writer)
	{
		this.writer = writer;
		writer.setTrasmitCallback( this );
	}

	public SocketStringTransmit( SocketWriter writer, SocketStringTransmitCallback callback )
	{
		this(writer);
		this.setCallback(callback);
	}

	public boolean write( String str )
	{
		// Each write starts a new reply, so earlier data and the completed flag are reset first.
		response = new StringBuffer();
		arrivedCompleted = false;
		return writer.write( str.getBytes() );
	}

	public void setCallback( SocketStringTransmitCallback callback )
	{
		this.callback  = callback;
	}

    /**
     * Returns null until a reply with the end marker has arrived.
     */
    public String read()
	{
		if(arrivedCompleted)
		{
			return response.toString();
		}
		return null;
	}
	
	public boolean isArrivedCompleted()
	{
		return arrivedCompleted;
	}

	@Override
	public boolean onDataArrived( int len , byte[] bytes )
	{
		// Only the first len bytes of the buffer hold data from this read; they are decoded as
		// bytes, since a multibyte character makes the text shorter than len.
		String str = new String(bytes, 0, len);
		if( str.contains(endWith)  )
		{
			response.append(str.substring(0,str.indexOf(endWith)));
			arrivedCompleted = true;
			if(callback != null )
			{
				// With one marker, the whole reply collected before it is passed on. With several,
				// the text between the first and last marker is passed on instead.
				if( str.indexOf(endWith) == str.lastIndexOf(endWith) )
				{
					callback.onDataArrived(response.toString());
				}
				else
				{
					callback.onDataArrived( str.substring( str.indexOf( endWith)+1 , str.lastIndexOf(endWith) ));
				}
			}
			// Returning true reports that the reply is complete.
			return true;
		}
		else
		{
			response.append( str );
		}
		return false;
	}

	@Override
	public Boolean isCanceled() {
		synchronized (this) {
			return canceled;
		}
	}

	@Override
	public void setCanceled(Boolean bool)
	{
		synchronized (this)
		{
			canceled = bool;
		}
	}

	@Override
	public void onErrorOccured()
	{
		if(callback != null )
		{
			callback.onErrorOccured();
		}
	}

}
