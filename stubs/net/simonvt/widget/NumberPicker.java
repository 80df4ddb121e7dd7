/*
 * Stand-in for the outside net.simonvt.widget.NumberPicker (a number picker backport), which no
 * package registry serves. It hands the work on to the platform's android.widget.NumberPicker and
 * adds only what this app calls beside it: the layout constructors and TWO_DIGIT_FORMATTER.
 */
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

	/** Shows a value with at least two digits, e.g. 5 as "05". */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
