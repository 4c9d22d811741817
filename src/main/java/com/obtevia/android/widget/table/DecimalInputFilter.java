/*
 * Accepts an edit only if the resulting text is an optional minus, up to maxFigure digits, and an
 * optional dot with fraction digits, capped at scale digits unless scale is 0.
 */
package com.obtevia.android.widget.table;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
	private int maxFigure;
	private int scale;

	public DecimalInputFilter(int maxFigure, int scale) {
		this.maxFigure = maxFigure;
		this.scale = scale;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String oldText = dest.toString();
		// Example with (4, 1): typing 5 after 12.3 gives 12.35, which matches neither pattern, so
		// "" is returned and the keystroke is dropped.
		String newText = oldText.substring(0, dstart) + source
				+ oldText.substring(dend);
		if (scale == 0) {
			if (newText.matches("^-{0,1}[0-9]{0," + maxFigure + "}$")) {
				return source;
			}
			if (newText.matches(
					"^-{0,1}[0-9]{0," + maxFigure + "}\\.[0-9]+$")) {
				return source;
			}
			return "";
		}
		// An empty field or a bare "-" passes here, so the field can be cleared or the sign typed
		// first.
		if (newText.matches("^-{0,1}[0-9]{0," + maxFigure + "}$")) {
			return source;
		}
		if (newText.matches(
				"^-{0,1}[0-9]{0," + maxFigure + "}\\.[0-9]{0," + scale + "}+$")) {
			return source;
		}
		return "";
	}
}
