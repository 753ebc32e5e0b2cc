package com.solvavo.middleware.api.events;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts how often an event was handed to subscribers, first deliveries apart from retries.
 */
public class EventMonitoringData {

    private final AtomicInteger subscriberCount = new AtomicInteger();

    private final AtomicInteger subscriberRetryCount = new AtomicInteger();

    public void incrementSubscriberCount() {
        subscriberCount.incrementAndGet();
    }

    public void incrementSubscriberRetryCount() {
        subscriberRetryCount.incrementAndGet();
    }
}
