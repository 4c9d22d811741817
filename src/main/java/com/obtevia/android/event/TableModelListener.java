package com.obtevia.android.event;

import java.util.EventListener;

/**
 * Notified when a cell of a TableModel changes, or when its running cell moves.
 */
public interface TableModelListener extends EventListener
{
	public void tableChanged( TableModelEvent e );
}
