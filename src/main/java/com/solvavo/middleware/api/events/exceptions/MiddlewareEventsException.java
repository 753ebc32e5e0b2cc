/*
 * Checked exception built from an Opstatus: it keeps the status code, formats the message from the
 * status with the given params, and logs an error line "MW<code>: <class> - <message>" while being
 * constructed.
 */
package com.solvavo.middleware.api.events.exceptions;

import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.Opstatus;

public class MiddlewareEventsException extends Exception {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(MiddlewareEventsException.class);

    private final int opstatusCode;

    public MiddlewareEventsException(Opstatus opstatus, Object... params) {
        super(opstatus.getMessage(params));
        this.opstatusCode = opstatus.getCode();
        // Logging happens during construction, so creating the exception produces the log line
        // whether or not it is ever thrown.
        logError();
    }

    public int getOpstatusCode() {
        return opstatusCode;
    }

    public String getErrorCode() {
        return String.valueOf(opstatusCode);
    }

    protected void logError() {
        String message = String.format("MW%d: %s - %s", getOpstatusCode(),
                getClass().getSimpleName(), getMessage());
        LOGGER.E().errorLog(Logger.T, message);
    }

}
