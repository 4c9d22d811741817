/*
 * Declares a two-axis chart's data: scale counts and titles, x by index, y read by x or index and
 * set by x, and an insensitivity defaulting to 0.
 */
package com.obtevia.android.model;

public interface ChartModel
{
	public int getYScaleCount();
	public Object getYScaleTitle( int index );
	public int getXScaleCount();
	public Object getXScaleTitle( int index );
	
	public int getX( int index );
	public int getYWithX( int x );
	public int getYWithIndex( int index );
	public void setYWithX( int y , int x );
	
	default public int getInsensitivity()
	{
		return 0;
	}
}
