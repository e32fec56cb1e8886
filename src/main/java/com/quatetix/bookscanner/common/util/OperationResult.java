/*
 * Pairs a numeric response code with a readable message built through BillingHelper; only code 0
 * counts as success.
 */
package com.quatetix.bookscanner.common.util;

public class OperationResult {
    int code;
    String message;

    public OperationResult(int code, String message) {
        this.code = code;
        // A null or blank message becomes the code's description alone; otherwise "x" becomes "x
        // (response: <description of code>)".
        if (message == null || message.trim().length() == 0)
            this.message = BillingHelper.getResponseDescription(code);
        else
            this.message = message + " (response: " + BillingHelper.getResponseDescription(code) + ")";
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return code;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
