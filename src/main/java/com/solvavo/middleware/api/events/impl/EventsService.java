/*
 * Serves a websocket endpoint through which clients subscribe to private event topics, unsubscribe
 * from them, publish events and acknowledge workflow events. onOpen registers a SessionHeartbeat
 * with the SchedulerService singleton, and later calls look that heartbeat up and dereference it
 * directly, so a session must be opened before any message or pong arrives. For an authorized
 * message, onMessage either handles an acknowledgement alone or runs heartbeat refresh, subscribe,
 * unsubscribe and publish in that order, and each step can send its own reply. The heartbeat is
 * the shared state: it holds the session's SessionEventSubscriber, which maps generated private
 * topic names to the names the client sent and forwards matching events to the socket.
 */
package com.solvavo.middleware.api.events.impl;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.kony.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.WorkflowEventData;
import com.solvavo.middleware.api.events.WorkflowEventsService;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.WorkflowServiceException;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;

public class EventsService {
  private static final Logger LOGGER = Logger.getLogger(EventsService.class);
  /**
   * Supplies the event manager used for subscribe and unsubscribe and the event notifier used when
   * the client publishes events.
   */
  private final EventController eventController;

  public EventsService(EventController eventController) {
    this.eventController = eventController;
  }

  /**
   * Registers a fresh heartbeat so that later heartbeat lookups for this session find one.
   */
  public void onOpen(Session session) {
    registerSession(session);
  }

  /**
   * A message carrying several keys gets one reply per step that has something to report. For
   * example, a message with only "subscribe" gets a single subscribe reply, because the other
   * steps end with both topic lists empty and send nothing.
   */
  public void onMessage(WebsocketsMessageDataHolder sessionData) {
    Session session = sessionData.getSession();
    JsonObject message = sessionData.getMessage();
    LOGGER.D().debugLog(Logger.T, "Inside onMessage for session {} with message: {}",
            session.getId(), message);
    try {
      // An acknowledgement from an unauthorized session does not take this path; it falls through
      // to the unauthorized reply.
      if (EventUtils.isAcknowledgementMessage(message) && sessionData.isAuthorized()) {
        processAcknowledgementMessage(sessionData);
        return;
      }
      if (sessionData.isAuthorized()) {
        // Any authorized message counts as liveness: it resets the retry budget and the last-pong
        // time, just as a pong does.
        updateSessionHeartbeatRetryAndLastPong(session);
        processSubscribe(sessionData);
        processUnsubscribe(sessionData);
        processEvents(session, message);
      } else {
        LOGGER.I().infoLog(Logger.T, "Unauthorized websocket connection");
        sendUnauthorizedMessage(session);
      }
    } catch (Exception e) {
      LOGGER.E().errorLog(Logger.T, "Error occurred in onMessage for events for session {}.", session.getId());
      LOGGER.E().errorLog(Logger.T, "{}", e);
      try {
        sendErrorMessage(session);
      } catch (IOException ioe) {
        LOGGER.E().errorLog(Logger.T, "Exception occurred while sending error response to client.", ioe);
      }
    }
  }

  public void onPongMessage(Session session, String pongedMessage) {
    LOGGER.D().debugLog(Logger.T, "Ponged Message for session {} is {}", session.getId(), pongedMessage);
    updateSessionHeartbeatRetryAndLastPong(session);
  }

  /**
   * Unsubscribing comes before deregistering because the subscriber is reachable only through the
   * heartbeat that deregistration removes.
   */
  public void onClose(Session session) {
    LOGGER.D().debugLog(Logger.T, "Inside onClose method for session {}", session.getId());
    SessionEventSubscriber eventSubscriber = getSubscriberForSession(session);
    if (eventSubscriber != null) {
      eventSubscriber.unsubscribeAll();
    }
    deregisterSession(session);
  }

  /**
   * Only removes the heartbeat from the scheduler and leaves event-manager subscriptions alone, so
   * callers outside onClose must unsubscribe first if needed.
   */
  public static void deregisterSession(Session session) {
    LOGGER.I().infoLog(Logger.T, "Deregistering session {}", session.getId());
    SchedulerService.getInstance().removeSessionHeartbeat(session);
  }

