package com.apimastery.logging;

import java.util.logging.Level;

/**
 * Logger that hands on to a java.util.logging.Logger: debug is FINE, info is INFO and error is
 * SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger mLogger;

    Logger(java.util.logging.Logger logger) {
        mLogger = logger;
    }

    public boolean isDebugEnabled() { return mLogger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled() { return mLogger.isLoggable(Level.INFO); }

    public void debug(String msg) { mLogger.fine(msg); }
    public void info(String msg) { mLogger.info(msg); }
    public void error(String msg) { mLogger.severe(msg); }
    public void error(String msg, Throwable t) { mLogger.log(Level.SEVERE, msg, t); }
}
