/*
 * Wraps android.util.Log with one static threshold: a message is written only when its level is at
 * or above level. With the default WARN, debug output is dropped and errors pass. errorFormat
 * prefixes the thread id and prints String[] arguments as bracketed lists.
 */
package com.briletia.dualapp.ui.util;

import android.util.Log;

public class Logger {
    public static int level = Log.WARN;

    private static String formatMessage(String format, Object... argArray)
    {
        // Replaces String[] entries in the passed array itself, so an array the caller supplied is
        // changed.
        for (int i = 0; i < argArray.length; i++) {
            if (argArray[i] instanceof String[]) {
                argArray[i] = arrayToString((String[])argArray[i]);
            }
        }

        String s = String.format(format, argArray);
        s = "[" + Thread.currentThread().getId() + "] " + s;

        return s;
    }

    private static String arrayToString(String[] array)
    {
        String str = "";

        if (array.length == 0) {
            return "[]";
        }

        str += "[";
        int last = array.length - 1;
        // Example: {"a", "b"} gives "[a, b]". The last element is appended outside the loop so no
        // trailing comma appears.
        for (int i = 0; i < last; i++) {
            str += array[i] + ", ";
        }
        str += array[last] + "]";

        return str;
    }

    public static void debug(String tag, String message)
    {
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void errorFormat(String tag, String format, Object... args) {
        if (level <= Log.ERROR) {
            Log.e(tag, formatMessage(format, args));
        }
    }

    public static void error(String tag, String logMessage)
    {
        if (level <= Log.ERROR) {
            Log.e(tag, logMessage);
        }
    }
}
