/*
 * Holds the state of one session that several threads read and change. Atomics hold the pings left
 * and the times of the last message, ping and pong, and a volatile field holds the subscriber that
 * delivers to the session. The getters hand out the live atomics, so callers update them in place.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.EventSubscriber;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.Session;

/**
 * What the scheduler knows of one session: the pings left before it is closed, and when it last
 * sent a message, was pinged and answered.
 */
public class SessionHeartbeat {

    private final Session userSession;

    /**
     * Starts at the configured maximum retry count, read once when the record is made.
     */
    private final AtomicInteger retry = new AtomicInteger(EventProperties.MAX_RETRY_COUNT.getFromConfig());

    /**
     * Starts at creation time, so a new session counts as just active; the ping and pong times
     * start at 0.
     */
    private final AtomicLong lastMessageOnInMillis = new AtomicLong(System.currentTimeMillis());

    private final AtomicLong lastPingAt = new AtomicLong();

    private final AtomicLong lastPongReceived = new AtomicLong();

    private volatile EventSubscriber sessionEventSubscriber;

    public SessionHeartbeat(Session userSession) {
        this.userSession = userSession;
    }

    public Session getUserSession() {
        return userSession;
    }

    public AtomicInteger getRetry() {
        return retry;
    }

    public AtomicLong getLastMessageOnInMillis() {
        return lastMessageOnInMillis;
    }

    public AtomicLong getLastPingAt() {
        return lastPingAt;
    }

    public AtomicLong getLastPongReceived() {
        return lastPongReceived;
    }

    public EventSubscriber getSessionEventSubscriber() {
        return sessionEventSubscriber;
    }

    public void setSessionEventSubscriber(EventSubscriber sessionEventSubscriber) {
        this.sessionEventSubscriber = sessionEventSubscriber;
    }
}
