/*
 * Gates Android logging behind the static enabled flag, which starts false, so nothing is logged
 * until it is set. Each static call routes through one shared instance, which prefixes the
 * caller's file and line and writes under that instance's tag. logLevel is private and stays at
 * Log.VERBOSE, so every print method's level test passes. Because all static calls share the
 * instance, calling setTag through getInstance changes the tag for all later messages.
 */
package com.ralnodor.hdketang.util;

import android.util.Log;

public class Logger {

    public static boolean enabled = false;

    private String tag = "unxin";

    private static int logLevel = Log.VERBOSE;

    private Logger() {
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private static Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public static void logVerbose(Object info) {
        if (enabled)
            instance.printVerbose(info);
    }

    public static void logWarn(Object info) {
        if (enabled)
            instance.printWarn(info);
    }

    public static void logInfo(Object info) {
        if (enabled)
            instance.printInfo(info);
    }

    public static void logDebug(Object info) {
        if (enabled)
            instance.printDebug(info);
    }

    public static void logError(Object info) {
        if (enabled)
            instance.printError(info);
    }

    public static void logException(Exception ex) {
        if (enabled)
            instance.printException(ex);
    }

    /**
     * 获得调用者的文件名和代码行
     */
    private String getCallerLocation() {
        // Stays null if every frame is skipped; the print methods then log the message without a
        // location.
        String result = null;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                if (element.isNativeMethod())
                    continue;
                if (element.getClassName().equals(Thread.class.getName()))
                    continue;
                if (element.getClassName().equals(getClass().getName()))
                    continue;
                result = "[" + element.getFileName() + ":"
                        + element.getLineNumber() + "]";
                break;
            }
        }

        return result;
    }

    private void printException(Exception ex) {
        // Log.ERROR is the highest of the level constants used here, so this check passes for any
        // logLevel at or below it.
        if (logLevel <= Log.ERROR) {
            StringBuffer sb = new StringBuffer();
            String location = getCallerLocation();
            StackTraceElement[] elements = ex.getStackTrace();

            if (location != null) {
                // The header line holds the location and the exception's toString; each stack
                // frame then follows on its own line.
                sb.append(location + " - " + ex + "\r\n");
            } else {
                sb.append(ex + "\r\n");
            }

            if (elements != null && elements.length > 0) {
                for (StackTraceElement element : elements) {
                    // Only file name and line are written per frame, not class or method names,
                    // and the cause chain is not printed.
                    if (element != null) {
                        sb.append("[ " + element.getFileName() + ":"
                                + element.getLineNumber() + " ]\r\n");
                    }
                }
            }
            Log.e(tag, sb.toString());
        }
    }

    private void printInfo(Object info) {
        if (logLevel <= Log.INFO) {

            String location = getCallerLocation();
            // When no location is found, info.toString() is called, so a null info throws here;
            // with a location, string concatenation prints "null" instead.
            String message = (location == null) ? info.toString()
                    : (location + " - " + info);
            Log.i(tag, message);
        }
    }

    private void printVerbose(Object info) {
        if (logLevel <= Log.VERBOSE) {

            String location = getCallerLocation();
            // Same formatting as printInfo; only the Log method and level constant differ, here
            // and in the other print methods.
            String message = (location == null) ? info.toString()
                    : (location + " - " + info);
            Log.v(tag, message);
        }
    }

    private void printWarn(Object info) {
        if (logLevel <= Log.WARN) {

            String location = getCallerLocation();
            String message = (location == null) ? info.toString()
                    : (location + " - " + info);
            Log.w(tag, message);
        }
    }

    private void printError(Object info) {
        if (logLevel <= Log.ERROR) {

            String location = getCallerLocation();
            String message = (location == null) ? info.toString()
                    : (location + " - " + info);
            Log.e(tag, message);
        }
    }

    private void printDebug(Object info) {
        if (logLevel <= Log.DEBUG) {

            String location = getCallerLocation();
            String message = (location == null) ? info.toString()
                    : (location + " - " + info);
            Log.d(tag, message);
        }
    }
}
