package com.fenlerel.pdf;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Helpers without Android views.
 */
public class UtilsSE
{
	/**
	 * Reads a PDF date, D:YYYYMMDDHHmmSSOHH'mm' (all after the year optional, O is Z, + or -);
	 * null for null or a string that isn't one.
	 */
	public static Date parsePdfDateString(String s)
	{
		if (s == null)
			return null;
		if (s.startsWith("D:"))
			s = s.substring(2);
		try
		{
			// Fields missing after the year default to month 1, day 1, 00:00:00.
			int[] f = { 0, 1, 1, 0, 0, 0 };
			int[] len = { 4, 2, 2, 2, 2, 2 };
			int pos = 0;
			// Fields are read while they fit and start with a digit. The first non-digit, such as
			// the offset sign, ends the date part.
			for (int i = 0; i < f.length && pos + len[i] <= s.length() && Character.isDigit(s.charAt(pos)); i++)
			{
				f[i] = Integer.parseInt(s.substring(pos, pos + len[i]));
				pos += len[i];
			}
			// Fewer than four digits read means there is no year, so this is not a date.
			if (pos < 4)
				return null;
			int offsetMinutes = 0;
			// Z, or no sign at all, leaves the offset at 0, which is read as UTC.
			if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
			{
				// "05'30'" becomes "05 30", which splits to 5 hours and 30 minutes: 330 minutes.
				String[] hm = s.substring(pos + 1).replace("'", " ").trim().split("\\s+");
				offsetMinutes = Integer.parseInt(hm[0]) * 60 + (hm.length > 1 ? Integer.parseInt(hm[1]) : 0);
				if (s.charAt(pos) == '-')
					offsetMinutes = -offsetMinutes;
			}
			Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// clear zeroes the milliseconds the calendar took from the current time.
			c.clear();
			// Calendar months count from 0.
			c.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
			// Local time is ahead of UTC by the offset, so the offset is subtracted: 12:00+01'00'
			// is 11:00 UTC.
			return new Date(c.getTimeInMillis() - offsetMinutes * 60000L);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static String byteArrayToHexString(byte[] bytes)
	{
		if (bytes == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s)
	{
		if (s == null)
			return null;
		// An odd final character is dropped. A non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** Deletes the folder with everything in it. */
	public static boolean deleteDir(File dir)
	{
		// listFiles gives null for a plain file or a read error, and then only dir itself is
		// deleted.
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children)
				if (child.isDirectory())
					deleteDir(child);
				else
					child.delete();
		// The result says only whether dir itself went. Failed child deletions show up as dir not
		// being deleted.
		return dir.delete();
	}

	/** v kept within 0..range. */
	public static int getUnsigned(int v, int range)
	{
		// A negative range gives 0 for v < 0 and range otherwise.
		return v < 0 ? 0 : v > range ? range : v;
	}
}
