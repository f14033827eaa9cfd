package com.obroria.util;

import android.util.Log;

/**
 * Writes to android.util.Log. The tag is the simple class name of the object passed (or the class
 * itself when a Class is passed); calls without one use a common tag. Debug lines are written only
 * while debug is on.
 */
public class Logger {

    private static final String DEFAULT_TAG = "App";

    /**
     * Whether debug lines are written. ApiClient also reads it before logging HTTP traffic.
     */
    public static boolean debug = true;

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String message) {
        debug(null, message);
    }

    public static void debug(Object tag, String message) {
        if (debug) Log.d(tagOf(tag), message);
    }

    public static void debug(Object tag, String message, Exception e) {
        if (debug) Log.d(tagOf(tag), message, e);
    }

    public static void info(String message) {
        info(null, message);
    }

    public static void info(Object tag, String message) {
        Log.i(tagOf(tag), message);
    }

    public static void info(Object tag, String message, Exception e) {
        Log.i(tagOf(tag), message, e);
    }

    public static void warn(Object tag, String message) {
        Log.w(tagOf(tag), message);
    }

    public static void warn(Object tag, String message, Exception e) {
        Log.w(tagOf(tag), message, e);
    }

    public static void error(Object tag, String message) {
        Log.e(tagOf(tag), message);
    }

    public static void error(Object tag, String message, Exception e) {
        Log.e(tagOf(tag), message, e);
    }

    /**
     * A plain line under the common tag.
     */
    public static void log(String message) {
        Log.i(DEFAULT_TAG, message);
    }

    /**
     * Anonymous classes have an empty simple name, so their full name is used instead.
     */
    private static String tagOf(Object tag) {
        if (tag == null) return DEFAULT_TAG;
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = type.getSimpleName();
        return name.isEmpty() ? type.getName() : name;
    }

}
