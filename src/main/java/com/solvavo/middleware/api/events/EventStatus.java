/*
 * Delivery states an event's status field can take.
 */
package com.solvavo.middleware.api.events;

public enum EventStatus {
    PROCESSING, RETRYING, PROCESSED, FAILED_TO_NOTIFY
}
