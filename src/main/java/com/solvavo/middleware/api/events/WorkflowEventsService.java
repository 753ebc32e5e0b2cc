/*
 * Marks a workflow event as processed by its id; failure throws WorkflowServiceException.
 */
package com.solvavo.middleware.api.events;

import com.solvavo.middleware.exceptions.WorkflowServiceException;

public interface WorkflowEventsService {

    void updateEventAsProcessed(String eventId) throws WorkflowServiceException;
}
