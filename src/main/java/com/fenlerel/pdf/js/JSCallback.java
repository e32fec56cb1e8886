/*
 * Gives page JavaScript, through a WebView bridge, access to the PDF engine's form fields,
 * calculations, events and alert dialogs. Bridge calls arrive off the main thread. Each call that
 * touches the document or the UI wraps its work in a UITask: onStart is posted to the main looper,
 * and the caller blocks until that work calls end. Results go back to JavaScript as text in JSON
 * form: numbers bare, strings quoted and escaped, lists in brackets, and "true"/"false" for flags.
 * Every task reaches the document and UI through the shared mEngine.
 */
package com.fenlerel.pdf.js;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;

public class JSCallback{
    JSEngine mEngine;
	static final String TAG = "JSCallback";
    
    JSCallback(JSEngine engine){
        mEngine = engine;
    }
    
    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a"b becomes "a\"b". A null input returns null, not a quoted
     * string.
     */
    static String escapeString(String val)
    {
    	if(val == null)
    		return null;
    	return '"' + escapeControlChars(val.replace("\\","\\\\").replace("\"","\\\"")) + '"';
    }
    private static String escapeControlChars(String s)
    {
    	StringBuilder sb = new StringBuilder(s.length());
    	for(int i = 0; i < s.length(); ++i){
    		char c = s.charAt(i);
    		if(c < 0x20)
    			sb.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
    		else
    			sb.append(c);
    	}
    	return sb.toString();
    }
    /**
     * A value must parse as a double and also pass JSON's stricter form. "-0.5" passes with base
     * 1, a '0' and then '.'. "007" fails on the leading zero, and ".5" fails on the leading dot.
     * An empty string or "-" throws inside parseDouble and returns false before any charAt.
     */
    static boolean isJsonNumber(String val)
    {
    	if(val == null)
    		return false;
    	try{
	    	Double.parseDouble(val);
	    	int base = val.charAt(0) == '-' ? 1 : 0;
	    	if(val.charAt(base) == '.')
	    		return false; // not allowed by json
	    	
			if(val.charAt(base) == '0') // leading zeros not allowed by json
				return val.length() == 1 + base || val.charAt(1+base) == '.';

	    	
	    	return true;
    	}
    	catch (NumberFormatException ex){}
    	
    	return false;
    }
    
    /**
     * Follows JavaScript truthiness for the text it receives: null, "false", "undefined" and any
     * number equal to zero give false. Any other text gives true, so "0" is false and "abc" is
     * true.
     */
    static boolean toBoolean(String str)
    {
    	if(str == null)
    		return false;
    	if(str.compareTo("false") == 0)
    		return false;
    	if(str.compareTo("undefined") == 0)
    		return false;
    	if(isJsonNumber(str))
    		return Double.parseDouble(str) != 0;
    		
    	return true;
    }
    
    @JavascriptInterface
	public void onScriptEnd(){
    	Log.d(TAG, "onScriptEnd()");
    	// Clears the script result on the main thread, then calls end so the blocked bridge thread
    	// can continue.
    	new UITask() {			
			@Override
			void onStart() {
			    mEngine.setScriptResult(null);
			    end(null);
			}
		}.exec();
    }
    
    @JavascriptInterface
	public void onException(String ex){
    	Log.d(TAG, "onException( " + ex + ")");
    	new SetExceptionTask(ex).exec();
    }
    
    @JavascriptInterface
	public void setCalculationsEnabled(String enabled){
    	Boolean.parseBoolean(enabled);
    	// Uses toBoolean, so "0", "false" and "undefined" all disable calculations.
    	mEngine.setCalculationsEnabled(toBoolean(enabled));
    }

    @JavascriptInterface
	public String calculationsEnabled(){
        // Returns text rather than a boolean, matching the string results of the other bridge
        // methods.
        if(mEngine.calculationsEnabled())
            return "true";
        else
            return "false";
    }

    @JavascriptInterface
	public void docCalculateNow(){
    	new UITask() {			
			@Override
			void onStart() {
			    mEngine.calculateForm();
			    end(null);
			}
		}.exec();
    }
    
