package com.quatetix.bookscanner.common;

import android.os.Build;

/**
 * Static helpers shared by the app: platform checks, files and folders, and the small dialogs
 * and gates that several screens use.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * Short identity of an object for log lines: its class's simple name and identity hash.
	 */
	public static String identityOf(Object obj) {
		if (obj == null)
			return "null";
		return obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
	}

	/** Jelly Bean (API 16) or later. */
	public static boolean isJellyBeanOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Camera.enableShutterSound exists from Jelly Bean MR1 (API 17). */
	public static boolean canControlShutterSound() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
