/*
 * Declares a read model for a three-axis chart: per axis a title, min, max, scale step and label
 * per scale, plus a value scale on X and Z. getY and isYVisible give the height at an (x, z) point
 * and whether it shows; listeners are added and removed, with noticeChanged as the change call.
 */
package com.obtevia.android.model;

import com.obtevia.android.event.Chart3DModelListener;

public interface Chart3DModel
{
	public String getAxisXTitle();
	public int getAxisXMin();
	public int getAxisXMax();
	public int getAxisXScale();
	public int getAxisXScaleForValue();
	public String getAxisXName(int scale);
	
	public String getAxisYTitle();
	public int getAxisYMin();
	public int getAxisYMax();
	public int getAxisYScale();
	public String getAxisYName(int scale);
	
	public String getAxisZTitle();
	public int getAxisZMin();
	public int getAxisZMax();
	public int getAxisZScale();
	public int getAxisZScaleForValue();
	public String getAxisZName(int scale);
	
	public int getY( int x , int z );
	public boolean isYVisible( int x , int z );
	
	public void addChart3DModelListener( Chart3DModelListener l );
	public void noticeChanged();
	public void removeChart3DModelListener( Chart3DModelListener l );
}
