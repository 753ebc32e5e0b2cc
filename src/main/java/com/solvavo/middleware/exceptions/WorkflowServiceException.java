package com.solvavo.middleware.exceptions;

/**
 * Thrown by the workflow service when it cannot mark an event as processed.
 */
public class WorkflowServiceException extends Exception {
    private static final long serialVersionUID = 1L;
}
