package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Number型EditText入力制限フィルタ
 *
 */
public class IntRangeInputFilter implements InputFilter
{
    private int maxValue;
    private int minValue;

    /**
     * 数値範囲Filterを作成
     * @param maxValue 最大値
     * @param minValue 最小値
     */
    public IntRangeInputFilter(int maxValue, int minValue) {
        this.setMaxValue(maxValue);
        this.setMinValue(minValue);
    }

    /**
     * 0〜最大値までのフィルタ用コンストラクタ
     * @param maxValue 最大値
     */
    public IntRangeInputFilter(int maxValue) {
    	this(maxValue, 0);
    }

    /**
     * 最大値をセット
     * @param maxValue
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * 最小値をセット
     * @param minValue
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Remove the string out of destination that is to be replaced
        String newVal = dest.toString().substring(0, dstart) + source
                + dest.toString().substring(dend);

        // The whole resulting text must be an optional minus followed by digits, so an empty field
        // or a lone "-" is rejected.
        if (newVal.matches("^-{0,1}[0-9]+$")) {
        	try {
	        	// Values beyond the int range throw NumberFormatException and are rejected like
	        	// any other invalid input.
	        	int input = Integer.valueOf(newVal);
	            // Inclusive range. With a positive minimum, smaller intermediate values such as
	            // "1" on the way to "15" are refused.
	            if (input >= minValue && input <= maxValue)
	                return source;
        	} catch (NumberFormatException e) {
        	}
        }

        // If the new string falls outside the range of minValue/ maxValue,
        // prevent the insertion
        return "";
    }
}
