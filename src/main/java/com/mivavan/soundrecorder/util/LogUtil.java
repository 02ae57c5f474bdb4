/*
 * Wraps android.util.Log so that every message goes out under one tag, with the calling method
 * appended, found by walking the current thread's stack. d, i, w and e format their message with
 * String.format before logging. debug and enter join their arguments and swallow any failure, so
 * they never throw.
 */
package com.mivavan.soundrecorder.util;

import android.util.Log;

import com.mivavan.soundrecorder.Constant;

public class LogUtil implements Constant {

    /**
     * Stack depth of the caller for the chain caller → public log method → getMethodName; putting
     * another helper between them would report that helper instead.
     */
    static int STACK_TRACE_LEVELS_UP = 4;

    public static void d(String log, Object... args) {
        // A format string that does not match args throws here, unlike in debug and enter.
        String msg = String.format(log, args);

        Log.d("Recordr", msg + "                   /" + getMethodName());
    }

    public static void debug(Object... args) {
        try {
            // Puts ", " only between items, e.g. debug(3, "a") logs "Debug <caller> (3, a)".
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object key : args) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(key);
            }
            Log.d("Recordr", String.format("Debug %s (%s)",
                    getMethodName(), sb.toString()));
        } catch (Throwable e) {
            // no-op
        }
    }

    public static void e(String log, Object... args) {
        String msg = String.format(log, args);

        Log.e("Recordr", msg + "                       /" + getMethodName());
    }

    public static void enter(Object... parameters) {
        try {
            StringBuilder sb = new StringBuilder();
            // Unlike debug, a separator follows every item, so enter(1, 2) logs "(1, 2, )" and no
            // parameters give "()".
            for (Object key : parameters) {
                sb.append(key).append(", ");
            }
            Log.d("Recordr", String.format("Enter %s (%s)",
                    getMethodName(), sb.toString()));
        } catch (Throwable e) {
            // no-op
        }
    }

    private static StackTraceElement getMethodName() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Returns null when the stack is too shallow, which the log line then prints as "null".
        if (ste != null && ste.length > STACK_TRACE_LEVELS_UP) {
            return ste[STACK_TRACE_LEVELS_UP];
        }

        return null;
    }

    public static void i(String log, Object... args) {
        String msg = String.format(log, args);

        Log.i("Recordr", msg + "                   /" + getMethodName());
    }

    public static void w(String log, Object... args) {
        String msg = String.format(log, args);

        Log.w("Recordr", msg + "                   /" + getMethodName());
    }
}
