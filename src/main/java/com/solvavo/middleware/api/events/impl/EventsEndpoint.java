/*
 * Hands each WebSocket callback to the shared EventsService. When a session opens, its clientId
 * query parameter is stored in the session's user properties. A text message is parsed into a JSON
 * object and paired with the user id found from the token parameter, and pong payloads are decoded
 * as UTF-8. EventsServer.start sets eventsService before the server opens, so every callback finds
 * it set.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.events.exceptions.MiddlewareEventsException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.signin.SignInService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * The WebSocket endpoint of the events service: the container makes one per connection, and each
 * hands its session's calls on to the one shared EventsService.
 */
@ServerEndpoint("/events")
public class EventsEndpoint {

    /**
     * Static because the container, not this code, makes each endpoint instance.
     */
    static EventsService eventsService;

    @OnOpen
    public void onOpen(Session session) {
        session.getUserProperties().put(EventProperties.SESSION_PROPERTY_CLIENT_ID,
                getQueryParameter(session, EventProperties.SESSION_PROPERTY_CLIENT_ID));
        eventsService.onOpen(session);
    }

    @OnMessage
    public void onMessage(Session session, String text) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            // Text that isn't JSON, or JSON that isn't an object (an array, for example), is
            // reported to the session as opstatus 8001 and goes no further.
            EventUtils.handleMiddlewareEventsException(session, new MiddlewareEventsException(
                    Opstatus.CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD, text));
            return;
        }
        String userId = SignInService.getUserId(getQueryParameter(session, "token"));
        eventsService.onMessage(new WebsocketsMessageDataHolder(session, message, userId));
    }

    @OnMessage
    public void onPongMessage(Session session, PongMessage pongMessage) {
        eventsService.onPongMessage(session,
                StandardCharsets.UTF_8.decode(pongMessage.getApplicationData()).toString());
    }

    @OnClose
    public void onClose(Session session) {
        eventsService.onClose(session);
    }

    private static String getQueryParameter(Session session, String name) {
        List<String> values = session.getRequestParameterMap().get(name);
        // Only the first value of a repeated parameter counts; a missing parameter gives null.
        return values == null ? null : values.get(0);
    }
}