    @JavascriptInterface
	public String getFieldValue(String name){
    	// Returns the value as JSON text, or null when the form can't be read, the field is
    	// missing or its type is unsupported.
    	return new GetFieldValueTask(name).exec();
    }
    
    @JavascriptInterface
	public String getFieldChildren(String name){
    	return new GetFieldChildrenTask(name).exec();
    	
    }


    @JavascriptInterface
	public String isFieldBoxChecked(String name, int index){
        // The index selects one widget annotation of the field; an index out of range gives
        // "false".
        return new IsBoxCheckedTask(name,index).exec();
    }
    
    @JavascriptInterface
	public void setFieldDisplay(String fieldName, String display){
    	int val;
    	try{
    		// A display value that is not an integer makes the call return without doing anything.
    		val = Integer.parseInt(display);
    	}
    	catch (NumberFormatException ex){return;}
    	new SetFieldDisplayTask(mEngine,fieldName,val).exec();
    }

    @JavascriptInterface
	public void setFieldValue(String fieldName, String value){
    	String val;
    	try {
			// The raw value is passed through JSValue and its string form is what gets set; a
			// PDFError there drops the call.
			val = new JSValue(value).toString();
		} catch (PDFError e) {
			e.printStackTrace();
			return;
		} 
    		
    	new SetFieldValueTask(fieldName,val).exec();
    }
    
    @JavascriptInterface
	public void setEventChange(String change){
        Log.d(TAG, "   event.change <<< " + change);
        // The event setters forward the text unchanged; only the engine interprets it.
        mEngine.onEventChange(change);
    }

    @JavascriptInterface
	public void setEventResultCode(String rc){
        Log.d(TAG, "   event.rc <<< " + rc);
        mEngine.onEventResultCode(rc);
    }

    @JavascriptInterface
	public void setEventValue(String value){
        Log.d(TAG, "   event.value <<< " + value);
        mEngine.onEventValue(value);
    }
    
    @JavascriptInterface
	public String alert(String msg, String type, String mode, String title){
    	// Text for mode or type that is not an integer throws NumberFormatException out of this
    	// call. Type 0, 1 and 3 pick a title; any other type, including 2, leaves the title null.
    	int mode_i = Integer.parseInt(mode);
    	String title_s = null;
    	switch (Integer.parseInt(type))
		{
			case 0:
				title_s = "Error";
				break;
				
			case 1:
				title_s = "Warning";
				break;
				
			case 3:
				title_s = "Info";
				break;
		}
    	return new ShowAlertTask(title_s, msg,mode_i).exec();
    }
    
    /**
     * Runs onStart() on the main thread and blocks the calling thread until end() is called.
     */
    static abstract class UITask{
    	/**
    	 * Holds the value passed to end; exec returns it.
    	 */
    	private String mResult;
    	abstract void onStart();

		/**
		 * Runs on the main thread. Because it is synchronized, it cannot enter until exec has
		 * released the monitor by waiting, so the notify is never lost.
		 */
		synchronized void end(String result) {
			mResult = result;
            notify();
		}
    	synchronized String exec() {
			// Waiting on the main thread would block the looper that must run onStart, so that
			// case throws instead.
			if(Thread.currentThread() == Looper.getMainLooper().getThread())
    			throw new RuntimeException("Should not be started on main therad");			
    		new Handler(Looper.getMainLooper()).post(new Runnable() {				
    			@Override
    			public void run() {
    				onStart();					
    			}
    		});
    		try {
				// Releases the monitor while waiting. exec holds the lock from before the post
				// until this point, so end can only notify after the wait has begun.
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		// If interrupted, returns mResult as it stands, which is null unless end has already
    		// run.
    		return mResult;
    	}
    }
    class SetExceptionTask extends  UITask{
    	
        String mException;
        
		SetExceptionTask(String exception){
            mException = exception;
        }
        
        @Override
        void onStart() {
            mEngine.setException(mException);
            end(null);
        }
        
    }
    
    class GetFieldValueTask extends UITask{
		String mFieldName;
		

