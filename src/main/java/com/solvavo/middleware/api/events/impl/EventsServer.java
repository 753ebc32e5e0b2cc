/*
 * Starts the engine in a fixed order. It registers the recording workflow service, starts the
 * consumer threads, gives the endpoint its EventsService, and subscribes every classpath class
 * that carries IntegrationEventSubscriber. Only then does it open the WebSocket server, so no
 * connection arrives before the endpoint has its service. stop closes the server first, then shuts
 * down the controller and the scheduler.
 */
package com.solvavo.middleware.api.events.impl;

import com.solvavo.middleware.api.events.IntegrationEventSubscriber;
import com.solvavo.middleware.api.events.WorkflowEventsService;
import com.solvavo.middleware.service.registry.ServiceRegistry;
import com.solvavo.middleware.workflow.RecordingWorkflowEventsService;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.HashSet;

import javax.websocket.DeploymentException;

import org.glassfish.tyrus.server.Server;

/**
 * Starts the events service on a WebSocket server on localhost: ws://localhost:PORT/events.
 */
public final class EventsServer {

    private static final int DEFAULT_PORT = 8025;

    final EventController eventController = new EventController();

    private final Server server;

    public EventsServer(int port) {
        // With port 0 the server takes a free port, which getPort reports once it has started.
        this.server = new Server("localhost", port, "/", null, EventsEndpoint.class);
    }

    public void start() throws DeploymentException {
        ServiceRegistry.registerService(WorkflowEventsService.class, new RecordingWorkflowEventsService());
        eventController.start();
        EventsEndpoint.eventsService = new EventsService(eventController);
        // try-with-resources closes the scan result once the annotated classes are loaded.
        try (ScanResult scanResult = new ClassGraph().enableAnnotationInfo().scan()) {
            eventController.subscribe(new HashSet<>(
                    scanResult.getClassesWithAnnotation(IntegrationEventSubscriber.class).loadClasses()));
        }
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
        eventController.shutdown();
        SchedulerService.getInstance().destroy();
    }

    public static void main(String[] args) throws DeploymentException, InterruptedException {
        // The first argument, when given, is the port; otherwise 8025.
        EventsServer eventsServer = new EventsServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        eventsServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(eventsServer::stop));
        // Joining its own thread blocks main indefinitely; the shutdown hook stops the server when
        // the JVM exits.
        Thread.currentThread().join();
    }
}
