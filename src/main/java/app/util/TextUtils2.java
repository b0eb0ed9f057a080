/*
 * Small parsing and string helpers: the parse methods turn text into numbers or flags and fall
 * back to a default on any failure, and IntHolder and TextHolder give callers mutable
 * out-parameters, as Downloader uses TextHolder for fetched text or error messages.
 */
package app.util;

import java.math.BigDecimal;

public class TextUtils2
{

	public static double parseDouble(String in)
	{
		return parseDoubleOr(in, 0);
	}

	public static boolean parseBoolean(String flag)
	{
		return parseFlag(flag, false);
	}

	public static int parseInt(String txt)
	{
		return parseIntOr(txt, 0);
	}

	public static boolean isEmpty(String txt)
	{
		return txt == null || txt.length() == 0;
	}

	/** Mutable Integer wrapper. */
	public static final class IntHolder
	{
		public int value = 0;

		public IntHolder()
		{
		}

		public IntHolder(int init)
		{
			value = init;
		}
	}

	/** Mutable String wrapper. */
	public static final class TextHolder
	{
		/**
		 * Starts empty so appending callers never see null.
		 */
		public String text = "";
	}

	/**
	 * Null or empty gives defVal, exactly 0 gives false, and any other text, including false or
	 * 00, gives true; toFlagString writes the matching 1 or 0.
	 */
	public static boolean parseFlag(String flag, boolean defVal)
	{
		if (isEmpty(flag))
		{
			return defVal;
		}
		if (flag.equals("0"))
		{
			return false;
		}
		return true;
	}

	public static long parseLong(String txt)
	{
		return parseLongOr(txt, 0);
	}

	/**
	 * Null, non-numeric text and values outside the int range such as 3000000000 all land in the
	 * catch and return defVal.
	 */
	public static int parseIntOr(String txt, int defVal)
	{
		int result;
		try
		{
			result = Integer.parseInt(txt);
		} catch (Exception ex)
		{
			return defVal;
		}
		return result;
	}

	public static String toFlagString(boolean val)
	{
		if (val)
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}

	public static long parseLongOr(String txt, long defVal)
	{
		long res;
		try
		{
			res = Long.parseLong(txt);
		} catch (Exception ex)
		{
			return defVal;
		}
		return res;
	}

	public static double parseDoubleOr(String in, double defVal)
	{
		double res;
		try
		{
			res = Double.parseDouble(in);
		} catch (Exception ex)
		{
			return defVal;
		}
		return res;
	}

	/**
	 * Zero is returned as is. BigDecimal(d) takes the exact binary value, so roundTo(2.5, 0) gives
	 * 2.0 under half-even, and roundTo(2.675, 2) gives 2.67 because the stored double lies just
	 * below 2.675.
	 */
	static public double roundTo(double d, int decimals)
	{
		if (0 == d)
		{
			return d;
		}
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_EVEN);
		return bd.doubleValue();
	}

	/**
	 * Splits at the first occurrence, so input a=b=c with delimiter = gives b=c; with no
	 * occurrence the input comes back whole.
	 */
	public static String substringAfter(String input, String delimeter)
	{
		int pos = input.indexOf(delimeter);
		if (pos < 0)
		{
			return input;
		}
		int divLen = delimeter.length();
		return input.substring(pos + divLen);
	}

	/** Removes every trailing occurrence of suff. */
	public static String trimSuffix(String input, String suff)
	{
		int sufflen = suff.length();
		// Repeats while the suffix remains, so x.. with suffix . gives x.
		while (input.endsWith(suff))
		{
			input = input.substring(0, input.length() - sufflen);
		}
		return input;
	}

}
