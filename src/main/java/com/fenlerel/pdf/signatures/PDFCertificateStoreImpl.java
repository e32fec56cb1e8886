package com.fenlerel.pdf.signatures;

import android.os.Build;

/**
 * The system's trusted certificates, which verification checks signers against.
 */
public class PDFCertificateStoreImpl
{
	/** The system certificate store (AndroidCAStore) is there from Android 4.0. */
	public static boolean hasRequiredOsVersion()
	{
		// ICE_CREAM_SANDWICH is API level 14.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
