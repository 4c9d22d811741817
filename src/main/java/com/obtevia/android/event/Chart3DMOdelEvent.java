package com.obtevia.android.event;

import java.util.EventObject;

/**
 * Tells that a Chart3DModel changed; the source is the model.
 */
public class Chart3DMOdelEvent extends EventObject
{
	public Chart3DMOdelEvent( Object source )
	{
		super( source );
	}
}
