/*
 * Drives the engine through EventController with recording subscribers. The tests cover topic
 * matching, retries up to the maximum, partial retry through EventSubscriberException, delayed
 * delivery, refused blank topics and shutdown. JUnit makes a new instance for each test, so each
 * test gets a new controller from the field. The retry delay is set to 200 ms for the whole class
 * so that retry timing fits in the waits. Most tests subscribe before start, and events queued
 * before start wait for the consumers.
 */
package com.solvavo.middleware.api.events.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.events.EventSubscriber;
import com.solvavo.middleware.api.events.EventSubscriberException;
import com.solvavo.middleware.api.events.IntegrationEventSubscriber;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventControllerTest {

    /**
     * Longest wait for an expected event; checks that expect nothing use shorter polls.
     */
    private static final long WAIT_MILLIS = 5000;

    private final EventController controller = new EventController();

    @BeforeAll
    static void shortRetryDelay() {
        // The retry delay setting that the timing assertion below multiplies. It is set before any
        // controller runs, since settings are read on every call.
        System.setProperty("KONY_SERVER_EVENTS_RETRY_DELAY_IN_MILLIS", "200");
    }

    /** Records each event it gets, then runs the given action on it. */
    static class Recorder implements EventSubscriber {
        final BlockingQueue<EventData> received = new LinkedBlockingQueue<>();
        /**
         * Does nothing by default; a test replaces it, for example to make the subscriber throw.
         */
        Consumer<EventData> action = e -> { };

        @Override
        public void onEvent(EventData eventData) {
            received.add(eventData);
            // Runs after the event is recorded, so an attempt whose action throws still counts as
            // received.
            action.accept(eventData);
        }

        /**
         * Returns null when nothing arrives within WAIT_MILLIS, which assertSame then reports as a
         * failure.
         */
        EventData next() throws InterruptedException {
            return received.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    @IntegrationEventSubscriber(topics = {"audit", "billing"})
    static class AnnotatedSubscriber extends Recorder {
    }

    @Test
    void eventReachesSubscribersOfItsTopicAndChildTopicsOnly() throws InterruptedException {
        Recorder orders = new Recorder();
        Recorder created = new Recorder();
        Recorder archive = new Recorder();
        controller.getEventManager().subscribe("orders", orders);
        controller.getEventManager().subscribe("Orders/Created/", created);
        controller.getEventManager().subscribe("ordersarchive", archive);
        controller.start();

        // "Orders/" is expected to reach "orders" and the child topic "Orders/Created/", so
        // matching ignores case and trailing slashes. "ordersarchive" shares only a prefix and
        // must get nothing.
        EventData event = new EventData("Orders/", null);
        controller.getEventNotifier().notify(event);

        assertSame(event, orders.next());
        assertSame(event, created.next());
        // A short poll is enough, because the matching deliveries have already arrived.
        assertNull(archive.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void failingSubscriberIsRetriedUntilTheMaximumThenEventFails() throws InterruptedException {
        Recorder failing = new Recorder();
        failing.action = e -> {
            throw new IllegalStateException("down");
        };
        controller.getEventManager().subscribe("orders", failing);
        controller.start();

        EventData event = new EventData("orders", null);
        controller.getEventNotifier().notify(event);

        long first = System.currentTimeMillis();
        // One first delivery plus MAX_RETRY_COUNT retries, which is why the bound is inclusive.
        for (int attempt = 0; attempt <= EventProperties.MAX_RETRY_COUNT.getFromConfig(); attempt++) {
            assertSame(event, failing.next());
        }
        // The attempts must span at least three retry delays of 200 ms after the first delivery.
        assertTrue(System.currentTimeMillis() - first >= 3 * 200);
        // After the last retry nothing more arrives, and the event ends as FAILED_TO_NOTIFY.
        assertNull(failing.received.poll(600, TimeUnit.MILLISECONDS));
        assertEquals(EventStatus.FAILED_TO_NOTIFY, event.getStatus());
    }

    @Test
    void onlyTheEventsOfAnEventSubscriberExceptionAreRetried() throws InterruptedException {
        EventData good = new EventData("orders", null);
        EventData bad = new EventData("orders", null);
        BlockingQueue<Set<EventData>> batches = new LinkedBlockingQueue<>();
        EventSubscriber subscriber = new EventSubscriber() {
            @Override
            public void onEvent(EventData eventData) {
            }

            @Override
            public void onEvent(Set<EventData> eventData) {
                // Keeps a snapshot of each batch for the assertions below.
                batches.add(Set.copyOf(eventData));
                // Only the first batch holds good, so only that batch throws and names just bad;
                // the retry batch of bad alone then succeeds.
                if (eventData.contains(good)) {
                    throw new EventSubscriberException("one failed", Set.of(bad));
                }
            }
        };
        // One consumer, and both queued before it starts, so both go out in one batch.
        System.setProperty("KONY_SERVER_EVENTS_CONSUMERS_THREAD_COUNT", "1");
        EventController controller = new EventController();
        // Cleared right after construction, because the consumer thread count is read when the
        // controller's fields are built.
        System.clearProperty("KONY_SERVER_EVENTS_CONSUMERS_THREAD_COUNT");
        controller.getEventManager().subscribe("orders", subscriber);
        controller.getEventNotifier().notify(good);
        controller.getEventNotifier().notify(bad);
        // Starting after both events are queued lets the single consumer take them in one batch.
        controller.start();

        assertEquals(Set.of(good, bad), batches.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
        assertEquals(Set.of(bad), batches.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
        // good ends PROCESSED even though its batch threw, because the exception named only bad.
        assertEquals(EventStatus.PROCESSED, good.getStatus());
    }

    @Test
    void delayedEventIsNotDeliveredBeforeItIsDue() throws InterruptedException {
        Recorder recorder = new Recorder();
        controller.getEventManager().subscribe("orders", recorder);
        controller.start();

        EventData event = new EventData("orders", null);
        // Due 500 ms after this call, so the 300 ms poll below must come back empty and the longer
        // wait gets the event.
        event.setDelayNotificationInMilliseconds(500);
        controller.getEventNotifier().notify(event);

        assertNull(recorder.received.poll(300, TimeUnit.MILLISECONDS));
        assertSame(event, recorder.next());
    }

    @Test
    void eventWithBlankTopicIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> controller.getEventNotifier().notify(new EventData(" ", null)));
        // The refused event must not reach the queue.
        assertEquals(0, controller.getEventNotifier().getEventQueue().size());
    }

    @Test
    void shutdownDeliversQueuedEventsAndRemovesAnnotatedSubscribersOnly() throws InterruptedException {
        Recorder plain = new Recorder();
        controller.getEventManager().subscribe("audit", plain);
        // Subscribes through the annotation, whose topics are audit and billing; the controller is
        // never started in this test.
        controller.subscribe(Set.of(AnnotatedSubscriber.class));
        EventData event = new EventData("audit", null);
        // A delay of one minute keeps the event queued, so receiving it right after shutdown shows
        // that shutdown sends what is queued, whether due or not.
        event.setDelayNotificationInMilliseconds(60_000);
        controller.getEventNotifier().notify(event);
        EventManagerImpl manager = (EventManagerImpl) controller.getEventManager();
        // Only the annotated subscriber is on billing, so this topic shows whether it was removed.
        assertTrue(manager.hasSubscriber("billing"));

        controller.shutdown();

        // A non-blocking poll, because shutdown is expected to have delivered the event before it
        // returns.
        assertSame(event, plain.received.poll());
        // audit keeps the plainly subscribed recorder but loses the annotated one.
        assertEquals(Set.of(plain), manager.getTopicSubscribers("audit"));
        assertFalse(manager.hasSubscriber("billing"));
    }
}
