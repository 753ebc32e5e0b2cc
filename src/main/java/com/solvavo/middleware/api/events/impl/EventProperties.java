/*
 * Holds the event subsystem's settings in two forms. Typed ConfigProperty constants each pair a
 * configuration key with its type and default and are read through getFromConfig. Plain string and
 * int constants serve as keys, values and separators. The private constructor limits the typed
 * settings to those declared here.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.config.ConfigProperty;

public final class EventProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final EventProperties<Integer> CONSUMERS_THREAD_COUNT = new EventProperties<>(
            "KONY_SERVER_EVENTS_CONSUMERS_THREAD_COUNT", Integer.class, 5);

    /**
     * Read by EventQueue's no-argument constructor as the LinkedBlockingQueue bound. Once 120000
     * events are waiting, enqueue returns false instead of blocking.
     */
    public static final EventProperties<Integer> MAX_CAPACITY = new EventProperties<>(
            "KONY_SERVER_EVENTS_MAX_CAPACITY", Integer.class, 120000);

    /**
     * Used by EventManagerImpl as its batch size: by default each dequeue yields between 1 and
     * 1000 events, one taken plus up to 999 drained.
     */
    public static final EventProperties<Integer> EVENTS_BATCH_FETCH_SIZE = new EventProperties<>(
            "KONY_SERVER_EVENTS_BATCH_FETCH_SIZE", Integer.class, 1000);

    /**
     * Defaults are 5000 milliseconds and 3 retries when the configuration has no value.
     */
    public static final EventProperties<Integer> RETRY_DELAY_IN_MILLIS = new EventProperties<>(
            "KONY_SERVER_EVENTS_RETRY_DELAY_IN_MILLIS", Integer.class, 5000);

    public static final EventProperties<Integer> MAX_RETRY_COUNT = new EventProperties<>(
            "KONY_SERVER_EVENTS_MAX_RETRY_COUNT", Integer.class, 3);

    /**
     * WebSocket defaults: 2 worker threads, a ping every 30 seconds and a 30-minute session idle
     * timeout.
     */
    public static final EventProperties<Integer> EVENT_WEBSOCKET_EXECUTOR_WORKER_SERVICE_POOL_SIZE = new EventProperties<>(
            "KONY_SERVER_EVENTS_WEBSOCKET_WORKER_THREAD_POOL_SIZE", Integer.class, 2);

    public static final EventProperties<Integer> EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS = new EventProperties<>(
            "KONY_SERVER_EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS", Integer.class, 30);

    public static final EventProperties<Integer> EVENT_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS = new EventProperties<>(
            "KONY_SERVER_EVENTS_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS", Integer.class, 30);

    public static final String REQUEST_EVENT_TOPICS = "request.event.topics";

    public static final String RESPONSE_EVENT_TOPICS = "response.event.topics";

    public static final String BIND_EVENT_TOPICS = "bind.event.topics";

    /**
     * A semicolon separates topics held in a single string, e.g. "a;b".
     */
    public static final String EVENT_TOPICS_SEPARATOR = ";";

    public static final String SERVICE_ID = "serviceId";

    public static final String OBJECT_ID = "objectId";

    public static final String OPERATION_ID = "operationId";

    public static final String SERVICE_VERSION = "serviceVersion";

    public static final String HEADERS = "headers";

    public static final String QUERY_PARAMS = "queryParams";

    public static final String REQUEST_URL = "requestUrl";

    public static final String EVENT_TYPE = "event_type";

    public static final String EVENT_SOURCE = "event_source";

    public static final String APP_NAME = "app_name";

    public static final String SUBSCRIBERS_COUNT = "subscribers_count";

    public static final String SUBSCRIBERS_ERROR_COUNT = "subscribers_error_count";

    public static final String DEFAULT_EVENT_TYPE = "Custom";

    /**
     * These are the RFC 6455 WebSocket control-frame opcodes: 9 is ping and 10 is pong.
     */
    public static final int PING_OPCODE = 9;

    public static final int PONG_OPCODE = 10;

    /**
     * Equal to Thread.NORM_PRIORITY.
     */
    public static final int EXECUTOR_THREAD_PRIORITY = 5;

    public static final String SUBSCRIBE = "subscribe";

    public static final String EVENTS = "events";

    public static final String UNSUBSCRIBE = "unsubscribe";

    public static final String ACKNOWLEDGEMENT = "ack";

    public static final String EVENT_ID = "eventId";

    public static final String CODE = "code";

    public static final String MESSAGE = "message";

    public static final String SUCCESS_TOPICS = "successTopics";

    public static final String FAILED_TOPICS = "failedTopics";

    public static final String PUBLIC = "public";

    public static final String PRIVATE = "private";

    public static final String TOPIC_KEY = "topics";

    public static final String CLIENT_UNIQUE_ID = "clientUUID";

    public static final String SESSION_PROPERTY_CLIENT_ID = "clientId";

    public static final String SESSION_PROPERTY_TENANT_BEAN = "tenantBean";

    public static final String TOPIC_NAME_SEPARATOR = "_";

    /**
     * Name, type and default are passed unchanged to ConfigProperty.
     */
    private EventProperties(String name, Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
