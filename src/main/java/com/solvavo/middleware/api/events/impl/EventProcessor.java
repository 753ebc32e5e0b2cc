/*
 * Consumer loop over an EventQueue. run reuses one batch list: it clears it, blocks until at least
 * one event is available, takes up to batchSize events and passes them to the subclass's fireEvent
 * with delays honored. The shared AtomicBoolean stops the loop and is checked only between
 * batches. Interruption also ends the loop and restores the thread's interrupt flag. After
 * shutdown, processLeftOverEvents takes everything queued as one batch and fires it without
 * waiting for delays.
 */
package com.solvavo.middleware.api.events.impl;

import com.kony.mobilefabric.temenos.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EventProcessor<T> implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(EventProcessor.class);

    private final EventQueue<T> eventQueue;

    private final int batchSize;

    private final AtomicBoolean stopProcessing;

    public EventProcessor(EventQueue<T> eventQueue, int batchSize) {
        this.eventQueue = eventQueue;
        this.batchSize = batchSize;
        this.stopProcessing = new AtomicBoolean(false);
    }

    protected EventQueue<T> getEventQueue() {
        return eventQueue;
    }

    public boolean hasStoppedProcessing() {
        return stopProcessing.get();
    }

    public void run() {
        LOGGER.D().debugLog(Logger.T, "Events processing is starting.");
        List<T> eventBatch = new ArrayList<>(batchSize);
        while (!hasStoppedProcessing()) {
            try {
                // Cleared each pass because dequeue appends to the list rather than replacing its
                // contents.
                eventBatch.clear();
                processEvents(eventBatch);
            } catch (InterruptedException e) {
                LOGGER.W().warnLog(Logger.T, "Events processing interrupted.", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        LOGGER.D().debugLog(Logger.T, "Events processing thread exiting.");
    }

    public void shutdown() {
        LOGGER.D().debugLog(Logger.T, "Events processing is shutting down.");
        stopProcessing.set(true);
    }

    public void processLeftOverEvents() throws InterruptedException {
        LOGGER.D().debugLog(Logger.T, "Processing left over events.");
        // Checked first because dequeue blocks on take when the queue is empty.
        if (eventQueue.size() > 0) {
            List<T> leftOverEvents = new ArrayList<>();
            eventQueue.dequeue(leftOverEvents, eventQueue.size());
            fireEvent(leftOverEvents, false);
        }
    }

    protected void processEvents(List<T> eventBatch) throws InterruptedException {
        eventQueue.dequeue(eventBatch, batchSize);
        fireEvent(eventBatch, true);
    }

    protected abstract void fireEvent(List<T> eventBatch, boolean waitForDelay);

}
