package com.solvavo.middleware.api.events.impl;

import com.google.gson.JsonObject;
import com.kony.mobilefabric.temenos.Logger;
import com.kony.mobilefabric.util.NamedThreadFactory;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * 
 * This is a singleton based scheduler service class to handle ping and pong for the websocket sessions
 * 
 * A single thread(for main thread that schedules the scheduler work) & worker thread pool(thread for performing the pings)
 * is used to perform the ping pong. Ping and close the session starts from here
 * 
 * 
 */

public final class SchedulerService {

    private static final Logger LOGGER = Logger.getLogger(SchedulerService.class);

    private static final String WEBSOCKET_SCHEDULER_THREAD_NAME = "KONY-SERVER-EVENTS-WEBSOCKET-MAIN-THREAD-POOL-";

    private static final String WEBSOCKET_WORKER_SCHEDULER_THREAD_NAME = "KONY-SERVER-EVENTS-WEBSOCKET-WORKER-THREAD-POOL-";

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static volatile SchedulerService schedulerService;

    private static ScheduledExecutorService websocketHeartbeatMainExecutorService;

    private static ExecutorService webSocketHeartbeatWorkerExecutorService;

    private final Map<Session, SessionHeartbeat> sessionHeartbeats = new ConcurrentHashMap<>();

    /**
     * 
     * Singleton method of the SchedulerService
     * 
     * @return schedulerService
     * 
     */
    public static SchedulerService getInstance() {

        LOGGER.D().debugLog(Logger.T, "Getting instance of scheduler service.");
        if (schedulerService == null) {
            synchronized (SchedulerService.class) {
                if (schedulerService == null) {
                    // Both executors must exist before schedulePingMessages runs, because it
                    // schedules on the main executor and each tick submits to the worker executor.
                    websocketHeartbeatMainExecutorService = createExecutor();
                    webSocketHeartbeatWorkerExecutorService = createWorkerExecutor();
                    schedulerService = new SchedulerService();
                    schedulerService.schedulePingMessages();
                }
            }
        }
        return schedulerService;
    }

    /**
     * 
     * Shutting down all the executor services.
     * 
     */
    public void destroy() {
        LOGGER.I().infoLog(Logger.T, "Shutting down executor service");
        websocketHeartbeatMainExecutorService.shutdown();
        webSocketHeartbeatWorkerExecutorService.shutdown();
        awaitAndTerminate();
    }

