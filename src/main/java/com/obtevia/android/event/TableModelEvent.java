package com.obtevia.android.event;

import java.util.EventObject;

/**
 * The cell of a TableModel that changed.
 */
public class TableModelEvent extends EventObject
{
	private final int row;
	private final int column;

	public TableModelEvent( Object source , int row , int column )
	{
		super( source );
		this.row = row;
		this.column = column;
	}

	public int getRow()
	{
		return row;
	}

	public int getColumn()
	{
		return column;
	}
}
