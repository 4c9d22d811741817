package com.obtevia.android.model;

import com.obtevia.android.event.TableModelListener;

/**
 * The data a TableView shows: a grid of cells with a name for each row and column, a color for
 * each cell, and the cell the engine is running at.
 */
public interface TableModel
{
	public int getRowCount();
	public int getColumnCount();

	public Object getValueAt( int row , int column );
	public void setValueAt( Object value , int row , int column );
	/**
	 * Brings a value into the range the cell accepts; values it cannot read come back unchanged.
	 */
	public Object adjustValue( Object value , int row , int column );
	public boolean isCellEditable( int row , int column );

	/**
	 * Names shown above each column and beside each row; the header names label the corner.
	 */
	public Object getColumnName( int column );
	public Object getRowName( int row );
	public Object getColumnHeaderName();
	public Object getRowHeaderName();
	public boolean hasRowHeader();

	/**
	 * Whether the engine is running in the conditions of this cell.
	 */
	public boolean isRunningAt( int row , int column );
	/**
	 * ARGB colors: the cell's background, and the frame of the cell being edited.
	 */
	public Integer colorFor( int row , int column );
	public Integer activeCellColor( int row , int column );

	public void addTableModelListener( TableModelListener l );
	public void removeTableModelListener( TableModelListener l );
}