	    GetFieldValueTask(String name){
	        mFieldName = name;
	    }


		String getFieldValue(String name){
	        PDFForm form;
	        try {
				form = mEngine.getDocumnet().getForm();
			} catch (PDFError e) {
				e.printStackTrace();
				return null;
			}
	        PDFFormField field = form.getField(name);
	        if(field == null)
	            return null;
	        // Text that is a valid JSON number is returned bare; other text is quoted. A null
	        // value stays null.
	        if(field instanceof PDFTextFormField){
	        	String val = ((PDFTextFormField) field).getValue();
				if(!isJsonNumber(val))
					val = escapeString(val);
	        	Log.d(TAG, "   Field(\"" + name + "\").value >>> " + val);
	            return val;
	        }
	        else if(field instanceof PDFButtonField){
				String val = escapeString(((PDFButtonField)field).getValue());
	            Log.d(TAG, "   Field(\"" + name +"\").value >>> " + val);
	            return val;
	        }
	        else if(field instanceof PDFChoiceField){
	            PDFChoiceField choiceField = (PDFChoiceField)field;
	            String[] vals = choiceField.getExportValue();
	            String val = null;
	            // With no export values, the editable (combo) value is used instead, quoted unless
	            // it is numeric.
	            if(vals.length == 0){
		            val = choiceField.getEditableValue();
					if(val != null && !isJsonNumber(val))
						val = escapeString(val);
					return val;
	            }
	            else if(vals.length == 1){
	            	val = vals[0];
					if(!isJsonNumber(val))
						val = escapeString(val);

	            }else{
	            	// Several export values become a JSON array; for example, {"1","a"} becomes
	            	// [1, "a"].
	            	val = "[";
	            	val += isJsonNumber(vals[0]) ? vals[0] : escapeString(vals[0]);
	            		
	            	for(int i = 1; i < vals.length; ++i)
	            	{
	            		String str = vals[i]; 
	            		val += ", " + (isJsonNumber(str) ? str : escapeString(str));
	            	}
	            	val += "]";
	            }
	            Log.d(TAG, "   Field(\"" + name + "\").value >>> "  + val);
	            return val;
	        }
	        Log.w(TAG, "Unsupported field type");
	            
	        return null;
	    }

		@Override
		void onStart() {
			String result = getFieldValue(mFieldName);
			end(result);

		}
	}
    
    class IsBoxCheckedTask extends UITask{
        String mFieldName;
        int mWidget;
        public IsBoxCheckedTask(String field,int widget){
            mFieldName = field;
            mWidget = widget;
        }
        
        boolean isBoxChecked(){
            PDFForm form = mEngine.getDocumnet().getForm();
            PDFFormField field = form.getField(mFieldName);
            if(field == null)
                return false;
            // A missing annotation array or an index out of range gives false rather than an
            // exception.
            WidgetAnnotation[] anots = field.getAnnotations();
            if(anots == null || mWidget < 0 || mWidget >= anots.length)
                return false;
            return anots[mWidget].isBoxChecked();
        }
    
        @Override
		void onStart(){
            try {
                if(isBoxChecked())
                    end("true");
                else
                    end("false");
            } catch (PDFError e) {
                end("false");
            }
        }
    }
    
    class GetFieldChildrenTask extends UITask{
        String mFieldName;

        GetFieldChildrenTask(String fieldName){
            mFieldName = fieldName;
        }
        
        String getFieldChildren(String name){
            PDFForm form;
            try {
                form = mEngine.getDocumnet().getForm();
            } catch (PDFError e) {
                e.printStackTrace();
                return null;
            }
            PDFFormField field = form.getField(name);
            if(field == null)
                return null;
            String pref;
            try{
                pref = field.getFullName();
            }
            catch(PDFError e){return null;}
            // A missing field returns Java null, while a field without children returns the text
            // "null".
            String[] children = field.getChildrenNames();
            if(children == null ){
                return "null";
            }
            String ret = "[";
            for(int i = 0; i< children.length; ++i){
                // Each child is given the parent's full name as a prefix; for example, "a" with
                // children "x" and "y" gives ["a.x",\n"a.y"].
                ret += escapeString(pref+'.'+children[i]);
                if(i+1 < children.length)
                    ret += ",\n";
            }
            ret += "]";
            return ret;
        }

