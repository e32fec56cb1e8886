/*
 * A text preference whose value is stored as an int. The dialog shows the current number; on
 * confirmation the text is parsed, offered to the change listener, which may refuse it, and then
 * persisted with persistInt. A non-persistent preference keeps its value across instance-state
 * saves through SavedState.
 */
package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class IntEditTextPreference extends EditTextPreference {
	private int value;

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		getEditText().setText(String.valueOf(value));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Text that fails to parse, such as an empty field or "12a", leaves the value unchanged.
		if (positiveResult) {
			CharSequence text = getEditText().getText();
			try {
				int newValue = Integer.parseInt(text.toString());
				if (callChangeListener(newValue)) {
					value = newValue;
					persistInt(value);
					notifyChanged();
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute yields 0.
		return a.getInt(index, 0);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State written by another class goes to the superclass as it stands.
		if (!state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		value = savedState.value;
		notifyChanged();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so no extra state is saved.
		if (isPersistent()) {
			return superState;
		}
		SavedState state = new SavedState(superState);
		state.value = value;
		return state;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			value = getPersistedInt(value);
		} else {
			// defaultValue must be an Integer, as onGetDefaultValue returns; null would fail when
			// unboxed.
			value = (Integer)defaultValue;
			persistInt(value);
		}
	}

	private static class SavedState extends Preference.BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(android.os.Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		int value;

		public SavedState(Parcel source) {
			super(source);
			// Reads in the same order writeToParcel writes: superclass state, then the int.
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}
	}
}
