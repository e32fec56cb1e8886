/*
 * Holds one stored content profile, a signature by default, with its crop box, user unit, rotation
 * and content stream. The Cursor constructor reads a query row, the Bundle constructor reads the
 * keys that saveState writes, and the copy constructor duplicates another profile. The copy
 * constructor and the setters copy crop box points on the way in. The getters hand out the stored
 * points, so changing a returned point changes the profile.
 */
package com.fenlerel.pdf.persistence;

import android.database.Cursor;
import android.os.Bundle;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileStreamType;
import com.fenlerel.pdf.content.ContentConstants.ContentProfileType;

import java.util.UUID;

public class PDFContentProfile {

	/**
	 * -1 until setId assigns another value; the Bundle constructor also falls back to -1 when the
	 * key is absent.
	 */
	private long mId;
	
	private String mName;
	
	private long mLastModificationTime;
	
	private ContentProfileType mType;
	
	private PDFPoint mCropBoxLL;
	
	private PDFPoint mCropBoxUR;
	
	private float mUserUnit;
	
	private int mRotation;
	
	private ContentProfileStreamType mContentStreamType;
	
	private String mContentStream;
	
	private long mLastAccessTime;
	
	/**
	 * Kept as an int column in the database and read back as true for any nonzero value.
	 */
	private boolean mAccessedFlag;
	
	public PDFContentProfile() {
		mId = -1;
		// A fresh random UUID string gives each new profile its own name until setName replaces
		// it.
		mName = UUID.randomUUID().toString();
		mLastModificationTime = 0;
		mType = ContentProfileType.SIGNATURE;
		mCropBoxLL = new PDFPoint();
		mCropBoxUR = new PDFPoint();
		mUserUnit = 1;
		mRotation = 0;
		mContentStreamType = ContentProfileStreamType.XML;
		mContentStream = "";
		mLastAccessTime = 0;
		mAccessedFlag = false;
	}
	
	public PDFContentProfile(PDFContentProfile profile) {
		mId = profile.getId();
		mName = profile.getName();
		mLastModificationTime = profile.getLastModificationTime();
		mType = profile.getType();
		// Points are copied so the two profiles never share crop box objects; strings and enum
		// values are shared references.
		mCropBoxLL = new PDFPoint(profile.getCropBoxLL());
		mCropBoxUR = new PDFPoint(profile.getCropBoxUR());
		mUserUnit = profile.getUserUnit();
		mRotation = profile.getRotation();
		mContentStreamType = profile.getContentStreamType();
		mContentStream = profile.getContentStream();
		mLastAccessTime = profile.getLastAccessTime();
		mAccessedFlag = profile.getAccessedFlag();
	}
	
	public PDFContentProfile(Bundle b) {
		// Keys match saveState. A missing key gives -1 for the id, 0 for the other numbers, false
		// for the flag, null for the name and stream, and SIGNATURE and XML for the two types.
		mId = b.getLong("CONTENT_PROFILE_ID", -1);
		mName = b.getString("CONTENT_PROFILE_NAME");
		mLastModificationTime = b.getLong("CONTENT_PROFILE_LAST_MODIFICATION_TIME");
		mType = ContentProfileType.fromPersistent(b.getInt("CONTENT_PROFILE_TYPE", ContentProfileType.SIGNATURE.toPersistent()));
		mCropBoxLL = new PDFPoint(b.getFloat("CONTENT_PROFILE_CROP_BOX_LL_X", 0), b.getFloat("CONTENT_PROFILE_CROP_BOX_LL_Y", 0));
		mCropBoxUR = new PDFPoint(b.getFloat("CONTENT_PROFILE_CROP_BOX_UR_X", 0), b.getFloat("CONTENT_PROFILE_CROP_BOX_UR_Y", 0));
		// A missing key yields 0 here, whereas the no-argument constructor starts the user unit at
		// 1.
		mUserUnit = b.getFloat("CONTENT_PROFILE_USER_UNIT", 0);
		mRotation = b.getInt("CONTENT_PROFILE_ROTATION", 0);
		mContentStreamType = ContentProfileStreamType.fromPersistent(b.getInt("CONTENT_PROFILE_STREAM_TYPE",
				ContentProfileStreamType.XML.toPersistent()));
		mContentStream = b.getString("CONTENT_PROFILE_STREAM");
		mLastAccessTime = b.getLong("CONTENT_PROFILE_LAST_ACCESS_TIME");
		mAccessedFlag = b.getBoolean("CONTENT_PROFILE_ACCESSED_FLAG", false);
	}
	
