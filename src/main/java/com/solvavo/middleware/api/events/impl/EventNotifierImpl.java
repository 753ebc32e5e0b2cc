package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;

import org.apache.commons.lang3.StringUtils;

/**
 * Publishes events by putting them on the bounded queue that the consumer threads read.
 */
public class EventNotifierImpl {

    private final EventQueue<EventData> eventQueue;

    EventNotifierImpl() {
        this.eventQueue = new EventQueue<>();
    }

    EventQueue<EventData> getEventQueue() {
        return eventQueue;
    }

    /**
     * Refuses an event with a blank topic, which no subscriber can match, and an event that does
     * not fit in the full queue.
     */
    public void notify(EventData eventData) {
        if (StringUtils.isBlank(eventData.getTopic())) {
            throw new IllegalArgumentException("Topic cannot be null or empty.");
        }
        if (!eventQueue.enqueue(eventData)) {
            throw new IllegalStateException("Event queue is full, event not queued: " + eventData.getTopic());
        }
    }
}
