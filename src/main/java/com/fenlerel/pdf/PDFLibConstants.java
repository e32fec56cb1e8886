/*
 * Declares interfaces that let enums map to native library values, persistent values and display
 * strings, plus a helper that turns a library bit mask into the matching enum constants.
 */
package com.fenlerel.pdf;

import android.content.Context;

import java.util.EnumSet;

public class PDFLibConstants
{
	public interface PDFLibConst
	{
		int toLib();

		String getDisplayString(Context context);
	}

	public interface PDFLibPersConst
			extends PDFLibConst
	{
		int toPersistent();
	}

	public interface PDFPersConst
	{
		int toPersistent();

		String getDisplayString(Context context);
	}

	public static <T extends Enum<T> & PDFLibConst> EnumSet<T> getValueSet(int libValueMask, Class<T> type)
	{
		final EnumSet<T> set = EnumSet.allOf(type);
		for (T val : set)
		{
			final int libVal = val.toLib();
			// A constant is kept if its library value shares any bit with the mask: with mask 5,
			// values 1, 4 and 6 are kept and value 2 is dropped.
			if ((libVal & libValueMask) == 0)
			{
				set.remove(val);
			}
		}
		return set;
	}
}