	public PDFContentProfile(Cursor cursor) {
		// Every value is looked up by column name, so the cursor must be positioned on a row and
		// include all of these columns.
		mId = cursor.getLong(cursor.getColumnIndex("_id"));
		mName = cursor.getString(cursor.getColumnIndex("content_profile_name"));
		mLastModificationTime = cursor.getLong(cursor.getColumnIndex("content_profile_last_modification_time"));
		mType = ContentProfileType.fromPersistent(
				cursor.getInt(cursor.getColumnIndex("content_profile_type")));
		mCropBoxLL = new PDFPoint(
				cursor.getFloat(cursor.getColumnIndex("content_profile_crop_box_ll_x")),
				cursor.getFloat(cursor.getColumnIndex("content_profile_crop_box_ll_y")));
		mCropBoxUR = new PDFPoint(
				cursor.getFloat(cursor.getColumnIndex("content_profile_crop_box_ur_x")),
				cursor.getFloat(cursor.getColumnIndex("content_profile_crop_box_ur_y")));
		mUserUnit = cursor.getFloat(cursor.getColumnIndex("content_profile_user_unit"));
		mRotation = cursor.getInt(cursor.getColumnIndex("content_profile_rotation"));
		mContentStreamType = ContentProfileStreamType.fromPersistent(
				cursor.getInt(cursor.getColumnIndex("content_profile_stream_type")));
		mContentStream = cursor.getString(cursor.getColumnIndex("content_profile_stream"));
		mLastAccessTime = cursor.getLong(cursor.getColumnIndex("content_profile_last_access_time"));
		// Example: a stored 1 or 2 gives true, and a stored 0 gives false.
		mAccessedFlag = cursor.getInt(cursor.getColumnIndex("content_profile_accessed_flag")) == 0 ? false : true;
	}
	
	public boolean getAccessedFlag() {
		return mAccessedFlag;
	}
	
	public String getContentStream() {
		return mContentStream;
	}
	
	public ContentProfileStreamType getContentStreamType() {
		return mContentStreamType;
		
	}
	
	/**
	 * Returns the stored point itself, not a copy.
	 */
	public PDFPoint getCropBoxLL() {
		return mCropBoxLL;
	}
	
	public PDFPoint getCropBoxUR() {
		return mCropBoxUR;
	}
	
	public long getId() {
		return mId;
	}
	
	public long getLastAccessTime() {
		return mLastAccessTime;
	}
	
	public long getLastModificationTime() {
		return mLastModificationTime;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getRotation() {
		return mRotation;
	}
	
	public ContentProfileType getType() {
		return mType;
	}
	
	public float getUserUnit() {
		return mUserUnit;
	}
	
	
	/**
	 * Writes the 14 keys the Bundle constructor reads. The crop box goes in as four separate
	 * floats, and the two types go in as their persistent ints.
	 */
	public void saveState(Bundle b) {
        b.putLong("CONTENT_PROFILE_ID", mId);
        b.putString("CONTENT_PROFILE_NAME", mName);
        b.putLong("CONTENT_PROFILE_LAST_MODIFICATION_TIME", mLastModificationTime);
        b.putInt("CONTENT_PROFILE_TYPE", mType.toPersistent());
        b.putFloat("CONTENT_PROFILE_CROP_BOX_LL_X", mCropBoxLL.x);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_LL_Y", mCropBoxLL.y);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_UR_X", mCropBoxUR.x);
        b.putFloat("CONTENT_PROFILE_CROP_BOX_UR_Y", mCropBoxUR.y);
        b.putFloat("CONTENT_PROFILE_USER_UNIT", mUserUnit);
        b.putInt("CONTENT_PROFILE_ROTATION", mRotation);
        b.putInt("CONTENT_PROFILE_STREAM_TYPE", mContentStreamType.toPersistent());
        b.putString("CONTENT_PROFILE_STREAM", mContentStream);
        b.putLong("CONTENT_PROFILE_LAST_ACCESS_TIME", mLastAccessTime);
        b.putBoolean("CONTENT_PROFILE_ACCESSED_FLAG", mAccessedFlag);
	}
	
	public void setAccessedFlag(boolean flag) {
		mAccessedFlag = flag;
	}

	public void setContentStream(String contentStream) {
		mContentStream = contentStream;
	}
	
	public void setContentStreamType(ContentProfileStreamType contentStreamType) {
		mContentStreamType = contentStreamType;
	}
	
	/**
	 * Stores a copy, so later changes to the caller's point do not reach the profile.
	 */
	public void setCropBoxLL(PDFPoint cropBoxLL) {
		mCropBoxLL = new PDFPoint(cropBoxLL);
	}
	
	public void setCropBoxUR(PDFPoint cropBoxUR) {
		mCropBoxUR = new PDFPoint(cropBoxUR);
	}
	
	public void setId(long id) {
		mId = id;
	}
	
	public void setLastAccessTime(long accessTime) {
		mLastAccessTime = accessTime;
	}
	
	public void setLastModificationTime(long modificationTime) {
		mLastModificationTime = modificationTime;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void setRotation(int rotation) {
		mRotation = rotation;
	}
	
	public void setType(ContentProfileType type) {
		mType = type;
	}
	
	public void setUserUnit(float userUnit) {
		mUserUnit = userUnit;
	}
}
