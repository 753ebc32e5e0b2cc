/*
 * Lists the result codes sent to clients in groups: 8001 to 8004 for websocket errors, then tens
 * for subscribe (801x), unsubscribe (802x), publish (803x) and subscriber errors (8040). The first
 * three of these groups have a success, error and partial-success code.
 */
package com.solvavo.middleware.exceptions;

import java.text.MessageFormat;

/**
 * Each opstatus pairs the code sent to a client with its message; "{0}" and so on in a message
 * take the params given to getMessage.
 */
public enum Opstatus {

    /**
     * The only message with a placeholder: getMessage("not json") gives "Incorrect request
     * payload: not json".
     */
    CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD(8001, "Incorrect request payload: {0}"),
    CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR(8002, "Error updating the websocket session."),
    CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION(8003, "Error processing the websocket message."),
    CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN(8004, "Error validating the auth token."),
    CLIENT_EVENTS_SUBSCRIBE_SUCCESS(8010, "Subscribed to the topics."),
    CLIENT_EVENTS_SUBSCRIBE_ERROR(8011, "Error subscribing to the topics."),
    CLIENT_EVENTS_SUBSCRIBE_PARTIAL_SUCCESS(8012, "Subscribed to some of the topics."),
    CLIENT_EVENTS_UNSUBSCRIBE_SUCCESS(8020, "Unsubscribed from the topics."),
    CLIENT_EVENTS_UNSUBSCRIBE_ERROR(8021, "Error unsubscribing from the topics."),
    CLIENT_EVENTS_UNSUBSCRIBE_PARTIAL_SUCCESS(8022, "Unsubscribed from some of the topics."),
    CLIENT_EVENTS_PUBLISH_SUCCESS(8030, "Published the events."),
    CLIENT_EVENTS_PUBLISH_ERROR(8031, "Error publishing the events."),
    CLIENT_EVENTS_PUBLISH_PARTIAL_SUCCESS(8032, "Published some of the events."),
    CLIENT_EVENTS_SUBSCRIBER_ERROR(8040, "Error notifying the event subscriber.");

    private final int code;

    private final String message;

    Opstatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * MessageFormat fills {0} from the first param and ignores extra params; with none given, {0}
     * stays in the text as it is. A single quote in a message acts as an escape.
     */
    public String getMessage(Object... params) {
        return MessageFormat.format(message, params);
    }
}
