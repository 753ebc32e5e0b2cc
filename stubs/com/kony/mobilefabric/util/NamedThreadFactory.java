/*
 * Stand-in for the host server's thread factory, which is outside this code: threads are named
 * prefix + number. Threads are daemons unless asked otherwise, since the event consumers stay
 * blocked on the queue after their pool is shut down.
 */
package com.kony.mobilefabric.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    private final boolean daemon;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this(prefix, true);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
