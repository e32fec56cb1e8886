package com.quatetix.bookscanner.common;

import java.io.IOException;

/**
 * LogHelper tagged with class name
 */
public class TaggedLogHelper extends LogHelper {
	/**
	 * Constructor
	 * @param obj
	 * @param toLog
	 */
	public TaggedLogHelper(Object obj, boolean toLog){
		// The flag is passed on, but LogHelper(Object, boolean) ignores it.
		super(obj, toLog);
	}
	/**
	 * Does nothing.
	 * @param str
	 * @param i
	 */
	public void writeBytes(byte[] str, String i) throws IOException {		
	}

}
