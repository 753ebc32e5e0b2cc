package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;
import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.IOException;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

public final class EventUtils {

    private static final Logger LOGGER = Logger.getLogger(EventUtils.class);

    /**
     * Check whether the message is for acknowledgement or not
     * 
     * @param message
     * @return
     */
    public static boolean isAcknowledgementMessage(JsonObject message) {
        // Only the presence of the "ack" key is checked; its value is ignored.
        return message.has("ack");
    }

    /**
     * Helper method for adding the key, value pair in event data if the value is not null
     * 
     * @param eventData
     * @param key
     * @param value
     */
    public static void addInEventDataIfNotNull(EventData eventData, String key, Object value) {
        // Null values are skipped, so the key is left out rather than stored as null.
        if (value != null) {
            LOGGER.D().debugLog(Logger.T, "Adding key: {} with value: {} to event data.", key, value);
            eventData.addAdditionalMetadata(key, value);
        }
    }

    public static void handleMiddlewareEventsException(Session session, MiddlewareEventsException exception) {
        LOGGER.E().errorLog(Logger.T, "Handling middleware events exception for session {}", session.getId());
        LOGGER.E().errorLog(Logger.T, "{}", exception);
        try {
            // Only these two request-level errors are sent to the client; all others are only
            // logged.
            if (isNotifyRemoteRequired(exception)) {
                notifyRemote(session, exception.getMessage());
            }
        } catch (IOException ioe) {
            LOGGER.E().errorLog(Logger.T, "Error sending message to client for session {}", session.getId());
            LOGGER.E().errorLog(Logger.T, "{}", ioe);
        }
    }

    /**
     * Notify remote client from the given websocket session with the given message
     * 
     * @param session
     * @param message
     * @throws IOException
     */
    public static void notifyRemote(Session session, String message) throws IOException {
        // On a closed session the message is dropped with an error log and no exception.
        if (session.isOpen()) {
            LOGGER.D().debugLog(Logger.T, "Notifying remote client for session {} with message {}", session.getId(), message);
            session.getBasicRemote().sendText(message);
            // The last-message time is updated only after sendText returns without throwing.
            SessionHeartbeat heartbeat = SchedulerService.getInstance().getHeartbeatForSession(session);
            heartbeat.getLastMessageOnInMillis().set(System.currentTimeMillis());
        } else {
            LOGGER.E().errorLog(Logger.T, "Unable to notify remote as connection is closed for session {}", session.getId());
        }
    }

    /**
     * Creates & returns the topic name to be used for private subscription
     * 
     * @param userId
     * @param clientId
     * @param actualTopicName
     * @return
     */
    public static String createPrivateTopicName(String userId, String clientId, String actualTopicName) {
        // Returns null unless all three values are non-blank. For example, "u1", "c1", "orders"
        // gives "u1_orders_c1", with the topic between the user and the client.
        if (StringUtils.isNoneBlank(userId, clientId, actualTopicName)) {
            return String.join("_", userId, actualTopicName, clientId);
        }
        return null;
    }

    private static boolean isNotifyRemoteRequired(MiddlewareEventsException exception) {
        return (exception.getOpstatusCode() == Opstatus.CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD.getCode()
                || exception.getOpstatusCode() == Opstatus.CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR.getCode());
    }

    // Hide the default constructor
    private EventUtils() {

    }
}
