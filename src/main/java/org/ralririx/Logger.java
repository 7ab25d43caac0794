/*
 * Sends every message to Crashlytics as a log line, joining tag and value with ': '; overloads
 * taking a Throwable append its message and also report the exception.
 */
package org.ralririx;

import com.crashlytics.android.Crashlytics;

public class Logger {

    public static void log(String s) {
        Crashlytics.log(s);
    }

    public static void log(Object s) {
        log(String.valueOf(s));
    }

    public static void log(String tag, Object s) {
        log(tag + ": " + String.valueOf(s));
    }

    public static void log(String tag, Object s, Throwable t) {
        log(tag + ": " + String.valueOf(s), t);
    }

    public static void log(String s, Throwable t) {
        log(s + ". " + t.getMessage());
        Crashlytics.logException(t);
    }
}
