package com.solvavo.middleware.api.events;

import java.util.Set;

public interface EventSubscriber {

    void onEvent(EventData eventData);

    /**
     * Receives a batch of events of one topic; by default each is handed to onEvent(EventData).
     * Throw an {@link EventSubscriberException} to have only some of them retried.
     */
    default void onEvent(Set<EventData> eventData) {
        eventData.forEach(this::onEvent);
    }
}
