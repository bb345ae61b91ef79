package jp.solvinor.libpljp.android;

import android.util.Log;

/**
 * Writes to android.util.Log under the prefix and the class's name. v and d write only while
 * debug is on. A call with no arguments names the calling method.
 */
public final class Logger {
    private static boolean debug;
    private static String prefix = "";

    private final String tag;

    public Logger(Class<?> clazz) {
        tag = prefix + ":" + clazz.getSimpleName();
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setPrefix(String value) {
        prefix = value;
    }

    public void v() {
        if (debug) Log.v(tag, callerName());
    }

    public void v(String format, Object... args) {
        if (debug) Log.v(tag, String.format(format, args));
    }

    public void v(Throwable t, String format, Object... args) {
        if (debug) Log.v(tag, String.format(format, args), t);
    }

    public void d() {
        if (debug) Log.d(tag, callerName());
    }

    public void d(String format, Object... args) {
        if (debug) Log.d(tag, String.format(format, args));
    }

    public void d(Throwable t, String format, Object... args) {
        if (debug) Log.d(tag, String.format(format, args), t);
    }

    public void e() {
        Log.e(tag, callerName());
    }

    public void e(String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public void e(Throwable t, String format, Object... args) {
        Log.e(tag, String.format(format, args), t);
    }

    /** The method that called v(), d() or e(): two frames above this one. */
    private static String callerName() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        return trace.length > 2 ? trace[2].getMethodName() + "()" : "";
    }
}
