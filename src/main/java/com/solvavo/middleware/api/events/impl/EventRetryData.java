/*
 * Wraps a failed delivery as an event of its own under the fixed retry topic, with a null payload.
 * It keeps the topic the events were sent on, the subscriber that failed, only the events it
 * failed on, and the retry count it carries.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.Set;

/**
 * Carries the events that one subscriber failed on, published on the internal retry topic that
 * EventRetrySubscriber listens to.
 */
class EventRetryData extends EventData {

    static final String RETRY_TOPIC = "system/internal/event/retry";

    private final String actualTopic;

    private final EventSubscriber actualSubscriber;

    private final Set<EventData> actualEvents;

    private final int retryCount;

    EventRetryData(String topic, EventSubscriber subscriber, Set<EventData> events, int retryCount) {
        // The inherited topic is always the retry topic, so the engine routes this event by that
        // topic, while the original topic is kept in actualTopic.
        super(RETRY_TOPIC, null);
        this.actualTopic = topic;
        this.actualSubscriber = subscriber;
        this.actualEvents = events;
        this.retryCount = retryCount;
    }

    String getActualTopic() {
        return actualTopic;
    }

    EventSubscriber getActualSubscriber() {
        return actualSubscriber;
    }

    Set<EventData> getActualEvents() {
        return actualEvents;
    }

    int getRetryCount() {
        return retryCount;
    }
}
