package com.solvavo.middleware.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@link EventSubscriber} with a no-argument constructor that the start subscribes to
 * these topics, and unsubscribes on shutdown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntegrationEventSubscriber {
    String[] topics();
}
