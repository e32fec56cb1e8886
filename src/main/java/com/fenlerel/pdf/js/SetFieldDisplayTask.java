package com.fenlerel.pdf.js;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;

/**
 * Applies a display mode to every widget of a named field and then ends the task with a null
 * result, even when a PDFError was caught.
 */
class SetFieldDisplayTask extends JSCallback.UITask {
	static final int VISIBLE = 0;
	static final int HIDDEN = 1;
	static final int NO_PRINT = 2;
	static final int NO_VIEW = 3;
	
	JSEngine mEngine;
	String mFieldName;
	int mDisplay;
	SetFieldDisplayTask(JSEngine engine, String fieldName, int display) {
		mEngine = engine;
		mFieldName = fieldName;
		mDisplay = display;
	}

	@Override
	void onStart() {
		try {
			setFieldDisplay();
		} catch (PDFError e) {
			e.printStackTrace();
		}
		end(null);
	}

	void setFieldDisplay() throws PDFError {
		// If the form has no field with this name, nothing is changed.
		PDFFormField f = mEngine.mDocument.getForm().getField(mFieldName);
		if (f == null) {
			return;
		}
		
		for (WidgetAnnotation widget : f.getAnnotations()) {
			// The document lock is held only while one widget is changed and serialized; listeners
			// are then told to force an update, once per widget.
			mEngine.mDocument.onLock(0);
			try {
			switch(mDisplay) {
			case VISIBLE:
				widget.setHidden(false);
				widget.setPrint(true);
				break;
			case HIDDEN:
				widget.setHidden(true);
				widget.setPrint(false);
				break;
			case NO_PRINT:
				widget.setHidden(false);
				widget.setPrint(false);
				break;
			// NO_VIEW hides the widget on screen. The wrapper has no NoView flag, and Hidden also
			// keeps it from being printed.
			case NO_VIEW:
				widget.setHidden(true);
				widget.setPrint(true);
				break;
			}
			widget.serialize();
			} finally {
				mEngine.mDocument.onUnlock(0);
			}
			mEngine.onFieldUpdate(mFieldName, true);
		}
	}
}
