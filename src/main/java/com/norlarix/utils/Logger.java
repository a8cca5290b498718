/*
 * Static logging helpers for the debug, error, verbose, warn and info levels. Most levels have a
 * format variant that runs String.format, a variant that takes an explicit tag, and variants whose
 * tag comes from callerTag. Debug, verbose and info write only in debuggable builds; error and
 * warn go to Crashlytics.log in other builds.
 */
package com.norlarix.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norlarix.app.PVApplication;

/**
 * Logging methods
 */
public class Logger {

    //---------------- debug logging ---------------------

    public static void debug(String msgFmt, Object... args) {
        // The tag names the code that called Logger, not Logger itself.
        debugFormat(callerTag(), msgFmt, args);
    }

    public static void debugFormat(String tag, String msgFmt, Object... args) {
        // Formatting uses String.format, so a pattern that does not fit its arguments throws here.
        debugLog(tag, String.format(msgFmt, args));
    }

    @SuppressLint("DefaultLocale")
    private static String callerTag() {
        // Frames before Logger's own come from the stack-walking calls, so they are skipped until
        // a Logger frame is seen.
        StackTraceElement[] stackEls = Thread.currentThread().getStackTrace();
        boolean callerDetected = false;
        for (int i = 0; i < stackEls.length; i++) {
            if (stackEls[i].getClassName().equals(Logger.class.getName())) {
                callerDetected = true;
            } else if (callerDetected) {
                StackTraceElement caller = stackEls[i];
                return String.format("%s@%d::%s", caller.getClassName(), caller.getLineNumber(), caller.getMethodName());
            }
        }
        // Null when no Logger frame appears on the stack.
        return null;
    }

    public static void debugLog(String tag, Object msg) {
        if (PVApplication.isDebuggable()) {
            // A null message is logged as the text "null", not skipped.
            Log.d(tag, msg == null ? "null" : msg.toString());
        }
    }

    public static void debugCaller(Object msg) {
        debugLog(callerTag(), msg);
    }


    //---------------- error logging ---------------------

    public static void error(String msgFmt, Object... args) {
        errorFormat(callerTag(), msgFmt, args);
    }

    public static void errorFormat(String tag, String msgFmt, Object... args) {
        errorLog(tag, String.format(msgFmt, args));
    }

    public static void errorLog(String tag, Object msg) {
        if (PVApplication.isDebuggable()) {
            Log.e(tag, msg == null ? "null" : msg.toString());
        } else {
            // In release builds errors go through Crashlytics.log with priority 6, the value
            // android.util.Log uses for ERROR.
            com.crashlytics.android.Crashlytics.log(6, tag, msg == null ? "null" : msg.toString());
        }
    }

    public static void errorCaller(Object msg) {
        errorLog(callerTag(), msg);
    }


    //---------------- verbose logging ---------------------

    public static void verbose(String msgFmt, Object... args) {
        verboseFormat(callerTag(), msgFmt, args);
    }

    public static void verboseFormat(String tag, String msgFmt, Object... args) {
        verboseLog(tag, String.format(msgFmt, args));
    }

    public static void verboseLog(String tag, Object msg) {
        if (PVApplication.isDebuggable()) {
            Log.v(tag, msg == null ? "null" : msg.toString());
        }
    }

    public static void verboseCaller(Object msg) {
        verboseLog(callerTag(), msg);
    }


    //---------------- warning logging ---------------------

    public static void warn(String msgFmt, Object... args) {
        warnFormat(callerTag(), msgFmt, args);
    }

    public static void warnFormat(String tag, String msgFmt, Object... args) {
        warnLog(tag, String.format(msgFmt, args));
    }

    public static void warnLog(String tag, Object msg) {
        if (PVApplication.isDebuggable()) {
            Log.w(tag, msg == null ? "null" : msg.toString());
        } else {
            // Priority 5 is the value android.util.Log uses for WARN.
            com.crashlytics.android.Crashlytics.log(5, tag, msg == null ? "null" : msg.toString());
        }
    }

    public static void warnCaller(Object msg) {
        warnLog(callerTag(), msg);
    }

    //---------------- info logging ---------------------

    public static void info(String tag, Object msg) {
        // Info messages are dropped in builds that are not debuggable.
        if (PVApplication.isDebuggable()) {
            Log.i(tag, msg == null ? "null" : msg.toString());
        }
    }

    public static void infoCaller(Object msg) {
        info(callerTag(), msg);
    }

}
