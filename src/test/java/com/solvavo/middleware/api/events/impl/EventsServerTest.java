/*
 * Runs a real EventsServer on a free port and talks to it with the JDK WebSocket client. The tests
 * cover subscribe, publish, receive, unsubscribe and close, workflow acknowledgements, annotated
 * subscribers, errors for clients without a token or JSON, and pings and idle closing. All tests
 * share one server, started once with a one-second ping interval. Clients are told apart by their
 * clientId and token query parameters, and most replies are JSON with an Opstatus code.
 */
package com.solvavo.middleware.api.events.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.api.events.WorkflowEventData;
import com.solvavo.middleware.api.events.WorkflowEventsService;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.workflow.RecordingWorkflowEventsService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventsServerTest {

    /**
     * Tests set it to 0 while the server runs to get an idle session closed, and clear it
     * afterwards.
     */
    private static final String IDLE_TIMEOUT = "KONY_SERVER_EVENTS_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS";

    /**
     * Static because the server makes its own AuditSubscriber through the no-argument constructor,
     * so this queue is how the test sees its events.
     */
    static final BlockingQueue<EventData> AUDITED = new LinkedBlockingQueue<>();

    private static EventsServer server;

    @IntegrationEventSubscriber(topics = "audit")
    public static class AuditSubscriber implements EventSubscriber {
        @Override
        public void onEvent(EventData eventData) {
            AUDITED.add(eventData);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Set before start so the server pings each second and the ping test waits only briefly.
        System.setProperty("KONY_SERVER_EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS", "1");
        // Port 0 lets the server pick a free port, which the clients read back through getPort.
        server = new EventsServer(0);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A WebSocket client of the JDK that keeps the texts it receives. */
    static class Client implements WebSocket.Listener {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final CompletableFuture<Void> pinged = new CompletableFuture<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        final WebSocket socket;

        Client(String query) {
            // join blocks until the handshake completes, so the session is open when the
            // constructor returns.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + server.getPort() + "/events?" + query), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            texts.add(data.toString());
            // The JDK client delivers one message per request, so without this call no later text
            // would arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            pinged.complete(null);
            // The default requests the next message; the JDK client answers each ping with a pong
            // by itself.
            return WebSocket.Listener.super.onPing(webSocket, message);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        String next() throws InterruptedException {
            return texts.poll(5, TimeUnit.SECONDS);
        }

        JsonObject nextJson() throws InterruptedException {
            return JsonParser.parseString(next()).getAsJsonObject();
        }

        /**
         * Treats the next text as the reply, so no event may reach this client between sending and
         * the reply.
         */
        JsonObject send(String text) throws InterruptedException {
            socket.sendText(text, true).join();
            return nextJson();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 50 times at 100 ms, about five seconds, then asserts once more.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void clientsSubscribePublishReceiveAndUnsubscribe() throws Exception {
        Client subscriber = new Client("clientId=c1&token=u1");
        // The empty topic fails while orders and news succeed, which gives the partial-success
        // code 8012.
        JsonObject reply = subscriber.send("{\"subscribe\":{\"topics\":{\"private\":[\"orders\",\"news\",\"\"]}}}");
        assertEquals(8012, reply.get("code").getAsInt());
        assertEquals(Set.of("orders", "news"), Set.of(new Gson().fromJson(reply.get("successTopics"), String[].class)));
        assertEquals("[\"\"]", reply.get("failedTopics").toString());

        Client publisher = new Client("clientId=c2&token=u2");
        // A private topic is published as user_topic_client: u1, orders and c1 give u1_orders_c1,
        // which another client can then publish to.
        assertEquals(8030, publisher.send("{\"events\":[{\"topic\":\"u1_orders_c1\",\"data\":{\"n\":1}}]}").get("code").getAsInt());
        // The subscriber gets only topic and data, because Gson leaves out the unset type,
        // producer and metadata.
        assertEquals("{\"topic\":\"u1_orders_c1\",\"data\":{\"n\":1}}", subscriber.next());

        // Put straight into the engine; the client should receive it under the name it subscribed
        // to, orders, together with its eventId.
        server.eventController.getEventNotifier().notify(new WorkflowEventData("w1", "u1_orders_c1", null));
        JsonObject workflowEvent = subscriber.nextJson();
        assertEquals("orders", workflowEvent.get("topic").getAsString());
        assertEquals("w1", workflowEvent.get("eventId").getAsString());

        // A blank topic is refused, and when every event of a publish is refused the reply is
        // 8031.
        assertEquals(8031, publisher.send("{\"events\":[{\"topic\":\"\"}]}").get("code").getAsInt());

        assertEquals(8020, subscriber.send("{\"unsubscribe\":{\"topics\":{\"private\":[\"orders\"]}}}").get("code").getAsInt());
        // The reply is awaited so the publish has been handled before checking that the
        // unsubscribed client gets nothing.
        publisher.send("{\"events\":[{\"topic\":\"u1_orders_c1\"}]}");
        assertNull(subscriber.texts.poll(500, TimeUnit.MILLISECONDS));

        EventManagerImpl manager = (EventManagerImpl) server.eventController.getEventManager();
        // news is still subscribed, so only closing the session can remove it.
        assertTrue(manager.hasSubscriber("u1_news_c1"));
        subscriber.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        waitFor(() -> !manager.hasSubscriber("u1_news_c1"));
    }

    @Test
    void acknowledgementReachesWorkflowServiceAndAnnotatedSubscriberGetsEvents() throws Exception {
        Client client = new Client("clientId=c2&token=u2");
        // An acknowledgement gets no reply here, so the test waits on the workflow service
        // instead.
        client.socket.sendText("{\"ack\":{\"eventId\":\"e1\"}}", true).join();
        RecordingWorkflowEventsService workflow =
                (RecordingWorkflowEventsService) ServiceRegistry.getService(WorkflowEventsService.class);
        waitFor(() -> workflow.getProcessedEventIds().contains("e1"));

        client.send("{\"events\":[{\"topic\":\"audit\",\"data\":{\"n\":2}}]}");
        // The annotated subscriber receives the event on audit published by a client.
        assertEquals("audit", AUDITED.poll(5, TimeUnit.SECONDS).getTopic());
    }

    @Test
    void clientWithoutTokenOrJsonGetsErrors() throws Exception {
        Client client = new Client("clientId=c3");
        // Without a token, subscribe and acknowledge are both refused with 8004, and the
        // acknowledgement never reaches the workflow service.
        assertEquals(8004, client.send("{\"subscribe\":{\"topics\":{\"private\":[\"orders\"]}}}").get("code").getAsInt());
        assertEquals(8004, client.send("{\"ack\":{\"eventId\":\"e3\"}}").get("code").getAsInt());
        RecordingWorkflowEventsService workflow =
                (RecordingWorkflowEventsService) ServiceRegistry.getService(WorkflowEventsService.class);
        assertFalse(workflow.getProcessedEventIds().contains("e3"));
        client.socket.sendText("not json", true).join();
        // Non-JSON text is answered with the plain message of opstatus 8001, not JSON, so next is
        // used instead of nextJson.
        assertEquals("Incorrect request payload: not json", client.next());
    }

    @Test
    void clientIsPingedAndIdleSessionIsClosedAlsoAfterUnsubscribingAll() throws Exception {
        Client client = new Client("clientId=c4&token=u4");
        // Subscribing and then unsubscribing from all topics leaves an open session with no
        // subscriptions, which should still be pinged and closed when idle.
        client.send("{\"subscribe\":{\"topics\":{\"private\":[\"orders\"]}}}");
        client.send("{\"unsubscribe\":{\"topics\":{\"private\":[\"orders\"]}}}");
        client.pinged.get(5, TimeUnit.SECONDS);
        // Set only after the first ping; with a zero timeout the server should close the session
        // with a normal closure.
        System.setProperty(IDLE_TIMEOUT, "0");
        try {
            assertEquals(WebSocket.NORMAL_CLOSURE, client.closed.get(5, TimeUnit.SECONDS));
        } finally {
            // Cleared in finally so that other sessions are not closed as idle.
            System.clearProperty(IDLE_TIMEOUT);
        }
    }
}
