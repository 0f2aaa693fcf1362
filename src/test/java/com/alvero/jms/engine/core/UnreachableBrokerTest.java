/*
 * Checks the failure paths of JMSMessenger, its hubs, retries and circuit breaker, with the
 * messenger pointed at a loopback port where connections are refused. Setup first shows that
 * initialize rejects settings without a host, and then initializes for ACTIVEMQ_ARTEMIS.
 * countAttempts hooks a hub's retry so a test can read how many attempts the last failed call
 * made.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.JMSServerType;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import jakarta.jms.JMSException;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The failure paths, with the messenger pointed at a loopback port where no broker listens.
 */
class UnreachableBrokerTest {
    private static final JMSMessenger _messenger = JMSMessenger.getInstance();

    @BeforeAll
    static void initializeOnAClosedPort() throws Exception {
        int port;
        // Opening and closing a socket on port 0 gives a port that was free a moment ago and has
        // no listener once the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.ACTIVEMQ_ARTEMIS, Map.of(JMSConstants.PORT, port), false));
        // The message joins the missing key with the server's description.
        assertEquals("host is required for ActiveMQ connection", refused.getMessage());

        _messenger.initialize(JMSServerType.ACTIVEMQ_ARTEMIS, Map.of(JMSConstants.HOST, "127.0.0.1", JMSConstants.PORT, port), false);
    }

    @AfterAll
    static void close() throws Exception {
        _messenger.close();
    }

    /**
     * Counts the attempts of each failed call on the hub's retry.
     */
    private static AtomicInteger countAttempts(MessageHub hub) {
        AtomicInteger attempts = new AtomicInteger();
        // The hub's registry and retry ID reach the same Retry instance the hub sends through, so
        // its error events carry the attempt count of each failed send.
        hub._retryRegistry.retry(hub._retryId).getEventPublisher()
                .onError(event -> attempts.set(event.getNumberOfRetryAttempts()));
        return attempts;
    }

    @Test
    void sendMakesTheConfiguredAttemptsThenReturnsNull() throws Exception {
        AtomicInteger attempts = countAttempts(_messenger.getMessageHub("JOBS.DOWN", false, 3, true));

        assertNull(_messenger.sendMessage("JOBS.DOWN", false, "lost", null, 3));
        // Three attempts asked for give three counted attempts, and the failed send returns null
        // rather than throwing.
        assertEquals(3, attempts.get());
        // A 10-byte payload in chunks of 4 fails as a whole, and the result reports no success.
        assertFalse(_messenger.sendGroupMessage("JOBS.DOWN", false, new byte[10], null, 3, 4).isSuccess());
    }

    @Test
    void readerRunsTheStopCallbackWhenNoConnectionCanBeHad() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicBoolean running = new AtomicBoolean(true);
        _messenger.readMessages("JOBS.DOWN", message -> { }, () -> running, stopped::countDown);

        // The reader gives up once no connection can be had, runs the stop callback and clears the
        // running flag.
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        assertFalse(running.get());
    }

    @Test
    void tuningAHubChangesItsRetryBreakerAndReconnectRules() throws Exception {
        MessageHub hub = _messenger.getMessageHub("JOBS.TUNED", false, 3, true);
        // The retry setting of the hub overrides the attempt count of the call, so two attempts
        // are counted though sendMessage asks for 3.
        hub.reconfigureRetry(2);
        AtomicInteger attempts = countAttempts(hub);
        assertNull(_messenger.sendMessage("JOBS.TUNED", false, "lost", null, 3));
        assertEquals(2, attempts.get());
        assertThrows(IllegalArgumentException.class, () -> hub.reconfigureRetry(0));

        // Ten failed calls fill the breaker's window, and it then rejects calls without trying.
        hub.reconfigureRetry(1);
        // With retry set to one attempt, each send below is a single failed call for the breaker.
        hub.reconfigureCircuitBreaker(50, Duration.ofMinutes(1), 1);
        for (int i = 0; i < 10; i++) {
            hub.sendMessage("lost", null);
        }
        assertEquals(CircuitBreaker.State.OPEN, hub._circuitBreakerRegistry.circuitBreaker(hub._circuitBreakerId).getState());

        // This replaces the list, so JMSException no longer leads to a reconnect until it is added
        // back.
        hub.setReconnectableExceptions(IllegalStateException.class);
        assertFalse(hub.shouldReconnectFor(new JMSException("down")));
        hub.addReconnectableException(JMSException.class);
        assertTrue(hub.shouldReconnectFor(new JMSException("down")));
    }
}
