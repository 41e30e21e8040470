/*
 * A static log that prints to standard error, read once per JVM.
 */
package com.valsafen.learning.structure.logger;

/** The engine's log: progress lines go to standard error, stack traces only in debug mode. */
public final class BLogger {

    /** Set by the system property {@code valsafen.debug=true}. */
    private static final boolean DEBUG = Boolean.getBoolean("valsafen.debug");

    private BLogger() {
    }

    /** Logs a progress line. */
    public static void logConditional(String message) {
        // Printed every time, whatever DEBUG says.
        System.err.println(message);
    }

    /** Logs a caught failure's stack trace when debugging. */
    public static void logThrowableIfDebug(Throwable failure) {
        if (DEBUG) {
            failure.printStackTrace();
        }
    }
}
