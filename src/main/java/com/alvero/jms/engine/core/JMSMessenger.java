/*
 * Single process-wide entry point: initialize stores a server type and settings, picks an
 * IJMSServer implementation, validates the settings through it, and wraps its connection factory
 * in a pooled-jms factory. Sending and reading then go through MessageHub objects, cached in a
 * ConcurrentHashMap by role, destination kind and name, so repeated calls for one destination
 * reuse the hub built by the first call, with that call's maxAttempts. Methods that call
 * checkInitialized(true) throw IllegalStateException until initialize has run. close, called
 * directly or by the optional shutdown hook, closes every cached hub, empties the cache and then
 * stops the pool.
 */
package com.alvero.jms.engine.core;

import com.alvero.jms.engine.impl.ActiveMQ;
import com.alvero.jms.engine.impl.RabbitMQ;
import com.alvero.jms.engine.impl.WebsphereMQ;
import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.IJMSServer;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSMessenger implements AutoCloseable {
    private static final Logger _logger = LoggerFactory.getLogger(JMSMessenger.class);
    private JMSServerType _serverType;
    private Map<String, Object> _connectionProperties;
    private IJMSServer _server;
    private JmsPoolConnectionFactory _pooledFactory;

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, once and
     * thread-safely, without locking.
     */
    private static class SingletonHelper {
        private static final JMSMessenger INSTANCE = new JMSMessenger();
    }

    public static JMSMessenger getInstance() {
        return SingletonHelper.INSTANCE;
    }

    // 2MB max message size
    private final int defaultMaxMessageSizeBytes = 2097152;

    // Cache of message hubs
    private final Map<String, MessageHub> _hubCache = new ConcurrentHashMap<>();

    /**
     * Type and properties must be stored before getConnectionFactory runs, because its
     * checkInitialized(false) reads them; an IllegalArgumentException from settings validation
     * leaves the pool unset.
     */
    public void initialize(JMSServerType serverType, Map<String, Object> properties, boolean addShutdown) throws Exception {
        this._serverType = serverType;
        this._connectionProperties = properties;

        // Validate Connection properties and get connection factory
        this._pooledFactory = getConnectionFactory();

        // Add shutdown hook if requested
        if (addShutdown) {
            addShutdownHook();
        }

        _logger.info("Initialized Messenger for provider type: {}", serverType);
    }

    /**
     * Gets the consumer hub for a queue named destination, with 3 attempts, then runs its read
     * loop on a new thread that is already started when returned. A JMSException from the hub
     * calls stopProcessor; a RuntimeException is only logged and ends the thread.
     */
    public Thread readMessages(String destination, Consumer<Message> messageConsumer,
                               Supplier<AtomicBoolean> checkRunningProcessor,
                               Runnable stopProcessor) {
        _logger.info("Reading Messages from {}", destination);

        // Create and cache consumer
        final MessageHub consumer = getHub(destination, false, 3, false);

        Thread readerThread = new Thread(() -> {
            try {
                consumer.startReadingMessages(messageConsumer, checkRunningProcessor, stopProcessor);
            } catch (JMSException e) {
                _logger.error("Error establishing connection to JMS server: {}", e.getMessage());
                stopProcessor.run();
            } catch (RuntimeException e) {
                _logger.error("Error reading messages from {}: {}", destination, e.getMessage());
            }
        });

        readerThread.start();
        return readerThread;
    }

    public boolean isMessageGroupingSupported() {
        checkInitialized(true);
        return _server.isMessageGroupingSupported();
    }

    public boolean validateDestination (String destinationName, boolean isTopic) throws JMSException {
        _logger.info("Validating destination: {}", destinationName);
        checkInitialized(true);
        // Borrows a connection from the pool for the check; try-with-resources closes it, and
        // closing a pooled-jms connection hands it back to the pool.
        try (Connection connection =_pooledFactory.createConnection()) {
            return _server.validateDestination(connection, destinationName, isTopic);
        }
    }

    public MessageHub getMessageHub(String destinationName, boolean isTopic, int maxAttempts, boolean isProducer) throws JMSException {
        // Throws IllegalStateException until initialize has run; otherwise returns the cached hub
        // or a new one.
        checkInitialized(true);
        return getHub(destinationName, isTopic, maxAttempts, isProducer);
    }

    public String sendMessage(String destinationName, boolean isTopic, String message, Map<String, Object> headers, int maxAttempts) throws JMSException {
        // maxAttempts only matters when this call creates the hub; the hub's result string is
        // returned unchanged.
        MessageHub producer = getHub(destinationName, isTopic, maxAttempts, true);
        return producer.sendMessage(message, headers);
    }

    /**
     * Send a large message as multiple chunks with standard JMS grouping headers
     * @param destinationName The destination name
     * @param isTopic Whether this is a topic (true) or queue (false)
     * @param message The message as a byte array
     * @param headers Additional headers to apply to all chunks
     * @param maxAttempts Maximum number of attempts for each chunk
     * @param maxBytes Maximum size of each chunk
     * @return GroupMessageResult of the group send
     */
    public GroupMessageResult sendGroupMessage(String destinationName, boolean isTopic, byte[] message, Map<String, Object> headers,
                                int maxAttempts, int maxBytes)
    {
        // Shares the producer hub with sendMessage, since the cache key does not depend on the
        // payload type.
        MessageHub producer = getHub(destinationName, isTopic, maxAttempts, true);
        return producer.sendGroupMessage(message, headers, maxBytes);
    }


    public GroupMessageResult sendGroupMessage(String destinationName, boolean isTopic, byte[] message, Map<String, Object> headers,
                                int maxAttempts)
    {
        // Uses 2097152-byte chunks.
        return sendGroupMessage(destinationName, isTopic, message, headers, maxAttempts, defaultMaxMessageSizeBytes);
    }

    public JmsPoolConnectionFactory getConnectionPool() { return _pooledFactory; }

    public IJMSServer getImplementation() { return _server; }

    public Destination initializeDestination(Session session, String destinationName, boolean isTopic) throws JMSException {
        checkInitialized(true);
        // The destination is created through JMSFunctions first, then the server implementation
        // applies its provider settings to it.
        Destination destination = JMSFunctions.INSTANCE.createDestination(session, destinationName, isTopic);

        if (_server != null) {
            _server.initializeDestination(destination, isTopic);
        }
        return destination;
    }

    @Override
    public void close() throws Exception {
        _logger.info("Closing all message hubs...");

        // Close all cached message hubs
        for (MessageHub hub : _hubCache.values()) {
            hub.close();
        }
        _hubCache.clear();

        JMSFunctions.INSTANCE.closePool(_pooledFactory);
    }

    /**
     * Fixed limits: up to 10 broker connections with 100 sessions each, callers wait rather than
     * fail when sessions run out, idle connections close after 10000 ms, and one anonymous
     * producer per session serves every destination. The server's setter runs last, so it can
     * override any of these.
     */
    private void configurePooledJms(JmsPoolConnectionFactory factory) {
        factory.setMaxConnections(10);
        factory.setMaxSessionsPerConnection(100);
        factory.setBlockIfSessionPoolIsFull(true);
        factory.setConnectionIdleTimeout(10000);
        factory.setUseAnonymousProducers(true);

        if (_server != null) {
            _server.setConnectionPoolProperties(factory, _connectionProperties);
        }

        _logger.info("Configured pooled-jms: maxConnections={}, maxSessionsPerConnection={}, useAnonymousProducers={}",
            factory.getMaxConnections(), factory.getMaxSessionsPerConnection(), factory.isUseAnonymousProducers());
    }

    private void addShutdownHook() {
        // Runs at JVM exit; failures are logged because an exception cannot leave a shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                _logger.info("JMS Shutdown hook");
                try {
                    JMSMessenger.this.close();
                } catch (Exception e) {
                    _logger.error("Error closing JMS Messenger during shutdown: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * With server false only the stored type and properties are needed, which is all
     * getConnectionFactory has before it builds anything; with server true the pool and server
     * implementation must exist too.
     */
    private void checkInitialized(boolean server) throws IllegalStateException {
        if (_serverType == null || _connectionProperties == null) {
            throw new IllegalStateException("Messenger not initialized");
        }
        if (server && (_pooledFactory == null || _server == null)) {
            throw new IllegalStateException("Messenger not initialized");
        }
    }

    /**
     * Get JMS Connection Factory for the specified JMS Server
     * @return JmsPoolConnectionFactory
     */
    private JmsPoolConnectionFactory getConnectionFactory() throws Exception {
        // Validate connection properties
        checkInitialized(false);

        IJMSServer server = null;
        _logger.info("Determining connection factory for server type {}", _serverType);
        // ACTIVEMQ_ARTEMIS and ACTIVEMQ_CLASSIC share one implementation.
        switch (_serverType) {
            case RABBIT_MQ -> server = new RabbitMQ();
            case WEBSPHERE_MQ -> server = new WebsphereMQ();
            case ACTIVEMQ_ARTEMIS, ACTIVEMQ_CLASSIC -> server = new ActiveMQ();
            default -> throw new IllegalArgumentException("Unsupported server type: " + _serverType);
        }

        // Validate connection settings
        try {
            _logger.info("Validating connection settings for {}", server.description());
            // The server reports a missing setting by throwing IllegalArgumentException with just
            // the key, as JMSFunctions.requireSettings does; the catch rewraps it, so host becomes
            // "host is required for <description> connection", and the original stack is not kept.
            server.validateConnectionSettings(_connectionProperties);
        } catch (IllegalArgumentException e) {
            var newMessage = e.getMessage() + " is required for " + server.description() + " connection";
            _logger.error(newMessage);
            throw new IllegalArgumentException(newMessage);
        }

        // Set only after validation passes, so a failed validation leaves the previous server in
        // place.
        _server = server;

        // Get connection factory
        _logger.info("Creating connection factory for {}", server.description());
        _pooledFactory = new JmsPoolConnectionFactory();
        // The provider factory arrives untyped and is handed to pooled-jms as the target it pools
        // connections from.
        Object connectionFactory = server.getConnectionFactory(_connectionProperties);
        _pooledFactory.setConnectionFactory(connectionFactory);

        // Configure pooled-jms (server-specific properties are set inside via server.setConnectionPoolProperties)
        configurePooledJms(_pooledFactory);

        return _pooledFactory;
    }

    /**
     * Example: topic prices for a producer gives producer_topic:prices, queue orders for a
     * consumer gives consumer_queue:orders, so a producer and a consumer on one queue get separate
     * hubs.
     */
    private String calcHubKey(String destinationName, boolean isTopic, boolean isProducer) {
        String key = isProducer ? JMSConstants.HUB_PRODUCER : JMSConstants.HUB_CONSUMER;
        key += "_" + (isTopic ? JMSConstants.HUB_TOPIC : JMSConstants.HUB_QUEUE) + ":" + destinationName;
        return key;
    }

    /**
     * Get or create a message hub for the destination
     */
    private MessageHub getHub(String destinationName, boolean isTopic, int maxAttempts, boolean isProducer) {
        String cacheKey = calcHubKey(destinationName, isTopic, isProducer);
        // computeIfAbsent creates at most one hub per key even under concurrent calls; once a hub
        // exists, a later call's maxAttempts is ignored.
        return _hubCache.computeIfAbsent(cacheKey,
            k -> new MessageHub(this, destinationName, isTopic, maxAttempts));
    }
}
