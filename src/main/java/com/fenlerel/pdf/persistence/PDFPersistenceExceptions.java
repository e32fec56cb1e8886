/*
 * Defines this package's database exceptions, each carrying an error string taken from the app's
 * resources next to its detail message. init loads those strings once into static fields of the
 * two concrete exception types, and each exception built afterwards picks up its type's string.
 * getErrorStr returns that resource text, while getMessage still returns the detail message.
 */
package com.fenlerel.pdf.persistence;

import android.content.Context;

import com.fenlerel.pdf.R;

public class PDFPersistenceExceptions {
	private static boolean sIsInitilized;
	
	public static void init(final Context context) {
		// Only the first call loads strings; later calls do nothing, even with a different
		// Context.
		if (!sIsInitilized) {
			GeneralDBException.init(context, R.string.pdf_sig_err_db_general);
			DuplicateSignatureProfile.init(context, R.string.pdf_sig_err_db_duplicate_sig_profile);
			sIsInitilized = true;
		}
	}

	public static class DBException extends Exception {

		private static final long serialVersionUID = 7209101407419678086L;

		private String mErrorStr;

		protected DBException(String detailMessage, String errorStr) {
			super(detailMessage);
			mErrorStr = errorStr;
		}

		protected DBException(String detailMessage, Throwable throwable,
				String errorStr) {
			super(detailMessage, throwable);
			mErrorStr = errorStr;
		}

		public String getErrorStr() {
			return mErrorStr;
		}
	}

	public static class DuplicateSignatureProfile extends DBException {
		private static final long serialVersionUID = -4614131960146957035L;

		/**
		 * Null until init runs, so an exception created before PDFPersistenceExceptions.init
		 * returns null from getErrorStr.
		 */
		private static String sStr;

		public DuplicateSignatureProfile(String detailMessage) {
			super(detailMessage, sStr);
		}

		public DuplicateSignatureProfile(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable, sStr);
		}
		
		public static void init(final Context context, final int resId) {
			sStr = context.getResources().getString(resId);
		}
	}

	public static class GeneralDBException extends DBException {
		private static final long serialVersionUID = 411953343865681814L;

		/**
		 * Same rule as the duplicate-profile string: null until init, and shared by every instance
		 * of this type.
		 */
		private static String sStr;

		public GeneralDBException(String detailMessage) {
			super(detailMessage, sStr);
		}

		public GeneralDBException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable, sStr);
		}
		
		public static void init(final Context context, final int resId) {
			sStr = context.getResources().getString(resId);
		}
	}
}
