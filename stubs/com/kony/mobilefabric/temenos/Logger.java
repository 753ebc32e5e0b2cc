/*
 * Stand-in for the host server's logger, which is outside this code: it hands every call on to
 * SLF4J, which does the "{}" formatting and prints a trailing Throwable.
 */
package com.kony.mobilefabric.temenos;

import org.slf4j.LoggerFactory;

public final class Logger {

    /** Passed first on every call; this stand-in ignores it. */
    public static final Object T = new Object();

    private final org.slf4j.Logger logger;

    private Logger(Class<?> type) {
        this.logger = LoggerFactory.getLogger(type);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type);
    }

    public Logger D() {
        return this;
    }

    public Logger I() {
        return this;
    }

    public Logger W() {
        return this;
    }

    public Logger E() {
        return this;
    }

    public void traceLog(Object t, String format, Object... args) {
        logger.trace(format, args);
    }

    public void debugLog(Object t, String format, Object... args) {
        logger.debug(format, args);
    }

    public void infoLog(Object t, String format, Object... args) {
        logger.info(format, args);
    }

    public void warnLog(Object t, String format, Object... args) {
        logger.warn(format, args);
    }

    public void errorLog(Object t, String format, Object... args) {
        logger.error(format, args);
    }
}
