/*
 * Runs a subclass-supplied EventProcessor on a fixed thread pool. start submits the same processor
 * instance once per pool thread, so every consumer loop shares one queue and one stop flag.
 * shutdown sets the processor's stop flag, stops the pool, waits up to one second, then fires
 * whatever is still queued on the calling thread. When getEventProcessor returns null, start
 * submits nothing and shutdown only stops the pool.
 */
package com.solvavo.middleware.api.events.impl;

import com.kony.mobilefabric.temenos.Logger;
import com.kony.mobilefabric.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

public abstract class EventExecutor<T> {

    private static final Logger LOGGER = Logger.getLogger(EventExecutor.class);


    private final ExecutorService executorService;

    private final int concurrentConsumersCount;

    protected EventExecutor(int consumersCount, String threadNamePrefix) {
        LOGGER.D().debugLog(Logger.T, "Creating events consumer thread pool with consumer count {}",
                consumersCount);
        this.concurrentConsumersCount = consumersCount;
        this.executorService = Executors.newFixedThreadPool(consumersCount,
                new NamedThreadFactory(threadNamePrefix));
    }

    public void start() {
        LOGGER.D().debugLog(Logger.T, "Starting events queue consumer threads. Consumers count: {}.",
                concurrentConsumersCount);

        EventProcessor<T> eventProcessor = getEventProcessor();
        if (eventProcessor != null) {
            // One task per thread: with 5 consumers, five run() loops execute the same processor
            // concurrently.
            IntStream.range(0, concurrentConsumersCount).forEach(i -> executorService.execute(eventProcessor));
        }
    }

    public void shutdown() {
        LOGGER.D().debugLog(Logger.T, "Before stopping events consumer thread pool");
        final int waitForTerminationInSecs = 1;

        EventProcessor<T> eventProcessor = getEventProcessor();
        if (eventProcessor == null) {
            executorService.shutdown();
            return;
        }

        // The flag is set first so each consumer loop ends at its next check instead of starting
        // another batch.
        getEventProcessor().shutdown();
        executorService.shutdown();
        try {
            // The result of awaitTermination is not checked, so leftover processing begins after
            // at most one second even if consumer threads are still running.
            executorService.awaitTermination(waitForTerminationInSecs, TimeUnit.SECONDS);
            getEventProcessor().processLeftOverEvents();
        } catch (InterruptedException e) {
            LOGGER.W().warnLog(Logger.T, "Shutdown process interrupted", e);
            Thread.currentThread().interrupt();
        }
        LOGGER.D().debugLog(Logger.T, "Successfully shutdown events consumer thread pool");
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    protected abstract EventProcessor<T> getEventProcessor();
}
