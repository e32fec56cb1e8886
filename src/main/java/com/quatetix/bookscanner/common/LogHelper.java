package com.quatetix.bookscanner.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tool for logging messages. Can output to LogCat and files.
 */
public class LogHelper {
	private static final boolean ENABLE_LOG_FILES = false;
	static{
		// Loaded once with this class; the native logging entry points declared here need the
		// library before first use.
		System.loadLibrary("jpeg-turbo");
	}

	// Fields
	private String mIdentity;
	protected String mTag;
	boolean mWriteToFile = false;
	
	/**
	 * Messages below this level are dropped; the default INFO means d() and v() print nothing
	 * until setLogLevel lowers it.
	 */
	private static int sLogLevel = android.util.Log.INFO;
	protected static File mLogFilesDir = null;
	static boolean isExternalStorageAvailable = false;
	static boolean isExternalStorageWriteable = false;
	static String state = Environment.getExternalStorageState();
	/**
	 * Holds every LogHelper made for a native library so each stays reachable for the process
	 * lifetime.
	 */
	static List<LogHelper> persistentNativeLogs = new ArrayList<LogHelper>();

	/** 
     * Implemented in native code.
     */
    public static native void deployLogOfNativeLib();
	
	
	/**
	 * Creates a LogHelper for a native library and adds it to the list of native lib loggers.
	 * @param string The name of the native library, used in the tag
	 * @return The new LogHelper
	 */
	public static LogHelper instantiateLogOfNativeLib(String string){
			// The tag prefix "native." keeps native library logs apart from Java class tags.
			LogHelper lh = new LogHelper("native."+string, true);
			persistentNativeLogs.add(lh);
			return lh;
		}

	
	// Functions //**************************************************************
	
	/**
	 * Create a log that is associated with the calling class name
	 */
	public LogHelper() 
		{
			// Index 3 skips getStackTrace, this constructor and one more frame, so the frame used
			// depends on the call depth; calling through this() or a subclass shifts it.
			String caller = Thread.currentThread().getStackTrace()[3].getClassName();
			// find subclass name
			int dotPosition = caller.lastIndexOf('.');
			// A class name ending in a dot would give an empty tag; without a dot the full name is
			// kept.
			if (dotPosition >= 0 && dotPosition < caller.length()) {
				mTag = caller.substring(dotPosition + 1);
			} else {
				mTag = caller;
			}
		}
	
	/**
	 * Create a log that is associated with a fixed String tag. This is the
	 * constructor you should use if you are declaring a independent class log
	 * that does not represent the class the LogHelper object is instantiated in. 
	 */
	public LogHelper(String tag) 
		{ 
			mTag = tag;
		}
	
	/**
	 * Alias of {@link #LogHelper(String)}; the flag is ignored.
	 */
	public LogHelper(String tag, boolean toLog) 
		{ 
			// The flag is not stored, so mWriteToFile keeps its default of false.
			this(tag);
		}
	
	/**
	 * Create a log that is associated with the type (class) and memory address of a given object. This is the
	 * constructor you should use if your LogHelper object is part of a class that may
	 * have multiple instantiated objects.
	 */
	public LogHelper(Object obj)
	{
		mTag = obj.getClass().getSimpleName() ;
		mIdentity = AppUtils.identityOf(obj);
	}

	/**
	 * Alias of {@link #LogHelper(Object)}; the flag is ignored.
	 */
	public LogHelper(Object obj, boolean toLog){
		this(obj);
	}

	/**
	 * Create a log that is associated with a Object-derived class and certain tag. This is the
	 * constructor you should use if your LogHelper object is part of a class and each of these
	 * instantiated objects have multiple log sources going in and out of that object
	 * to make distinct
	 */
	public LogHelper(String tag, Object obj)
	{
		mTag = tag;
		mIdentity = AppUtils.identityOf(obj);
	}	
	
