package com.fenlerel.pdf.content;

/**
 * The kinds of content profiles, their streams, and how content is fitted into a box.
 */
public class ContentConstants
{
	/** How content is fitted into its box: kept in proportion and centred, or stretched. */
	public enum ContentFitType
	{
		/**
		 * These numbers are what the engine expects from toLib; renumbering changes how content is
		 * fitted.
		 */
		FIT_CENTER(0), FIT_FILL(1);

		private final int mLibVal;

		ContentFitType(int libVal)
		{
			mLibVal = libVal;
		}

		public int toLib()
		{
			return mLibVal;
		}
	}

	/** What a saved content profile is, and the stamp name an annotation made from it gets. */
	public enum ContentProfileType
	{
		/**
		 * The persistent value is stored with saved profiles. Changing it stops fromPersistent
		 * finding profiles saved before.
		 */
		SIGNATURE(0, "Signature");

		private final int mPersistentVal;
		private final String mStampName;

		ContentProfileType(int persistentVal, String stampName)
		{
			mPersistentVal = persistentVal;
			mStampName = stampName;
		}

		public int toPersistent()
		{
			return mPersistentVal;
		}

		public String getDefaultStampName()
		{
			return mStampName;
		}

		/** null for a value no type has. */
		public static ContentProfileType fromPersistent(int val)
		{
			// Returns null for values saved by no current type, so callers must check for it.
			for (ContentProfileType t : values())
				if (t.mPersistentVal == val)
					return t;
			return null;
		}
	}

	/** The form a profile's content stream is kept in. */
	public enum ContentProfileStreamType
	{
		/**
		 * The persistent value is stored with saved profiles; it must stay the same for them to be
		 * read back.
		 */
		XML(0);

		private final int mPersistentVal;

		ContentProfileStreamType(int persistentVal)
		{
			mPersistentVal = persistentVal;
		}

		public int toPersistent()
		{
			return mPersistentVal;
		}

		/** null for a value no type has. */
		public static ContentProfileStreamType fromPersistent(int val)
		{
			for (ContentProfileStreamType t : values())
				if (t.mPersistentVal == val)
					return t;
			return null;
		}
	}
}
