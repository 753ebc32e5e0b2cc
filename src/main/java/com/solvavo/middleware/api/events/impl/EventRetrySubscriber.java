package com.solvavo.middleware.api.events.impl;

import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.EventSubscriberException;

import java.util.HashSet;
import java.util.Set;

/**
 * This subscriber is responsible for handling the retry for {@link EventRetryData}. It simply decides whether an event should be retried or not and enqueues
 * it for retry. Once enqueued, {@link EventNotifierImpl} will notify for the retry event, which will notify this subscriber once again. The actual retry will
 * happen from the onEvent() method.
 */
final class EventRetrySubscriber implements EventSubscriber {

    /**
     * Retry events reach this subscriber through the notifier, so any other kind of event data
     * arriving here is logged and dropped.
     */
    private final static Logger LOGGER = Logger.getLogger(EventRetrySubscriber.class);

    private final EventNotifierImpl eventNotifier;

    /**
     * Constructor
     * 
     * @param eventNotifier
     */
    EventRetrySubscriber(EventNotifierImpl eventNotifier) {
        this.eventNotifier = eventNotifier;
    }

    @Override
    public void onEvent(EventData eventData) {
        //Validating event
        if (!(eventData instanceof EventRetryData)) {
            LOGGER.E().errorLog(Logger.T, "Event {} is invalid.", eventData);
            return;
        }

        EventRetryData retryEvent = (EventRetryData) eventData;
        // Only the subscriber that failed is retried, never the others that already received the
        // batch.
        Set<EventSubscriber> eventSubscribers = new HashSet<>();
        eventSubscribers.add(retryEvent.getActualSubscriber());

        // The retry event carries its attempt number, so the count keeps rising across retries.
        this.fireEventWithRetry(retryEvent.getActualTopic(), eventSubscribers, retryEvent.getActualEvents(), retryEvent.getRetryCount());
    }

    /**
     * This method will iterate over given {@link Set} of subscribers and notify them of the event data set. In case of exception, the failed events are
     * enqueued for retry until the configured maximum retry count is reached.
     * 
     * @param topic
     * @param subscribers
     * @param eventData
     * @param retryCount
     */
    public void fireEventWithRetry(String topic, Set<EventSubscriber> subscribers, Set<EventData> eventData, int retryCount) {

        LOGGER.D().debugLog(Logger.T, "Inside fire event with retry for topic {}.", topic);
        // Crossing this threshold only logs at info level and does not change delivery or retry.
        int performanceThresholdInMillis = 1000;

        // Setting status to the set as this set is going to be passed to all the subscribers
        eventData.forEach(e -> e.setStatus(EventStatus.PROCESSING));
        // All subscribers receive the same set, and a failure in one does not stop delivery to the
        // rest.
        for (EventSubscriber subscriber : subscribers) {
            Set<EventData> failedEvents = null;
            try {
                long startTime = System.currentTimeMillis();
                this.notify(eventData, subscriber, retryCount);
                long timeTakenInMillis = System.currentTimeMillis() - startTime;
                if (timeTakenInMillis > performanceThresholdInMillis) {
                    LOGGER.I().infoLog(Logger.T, "Batch event with topic {} for subscriber {} taking long time: {} ms.", topic,
                            subscriber.getClass().getSimpleName(), timeTakenInMillis);
                }
            } catch (EventSubscriberException e) {
                LOGGER.W().warnLog(Logger.T, "{} occurred while processing events.", e.getClass().getSimpleName());
                LOGGER.W().warnLog(Logger.T, "{}", e);
                // Only the events the subscriber reports as failed are retried; a null or empty
                // set means nothing is enqueued.
                failedEvents = e.getFailedEventData();
            } catch (RuntimeException e) {
                LOGGER.W().warnLog(Logger.T, "{} occurred while processing events.", e.getClass().getSimpleName());
                LOGGER.W().warnLog(Logger.T, "{}", e);
                // An unexpected runtime failure retries the whole batch for this subscriber.
                failedEvents = eventData;
            }

            if (failedEvents != null && !failedEvents.isEmpty()) {
                // Marking these RETRYING keeps the final pass from marking them PROCESSED.
                failedEvents.forEach(e -> e.setStatus(EventStatus.RETRYING));
                this.enqueueRetryEvent(topic, subscriber, failedEvents, retryCount);
            }
        }
        // Set Event status to processed as all the subscribers received this event successfully
        eventData.stream().filter(e -> e.getStatus() == EventStatus.PROCESSING).forEach(e -> e.setStatus(EventStatus.PROCESSED));
    }

    /**
     * This method should be the only entrance for notifying an {@link EventSubscriber}
     * 
     * @param eventData
     * @param eventSubscriber
     * @param retryCount
     */
    private void notify(Set<EventData> eventData, EventSubscriber eventSubscriber, int retryCount) {
        // The first delivery counts as a subscriber notification and every later one as a retry.
        if (retryCount == 0) {
            eventData.forEach(e -> e.getMonitoringData().incrementSubscriberCount());
        } else {
            eventData.forEach(e -> e.getMonitoringData().incrementSubscriberRetryCount());
        }

        eventSubscriber.onEvent(eventData);
    }

    private void enqueueRetryEvent(String topic, EventSubscriber failedSubscriber, Set<EventData> eventData, int retryCount) {

        int maxRetryCount = EventProperties.MAX_RETRY_COUNT.getFromConfig();

        // If the first delivery passes 0 and the maximum is 3, retries run with counts 1, 2 and 3.
        // A failure at count 3 marks the events FAILED_TO_NOTIFY, so there are 4 attempts in all.
        if (retryCount < maxRetryCount) {
            eventNotifier.notify(this.getRetryEvent(topic, failedSubscriber, eventData, retryCount));
        } else {
            LOGGER.W().warnLog(Logger.T, "Event batch of size {}  with {} failed {} times for {} subscriber. Not retrying any more.", eventData.size(),
                    topic, maxRetryCount, failedSubscriber.getClass().getSimpleName());
            eventData.forEach(e -> e.setStatus(EventStatus.FAILED_TO_NOTIFY));
        }
    }

    private EventData getRetryEvent(String topic, EventSubscriber failedSubscriber, Set<EventData> eventData, int retryCount) {

        int retryDelay = EventProperties.RETRY_DELAY_IN_MILLIS.getFromConfig();

        LOGGER.W().warnLog(Logger.T, "Event batch of size {} with {} queued for retry for {} subscribers. Retry count = {}, delay = {}.", eventData.size(), topic,
                failedSubscriber.getClass().getSimpleName(), retryCount, retryDelay);
        // Pre-increment so the retry carries the next attempt number, e.g. a failure at 0 queues a
        // retry with count 1.
        EventData retryEvent = new EventRetryData(topic, failedSubscriber, eventData, ++retryCount);
        retryEvent.setType("retry");
        retryEvent.setProducer("system");
        // The retry is not delivered at once but after the configured delay.
        retryEvent.setDelayNotificationInMilliseconds(retryDelay);
        return retryEvent;
    }
}
