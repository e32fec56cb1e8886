package com.fenlerel.pdf;

import android.util.Log;

/**
 * The library's log.
 */
public class PDFTrace
{
	/**
	 * Every line logs under this one tag, so isLoggable and log filtering both go by it.
	 */
	private static final String TAG = "PDF";

	public static boolean isLoggable(int level)
	{
		return Log.isLoggable(TAG, level);
	}

	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t)
	{
		Log.e(TAG, msg, t);
	}

	/** Timings. */
	public static void speed(String msg)
	{
		// Logged at verbose level, so it is hidden unless that level is on for the tag.
		Log.v(TAG, msg);
	}
}
