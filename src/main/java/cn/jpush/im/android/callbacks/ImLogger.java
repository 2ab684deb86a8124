/*
 * Thin static wrappers over android.util.Log. Each method passes its tag and message to a single
 * Log level, and several names share a level: verbose and trace use v, info and notice use i, warn
 * and warnImportant use w, and error uses e.
 */
package cn.jpush.im.android.callbacks;

import android.util.Log;

/**
 * The library's log, written to the Android log.
 */
public final class ImLogger {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void notice(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warnImportant(String tag, String message) {
        Log.w(tag, message);
    }

    public static void invalidArgument(String tag, String message) {
        Log.w(tag, "invalid argument: " + message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * errorWithThrowable and logException behave the same, logging the throwable with its stack
     * trace at error level.
     */
    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
