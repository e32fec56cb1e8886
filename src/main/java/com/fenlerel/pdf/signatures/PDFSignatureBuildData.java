/*
 * Mutable holder for the build data attached to a signature: date, name, OS, revision number and
 * text, plus three flags. Getters and setters read and write the protected fields directly, with
 * no validation. Because the fields are protected, subclasses and classes in the same package can
 * also set them without the setters.
 */
package com.fenlerel.pdf.signatures;

public class PDFSignatureBuildData
{
	/**
	 * String fields stay null until their setters are called, while the flags start false and the
	 * revision starts at 0.
	 */
	protected String mDate;
	protected boolean mNonEFontNoWarn = false;
	protected String mName;
	protected String mOs;
	protected boolean mPreRelease = false;
	protected int mRevision = 0;
	protected String mRevisionText;
	protected boolean mTrustedMode = false;

	public String getDate()
	{
		return mDate;
	}

	public String getName()
	{
		return mName;
	}

	public String getOS()
	{
		return mOs;
	}

	public int getRevision()
	{
		return mRevision;
	}

	public String getRevisionText()
	{
		return mRevisionText;
	}

	public boolean isNonEFontNoWarn()
	{
		return mNonEFontNoWarn;
	}

	public boolean isPreRelease()
	{
		return mPreRelease;
	}

	public boolean isTrustedMode()
	{
		return mTrustedMode;
	}

	public void setDate(String date)
	{
		this.mDate = date;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public void setNonEFontNoWarn(boolean nonEFontNoWarn)
	{
		this.mNonEFontNoWarn = nonEFontNoWarn;
	}

	/**
	 * The accessor pair uses the name OS while the backing field is mOs; both refer to the same
	 * value.
	 */
	public void setOS(String OS)
	{
		this.mOs = OS;
	}

	public void setPreRelease(boolean preRelease)
	{
		this.mPreRelease = preRelease;
	}

	public void setRevision(int revision)
	{
		this.mRevision = revision;
	}

	public void setRevisionText(String revisionText)
	{
		this.mRevisionText = revisionText;
	}

	public void setTrustedMode(boolean trustedMode)
	{
		this.mTrustedMode = trustedMode;
	}
}
