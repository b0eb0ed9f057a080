/*
 * Values are plain doubles. decimals only affects format, and parse updates it from the text it
 * reads.
 */
package model;

import java.util.Locale;

/**
 * A number with the count of decimals it is shown with.
 */
public class Amount {
	double value = 0;
	int decimals = 2;

	public Amount() {
	}

	public Amount(double value) {
		this.value = value;
	}

	public Amount(double value, int decimals) {
		this.value = value;
		this.decimals = decimals;
	}

	/**
	 * A negative decimals takes as many decimals as the text has, e.g. "10.500" gives 3.
	 */
	public Amount(String text, int decimals) {
		// parse sets both value and decimals first. Example: ("10.500", 1) ends with value 10.5
		// and decimals 1.
		parse(text);
		if (decimals >= 0) {
			this.decimals = decimals;
		}
	}

	public Amount(Amount other) {
		this.value = other.value;
		this.decimals = other.decimals;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Reads the value and the decimals from the text. Text that is no number gives 0 and keeps the
	 * decimals.
	 */
	public void parse(String text) {
		try {
			// A null text fails in trim and is caught like a number error, giving 0.
			text = text.trim();
			value = Double.parseDouble(text);
		} catch (Exception e) {
			value = 0;
			return;
		}
		int dot = text.indexOf('.');
		int n = 0;
		if (dot >= 0) {
			// Counts the digits right after the dot. Example: "3.25" gives 2 and "12" gives 0.
			while (dot + 1 + n < text.length() && Character.isDigit(text.charAt(dot + 1 + n))) {
				n++;
			}
		}
		decimals = n;
	}

	public String format() {
		// Locale.US keeps the decimal point a dot whatever the default locale, so the output
		// parses back with Double.parseDouble.
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	/**
	 * reaches is inclusive while isAbove and isBelow are strict. decimals plays no part in any
	 * comparison.
	 */
	public boolean reaches(Amount other) {
		return value >= other.value;
	}

	public boolean isAbove(Amount other) {
		return value > other.value;
	}

	public boolean isBelow(Amount other) {
		return value < other.value;
	}

	public static double diff(Amount a, Amount b) {
		return a.value - b.value;
	}
}
