package com.obtevia.android.util;

import java.util.Random;

/**
 * Random values as text.
 */
public class RandomUtil
{
	private static final Random random = new Random();

	/**
	 * A random number from 0 to max, zero-padded to the given digits; (99, 2) gives "00" to "99".
	 */
	public static String stringValue( int max, int digits )
	{
		return String.format( "%0" + digits + "d", random.nextInt( max + 1 ) );
	}
}
