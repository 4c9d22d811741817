/*
 * Rejects an edit unless the whole resulting text is a number with at most one decimal digit that
 * lies between minValue and maxValue inclusive.
 */
package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

public class DecimalRangeInputFilter implements InputFilter
{
    private BigDecimal maxValue;
    private BigDecimal minValue;

    public DecimalRangeInputFilter(BigDecimal maxValue, BigDecimal minValue) {
        this.setMaxValue(maxValue);
        this.setMinValue(minValue);
    }

    public DecimalRangeInputFilter(BigDecimal maxValue) {
    	this(maxValue, BigDecimal.valueOf(0));
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
    {
        // Remove the string out of destination that is to be replaced
        String newVal = dest.toString().substring(0, dstart) + source
                + dest.toString().substring(dend);

        // The pattern allows an optional leading minus, digits, and an optional dot with at most
        // one digit, so "9.5" passes and "9.55" fails. Deletions still go through, because their
        // source is already empty.
        if (newVal.matches("^\\-{0,1}[0-9]+(\\.{0,1}[0-9]{0,1}){0,1}?$")) {
        	try {
	        	BigDecimal input = new BigDecimal(newVal);
	            if (input.compareTo(minValue) >= 0 && input.compareTo(maxValue) <= 0)
	                return source;
        	} catch (NumberFormatException e) {
        	}
        }

        return "";
    }
}
