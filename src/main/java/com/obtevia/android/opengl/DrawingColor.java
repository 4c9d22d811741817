package com.obtevia.android.opengl;

/**
 * An opaque RGB color, each component 0.0 to 1.0, in the RGBA float form OpenGL takes.
 */
public class DrawingColor
{
	private final float[] rgba;

	public DrawingColor( float r , float g , float b )
	{
		rgba = new float[] { r , g , b , 1.0f };
	}

	/**
	 * The color's own array of 4 floats (red, green, blue, alpha), not a copy.
	 */
	public float[] toArrayRef()
	{
		return rgba;
	}
}
