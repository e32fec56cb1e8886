package com.fenlerel.pdf.persistence;

import com.fenlerel.pdf.security.PDFSecurityConstants.CryptMethod;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecPermission;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecType;

import java.util.EnumSet;

/**
 * A document's security settings: the handler type, encryption and passwords with permissions.
 */
public class PDFSecurityProfile
{
	/**
	 * A new profile has no security handler.
	 */
	private SecType mSecType = SecType.NONE;
	/**
	 * Metadata is encrypted unless this is turned off.
	 */
	private boolean mEncryptMetadata = true;
	/**
	 * null until set; mKeylenInBits is 0 until set.
	 */
	private CryptMethod mCryptMethod;
	private int mKeylenInBits;
	/**
	 * The exists flags are kept apart from the password strings, so a profile can state that a
	 * password exists while its text is null.
	 */
	private boolean mUserPasswordExists;
	private boolean mOwnerPasswordExists;
	private String mUserPassword;
	private String mOwnerPassword;
	/**
	 * A new profile grants no permissions.
	 */
	private EnumSet<SecPermission> mPermissions = EnumSet.noneOf(SecPermission.class);

	public SecType getSecType()
	{
		return mSecType;
	}

	public void setSecType(SecType secType)
	{
		mSecType = secType;
	}

	public boolean encryptMetadata()
	{
		return mEncryptMetadata;
	}

	public void setEncryptMetadata(boolean encryptMetadata)
	{
		mEncryptMetadata = encryptMetadata;
	}

	public CryptMethod getCryptMethod()
	{
		return mCryptMethod;
	}

	public void setCryptMethod(CryptMethod cryptMethod)
	{
		mCryptMethod = cryptMethod;
	}

	public int getKeylenInBits()
	{
		return mKeylenInBits;
	}

	public void setKeylenInBits(int keylenInBits)
	{
		mKeylenInBits = keylenInBits;
	}

	public boolean userPasswordExists()
	{
		return mUserPasswordExists;
	}

	public void setUserPasswordExists(boolean exists)
	{
		mUserPasswordExists = exists;
	}

	public boolean ownerPasswordExists()
	{
		return mOwnerPasswordExists;
	}

	public void setOwnerPasswordExists(boolean exists)
	{
		mOwnerPasswordExists = exists;
	}

	public String getUserPassword()
	{
		return mUserPassword;
	}

	public void setUserPassword(String password)
	{
		mUserPassword = password;
	}

	public String getOwnerPassword()
	{
		return mOwnerPassword;
	}

	public void setOwnerPassword(String password)
	{
		mOwnerPassword = password;
	}

	public EnumSet<SecPermission> getPermissions()
	{
		// This is the profile's own set, so changing it changes the profile.
		return mPermissions;
	}

	public void setPermissions(EnumSet<SecPermission> permissions)
	{
		// The given set is stored as it is, not copied; null is accepted.
		mPermissions = permissions;
	}
}
