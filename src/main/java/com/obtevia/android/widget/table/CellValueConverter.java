package com.obtevia.android.widget.table;

/**
 * Makes a cell's new value from its current value and the value entered, as in adding to it or
 * multiplying it.
 */
public interface CellValueConverter {
	public Object convert(Object current, Object value);
}
