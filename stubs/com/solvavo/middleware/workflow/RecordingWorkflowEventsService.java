/*
 * Stand-in for the workflow service, which lies outside this code: it records and logs each event
 * id that a client acknowledges as processed.
 */
package com.solvavo.middleware.workflow;

import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.WorkflowEventsService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordingWorkflowEventsService implements WorkflowEventsService {

    private static final Logger LOGGER = Logger.getLogger(RecordingWorkflowEventsService.class);

    private final List<String> processedEventIds = new CopyOnWriteArrayList<>();

    @Override
    public void updateEventAsProcessed(String eventId) {
        LOGGER.I().infoLog(Logger.T, "Event {} marked as processed.", eventId);
        processedEventIds.add(eventId);
    }

    public List<String> getProcessedEventIds() {
        return processedEventIds;
    }
}
