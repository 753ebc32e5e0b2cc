/*
 * Adds and removes a subscriber for one topic.
 */
package com.solvavo.middleware.api.events;

public interface EventManager {

    void subscribe(String topic, EventSubscriber eventSubscriber);

    void unsubscribe(String topic, EventSubscriber eventSubscriber);
}
