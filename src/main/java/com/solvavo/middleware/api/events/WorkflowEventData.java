package com.solvavo.middleware.api.events;

import com.google.gson.JsonElement;

/**
 * An event of a workflow, which the client acknowledges with its id once processed. It reaches a
 * client under the topic name that the client subscribed to.
 */
public class WorkflowEventData extends EventData {

    private final String eventId;

    public WorkflowEventData(String eventId, String topic, JsonElement data) {
        super(topic, data);
        this.eventId = eventId;
    }

    public void replaceTopicName(String topicName) {
        setTopic(topicName);
    }
}
