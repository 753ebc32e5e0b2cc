/*
 * Routes queued EventData to subscribers by topic. Subscriptions live in a map keyed by normalized
 * topic (one trailing slash removed, lowercased), each holding a concurrent map from subscriber to
 * a flag saying whether unsubscribeOnDestroy removes it. Each batch the processor dequeues is
 * grouped by topic; events whose delay has not elapsed go back on the queue, and the rest are
 * passed with their matching subscribers to the retry subscriber. That retry subscriber is itself
 * registered on the retry topic at construction. A topic matches its own subscribers plus those of
 * every subscribed topic nested below it.
 */
package com.solvavo.middleware.api.events.impl;

import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventManager;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

class EventManagerImpl extends EventProcessor<EventData> implements EventManager {

    private static final Logger LOGGER = Logger.getLogger(EventManagerImpl.class);

    /**
     * The inner map serves as a concurrent set; its value is true for annotation-registered
     * subscribers and false for those added through subscribe(topic, subscriber).
     */
    private final Map<String, ConcurrentHashMap<EventSubscriber, Boolean>> subscribers = new ConcurrentHashMap<>();

    private final EventRetrySubscriber retrySubscriber;

    EventManagerImpl(EventNotifierImpl eventNotifier) {
        super(eventNotifier.getEventQueue(),
                EventProperties.EVENTS_BATCH_FETCH_SIZE.getFromConfig()
        );
        // Built from the same notifier whose queue this processor consumes, then registered with
        // the flag false, so unsubscribeOnDestroy keeps it.
        this.retrySubscriber = new EventRetrySubscriber(eventNotifier);

        subscribe(EventRetryData.RETRY_TOPIC, retrySubscriber);
    }

    @Override
    public void subscribe(String topic, EventSubscriber eventSubscriber) {
        subscribeCore(topic, eventSubscriber, false);
    }

    @Override
    public void unsubscribe(String topic, EventSubscriber eventSubscriber) {
        LOGGER.D().debugLog(Logger.T, "Unsubscribing event subscriber for topic {}", topic);
        throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);

