package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;

import java.util.Set;

/**
 * Joins the event engine: the notifier's queue, the manager that dispatches it, and the consumer
 * threads that run the manager.
 */
public class EventController {

    private static final String CONSUMER_THREAD_NAME = "EVENTS-CONSUMER-THREAD-POOL-";

    private final EventNotifierImpl eventNotifier = new EventNotifierImpl();

    private final EventManagerImpl eventManager = new EventManagerImpl(eventNotifier);

    private final EventExecutor<EventData> eventExecutor = new EventExecutor<EventData>(
            EventProperties.CONSUMERS_THREAD_COUNT.getFromConfig(), CONSUMER_THREAD_NAME) {
        @Override
        protected EventProcessor<EventData> getEventProcessor() {
            return eventManager;
        }
    };

    public EventNotifierImpl getEventNotifier() {
        return eventNotifier;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void start() {
        eventExecutor.start();
    }

    /**
     * Subscribes the classes that carry {@link com.solvavo.middleware.api.events.IntegrationEventSubscriber}.
     */
    public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
        eventManager.subscribe(annotatedEventSubscribers);
    }

    /**
     * Stops the consumers, sends what is still queued and removes the annotated subscribers.
     */
    public void shutdown() {
        eventExecutor.shutdown();
        eventManager.unsubscribeOnDestroy();
    }
}
