package com.obtevia.android.util;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen measures of the device: density-independent pixels and the display's rotation.
 */
public class DeviceUtils
{
	public static int dpiToPx( int dp, Context context )
	{
		return (int) ( dp * context.getResources().getDisplayMetrics().density + 0.5f );
	}

	public static int pxTpDpi( int px, Context context )
	{
		return (int) ( px / context.getResources().getDisplayMetrics().density + 0.5f );
	}

	/**
	 * True when the display is turned upside down or to reverse landscape.
	 */
	public static boolean isScreenReverse( Context context )
	{
		WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
		int rotation = wm.getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
	}
}