        topic = sanitizeTopic(topic);
        // When the helper returns null because the last subscriber left, computeIfPresent deletes
        // the topic entry; an unknown topic leaves the map unchanged.
        subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) ->
                unsubscribe(kTopic, eventSubscriber, vTopicSubscribers));
        LOGGER.D().debugLog(Logger.T, "Unsubscribed event subscriber for topic {}", topic);
    }

    /**
     * Each class is instantiated once through its no-argument constructor, and that single
     * instance is registered on every topic in its IntegrationEventSubscriber annotation with the
     * destroy flag set. Any Throwable is logged and skips only that class. This includes a class
     * without the annotation, whose null annotation throws, and one that is not an
     * EventSubscriber.
     */
    public void subscribe(Set<Class<?>> annotatedEventSubscribers) {
        LOGGER.D().debugLog(Logger.T, "Subscribing {} subscribers based on the annotation",
                annotatedEventSubscribers.size());
        annotatedEventSubscribers.forEach(annotatedEventSubscriber -> {
            try {
                EventSubscriber subscriber = (EventSubscriber) annotatedEventSubscriber
                        .getDeclaredConstructor().newInstance();
                IntegrationEventSubscriber annotation =
                        annotatedEventSubscriber.getAnnotation(IntegrationEventSubscriber.class);
                for (String topic: annotation.topics()) {
                    subscribeCore(topic, subscriber, true);
                }
            } catch (Throwable e) {
                LOGGER.E().errorLog(Logger.T, "Unable to instantiate EventSubscriber: {}",
                        annotatedEventSubscriber.getName(), e);
            }
        });
    }

    /**
     * Removes only flagged subscribers; a topic that ends up empty is dropped, because the helper
     * hands null back to computeIfPresent.
     */
    public void unsubscribeOnDestroy() {
        for (String topic: subscribers.keySet()) {
            LOGGER.D().debugLog(Logger.T, "Clearing subscriber for topic {}", topic);
            subscribers.computeIfPresent(topic, (kTopic, vTopicSubscribers) ->
                    unsubscribeOnDestroy(kTopic, vTopicSubscribers));
        }
    }

    public boolean hasSubscriber(String topic) {
        Set<EventSubscriber> topicSubscribers = getTopicSubscribers(topic);
        return CollectionUtils.isNotEmpty(topicSubscribers);
    }

    /**
     * Returns a live key-set view for the exact topic only, or null when it has no entry; nested
     * topics are not included, unlike in getMatchingSubscribers.
     */
    Set<EventSubscriber> getTopicSubscribers(String topic) {
        ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers = subscribers
                .getOrDefault(sanitizeTopic(topic), null);
        return topicSubscribers != null ? topicSubscribers.keySet(): null;
    }

    @Override
    protected void fireEvent(List<EventData> eventBatch, boolean waitForDelay) {
        // Grouping into sets means events equal under EventData's equals collapse to one per
        // topic.
        Map<String, Set<EventData>> eventGroup = eventBatch.stream().collect(Collectors.groupingBy(EventData::getTopic, Collectors.toSet()));
        for (Map.Entry<String, Set<EventData>> entry: eventGroup.entrySet()) {
            Set<EventData> listToNotify = new HashSet<>();
            for (EventData eventData: entry.getValue()) {
                // Check for the delay here & add to the queue if countdown not hit
                if (waitForDelay && !eventData.canNotify()) {
                    // When called from processLeftOverEvents, waitForDelay is false, so this
                    // branch is skipped and every event fires regardless of delay.
                    LOGGER.D().traceLog(Logger.T, "Re-queuing the event {} as it is not time yet.",
                            eventData.getTopic());
                    // we will just re-add it to the queue.
                    getEventQueue().enqueue(eventData);
                } else {
                    listToNotify.add(eventData);
                }
            }

            if (!listToNotify.isEmpty()) {
                LOGGER.D().debugLog(Logger.T, "List not empty. Going to fire events");
                // Subscribers are resolved now, into a fresh set, so subscriptions changed after
                // this point do not affect this hand-off; an empty set is still passed on.
                retrySubscriber.fireEventWithRetry(entry.getKey(), getMatchingSubscribers(entry.getKey()), listToNotify, 0);
            }
        }
    }

    /**
     * Builds an ordered set with exact-topic subscribers first, then those of nested topics. When
     * no topic has subscribers at all, it returns an immutable empty set.
     */
    private synchronized Set<EventSubscriber> getMatchingSubscribers(String topic) {
        if (subscribers.isEmpty()) {
            // short circuit if subscribers list is empty.
            LOGGER.D().debugLog(Logger.T, "Subscriber list is empty.");
            return Collections.emptySet();
        }
        LOGGER.D().debugLog(Logger.T, "Finding matching subscriber fot topic: {}.", topic);

        String topicWithoutSlash = sanitizeTopic(topic);
        Set<EventSubscriber> topicSubscribers = getExactMatchingSubscribers(topicWithoutSlash);
        // The trailing slash keeps sibling prefixes out: for event topic "Orders/" the key is
        // "orders", which matches "orders/eu" and "orders/eu/de" but not "ordersx".
        String topicWithSlash = topicWithoutSlash + "/";

        addChildSubscribers(topicWithSlash, topicSubscribers);
        LOGGER.D().traceLog(Logger.T, "Found {} matching subscribers for event {}",
                topicSubscribers.size(), topic);
        return topicSubscribers;
    }

    private void subscribeCore(String topic, EventSubscriber eventSubscriber,
                               boolean unsubscribeOnDestroy) {
        LOGGER.D().debugLog(Logger.T, "Subscribing event subscriber for topic {}", topic);
        throwIfTopicOrSubscriberIsInvalid(topic, eventSubscriber);

        topic = sanitizeTopic(topic);
        // compute creates the inner map on a topic's first subscription. Subscribing the same
        // instance again replaces its flag, so the latest call decides whether
        // unsubscribeOnDestroy removes it.
        subscribers.compute(topic, (kTopic, vTopicSubscribers) -> {
            if (vTopicSubscribers == null) {
                vTopicSubscribers = new ConcurrentHashMap<>();
            }
            vTopicSubscribers.put(eventSubscriber, unsubscribeOnDestroy);
            return vTopicSubscribers;
        });
        LOGGER.D().debugLog(Logger.T, "Subscribed event subscriber for topic {}", topic);
    }

    private Set<EventSubscriber> getExactMatchingSubscribers(String topicWithoutSlash) {
        Set<EventSubscriber> topicSubscribers = new LinkedHashSet<>();
        if (subscribers.containsKey(topicWithoutSlash)) {
            topicSubscribers.addAll(subscribers.get(topicWithoutSlash).keySet());
        }
        return topicSubscribers;
    }

    private void addChildSubscribers(String topicWithSlash, Set<EventSubscriber> topicSubscribers) {
        for (String subscribedTopic: subscribers.keySet()) {
            if (subscribedTopic.startsWith(topicWithSlash)) {
                topicSubscribers.addAll(subscribers.get(subscribedTopic).keySet());
            }
        }
    }

    /**
     * Returning null signals the enclosing computeIfPresent to remove the topic entry.
     */
    private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribe(String topic,
                final EventSubscriber eventSubscriber,
                ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
        topicSubscribers.remove(eventSubscriber);
        if (topicSubscribers.isEmpty()) {
            LOGGER.D().debugLog(Logger.T, "Subscriber list empty for topic {}", topic);
            topicSubscribers = null;
        }

        return topicSubscribers;
    }

    private static ConcurrentHashMap<EventSubscriber, Boolean> unsubscribeOnDestroy(String topic,
                ConcurrentHashMap<EventSubscriber, Boolean> topicSubscribers) {
        // The concurrent key set tolerates removal during iteration. Once unsubscribe returns null
        // for an emptied map, the null check ends the loop.
        for (EventSubscriber eventSubscriber: topicSubscribers.keySet()) {
            if (topicSubscribers == null) {
                break;
            }

            // Only subscribers flagged true, i.e. those registered from annotations, are removed.
            if (topicSubscribers.get(eventSubscriber)) {
                topicSubscribers = unsubscribe(topic, eventSubscriber, topicSubscribers);
            }
        }
        return topicSubscribers;
    }

    /**
     * Example: "Orders/Created/" becomes "orders/created". Only one trailing slash is removed, so
     * "a//" becomes "a/".
     */
    private static String sanitizeTopic(String topic) {
        return StringUtils.removeEnd(topic, "/").toLowerCase();
    }

    /**
     * Blank covers null, empty and whitespace-only topics.
     */
    private static void throwIfTopicOrSubscriberIsInvalid(String topic, EventSubscriber eventSubscriber) {
        if (StringUtils.isBlank(topic)) {
            LOGGER.E().errorLog(Logger.T, "Empty topic.");
            throw new IllegalArgumentException("Topic cannot be null or empty.");
        }
        if (eventSubscriber == null) {
            LOGGER.E().errorLog(Logger.T, "Null event subscriber.");
            throw new IllegalArgumentException("Event subscriber cannot be null.");
        }
    }
}
