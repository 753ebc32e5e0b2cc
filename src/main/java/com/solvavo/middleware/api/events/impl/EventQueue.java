/*
 * Bounded FIFO buffer between event producers and consumers, backed by a LinkedBlockingQueue.
 * enqueue never blocks and returns false when the queue is full. dequeue blocks for the first
 * event, then drains whatever is immediately available up to the batch size.
 */
package com.solvavo.middleware.api.events.impl;

import com.kony.mobilefabric.temenos.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventQueue<T> {

    private static final Logger LOGGER = Logger.getLogger(EventQueue.class);

    private final BlockingQueue<T> queue;

    EventQueue() {
        this(EventProperties.MAX_CAPACITY.getFromConfig());
    }

    public EventQueue(int maxCapacity) {
        queue = new LinkedBlockingQueue<>(maxCapacity);
        LOGGER.D().debugLog(Logger.T, "Created event queue with max capacity: {}", maxCapacity);
    }

    public boolean enqueue(T eventData) {
        LOGGER.D().traceLog(Logger.T, "Enqueue event: {}", eventData);
        return queue.offer(eventData);
    }

    /**
     * Example: batchSize 1000 with 1500 queued appends 1 taken plus 999 drained, leaving 500;
     * batchSize 1 takes a single event.
     */
    public void dequeue(List<T> eventBatch, int batchSize) throws InterruptedException {
        LOGGER.D().traceLog(Logger.T, "Waiting on dequeue event");
        eventBatch.add(queue.take());
        queue.drainTo(eventBatch, batchSize - 1);
        LOGGER.D().debugLog(Logger.T, "Dequeue event - number of events return: {}", eventBatch.size());
    }

    public boolean contains(T eventData) {
        LOGGER.D().traceLog(Logger.T, "Checking status of event: {}", eventData);
        return queue.contains(eventData);
    }

    public int size() {
        return queue.size();
    }

}