		@Override
		void onStart() {
			String result = getFieldChildren(mFieldName);
			end(result);
		}
    }
    
    class SetFieldValueTask  extends  UITask{
    	String mFieldName;
    	String mValue;
    	
    	SetFieldValueTask(String name,String value)
    	{
    		mFieldName = name;
    		mValue = value;
    	}

		@Override
		void onStart() {
			// The document lock is held for the whole update and released even if a PDFError is
			// caught.
			mEngine.getDocumnet().onLock(0);
            try{
            	setFieldValue(mFieldName, mValue);
            }
            catch(PDFError e)
            {
            	e.printStackTrace();
            }
	        mEngine.getDocumnet().onUnlock(0);
            end(null);
		}
		
		void setFieldValue(String name,String val)
		{
            PDFFormField field = mEngine.getDocumnet().getForm().getField(name);
            if(field == null)
                return;
            if(field instanceof PDFTextFormField){
                mEngine.mDocument.onLock(0);
                try{
				((PDFTextFormField)field).setValue(mValue);
                }
                finally{
                mEngine.mDocument.onUnlock(0);
                }
                // Only after the value is set is the engine told about the change and asked to
                // validate the field.
                mEngine.onFieldUpdate(mFieldName, false);
                mEngine.fieldValidate(field);
            }
            else{
                // Only text fields can be set from script; other types are logged and left
                // unchanged.
                Log.w(TAG, "Unsupported field type");
            }

		}
    }
    
	
	class ShowAlertTask extends UITask{
   


		/**
		 * Maps the pressed button to a result code: No is "3", Cancel (neutral) is "2", and
		 * positive is "4" (Yes) in modes 2 and 3, or "1" (OK) otherwise.
		 */
		DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE : {
						mAlertResult = "3";
						break;
					}
						
					case DialogInterface.BUTTON_POSITIVE: {
						if(mType >= 2)//Yes - no
							mAlertResult = "4";
						else
							mAlertResult = "1";
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL : {
						mAlertResult = "2";
						break;
					}
				}
				
			}
		};
		
		String mTitle;
		String mMsg;
		
		int mType;

		/**
		 * Stays null if the dialog closes without a button press.
		 */
		String mAlertResult;
		
		ShowAlertTask(String title, String msg, int type)
		{
			mMsg = msg;
			mTitle = title;
			mType = type;
		}

		@Override
		public void onStart() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mEngine.getContext());
			builder.setTitle(mTitle);
			builder.setMessage(mMsg);
			// Mode 0 shows OK, mode 1 OK and Cancel, mode 2 Yes and No, and mode 3 Yes, No and
			// Cancel; any other mode falls back to OK.
			switch (mType) {
			case 0: 
				builder.setPositiveButton(R.string.pdf_btn_ok, mOnClickListener);		
				break;
			case 1:
				builder.setPositiveButton(R.string.pdf_btn_ok, mOnClickListener);
				builder.setNeutralButton(R.string.pdf_btn_cancel, mOnClickListener);
				break;
			case 2:
				builder.setPositiveButton(R.string.pdf_btn_yes, mOnClickListener);
				builder.setNegativeButton(R.string.pdf_btn_no, mOnClickListener);
				break;
			case 3:
				builder.setPositiveButton(R.string.pdf_btn_yes, mOnClickListener);
				builder.setNegativeButton(R.string.pdf_btn_no, mOnClickListener);
				builder.setNeutralButton(R.string.pdf_btn_cancel, mOnClickListener);
				break;
		
			default:
				builder.setPositiveButton(R.string.pdf_btn_ok, mOnClickListener);
				break;
			}
			final AlertDialog dlg = builder.show();
			// end is called on dismiss rather than on click. The click listener runs before the
			// dialog dismisses, so mAlertResult is already set by then.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					end(mAlertResult);
				}
				
			});
		}
	}

}
