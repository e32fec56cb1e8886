/*
 * Pairs an object number with a generation number to identify an object. Both numbers are set only
 * by the constructors and are compared together by equals and hashCode, and the class is
 * Serializable.
 */
package com.fenlerel.pdf;

import java.io.Serializable;

public class PDFObjectIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Both numbers default to 0, so the no-argument constructor yields an identifier that isValid
	 * rejects.
	 */
	private int mObject = 0;
    private int mGeneration = 0;

    @Override
	public boolean equals(Object otherObject)
    {
    	// hashCode is overridden to match, so equal identifiers work as hash keys.
    	if (otherObject instanceof PDFObjectIdentifier)
    		return ((mObject == ((PDFObjectIdentifier)otherObject).getObject()) &&
    				(mGeneration == ((PDFObjectIdentifier)otherObject).getGeneration()));
    	return false;
    }

    @Override
    public int hashCode()
    {
        // For example, object 5 with generation 2 hashes to 157; different pairs can collide, and
        // equals tells them apart.
        return 31 * mObject + mGeneration;
    }

    public int getGeneration()
    {
        return mGeneration;
    }

    public int getObject()
    {
        return mObject;
    }

    public boolean isValid()
    {
        // Only a positive object number counts; the generation is not checked.
        return (mObject > 0);
    }
    
    public PDFObjectIdentifier() {}
    
    /**
     * Copies both numbers directly; a null argument throws NullPointerException.
     */
    public PDFObjectIdentifier(PDFObjectIdentifier  idCpyObj)
    {
    	this.mObject = idCpyObj.mObject;
    	this.mGeneration = idCpyObj.mGeneration;    	
    }
    
	public PDFObjectIdentifier(int the_object, int the_generation)
    {
        mObject = the_object;
        mGeneration = the_generation;
    }
}
