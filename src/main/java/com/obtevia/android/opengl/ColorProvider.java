/*
 * Declares how a DrawingColor is picked for a y value, visible or hidden.
 */
package com.obtevia.android.opengl;

public interface ColorProvider
{
	public DrawingColor colorForY( int y );
	public DrawingColor colorInvisibledForY( int y );
}
