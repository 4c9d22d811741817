/*
 * Converts hue, saturation and value to RGB channels in 0 to 255, and maps a reading within a
 * range to a hue so that readings can be coloured by level. The value-based methods use full
 * saturation and brightness.
 */
package com.obtevia.android.util;

import android.graphics.Color;

public class ColorUtils {
	public static int[] HSVToRGBArray(int h, int s, int v) {
		int[] rgb = new int[3];
		float f, p, q, t;
		int i;

		f = (float)h / 60;
		// i is the colour-wheel sector from 0 to 5 and f is the position within it. For example, h
		// 120, s 255 and v 255 give i 2, f 0, p 0 and t 0, so rgb is 0, 255, 0.
		i = (int)Math.floor((float)h / 60) % 6;
		f = (float)h / 60 - (float)Math.floor((float)h / 60);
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

	public static int[] valueToRGBArray(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex) {
		return HSVToRGBArray(valueToHue(value, minValue, maxValue, brightsIndex, maxBrightsIndex), 255, 255);
	}

	private static int valueToHue(int value, int minValue, int maxValue, int brightsIndex, int maxBrightsIndex) {
		// Equals maxBrightsIndex - (maxValue - minValue) × brightsIndex / (value - minValue). With
		// a range of 0 to 100, brightsIndex 60 and maxBrightsIndex 240, value 50 gives 120 and
		// value 25 gives 0.
		int h = maxBrightsIndex - (int)((maxValue - minValue) / ((float)(value - minValue) / brightsIndex));
		if (h < 0) {
			h = 0;
		}
		return h;
	}
}
