/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.js.JSValue: a script value given as the
 * code of a literal (what JSON.stringify gives in the form scripts), read with org.json; its
 * string is the value's as JavaScript's String() gives it (null gives "").
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.js.JSValue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JSValue.class)
public class ShadowJSValue {
    /** Error code: the code is not a value's literal. */
    public static final int ERR_NOT_A_VALUE = -1008;

    private Object value;

    @Implementation
    protected int init(String code) {
        try {
            JSONTokener tokener = new JSONTokener(code);
            value = tokener.nextValue();
            return tokener.more() ? ERR_NOT_A_VALUE : 0;
        } catch (JSONException | NullPointerException e) {
            return ERR_NOT_A_VALUE;
        }
    }

    @Implementation
    public String toString() {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }
}