  /**
   * Each element of the "events" array is turned into EventData by Gson and handed to the
   * notifier. A failing element records its topic as failed, while the other elements still go
   * through. For example, [{"topic":"a"}, 5] makes "a" a success; getAsJsonObject on 5 throws, so
   * null is recorded as failed and the client gets a partial-success reply.
   */
  public void processEvents(Session session, JsonObject message) throws IOException {
    List<String> successTopics = new ArrayList<>();
    List<String> failedTopics = new ArrayList<>();
    //We are defining the variable outside the try block to be used while sending the failedTopics
    //It is wrapped in try block to purposefully catch the exception
    String topicName = null;
    if (message.has("events")) {
      LOGGER.D().debugLog(Logger.T, "Message has events key.");
      try {
        JsonArray events = message.get("events").getAsJsonArray();
        for (int i = 0; i < events.size(); i++) {
          // Reset per element so that a conversion failure records null instead of the previous
          // element's topic.
          topicName = null;
          try {
            EventData eventData = toEventData(events.get(i).getAsJsonObject());
            topicName = eventData.getTopic();
            eventController.getEventNotifier().notify(eventData);
            successTopics.add(topicName);
          } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while publishing the events for topic {} in session {}.", topicName, session.getId(), e);
            failedTopics.add(topicName);
          }
        }
      } catch (Exception e) {
        // Reached when "events" is not an array; topicName is then still null, so a single null
        // entry is reported as failed.
        LOGGER.E().errorLog(Logger.T, "Error occurred while publishing the events for session {}.", session.getId(), e);
        failedTopics.add(topicName);
      }
    }
    sendResponseToClient(session, Opstatus.CLIENT_EVENTS_PUBLISH_SUCCESS, Opstatus.CLIENT_EVENTS_PUBLISH_ERROR, Opstatus.CLIENT_EVENTS_PUBLISH_PARTIAL_SUCCESS, successTopics, failedTopics);
  }

  /**
   * The cast relies on only SessionEventSubscriber instances being stored on the heartbeat, as
   * processSubscribe does. The result is null once the subscriber has been detached.
   */
  SessionEventSubscriber getSubscriberForSession(Session session) {
    SessionHeartbeat heartbeat = getHeartbeatForSession(session);
    return (SessionEventSubscriber) heartbeat.getSessionEventSubscriber();
  }

  SessionHeartbeat getHeartbeatForSession(Session session) {
    return SchedulerService.getInstance().getHeartbeatForSession(session);
  }

  /**
   * Refreshes only the last-message time, not retry or last pong, then marks the event processed
   * when "eventId" is a non-blank string. No reply is sent on success. Only
   * WorkflowServiceException is caught here; a malformed "ack", such as a non-object, throws
   * further and ends in onMessage's generic error reply.
   */
  private void processAcknowledgementMessage(WebsocketsMessageDataHolder sessionData) {
    try {
      JsonObject message = sessionData.getMessage();
      if(message.has("ack")) {
        updateSessionHeartbeatLastMessage(sessionData.getSession());
        JsonElement eventIdElement = message.get("ack").getAsJsonObject().get("eventId");
        if(eventIdElement != null && eventIdElement.isJsonPrimitive() && ((JsonPrimitive) eventIdElement).isString()) {
          String eventId = eventIdElement.getAsString();
          if(StringUtils.isNotBlank(eventId)) {
            WorkflowEventsService wfEventsService = ServiceRegistry.getService(WorkflowEventsService.class);
            wfEventsService.updateEventAsProcessed(eventId);
          }
        }
      }
    } catch(WorkflowServiceException e) {
      LOGGER.E().errorLog(Logger.T, "Error processing acknowledgement message for session {}", sessionData.getSession().getId(), e);
    }
  }

  /**
   * The payload is read as unsubscribe.topics.private. The client's names are turned into private
   * names with the user id and the "clientId" session property, then removed from the subscriber.
   */
  private void processUnsubscribe(WebsocketsMessageDataHolder sessionData) throws IOException {
    List<String> successTopics = new ArrayList<>();
    List<String> failedTopics = new ArrayList<>();
    //We are defining the variable outside the try block to be used while sending the failedTopics
    //It is wrapped in try block to purposefully catch the exception
    String originalTopicName = null;
    Session session = sessionData.getSession();
    JsonObject message = sessionData.getMessage();
    if (message.has("unsubscribe")) {
      LOGGER.D().debugLog(Logger.T, "Message has unsubscribe key.");
      try {
        String userId = sessionData.getUserId();
        String clientId = (String) session.getUserProperties().get("clientId");
        JsonObject unsubscribeTopics = message.get("unsubscribe").getAsJsonObject().get("topics").getAsJsonObject();

        List<String> topics = processTopicNames(unsubscribeTopics, failedTopics);
        Map<String, String> topicNames = generatePrivateTopicNames(userId, clientId, topics);
        SessionEventSubscriber eventSubscriber = getSubscriberForSession(session);
        if (eventSubscriber != null) {
          for (Map.Entry<String, String> aTopicEntry : topicNames.entrySet()) {
            String actualTopicName = aTopicEntry.getKey();
            originalTopicName = aTopicEntry.getValue();
            eventSubscriber.unsubscribe(actualTopicName, originalTopicName);
            successTopics.add(originalTopicName);
          }
          // Detaching the now-empty subscriber makes the next subscribe create a fresh one and
          // lets onClose skip the unsubscribe step.
          if (!eventSubscriber.isSubscribedToAnyTopic()) {
            getHeartbeatForSession(session).setSessionEventSubscriber(null);
          }
        } else {
          LOGGER.D().debugLog(Logger.T, "No subscriber exists for session {},", session.getId());
          // Without a subscriber, every requested topic is reported as failed under the name the
          // client sent.
          topicNames.forEach((actualTopic, originalTopic) -> failedTopics.add(originalTopic));
        }
      } catch (IllegalStateException e) {
        LOGGER.E().errorLog(Logger.T, "Error occurred while getting topic names from payload in session {}.", session.getId(), e);
        failedTopics.add(message.toString());
      } catch (Exception e) {
        LOGGER.E().errorLog(Logger.T, "Error occurred while unsubscribe in session {}.", session.getId());
        LOGGER.E().errorLog(Logger.T, "{}", e);
        failedTopics.add(originalTopicName);
      }
    }
    sendResponseToClient(session, Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_SUCCESS, Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_ERROR, Opstatus.CLIENT_EVENTS_UNSUBSCRIBE_PARTIAL_SUCCESS, successTopics, failedTopics);
  }

  /**
   * The subscriber is created lazily on the first subscribe, stored on the heartbeat, and the
   * heartbeat is then re-registered through addOrUpdateSessionHeartbeat. This happens before the
   * payload is parsed, so it also happens when parsing fails.
   */
  private void processSubscribe(WebsocketsMessageDataHolder sessionData) throws IOException {
    List<String> successTopics = new ArrayList<>();
    List<String> failedTopics = new ArrayList<>();
    //We are defining the variable outside the try block to be used while sending the failedTopics
    //It is wrapped in try block to purposefully catch the exception
    String originalTopicName = null;
    Session session = sessionData.getSession();
    JsonObject message = sessionData.getMessage();
    if (message.has("subscribe")) {
      LOGGER.D().debugLog(Logger.T, "Message has subscribe key.");
      try {
        SessionEventSubscriber eventSubscriber;
        SessionHeartbeat heartbeat = getHeartbeatForSession(session);
        if (heartbeat.getSessionEventSubscriber() != null) {
          eventSubscriber = (SessionEventSubscriber) heartbeat.getSessionEventSubscriber();
        } else {
          eventSubscriber = new SessionEventSubscriber(session);
          heartbeat.setSessionEventSubscriber(eventSubscriber);
          registerSessionHeartbeat(session, heartbeat);
        }
        String userId = sessionData.getUserId();
        String clientId = (String) session.getUserProperties().get("clientId");
        JsonObject subscribeTopics = message.get("subscribe").getAsJsonObject().get("topics").getAsJsonObject();

        List<String> topics = processTopicNames(subscribeTopics, failedTopics);
        Map<String, String> topicNames = generatePrivateTopicNames(userId, clientId, topics);
        for (Map.Entry<String, String> aTopicEntry : topicNames.entrySet()) {
          String actualTopicName = aTopicEntry.getKey();
          originalTopicName = aTopicEntry.getValue();
          // A generated name that is already subscribed is not registered twice but is still
          // reported as a success.
          eventSubscriber.subscribe(actualTopicName, originalTopicName);
          successTopics.add(originalTopicName);
        }
      } catch (IllegalStateException e) {
        LOGGER.E().errorLog(Logger.T, "Error occurred while getting topic names from payload in session {}.", session.getId(), e);
        failedTopics.add(message.toString());
      } catch (Exception e) {
        LOGGER.E().errorLog(Logger.T, "Error occurred while subscribe in session {}.", session.getId());
        LOGGER.E().errorLog(Logger.T, "{}", e);
        failedTopics.add(originalTopicName);
      }
    }
    sendResponseToClient(session, Opstatus.CLIENT_EVENTS_SUBSCRIBE_SUCCESS, Opstatus.CLIENT_EVENTS_SUBSCRIBE_ERROR, Opstatus.CLIENT_EVENTS_SUBSCRIBE_PARTIAL_SUCCESS, successTopics, failedTopics);
  }

  /**
   * Sends at most one message, and only to an open session. Both lists non-empty gives a
   * partial-success message; only successes gives the success code; only failures gives the error
   * code; both empty sends nothing. For example, success ["a"] with failed [null] yields partial
   * success with both arrays.
   */
  private void sendResponseToClient(Session session, Opstatus successOpstatusCode, Opstatus errorOpstatusCode,
                                    Opstatus partialSuccessOpstatusCode,
                                    List<String> successTopics, List<String> failedTopics) throws IOException {
    if (session != null && session.isOpen()) {
      LOGGER.D().debugLog(Logger.T, "Session is open with id: {}", session.getId());
      JsonObject message = new JsonObject();
      if (!successTopics.isEmpty() && !failedTopics.isEmpty()) {
        //Send a partial successful message. This case is when some topics have successfully been subscribed/unsubscribed and other have not been subscribed/unsubscribed
        message.addProperty("code", partialSuccessOpstatusCode.getCode());
        message.addProperty("message", partialSuccessOpstatusCode.getMessage());
        message.add("successTopics", new Gson().toJsonTree(successTopics));
        //As those topics that failed while processing the client message may not contain all the topics with prefix. Hence we are not generating the topic names.
        message.add("failedTopics", new Gson().toJsonTree(failedTopics));
        EventUtils.notifyRemote(session, message.toString());
      } else {
        if (!successTopics.isEmpty()) {
          //Send a successful message. This case is when all topics were successfully subscribed/unsubscribed
          message.addProperty("code", successOpstatusCode.getCode());
          message.addProperty("message", successOpstatusCode.getMessage());
          message.add("successTopics", new Gson().toJsonTree(successTopics));
          EventUtils.notifyRemote(session, message.toString());
        }

        // Inside this else branch at most one list is non-empty, so this branch and the one above
        // never both send.
        if (!failedTopics.isEmpty()) {
          //Send the error on process message, when no topic was subscribed/unsubscribed
          message.addProperty("code", errorOpstatusCode.getCode());
          message.addProperty("message", errorOpstatusCode.getMessage());
          message.add("failedTopics", new Gson().toJsonTree(failedTopics));
          EventUtils.notifyRemote(session, message.toString());
        }
      }
    }
  }

  /**
   * Reads the "private" array. Non-blank strings are accepted, while blank strings, JSON nulls and
   * other elements go to failedTopics. For example, ["a", "", null, 3] returns [a] and adds "",
   * null and "3" as failed. With no "private" key the result is empty and nothing is marked
   * failed.
   */
  private List<String> processTopicNames(JsonObject privateTopics, List<String> failedTopics) {
    List<String> successTopics = new LinkedList<>();
    if (privateTopics.has("private")) {
      try {
        JsonArray topics = privateTopics.get("private").getAsJsonArray();
        for (JsonElement topicJsonElement : topics) {
          if (topicJsonElement.isJsonPrimitive() && ((JsonPrimitive) topicJsonElement).isString()) {
            String topicName = topicJsonElement.getAsString();
            if(StringUtils.isNotBlank(topicName)) {
              successTopics.add(topicName);
            } else {
              failedTopics.add(topicName);
            }
          } else if (topicJsonElement.isJsonNull()) {
            failedTopics.add(null);
          } else {
            LOGGER.D().debugLog(Logger.T, "Unable to add topic name {}", topicJsonElement);
            failedTopics.add(topicJsonElement.toString());
          }
        }
      } catch (Exception e) {
        LOGGER.E().errorLog(Logger.T, "Failed getting private events {}", privateTopics);
        LOGGER.E().errorLog(Logger.T, "{}", e);
        // When "private" is not an array, its whole JSON text becomes a single failed entry.
        failedTopics.add(privateTopics.get("private").toString());
      }
    }
    return successTopics;
  }

  /**
   * Keys are generated private names and values are the client's names. A blank generated name is
   * dropped without being reported in either list. HashMap iteration order is unspecified, so the
   * reported successTopics can differ in order from the request.
   */
  private Map<String, String> generatePrivateTopicNames(String userId, String clientId, List<String> topics) {
    Map<String, String> topicNames = new HashMap<>();
    for (String actualTopicName : topics) {
      String generatedTopicName = EventUtils.createPrivateTopicName(userId, clientId, actualTopicName);
      if(StringUtils.isNotBlank(generatedTopicName)) {
        topicNames.put(generatedTopicName, actualTopicName);
      }
    }
    return topicNames;
  }

  /**
   * Generic failure reply used by onMessage's catch block.
   */
  private void sendErrorMessage(Session session) throws IOException {
    JsonObject message = new JsonObject();
    message.addProperty("code", Opstatus.CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION.getCode());
    message.addProperty("message", Opstatus.CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION.getMessage());
    EventUtils.notifyRemote(session, message.toString());
  }

  /**
   * Sent for every message from a session that is not authorized; the session itself stays open
   * here.
   */
  private void sendUnauthorizedMessage(Session session) throws IOException {
    JsonObject message = new JsonObject();
    message.addProperty("code", Opstatus.CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN.getCode());
    message.addProperty("message", Opstatus.CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN.getMessage());
    EventUtils.notifyRemote(session, message.toString());
  }

  private void registerSession(Session session) {
    registerSessionHeartbeat(session, new SessionHeartbeat(session));
  }

  private void registerSessionHeartbeat(Session session, SessionHeartbeat sessionHeartbeat) {
    SchedulerService.getInstance().addOrUpdateSessionHeartbeat(session, sessionHeartbeat);
  }

  /**
   * Resets the retry count to the configured maximum and stamps the last pong with the current
   * time.
   */
  private void updateSessionHeartbeatRetryAndLastPong(Session session) {
    SessionHeartbeat heartbeat = getHeartbeatForSession(session);
    heartbeat.getLastPongReceived().set(System.currentTimeMillis());
    heartbeat.getRetry().set(EventProperties.MAX_RETRY_COUNT.getFromConfig());
  }

  private void updateSessionHeartbeatLastMessage(Session session) {
    SessionHeartbeat heartbeat = getHeartbeatForSession(session);
    heartbeat.getLastMessageOnInMillis().set(System.currentTimeMillis());
  }

  /**
   * A fresh Gson instance maps the JSON fields onto EventData by field name.
   */
  private static EventData toEventData(JsonObject eventDataJson) {
    return new Gson().fromJson(eventDataJson, EventData.class);
  }

  /**
   * The topics map is keyed by generated private name, with the client's original name as the
   * value. It is read in onEvent and changed by subscribe and unsubscribe, hence the concurrent
   * map.
   */
  private class SessionEventSubscriber implements EventSubscriber {
    private final Session session;
    private final Map<String, String> topics = new ConcurrentHashMap<>();

    SessionEventSubscriber(Session session) {
      this.session = session;
    }

    public void subscribe(String actualTopicName, String originalTopicName) {
      // The containsKey guard keeps the event manager from receiving a second subscription for the
      // same generated name.
      if (!topics.containsKey(actualTopicName)) {
        eventController.getEventManager().subscribe(actualTopicName, this);
        topics.put(actualTopicName, originalTopicName);
      }
    }

    /**
     * Calls the event manager even for a name this subscriber never subscribed to.
     */
    public void unsubscribe(String actualTopicName, String originalTopicName) {
      eventController.getEventManager().unsubscribe(actualTopicName, this);
      topics.remove(actualTopicName);
    }

    public void unsubscribeAll() {
      topics.forEach((actualTopicName, originalTopicName) -> {
        eventController.getEventManager().unsubscribe(actualTopicName, this);
      });
      // Cleared only after every entry has been unsubscribed from the event manager.
      topics.clear();
    }

    public boolean isSubscribedToAnyTopic() {
      return !topics.isEmpty();
    }

    @Override
    public void onEvent(EventData eventData) {
      // Workflow events are re-labelled with the client's original topic name, looked up by the
      // event's generated topic. A topic missing from the map passes null.
      if (eventData instanceof WorkflowEventData) {
        ((WorkflowEventData) eventData).replaceTopicName(topics.get(eventData.getTopic()));
      }
      LOGGER.D().debugLog(Logger.T, "Notifying about event {} to session {}", eventData.getTopic(), session.getId());
      try {
        if (session.isOpen()) {
          EventUtils.notifyRemote(session, eventData.toJson());
        } else {
          LOGGER.W().warnLog(Logger.T, "Unable to send notification as session was closed for {}", session.getId());
        }
      } catch (IOException e) {
        // A send failure is rethrown as a fabric runtime exception with
        // CLIENT_EVENTS_SUBSCRIBER_ERROR to whoever delivered the event; a closed session is only
        // logged.
        FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.CLIENT_EVENTS_SUBSCRIBER_ERROR, e);
      }
    }
  }
}
