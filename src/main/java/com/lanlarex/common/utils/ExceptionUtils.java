/*
 * Formats stack traces as strings and, as a ThreadGroup, prints uncaught exceptions from its
 * threads to standard error with the thread's description.
 */
package com.lanlarex.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils
    extends ThreadGroup {
    // Variables
    private static final StringWriter SW = new StringWriter(256);
    private static final PrintWriter PW = new PrintWriter(SW, false);

    // Constructor
    public ExceptionUtils() {
        super("Exception Handler");
    }

    // Methods
    public void uncaughtException(Thread t, Throwable e) {
        System.err.println(t + " caused: " + getStackTrace(e));
    }

    // Class Methods
    public static String getStackTrace(Throwable ex) {
        // One shared writer serves all callers, so access is serialized and the buffer is cleared
        // before each trace.
        synchronized (SW) {
            SW.getBuffer().setLength(0);
            ex.printStackTrace(PW);
            return SW.toString();
        }
    }
}