	/**
	 * The level is static, so it is shared by every LogHelper instance.
	 */
	public static int getLogLevel() { 
		return sLogLevel;
	}
	
	public static void setLogLevel(int sLogLevel) {
		LogHelper.sLogLevel = sLogLevel;
	}
	
	private void toFile(String message){
		// Both checks are needed: mLogFilesDir is static and trySetExternalFilesDir always sets it
		// to null, so no file task is started here.
		if(mWriteToFile && mLogFilesDir!=null)
			new toFileTask(this, message).execute();
	}
	
	/*
	 * Clears the log files directory; writing log files is disabled.
	 */
	public static void trySetExternalFilesDir(Context context){
	      mLogFilesDir = null;
	}
	
	/**
	 * debug
	 */
	public void d(String string) {
		// Each method logs only when the global level is at or below its own; with level ERROR,
		// for example, only e() and wtf() print.
		if(sLogLevel <= android.util.Log.DEBUG){
			if (mIdentity != null) {
			// The identity prefix lets logs from several instances of one class be told apart
			// under a single tag.
			android.util.Log.d(mTag, "["+mIdentity+"]: "+string);
		}
		else{
			android.util.Log.d(mTag, string);
		}
		// The file line carries the level word but not the identity or the throwable.
		if(mWriteToFile)
			toFile("debug: "+string);
		}
	}
	
	/**
	 * error
	 */
	public void e(String string) {
		if( sLogLevel <= android.util.Log.ERROR) {
			if (mIdentity != null) {
			android.util.Log.e(mTag, "["+mIdentity+"]: "+string);
		}
		else{
			android.util.Log.e(mTag, string);
		}
		if(mWriteToFile)
			toFile("error: "+string);
		}
	}
	
	/**
	 * info
	 */
	public void i(String string) {
		if(sLogLevel <= android.util.Log.INFO){
			if (mIdentity != null) {
				android.util.Log.i(mTag, "["+mIdentity+"]: "+string);
			}
			else{
				android.util.Log.i(mTag, string);
			}
			if(mWriteToFile)
				toFile("info: "+string);
		}
	}
	
	/**
	 * verbose
	 */
	public void v(String string) {
		if(sLogLevel <= android.util.Log.VERBOSE){
			if (mIdentity != null) {
				android.util.Log.v(mTag, "["+mIdentity+"]: "+string);
			}
			else{
				android.util.Log.v(mTag, string);
			}
			if(mWriteToFile)
				toFile("verbose: "+string);
		}
	}
	
	/**
	 * warn
	 */
	public void w(String string) {
		if(sLogLevel <= android.util.Log.WARN){
			if (mIdentity != null) {
				android.util.Log.w(mTag, "["+mIdentity+"]: "+string);
			}
			else{
				android.util.Log.w(mTag, string);
			}
			if(mWriteToFile)
				toFile("warn: "+string);
		}
	}
	
	/**
	 * assert
	 */
	public void wtf(String string) {
		if(sLogLevel <= android.util.Log.ASSERT){
			if (mIdentity != null) {
				android.util.Log.wtf(mTag, "["+mIdentity+"]: "+string);
			}
			else{
				android.util.Log.wtf(mTag, string);
			}
			if(mWriteToFile)
				toFile("wtf: "+string);
		}
	}
	
