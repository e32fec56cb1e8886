/*
 * Accepts log messages; the method body is empty, so nothing is recorded.
 */
package com.quatetix.bookscanner.common;

public class DebugLog {

    public static void log(String message) {
    }
}
