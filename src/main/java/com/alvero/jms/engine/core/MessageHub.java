/*
 * Sends text, bytes and existing JMS messages to one named queue or topic, and runs a background
 * loop that reads from it. Each send opens a pooled connection, session and producer, sends, then
 * closes all three. The destination is resolved once and cached until a reconnectable error clears
 * it. Sends run inside a Resilience4j retry wrapped by a circuit breaker; both are looked up by
 * hub-specific ids on every call, so reconfiguration takes effect on the next send. Payloads over
 * a byte limit are split into a numbered message group, and reading starts with a synchronous
 * connect followed by polling on a daemon thread.
 */
package com.alvero.jms.engine.core;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.IJMSServer;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHub implements AutoCloseable {
    /**
     * Stored upper-cased, so "orders" and "ORDERS" name the same destination and the same retry
     * and breaker ids.
     */
    protected String _hubName;
    protected boolean _isTopic;
    /**
     * Atomic so that reconfigureRetry can compare and swap the value; the failure logs also read
     * it.
     */
    protected AtomicInteger _maxRetries;
    private static Logger _logger = LoggerFactory.getLogger(MessageHub.class);

    protected JMSMessenger _context;
    protected JmsPoolConnectionFactory _pooledConnectionFactory;
    protected IJMSServer _serverImpl;
    /**
     * Volatile so the unlocked fast path in getOrCreateDestination sees a destination published
     * under the lock by another thread.
     */
    private volatile Destination _cachedDestination;
    /**
     * Guards both creating and clearing the cached destination, so an invalidation cannot
     * interleave with a half-finished lookup.
     */
    protected Object _destinationLock = new Object();
    /**
     * Connection, session and consumer belong to the reading side only; sends never use them, and
     * establishConnection replaces all three on each (re)connect.
     */
    protected Connection _connection;
    protected Session _session;
    protected MessageConsumer _consumer;
    /**
     * Shared by the reading loop and the reconnect thread: while true, the loop sleeps instead of
     * calling receive on a consumer being replaced.
     */
    private final AtomicBoolean _reconnecting = new AtomicBoolean(false);

    // Retry and circuit breaker components
    protected RetryRegistry _retryRegistry;
    protected CircuitBreakerRegistry _circuitBreakerRegistry;
    /**
     * Derived from the upper-cased hub name, e.g. hub "orders" gives "jmsRetry-ORDERS" and
     * "jmsCircuit-ORDERS"; the registries are created per instance, so the ids only need to be
     * unique within this hub.
     */
    protected String _retryId;
    protected String _circuitBreakerId;
    // Thread-safe collection of exceptions that should trigger reconnection
    private final Set<Class<? extends Exception>> reconnectableErrors =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * The hub name is set before setupResilience4J runs, because that method builds the retry and
     * breaker ids from it.
     */
    public MessageHub(JMSMessenger context, String hubName, boolean isTopic, int maxRetries) {
        _context = context;
        _pooledConnectionFactory = _context.getConnectionPool();
        _serverImpl = context.getImplementation();
        _hubName = hubName.toUpperCase();
        _isTopic = isTopic;
        _maxRetries = new AtomicInteger(maxRetries);
        setupResilience4J(maxRetries);
    }
    /**
     * Replaces the whole set, including the JMSException and ConnectException entries added at
     * construction; called with no arguments, it leaves the set empty, and the send paths then
     * never invalidate the cached destination.
     */
    public void setReconnectableExceptions(Class<? extends Exception>... exceptionTypes) {
        reconnectableErrors.clear();
        for (Class<? extends Exception> exceptionType : exceptionTypes) {
            reconnectableErrors.add(exceptionType);
        }
    }

    public void addReconnectableException(Class<? extends Exception> exceptionType) {
        reconnectableErrors.add(exceptionType);
    }

    /**
     * Validated here because a retry needs at least one attempt; a value equal to the current one
     * is a no-op, since getAndSet returns the old value for comparison.
     */
    public void reconfigureRetry(int newMaxAttempts) throws IllegalArgumentException {
        if (newMaxAttempts < 1) {
            throw new IllegalArgumentException("Max attempts must be at least 1");
        }
        if (_maxRetries.getAndSet(newMaxAttempts) != newMaxAttempts) {
            // Removing first matters: the registry returns an existing entry for a known id, so
            // the new config would otherwise be ignored.
            _retryRegistry.remove(_retryId);
            configureRetry(newMaxAttempts);
            _logger.info("Updated retry max attempts to {}", newMaxAttempts);
        }
    }

    public void reconfigureCircuitBreaker(int failureRateThreshold, Duration waitDurationInOpenState,
                                          int permittedNumberOfCallsInHalfOpenState) {
        // The breaker is replaced rather than updated, so the new one starts closed and forgets
        // the failure history of the old one.
        _circuitBreakerRegistry.remove(_circuitBreakerId);
        configureCircuitBreaker(failureRateThreshold, waitDurationInOpenState, permittedNumberOfCallsInHalfOpenState);
    }

    /**
     * Sends are capped per message by maxBytes. Payloads up to the limit go as one plain bytes
     * message, and larger ones become a group that receivers can reassemble by group id and
     * sequence number.
     */
    public GroupMessageResult sendGroupMessage(byte[] messageBytes, Map<String, Object> headers, int maxBytes) {
        // Generate unique group ID with prefix
        String groupId = "GROUP_" + UUID.randomUUID().toString();

        // Check if message needs to be split
        if (messageBytes.length <= maxBytes) {
            // Single message case
            _logger.debug("Message size {} bytes is below threshold of {} bytes, sending as single bytes message",
                    messageBytes.length, maxBytes);

            // The single message is sent without the group id, so it carries no group properties
            // even though the result still reports the generated id.
            String messageId = sendBytesMessage(messageBytes, headers, null);
            if (messageId != null) {
                return GroupMessageResult.success(groupId, Collections.singletonList(messageId));
            } else {
                return GroupMessageResult.failure(groupId, "Failed to send single message in group");
            }
        }

        // Split into chunks for multiple message case
        List<byte[]> chunks = splitMessageIntoChunks(messageBytes, maxBytes);
        // Example: 2500 bytes with maxBytes 1000 gives chunks of 1000, 1000 and 500, so
        // totalChunks is 3; this path always yields at least two chunks.
        int totalChunks = chunks.size();

        _logger.info("Sending message of size {} bytes as group of {} messages with group ID: {}",
                messageBytes.length, totalChunks, groupId);

        // Store message IDs for the entire group
        List<String> messageIds = new ArrayList<>();

        // Send all chunks
        for (int i = 0; i < totalChunks; i++) {
            byte[] chunk = chunks.get(i);
            // Chunks after the first carry only group properties, not the caller's headers.
            Map<String, Object> chunkHeaders = new ConcurrentHashMap<>();

            // For first message, copy application headers
            if (i == 0) {
                // A copy is made so the group properties added below never change the caller's
                // map.
                chunkHeaders = headers != null ? new ConcurrentHashMap<>(headers) : new ConcurrentHashMap<>();
                chunkHeaders.put(JMSConstants.JMS_GROUP_FIRST, true);
                chunkHeaders.put(JMSConstants.JMS_GROUP_TOTAL, totalChunks);
            }

            // Add required message group properties
            int messageSeq = i + 1;
            // With three chunks, sequence numbers run 1, 2, 3 and only number 3 is marked last,
            // while only number 1 carries the first flag and the total.
            if (messageSeq == totalChunks) {
                chunkHeaders.put(JMSConstants.JMS_GROUP_LAST, true);
            }

            chunkHeaders.put(JMSConstants.JMS_GROUP_ID, groupId);
            chunkHeaders.put(JMSConstants.JMS_GROUP_SEQ, messageSeq);

            // Send message with headers
            String messageId = sendBytesMessage(chunk, chunkHeaders, groupId);
            // Stops at the first chunk that still fails after retries, or that the open breaker
            // rejects; chunks already sent stay sent, and the partial result lists only their ids.
            if (messageId == null) {
                _logger.error("Failed to send chunk {}/{} for group {}", i+1, totalChunks, groupId);
                return GroupMessageResult.partialSuccess(groupId, messageIds, totalChunks,
                        "Failed to send chunk " + (i+1) + " of " + totalChunks);
            }

            messageIds.add(messageId);
        }

        return GroupMessageResult.success(groupId, messageIds);
    }

    public String sendMessage(String message, Map<String, Object> headers) {
        // The breaker wraps the retry, so one send and all its retries count as a single call in
        // the breaker's window.
        Retry retry = _retryRegistry.retry(_retryId);
        CircuitBreaker circuitBreaker = _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId);

        // Create supplier for message sending
        Supplier<String> decoratedSupplier = CircuitBreaker.decorateSupplier(
                circuitBreaker,
                Retry.decorateSupplier(retry,
                        () -> sendTextMessage(message, headers))
        );

        // Any failure, including a breaker rejection or exhausted retries, is logged and returned
        // as null rather than thrown.
        try {
            return decoratedSupplier.get();
        } catch (Exception e) {
            _logger.error("Failed to send message after {} attempts: {}",
                    _maxRetries.get(), e.getMessage());
            return null;
        }
    }
    /**
     * Same retry and breaker wrapping as the text send, around the private send that copies the
     * given message into a fresh session.
     */
    public String sendJmsMessage(Message message) {
        Retry retry = _retryRegistry.retry(_retryId);
        CircuitBreaker circuitBreaker = _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId);
        // Create supplier for message sending
        Supplier<String> decoratedSupplier = CircuitBreaker.decorateSupplier(
                circuitBreaker,
                Retry.decorateSupplier(retry,
                    () -> sendMessage(message))
        );

        try {
            return decoratedSupplier.get();
        } catch (Exception e) {
            _logger.error("Failed to send JMS message after {} attempts: {}",
                    _maxRetries.get(), e.getMessage());
            return null;
        }
    }

    public Thread startReadingMessages(Consumer<Message> consumer,
                                       Supplier<AtomicBoolean> checkRunning,
                                       Runnable stopProcessor) throws RuntimeException, JMSException {
        // Connecting happens on the caller's thread, so a failure after all retries is thrown from
        // here and no reading thread is started.
        establishConnection(checkRunning);

        Thread readingThread = new Thread(() -> readMessages(consumer, checkRunning, stopProcessor));
        readingThread.setName("JMS-Read-" + _hubName);
        // Daemon, so a reader that is still polling does not keep the JVM from exiting.
        readingThread.setDaemon(true);
        readingThread.start();
        return readingThread;
    }

    @Override
    public void close() {
        // Only the destination cache and the reading-side consumer, session and connection are
        // released; the reading loop itself stops through the running flag supplied by the caller.
        _logger.info("Closing hub... {}", _hubName);
        invalidateDestination();
        closeConsumerJms();
    }

    protected ImmutableTriple<Connection, Session, MessageProducer> createProducer() throws JMSException {
        // The destination is resolved before any connection is opened, so a failure here leaves
        // nothing to close.
        Destination destination = getOrCreateDestination();

        // Producer connections are started, unlike the temporary connection used only to look up
        // the destination.
        ImmutablePair<Connection, Session> pair = createConnection(true);
        Connection connection = pair.getLeft();
        Session session = pair.getRight();

        MessageProducer producer;
        try {
            producer = JMSFunctions.INSTANCE.createProducer(session, destination);
        } catch (JMSException e) {
            // The caller never gets the connection and session, so they are closed here.
            JMSFunctions.INSTANCE.close(session, connection);
            throw e;
        }

        return new ImmutableTriple<>(connection, session, producer);
    }

    /**
     * Returns an open session on a pooled connection; the caller owns both and must close them.
     */
    protected ImmutablePair<Connection, Session> createConnection(boolean start) throws JMSException {
        Connection connection = _pooledConnectionFactory.createConnection();

        Session session;
        try {
            if(start)
                connection.start();

            session = JMSFunctions.INSTANCE.openSession(connection);
        } catch (JMSException e) {
            // The caller never gets the connection, so it is closed here.
            JMSFunctions.INSTANCE.closeConnection(connection);
            throw e;
        }

        return new ImmutablePair<>(connection, session);
    }

    /**
     * Double-checked locking: the unlocked read serves the common cached case, and the second
     * check inside the lock stops two threads from both resolving the destination.
     */
    protected Destination getOrCreateDestination() throws JMSException {
        if (_cachedDestination != null) {
            return _cachedDestination;
        }

        synchronized (_destinationLock) {
            // Double-check after acquiring lock
            if (_cachedDestination != null) {
                return _cachedDestination;
            }

            // Create new connection just for the destination check, then immediately close it
            Connection connection = null;
            Session session = null;

            try {
                // Not started, since it only needs a session for the lookup and is closed before
                // returning.
                ImmutablePair<Connection, Session> pair = createConnection(false);
                connection = pair.getLeft();
                session = pair.getRight();

                // Initialize the destination using the JMSMessenger method
                Destination destination = _context.initializeDestination(session, _hubName, _isTopic);

                // Cache the result
                _cachedDestination = destination;
                return destination;
            } finally {
                // Always clean up the temporary connection and session
                JMSFunctions.INSTANCE.close(session, connection);
            }
        }
    }

    /**
     * Matches by instanceof, so registering a supertype such as JMSException also covers all its
     * subclasses.
     */
    protected boolean shouldReconnectFor(Throwable t) {
        for (Class<? extends Exception> errorType : reconnectableErrors) {
            if (errorType.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After this, the next send or connect resolves the destination again through a new temporary
     * connection.
     */
    protected void invalidateDestination() {
        synchronized (_destinationLock) {
            _cachedDestination = null;
        }
    }

    // Registers the retry configuration for this hub
    private void configureRetry(int maxRetries) {
        // Example: maxRetries 3 means up to three calls in total with one-second waits between
        // them, so about two seconds of waiting before the last failure.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(maxRetries)
                .waitDuration(Duration.ofMillis(1000))
                .retryExceptions(JMSException.class, ConnectException.class)
                // The sends and the connect wrap their JMSException in a RuntimeException.
                .retryOnException(e -> e.getCause() instanceof JMSException)
                .build();
        _retryRegistry.retry(_retryId, config);
    }

    private void configureCircuitBreaker(int failureRateThreshold, Duration waitDurationInOpenState,
                                         int permittedNumberOfCallsInHalfOpenState) {
        // The breaker judges the failure rate over a count window of 10 calls; with the values
        // from setupResilience4J it opens at a 50 percent failure rate, stays open 10 seconds,
        // then lets 5 trial calls through half-open.
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRateThreshold)
                .waitDurationInOpenState(waitDurationInOpenState)
                .permittedNumberOfCallsInHalfOpenState(permittedNumberOfCallsInHalfOpenState)
                .slidingWindowSize(10)
                .build();

        _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId, config);
        _logger.info("Updated circuit breaker configuration");
    }

    private void setupResilience4J(int maxRetries) {
        // Must run after the hub name is set, because both ids embed it.
        _retryId = "jmsRetry-" + _hubName;
        _circuitBreakerId = "jmsCircuit-" + _hubName;

        _retryRegistry = RetryRegistry.ofDefaults();
        configureRetry(maxRetries);

        _circuitBreakerRegistry = CircuitBreakerRegistry.ofDefaults();
        configureCircuitBreaker(50, Duration.ofSeconds(10), 5);

        // These defaults make every JMSException caught in the send paths clear the cached
        // destination unless the set is replaced.
        reconnectableErrors.add(JMSException.class);
        reconnectableErrors.add(ConnectException.class);
    }

    /**
     * Copies fixed slices of maxBytes; only the final chunk may be shorter, as in the 2500-byte
     * example giving sizes 1000, 1000 and 500.
     */
    private List<byte[]> splitMessageIntoChunks(byte[] messageData, int maxBytes) {
        List<byte[]> chunks = new ArrayList<>();

        for (int offset = 0; offset < messageData.length; offset += maxBytes) {
            // Clamps the last slice to the bytes that remain, so the copy never reads past the end
            // of the array.
            int chunkSize = Math.min(maxBytes, messageData.length - offset);
            byte[] chunk = new byte[chunkSize];

            System.arraycopy(messageData, offset, chunk, 0, chunkSize);
            chunks.add(chunk);
        }

        return chunks;
    }

    /**
     * Wraps each JMSException in a RuntimeException so it can cross the Supplier used by the
     * retry; the retry predicate recognises it by its cause.
     */
    private String sendMessage(Message message) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            // Get or create destination (fast path if cached).
            // Create connection + session + producer inside try so that if any step
            // throws, we still close whatever was partially allocated.
            ImmutableTriple<Connection, Session, MessageProducer> resources = createProducer();
            connection = resources.getLeft();
            session = resources.getMiddle();
            producer = resources.getRight();

            // The message is rebuilt in this send's own session before sending, so the caller's
            // message object can come from any session.
            Message clonedMessage = JMSFunctions.INSTANCE.cloneMessageToSession(session, message, null);

            // Send message
            producer.send(clonedMessage);

            // Return the ID of the copy that was sent
            String messageId = clonedMessage.getJMSMessageID();
            _logger.debug("Successfully sent message with ID: {}", messageId);
            return messageId;

        } catch (JMSException e) {
            // Check if we should invalidate cached destination
            if (shouldReconnectFor(e)) {
                _logger.warn("Reconnectable error detected, invalidating caches: {}", e.getMessage());
                invalidateDestination();
            }
            throw new RuntimeException("Failed to send message: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike; the producer is closed before its session and
            // connection.
            JMSFunctions.INSTANCE.closeProducer(producer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }
    /**
     * Text messages are sent with no group id, so provider-specific group properties are not set.
     */
    private String sendTextMessage(String content, Map<String, Object> messageHeaders) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            // Create connection + session + producer inside try so that if any step
            // throws, we still close whatever was partially allocated.
            ImmutableTriple<Connection, Session, MessageProducer> resources = createProducer();
            connection = resources.getLeft();
            session = resources.getMiddle();
            producer = resources.getRight();

            // Created from this send's session, since a message must belong to the session whose
            // producer sends it.
            TextMessage message = session.createTextMessage(content);
            applyMessageHeaders(message, messageHeaders, null);

            // Send message
            producer.send(message);

            // Return message ID
            String messageId = message.getJMSMessageID();
            _logger.debug("Successfully sent message with ID: {}", messageId);
            return messageId;

        } catch (JMSException e) {
            // Check if we should invalidate cached destination
            if (shouldReconnectFor(e)) {
                _logger.warn("Reconnectable error detected, invalidating caches: {}", e.getMessage());
                invalidateDestination();
            }
            throw new RuntimeException("Failed to send message: " + e.getMessage(), e);
        } finally {
            JMSFunctions.INSTANCE.closeProducer(producer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }

    /**
     * Returns null on any final failure instead of throwing, which sendGroupMessage reads as the
     * signal to stop the group.
     */
    private String sendBytesMessage(byte[] messageBytes, Map<String, Object> headers, String groupId) {
        Retry retry = _retryRegistry.retry(_retryId);
        CircuitBreaker circuitBreaker = _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId);

        Supplier<String> decoratedSupplier = CircuitBreaker.decorateSupplier(
                circuitBreaker,
                Retry.decorateSupplier(retry,
                        () -> sendGroupedBytesMessage(messageBytes, headers, groupId))
        );

        try {
            return decoratedSupplier.get();
        } catch (Exception e) {
            _logger.error("Failed to send binary group message: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A property the message rejects is logged and skipped, so the send goes ahead with the
     * remaining properties.
     */
    private void applyMessageHeaders(Message message, Map<String, Object> headers, String groupId) throws JMSException {
        if (headers != null) {
            for (Map.Entry<String, Object>  header : headers.entrySet()) {
                try {
                    message.setObjectProperty(header.getKey(), header.getValue());
                } catch (JMSException e) {
                    _logger.error("Failed to set message property: {}", e.getMessage());
                }
            }
        }

        // Set provider-specific message properties
        _context.getImplementation().setMessageProperties(message, groupId);
    }

    private String sendGroupedBytesMessage(byte[] messageBytes, Map<String, Object> headers, String groupId) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            // Create connection + session + producer inside try so that if any step
            // throws, we still close whatever was partially allocated.
            ImmutableTriple<Connection, Session, MessageProducer> resources = createProducer();
            connection = resources.getLeft();
            session = resources.getMiddle();
            producer = resources.getRight();

            // Create bytes message
            BytesMessage bytesMessage = session.createBytesMessage();
            // The whole payload or chunk is written in one call, so each chunk becomes exactly one
            // message body.
            bytesMessage.writeBytes(messageBytes);

            // Set headers and group properties if present
            applyMessageHeaders(bytesMessage, headers, groupId);

            // Send message
            producer.send(bytesMessage);

            String messageId = bytesMessage.getJMSMessageID();
            // The group id is null for the single-message path in sendGroupMessage, which is how
            // the two cases are told apart in the log.
            if (groupId != null) {
                _logger.debug("Successfully sent binary group message with ID: {}, group: {}", messageId, groupId);
            } else {
                _logger.debug("Successfully sent binary message with ID: {}", messageId);
            }
            return messageId;
        } catch (JMSException e) {
            // Check if we should invalidate cached destination
            if (shouldReconnectFor(e)) {
                _logger.warn("Reconnectable error detected, invalidating caches: {}", e.getMessage());
                invalidateDestination();
            }
            throw new RuntimeException("Failed to send grouped bytes message: " + e.getMessage(), e);
        } finally {
            JMSFunctions.INSTANCE.closeProducer(producer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }

    /**
     * Closes from innermost to outermost: consumer, then session, then connection.
     */
    private void closeConsumerJms() {
        JMSFunctions.INSTANCE.closeConsumer(_consumer);
        JMSFunctions.INSTANCE.closeSession(_session);
        JMSFunctions.INSTANCE.closeConnection(_connection);
    }

    /**
     * The whole connect sequence is one retried unit, so a failure at any step starts again from
     * closing the previous resources.
     */
    private void establishConnection(Supplier<AtomicBoolean> continueRunningProcessor) throws JMSException {
        try {
            Retry retry = _retryRegistry.retry(_retryId);
            // The inner catch wraps JMSException in a RuntimeException with that cause, which is
            // what the retry predicate needs to retry it.
            Retry.decorateRunnable(retry, () -> {
                try {
                    // Close resources before creating new ones
                    closeConsumerJms();

                    Destination destination = getOrCreateDestination();

                    // Create new connection and session
                    _connection = _pooledConnectionFactory.createConnection();

                    // Set error listener before starting connection
                    _connection.setExceptionListener(exception -> {
                        _logger.error("Exception occurred in JMS connection: {}", exception.getMessage());
                        invalidateDestination();
                    });

                    // Start the connection
                    _connection.start();
                    _session = JMSFunctions.INSTANCE.openSession(_connection);

                    // Create consumer
                    _consumer = JMSFunctions.INSTANCE.createConsumer(_session, destination);

                    _logger.info("Starting reading messages from hub: {}", _hubName);
                    // Cleared only after the new consumer exists, so the reading loop resumes
                    // receive on the replacement and not on a closed consumer.
                    _reconnecting.set(false);
                    _logger.info("JMS connection established successfully");
                } catch (
                        JMSException e1) {
                    _logger.error("Failed to establish JMS connection", e1);
                    throw new RuntimeException(e1);
                }
            }).run();
        } catch (Exception e) {
            _logger.error("Failed to establish JMS connection after " + _maxRetries + " attempts", e);
            // Clearing the caller's running flag ends the reading loop when the connection cannot
            // be restored.
            continueRunningProcessor.get().set(false);
            throw new JMSException("Failed to establish connection after max retries: " + e.getMessage());
        }
    }



    /**
     * Hands the reconnect to a separate thread so the reading loop keeps rechecking its running
     * flag instead of blocking through retry waits.
     */
    private void handleConnectionException(JMSException exception,
                                           Supplier<AtomicBoolean> continueRunningProcessor,
                                           Runnable stopProcessor) {
        _logger.warn("JMS connection exception occurred: {}", exception.getMessage());

        // getAndSet lets only one caller start a reconnect; later exceptions during that reconnect
        // find the flag already set and do nothing.
        if (!_reconnecting.getAndSet(true) && continueRunningProcessor.get().get()) {
            // Start reconnection on a new thread
            Runnable reconnectTask = () -> {
                try {
                    establishConnection(continueRunningProcessor);
                } catch (JMSException e) {
                    _logger.error("Failed to establish JMS connection after exception", e);
                    // Called only after establishConnection has already cleared the running flag,
                    // letting the caller shut down its own processing.
                    stopProcessor.run();
                }
            };

            // A virtual thread is used where the runtime has one; otherwise a named daemon
            // platform thread does the same work.
            if (JMSThreadFactory.isVirtualThreadsSupported()) {
                JMSThreadFactory.startVirtualThread(reconnectTask);
            } else {
                Thread reconnectThread = new Thread(reconnectTask);
                reconnectThread.setName("jms-reconnect");
                reconnectThread.setDaemon(true);
                reconnectThread.start();
            }
        }
    }

    /**
     * Runs on the thread from startReadingMessages until the running flag turns false or the
     * thread is interrupted.
     */
    private void readMessages(Consumer<Message> messageProcessor,
                              Supplier<AtomicBoolean> continueRunningProcessor,
                              Runnable stopProcessor) {
        while (continueRunningProcessor.get().get()) {
            try {
                // While a reconnect is under way the consumer field is being replaced, so the loop
                // waits a second and checks again.
                if (_reconnecting.get()) {
                    Thread.sleep(1000);
                    continue;
                }

                // The one-second timeout bounds how long the loop goes before seeing a cleared
                // running flag.
                Message message = _consumer.receive(1000); // 1-second timeout
                if (message != null) {
                    messageProcessor.accept(message);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that the catch consumed, then leaves the loop.
                Thread.currentThread().interrupt();
                _logger.warn("Consumer thread interrupted", e);
                break;
            } catch (JMSException e) {
                // Skipped when stopping or already reconnecting, so errors from a consumer being
                // closed do not start a second reconnect.
                if (continueRunningProcessor.get().get() && !_reconnecting.get()) {
                    _logger.warn("Error receiving message", e);
                    handleConnectionException(e, continueRunningProcessor, stopProcessor);
                }
            } catch (Exception e) {
                // Errors thrown by the message processor land here and are only logged, so one bad
                // message does not end the loop.
                _logger.error("Unexpected error in consumer loop", e);
            }
        }
    }
}
