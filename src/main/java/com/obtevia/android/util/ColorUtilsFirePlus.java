/*
 * Converts HSV to RGB channels in 0 to 255 and maps a reading in a range to a hue. An extra
 * overload sets the brightness of the resulting colour while keeping full saturation.
 */
package com.obtevia.android.util;

import android.graphics.Color;

public class ColorUtilsFirePlus {
	public static int[] HSVToRGBArray(int h, int s, int v) {
		int[] rgb = new int[3];
		float f, p, q, t;
		int i;

		f = (float)h / 60;
		i = (int)Math.floor((float)h / 60) % 6;
		f = (float)h / 60 - (float)Math.floor((float)h / 60);
		// p, q and t are the low, falling and rising channel levels, each rounded. Saturation 255
		// makes p 0, while saturation 0 makes all three equal v, which gives grey.
		p = Math.round((float)v * (1.0f - ((float)s / 255f)));
		q = Math.round((float)v * (1.0f - (float)s / 255f * f));
		t = Math.round((float)v * (1.0f - (float)s / 255f * (1.0f - f)));
		switch (i) {
		case 0:
			rgb[0] = v;
			rgb[1] = (int)t;
			rgb[2] = (int)p;
			break;
		case 1:
			rgb[0] = (int)q;
			rgb[1] = v;
			rgb[2] = (int)p;
			break;
		case 2:
			rgb[0] = (int)p;
			rgb[1] = v;
			rgb[2] = (int)t;
			break;
		case 3:
			rgb[0] = (int)p;
			rgb[1] = (int)q;
			rgb[2] = v;
			break;
		case 4:
			rgb[0] = (int)t;
			rgb[1] = (int)p;
			rgb[2] = v;
			break;
		case 5:
			rgb[0] = v;
			rgb[1] = (int)p;
			rgb[2] = (int)q;
			break;
		}
		return rgb;
	}

	public static int HSVToARGB(int h, int s, int v) {
		int[] rgb = HSVToRGBArray(h, s, v);
		return Color.argb(255, rgb[0], rgb[1], rgb[2]);
	}

	public static int valueToARGB(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex) {
		int[] rgb = HSVToRGBArray(valueToHue(value, minValue, maxValue, brightsIndex, maxBrightsIndex), 255, 255);
		return Color.argb(255, rgb[0], rgb[1], rgb[2]);
	}

	public static int[] valueToRGBArray(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex, int brightness) {
		return HSVToRGBArray(valueToHue(value, minValue, maxValue, brightsIndex, maxBrightsIndex), 255, brightness);
	}

	public static int[] valueToRGBArray(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex) {
		return valueToRGBArray(value, minValue, maxValue, brightsIndex, maxBrightsIndex, 255);
	}

	private static int valueToHue(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex) {
		// Hue falls as the reading nears minValue: with a range of 0 to 100, brightsIndex 60 and
		// maxBrightsIndex 240, it is 180 at 100 and 120 at 50. At value == minValue the float
		// division yields infinity, the cast gives Integer.MAX_VALUE, and h is then clamped to 0.
		int h = maxBrightsIndex - (int)((float)(maxValue - minValue) / (value - minValue) * brightsIndex);
		if (h < 0) {
			h = 0;
		}
		return h;
	}
}