	/**
	 * debug
	 */
	public void d(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.DEBUG){
			if (mIdentity != null) {
			android.util.Log.d(mTag, "["+mIdentity+"]: "+string, throwable);
		}
		else{
			android.util.Log.d(mTag, string, throwable);
		}
		if(mWriteToFile)
			toFile("debug: "+string);
		}
	}
	
	/**
	 * error
	 */
	public void e(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.ERROR){
			if (mIdentity != null) {
			android.util.Log.e(mTag, "["+mIdentity+"]: "+string, throwable);
		}
		else{
			android.util.Log.e(mTag, string, throwable);
		}
		if(mWriteToFile)
			toFile("error: "+string);
		}
	}
	
	/**
	 * info
	 */
	public void i(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.INFO){
			// Same result as the two-branch form in the overloads above, folded into one
			// expression.
			android.util.Log.i(mTag, (mIdentity != null ? ("["+mIdentity+"]: ") : "")+string, throwable);
			if(mWriteToFile) toFile("info: "+string);
		}
	}
	
	/**
	 * verbose
	 */
	public void v(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.VERBOSE){
			android.util.Log.v(mTag, (mIdentity != null ? ("["+mIdentity+"]: ") : "")+string, throwable); 
			if(mWriteToFile) toFile("verbose: "+string);
		}
	}
	
	/**
	 * warn
	 */
	public void w(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.WARN){
			android.util.Log.w(mTag, (mIdentity != null ? ("["+mIdentity+"]: ") : "")+string, throwable);
			if(mWriteToFile) toFile("warn: "+string);
		}
	}
	
	/**
	 * assert
	 */
	public void wtf(String string, Throwable throwable) {
		if(sLogLevel <= android.util.Log.ASSERT){
			android.util.Log.wtf(mTag, (mIdentity != null ? ("["+mIdentity+"]: ") : "")+string, throwable);
			if(mWriteToFile) toFile("wtf: "+string);
		}
	}
	
	/**
	 * Inner class, so mTag and mLogFilesDir below come from the enclosing LogHelper rather than
	 * from lh.
	 */
	class toFileTask extends AsyncTask<Void, LogHelper, Void>{
	        LogHelper lh = null;
	        String message = null;
	        public toFileTask(LogHelper lh, String message){
	                super();
	                this.lh = lh;
	                this.message = message;
	        }
	    @Override
	    protected Void doInBackground(Void... params) {
	    	if(lh==null) return null;
	    	// mLogFilesDir is checked again because it may change between queueing and running.
	    	if(message==null || mLogFilesDir == null) return null;
	    	
	    	// Locks on the LogHelper, so tasks from one logger write in turn; tasks from other
	    	// loggers can still append to Full.log at the same time.
	    	synchronized(lh){
	    	File file = new File(mLogFilesDir+"/"+mTag + ".log");
	    	Date d = new Date();
	    	// Fields are not zero-padded, so 9:05:07 is written as (9:5:7).
	    	String time = "("+new Integer(d.getHours()).toString()+":"+new Integer(d.getMinutes()).toString()+":"+new Integer(d.getSeconds()).toString()+") ";
	    	BufferedWriter bw;
	    	
	    	if(!file.exists()){
	    		try {
					// A failure here is only logged; FileWriter below would still try to create
					// the file.
					file.createNewFile();
				} catch (IOException e) {
					// The time is put in the tag position of Log.e, not in the message.
					Log.e(time + "LogHelper", e.getMessage() + " file: "+file.getAbsolutePath());
				}
	    	}
	    		
	        try {
	        	// Opened in append mode so earlier lines are kept; a fresh writer is opened and
	        	// closed for each message.
	        	bw = new BufferedWriter(new FileWriter(file, true));
				bw.write(time+message+"\r\n");
				bw.close();
			} catch (IOException e) {
				Log.e(time + "LogHelper", e.getMessage());
			}	
	        
	        //now to one which contains all logs
	        file = new File(mLogFilesDir+"/Full.log");
	        if(!file.exists()){
	    		try {
					file.createNewFile();
				} catch (IOException e) {
					Log.e(time + "LogHelper", e.getMessage() + " file: "+file.getAbsolutePath());
				}
	    	}
	    		
	        try {
	        	bw = new BufferedWriter(new FileWriter(file, true));
				// The shared file adds the tag so lines from different loggers can be told apart.
				bw.write(time+"("+mTag+") "+message+"\r\n");
				bw.close();
			} catch (IOException e) {
				Log.e(time + "LogHelper", e.getMessage());
			}
	        
	        return null;
	    }}
	   
	}
}
