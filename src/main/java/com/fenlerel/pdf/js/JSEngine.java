/*
 * Bridges a PDF document's native form scripting to an Android WebView. The constructor binds
 * native state to the document and sets up a WebView with a JavaScript interface named msApp. It
 * then feeds five bundled asset scripts to the native side through appInit and calls docOpen.
 * Scripts reach the WebView through evaluate, which holds one script back until the blank page has
 * finished loading and wraps each script in a try block that reports back to msApp. Console errors
 * go to native setException, and field updates go to every registered OnFieldUpdateListener.
 */
package com.fenlerel.pdf.js;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.form.PDFFormField;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class JSEngine {
	static final String TAG = "JSEngine";
	/**
	 * Receives the name of a changed field; the one-argument onFieldUpdate below always sends
	 * false for forceUpdate.
	 */
	public interface OnFieldUpdateListener {		
		public void onFieldUpdate(String fieldName, boolean forceUpdate);
	}
	/**
	 * Created on the first successful add, so it stays null until a listener is registered; add
	 * skips null and duplicate listeners.
	 */
	List<OnFieldUpdateListener> mOnFieldUpdateListeners;
	
	PDFDocument mDocument;

	WebView mWebView;
	long _handle;
	/**
	 * Set by onPageFinished; until then evaluate parks scripts in mPendingScript instead of
	 * running them.
	 */
	boolean mPageLoaded = false;
	/**
	 * Holds at most one script: a second evaluate before the page loads replaces the first, which
	 * never runs.
	 */
	String mPendingScript;

	public JSEngine (Context context, PDFDocument document) throws IOException {
		mDocument = document;
		// Native init runs before any other native call here, and its result code goes to
		// PDFError.throwError.
		PDFError.throwError(init(document.getHandle()));
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(mChromClient);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.addJavascriptInterface(new JSCallback(this), "msApp");
		// Loading this empty page is what later fires onPageFinished, which releases any pending
		// script.
		mWebView.loadData("<html></html>", "text/html", null);

		// load init files
		onAppInit("config.js");
		onAppInit("glob.js");
		onAppInit("util.js");
		onAppInit("field.js");
		onAppInit("form.js");
		
		// docOpen runs only after all five asset scripts have gone to native appInit; an
		// IOException from a missing asset ends construction before this point.
		docOpen();
	}
	
	WebChromeClient mChromClient = new WebChromeClient() {
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.d(TAG, "[" + cm.messageLevel() + "] " + cm.message());
			// An error-level console message is passed to native setException, and returning true
			// marks it handled; other levels fall through to the default handling.
			if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
				setException(cm.message());
				return true;
			}
			return super.onConsoleMessage(cm);
		}
	};

	WebViewClient mWebViewClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			mPageLoaded = true;
			// The field is cleared before evaluate runs, so a later page-finished callback cannot
			// run the same script again.
			if (mPendingScript != null) {
				String script = mPendingScript;
				mPendingScript = null;
				evaluate(script);
			}
		};

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "Error: " + errorCode + " url: " + failingUrl + " " + description);
		}
	};

	public void addOnFieldUpdateListener(OnFieldUpdateListener listener) {
		if (listener == null)
			return;
		if (mOnFieldUpdateListeners == null)
			mOnFieldUpdateListeners = new LinkedList<JSEngine.OnFieldUpdateListener>();
		if (mOnFieldUpdateListeners.contains(listener))
			return;
		mOnFieldUpdateListeners.add(listener);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void evaluate (String script) {
		if (!mPageLoaded) {
			mPendingScript = script;
			return;
		}

		// For example, "a=1" becomes a try block running a=1 and then msApp.onScriptEnd(), with a
		// catch that calls msApp.onException(e.toString()). A thrown error therefore comes back
		// through msApp instead of stopping silently, and onScriptEnd is reached only when the
		// script completes.
		script = "try{\n" + script + "\n;msApp.onScriptEnd();\n}catch(e){\n\tmsApp.onException(e.toString())\n}";

		Log.d(TAG, "evaluate: " + script);

		// evaluateJavascript only exists from KitKat on, so older versions run the script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			mWebView.loadUrl("javascript:" + script);
		else
			mWebView.evaluateJavascript(script, null);		
	}

	public int fieldKeystroke (PDFFormField field, int selStart, int selEnd, String value, boolean willCommit) {
		// Calls the native overload with a null change string.
		return fieldKeystroke(field, selStart, selEnd, value, willCommit, null);
	}

	public native int fieldKeystroke (PDFFormField field, int selStart, int selEnd, String value, boolean willCommit, String change);

	public native int fieldValidate (PDFFormField field);

	public native int fieldMouseDown (PDFFormField field, String which);

	public native int fieldMouseUp (PDFFormField field, String which);

	public native int linkMouseUp (String action);

	public native int calculateForm ();
	
	public native boolean calculationsEnabled();

	public native void setCalculationsEnabled(boolean enabled);

	/**
	 * Native resources are released here, at finalization; no other Java method in this class
	 * calls destroy.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	public Context getContext() {
		return mWebView.getContext();
	}

	public PDFDocument getDocumnet() {
		return mDocument;
	}
	
	public void onAppInit (String name) throws IOException {
		// Reads assets/pdf/js/<name> as UTF-8 in 500-char chunks and hands the whole text to
		// native appInit; the WebView is used only for its Context.
		InputStream jsInStream = mWebView.getContext().getAssets().open("pdf/js/" + name);
		InputStreamReader streamReader = new InputStreamReader(jsInStream, "utf8");
		char[] buff = new char[500];
		int r;
		StringBuffer sb = new StringBuffer();
		while ((r = streamReader.read(buff)) >= 0)
			sb.append(buff, 0, r);

		PDFError.throwError(appInit(sb.toString()));
	}

	public void onFieldUpdate(String fieldName) {
		onFieldUpdate(fieldName, false);
	}

	public void removeOnFieldUpdateListener(OnFieldUpdateListener listener) {
		if (mOnFieldUpdateListeners != null)
			mOnFieldUpdateListeners.remove(listener);
	}

	protected native int init (long docPtr);

	/**
	 * Blanks the WebView and drops any queued script; mPageLoaded stays true, so later evaluate
	 * calls go straight to the WebView.
	 */
	public void stop() {
		mWebView.loadUrl("about:blank");
		mPendingScript = null;
	}

	protected native int setException(String msg);

	protected native int setScriptResult(String result);

	protected native int onEventChange(String value);

	protected native int onEventValue(String value);

	protected native int onEventResultCode(String value);

	protected native int appInit(String script);

	protected native int docOpen();

	protected native void destroy();
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	public void onFieldUpdate(String fieldName, boolean forceUpdate) {
		if (mOnFieldUpdateListeners == null)
			return;
		for (OnFieldUpdateListener l : mOnFieldUpdateListeners)
			l.onFieldUpdate(fieldName, forceUpdate);
	}
}
