package com.obtevia.android.model;

/**
 * Checks a value before it goes into a table cell.
 */
public interface Validator
{
	/**
	 * Returns null when the value is acceptable, otherwise the message to show.
	 */
	public String validate( Object value );
}
