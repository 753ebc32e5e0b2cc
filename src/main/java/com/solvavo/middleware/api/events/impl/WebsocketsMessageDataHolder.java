package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * One text message of a session, with the signed-in user that sent it (none when not signed in).
 */
public class WebsocketsMessageDataHolder {

    private final Session session;

    private final JsonObject message;

    private final String userId;

    public WebsocketsMessageDataHolder(Session session, JsonObject message, String userId) {
        this.session = session;
        this.message = message;
        this.userId = userId;
    }

    public Session getSession() {
        return session;
    }

    public JsonObject getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAuthorized() {
        return StringUtils.isNotBlank(userId);
    }
}
