package com.evvoto.RoadSnapshot.Utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses a change that would leave more than the given number of digits before or after the
 * decimal point; other characters are not counted.
 */
public class DecimalDigitsInputFilter implements InputFilter {
	private final int mBefore, mAfter;

	public DecimalDigitsInputFilter(int before, int after) {
		mBefore = before;
		mAfter = after;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String s = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length());
		int point = s.indexOf('.'), before = 0, after = 0;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				continue;
			if (point < 0 || i < point)
				before++;
			else
				after++;
		}
		// Refused: the replaced part of dest stays as it was.
		return before > mBefore || after > mAfter ? dest.subSequence(dstart, dend) : null;
	}
}