    /**
     * 
     * Scheduler waits for all the threads to complete their task in 5 secs.
     * 
     */
    public void awaitAndTerminate() {
        try {
            // Each executor waits up to 5 s in turn, so the wait can take up to 10 s in total.
            int waitForTerminationInSecs = 5;
            boolean isMainExecutorServiceTerminated = websocketHeartbeatMainExecutorService
                    .awaitTermination(waitForTerminationInSecs, TimeUnit.SECONDS);
            boolean isWorkerExecutorServiceTerminated = webSocketHeartbeatWorkerExecutorService
                    .awaitTermination(waitForTerminationInSecs, TimeUnit.SECONDS);

            // force shutdown of both executors if either one has not terminated
            if (!isMainExecutorServiceTerminated || !isWorkerExecutorServiceTerminated) {
                // shutdownNow interrupts any pings still running and drops queued ones.
                websocketHeartbeatMainExecutorService.shutdownNow();
                webSocketHeartbeatWorkerExecutorService.shutdownNow();
            }

        } catch (InterruptedException e) {
            LOGGER.E().errorLog(Logger.T, "Error terminating websocket thread pool(s)", e);
            websocketHeartbeatMainExecutorService.shutdownNow();
            webSocketHeartbeatWorkerExecutorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 
     * For sessions, updating the respective session heartbeat for keeping track of all the session. It updates the values
     * in sessionHeartbeat which is a concurrent map of sessions as key and sessionHeartbeat object as values.
     * 
     * @param session ,active session
     * 
     * @param sessionHeartbeat,SessionHearbeat for the respective session
     * 
     */
    public void addOrUpdateSessionHeartbeat(Session session, SessionHeartbeat sessionHeartbeat) {
        // Putting again for the same session replaces its earlier heartbeat.
        sessionHeartbeats.put(session, sessionHeartbeat);
    }

    /**
     * 
     * Removes the session heartbeat from the sessionHeartbeats map.
     * 
     * @param session , session
     * 
     */
    public void removeSessionHeartbeat(Session session) {
        sessionHeartbeats.remove(session);
    }

    /**
     * 
     * Gets the SessionHeartbeat for a particular session, or a new one if none is tracked.
     * 
     * @param session , session
     * 
     * @return sessionHeartbeat
     * 
     */
    public SessionHeartbeat getHeartbeatForSession(Session session) {
        // The default heartbeat is not added to the map. A caller must pass it to
        // addOrUpdateSessionHeartbeat for the session to be pinged.
        return sessionHeartbeats.getOrDefault(session, new SessionHeartbeat(session));
    }

    /**
     * 
     * Collects all the session heart beats present in the ConcurrentHashMap
     * 
     * @return Set of sessionHeartbeats
     * 
     */
    private Set<SessionHeartbeat> getHeartbeats() {
        // This copies the values into a new set, so a tick works on a fixed set. Sessions added
        // during the tick are pinged on the next one.
        return sessionHeartbeats.values().stream().collect(Collectors.toSet());
    }

    /**
     * 
     * Reads the scheduled time from the configuration and Schedules for the ping to a client based on the scheduled time
     * in configuration
     * 
     */
    public void schedulePingMessages() {
        // The initial delay equals the period. With a value of 30, the first ping tick runs 30 s
        // after startup and then every 30 s. If a tick throws, the executor runs no further ticks.
        websocketHeartbeatMainExecutorService.scheduleAtFixedRate(this::pingClients,
                EventProperties.EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS.getFromConfig(),
                EventProperties.EVENT_WEBSOCKET_PING_SCHEDULED_TIME_IN_SECONDS.getFromConfig(), TimeUnit.SECONDS);
    }

    /**
     * 
     * Pings to all the clients present in the sessionHeartbeats map
     * 
     */
    private void pingClients() {
        LOGGER.D().debugLog(Logger.T, "Starting to ping");
        // The parallel stream only submits tasks; the pinging itself runs on the worker pool.
        getHeartbeats().parallelStream().forEach(this::submitToWorker);
    }

    /**
     * 
     * A separate thread Pool named Worker-Threadpool based on the core Pool size , it makes sure that there is a original
     * thread which schedules the ping method and the thread is named - MAIN-THREAD-POOL and the worker is responsible
     * for actually pinging to the client/session
     * 
     */
    private void submitToWorker(SessionHeartbeat heartbeat) {
        webSocketHeartbeatWorkerExecutorService.submit(() -> {
            // A session is closed once its retry count reaches 0 or it has been idle too long;
            // otherwise it is pinged. With a max retry count of 3 and no successful pings, three
            // failed ticks bring the count to 0 and the following tick closes the session.
            if (heartbeat.getRetry().get() == 0 || hasIdleTimeExpired(heartbeat)) {
                closeSession(heartbeat);
            } else {
                pingToClient(heartbeat);
            }
        });
    }

    /**
     * 
     * Method checks whether the session has exceeded the max idle time of the session.
     * 
     * @param heartbeat
     * 
     * @return true if the session has been idle longer than the configured timeout
     */
    private boolean hasIdleTimeExpired(SessionHeartbeat heartbeat) {
        // Converts the configured minutes to milliseconds. For example, 30 min becomes 1,800,000
        // ms.
        long sessionMaxIdleTimeoutInMillis = TimeUnit.MILLISECONDS.convert(
                EventProperties.EVENT_WEBSOCKET_SESSION_IDLE_TIMEOUT_IN_MINS.getFromConfig(), TimeUnit.MINUTES);
        // Idle time is measured from the last message, not from lastPingAt. A successful ping does
        // not reset it, so a session that only answers pings still expires.
        long sessionIdleTimeInMillis = System.currentTimeMillis() - heartbeat.getLastMessageOnInMillis().get();
        LOGGER.D().debugLog(Logger.T, "Session max idle timeout {}", sessionMaxIdleTimeoutInMillis);
        LOGGER.D().debugLog(Logger.T, "Session {} is idle for {}", heartbeat.getUserSession().getId(),
                sessionIdleTimeInMillis);
        return sessionIdleTimeInMillis > sessionMaxIdleTimeoutInMillis;
    }

    /**
     * 
     * Actually pinging to websocket client if the session is active; if the session is not active or the ping fails the
     * retry count is decremented.
     * 
     * @param heartbeat
     * 
     */
    private void pingToClient(SessionHeartbeat heartbeat) {
        Session session = heartbeat.getUserSession();
        try {
            if (session.isOpen()) {
                LOGGER.D().traceLog(Logger.T, "Going to ping client with session {}.", session.getId());
                JsonObject payloadJson = createPingPayload(session);
                // WebSocket control frames carry at most 125 bytes, so this payload has to stay
                // small.
                ByteBuffer payload = ByteBuffer.wrap(payloadJson.toString().getBytes());
                session.getBasicRemote().sendPing(payload);
                heartbeat.getLastPingAt().set(System.currentTimeMillis());
                // A successful ping restores the full retry budget.
                heartbeat.getRetry().set(EventProperties.MAX_RETRY_COUNT.getFromConfig());
                LOGGER.D().debugLog(Logger.T, "Ping to client for session {} is successful.", session.getId());
            } else {
                LOGGER.D().debugLog(Logger.T, "Session has been closed! Retrying again for session {}.", session.getId());
                // A session that is no longer open counts as a failed attempt, the same as a send
                // error.
                heartbeat.getRetry().decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "Error in pinging clients for session {}.", session.getId());
            LOGGER.W().warnLog(Logger.T, "{}", e);
            heartbeat.getRetry().decrementAndGet();
        }
    }

    /**
     * 
     * Builds the JSON payload to be sent to the client/session (id, time and code)
     * 
     * @param session
     * 
     * @return JsonObject payload
     * 
     */
    private JsonObject createPingPayload(Session session) {
        JsonObject payloadJson = new JsonObject();
        payloadJson.addProperty("id", session.getId());
        payloadJson.addProperty("time", LocalDateTime.now().format(DATE_TIME_FORMATTER));
        payloadJson.addProperty("code", EventProperties.PING_OPCODE);

        LOGGER.D().debugLog(Logger.T, "Server is pinging for payload {} for session {}.", payloadJson.toString(),
                session.getId());
        return payloadJson;
    }

    /**
     * 
     * If the client is not responding for the ping, then the session is getting closed. Errors while closing are
     * logged.
     * 
     * @param heartbeat
     * 
     */
    private void closeSession(SessionHeartbeat heartbeat) {
        Session session = heartbeat.getUserSession();
        try {
            LOGGER.D().debugLog(Logger.T, "Session retry over. Closing session with id {}.", session.getId());
            session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE,
                    "SessionId: " + session.getId() + ", Client does not respond"));
        } catch (Exception e) {
            LOGGER.W().warnLog(Logger.T, "Error closing session for session {}.", session.getId());
            LOGGER.W().warnLog(Logger.T, "{}", e);
        }
    }

    // single thread scheduler for main thread
    private static ScheduledExecutorService createExecutor() {
        // A single thread means ping ticks never run concurrently with each other.
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(WEBSOCKET_SCHEDULER_THREAD_NAME, false));
    }

    /**
     * 
     * creates fixedThreadpool for the WebsocketHeartbeatworkerExecutorService based on the pool size defined
     * 
     */
    private static ExecutorService createWorkerExecutor() {
        // The fixed pool size comes from config. When all threads are busy, new ping tasks queue
        // until one is free.
        return Executors.newFixedThreadPool(
                EventProperties.EVENT_WEBSOCKET_EXECUTOR_WORKER_SERVICE_POOL_SIZE.getFromConfig(),
                new NamedThreadFactory(WEBSOCKET_WORKER_SCHEDULER_THREAD_NAME, false));
    }

    /**
     * The private constructor keeps getInstance as the only way to create the service.
     */
    private SchedulerService() {
    }
}
