package com.solvavo.middleware.api.events;

import java.util.Set;

/**
 * Thrown by a subscriber that failed on part of a batch: only the events it carries are retried.
 */
public class EventSubscriberException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient Set<EventData> failedEventData;

    public EventSubscriberException(String message, Set<EventData> failedEventData) {
        super(message);
        this.failedEventData = failedEventData;
    }

    public Set<EventData> getFailedEventData() {
        return failedEventData;
    }
}
