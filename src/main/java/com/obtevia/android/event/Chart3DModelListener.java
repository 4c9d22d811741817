package com.obtevia.android.event;

import java.util.EventListener;

/**
 * Notified when the values of a Chart3DModel have changed and the chart needs rebuilding.
 */
public interface Chart3DModelListener extends EventListener
{
	public void chartModelChanged( Chart3DMOdelEvent e );
}
