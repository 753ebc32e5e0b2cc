/*
 * Holds one event: a topic and JSON payload, plus type, producer and metadata when set, which
 * toJson writes with Gson. Gson skips transient fields, so the status, due time and monitoring
 * counters never reach that JSON.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * An event as clients send and receive it: its topic and payload, with type, producer and metadata
 * when set. Status, delay and monitoring data are the engine's and are left out of the JSON.
 */
public class EventData {

    private String topic;

    private JsonElement data;

    private String type;

    private String producer;

    private Map<String, Object> metadata;

    private transient volatile EventStatus status;

    /**
     * Due time in epoch milliseconds; it stays 0 until a delay is set, so a new event can be
     * notified at once.
     */
    private transient long notifyAtInMillis;

    private final transient EventMonitoringData monitoringData = new EventMonitoringData();

    protected EventData() {
    }

    public EventData(String topic, JsonElement data) {
        this.topic = topic;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    protected void setTopic(String topic) {
        this.topic = topic;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public EventStatus getStatus() {
        return status;
    }

    public void setStatus(EventStatus status) {
        this.status = status;
    }

    public EventMonitoringData getMonitoringData() {
        return monitoringData;
    }

    /**
     * A delay of 500 set at clock time 1000 makes the event due from 1500 on; a zero or negative
     * delay makes it due at once.
     */
    public void setDelayNotificationInMilliseconds(long delayInMillis) {
        this.notifyAtInMillis = System.currentTimeMillis() + delayInMillis;
    }

    public boolean canNotify() {
        return System.currentTimeMillis() >= notifyAtInMillis;
    }

    /**
     * Synchronized so that two concurrent first calls share one map, rather than each creating a
     * map and one entry being lost.
     */
    public synchronized void addAdditionalMetadata(String key, Object value) {
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        metadata.put(key, value);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
