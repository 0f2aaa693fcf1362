/*
 * Runs an end-to-end exercise of JMSMessenger. It picks a broker type and its connection
 * properties from the first argument and the environment, initializes the messenger, sends "Hello
 * World" with a custom property to the log queue, and starts a reader on the same queue. The main
 * thread sleeps 30 seconds and then clears the running flag it handed to the reader through
 * continueReading. A shutdown hook clears the same flag on Ctrl+C, and any failure is logged
 * before main returns.
 */
package com.alvero.jms.engine.tests;

import com.alvero.jms.engine.core.JMSConstants;
import com.alvero.jms.engine.core.JMSMessenger;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialBasic {

    private static final Logger _logger = LoggerFactory.getLogger(InitialBasic.class);

    /**
     * Used when no argument is given.
     */
    private static JMSServerType _serverType = JMSServerType.WEBSPHERE_MQ;
    private static HashMap<String, Object> _serverProperties = new HashMap<String, Object>();

    private static Thread _readingThread = null;

    private static final String LOG_QUEUE = "GTM.BOOMI.LOG";
    private static final String BINARY_QUEUE = "MQA.MON2";

    /**
     * Starts true and is set to false by either the shutdown hook or the end of
     * simulateLongRunningProcess, whichever comes first.
     */
    private static AtomicBoolean _isRunning = new AtomicBoolean(true);

    public static void main(String[] args) {
        try {

            detectServerType(args);

            // Initialize the JMS messenger with the server type and properties
            _logger.info("Initializing {} Server...", _serverType.name());

            // Initialize the JMS Messenger (Start up JMS Mesaging service)
            JMSMessenger.getInstance().initialize(_serverType, _serverProperties, true);

            // Create a map that will hold all properties for a given message
            Map<String, Object> messageProperties = new HashMap<String, Object>();

            // Set custom MQAData fields (you can have your own, just reference them by the key that was set)
            messageProperties.put("MessageID", "12345");

            // Send a message to the queue
            JMSMessenger.getInstance().sendMessage(LOG_QUEUE, false, "Hello World", messageProperties, 3);

            // Read messages from the queue
            readMessages();

            // Simulate a long-running process
            simulateLongRunningProcess();

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, including an unknown server type rethrown by
            // detectServerType, is logged by its message only, without a stack trace.
            _logger.error("Argument Error initializing JMS Messenger: " + e.getMessage());
        } catch (Exception e) {
            _logger.error("Error initializing JMS Messenger: " + e.getMessage(), e);
        }
    }

    private static void readMessages() {

        // The hook is registered before the reader starts, so Ctrl+C during reading clears the
        // flag the reader was given.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutting down...");
            _isRunning.set(false);
        }));

        _readingThread = JMSMessenger.getInstance().readMessages(LOG_QUEUE
                , InitialBasic::processMessage
                , InitialBasic::continueReading
                , InitialBasic::stop
        );

    }

    /**
     * Returns the same AtomicBoolean instance every time, so a later set(false) from the hook or
     * the timer is visible to whoever holds it.
     */
    private static AtomicBoolean continueReading() {
        // True keeps reading messages, false stops
        return _isRunning;
    }

    /**
     * Passed to readMessages as its third callback; it only writes a log entry naming the server
     * type.
     */
    private static void stop() {
        _logger.error("Initializing Messenger for provider type: {}", _serverType.name());
    }

    /**
     * For a text message, its text, its content-type property (null if absent) and its ID are
     * printed; other types print only their class name. A JMSException goes to stderr, and the
     * message is logged afterwards either way.
     */
    private static void processMessage(Message message) {

        try {

            if (message instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message;
                String text = textMessage.getText();

                // Check RabbitMQ specific properties
                String contentType = message.getStringProperty("JMS_RABBITMQ_CONTENT_TYPE");

                System.out.println("Received message: " + text);
                System.out.println("Content type: " + contentType);
                System.out.println("Message ID: " + message.getJMSMessageID());
            } else {
                System.out.println("Received non-text message: " + message.getClass().getName());
            }
        } catch (JMSException e) {
            System.err.println("Error processing message: " + e.getMessage());
        }


        _logger.info("Received Message: {}", message);

    }

    private static void simulateLongRunningProcess() {
        _logger.info("Application running... press Ctrl+C to terminate");
        try {
            // 30000 ms is 30 seconds. If the thread is interrupted first, the interrupt flag is
            // restored and _isRunning stays true unless the shutdown hook clears it.
            Thread.sleep(30000);
            _isRunning.set(false);
            _logger.info("Application finishing normally");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            _logger.info("Application interrupted");
        }
    }

    private static void detectServerType(String[] args) throws IllegalArgumentException {
        _logger.info("Detected JMS Messenger Type...");

        if(args.length > 0) {
            try {
                // valueOf needs the exact constant name, so websphere_mq is rejected; the error is
                // logged and rethrown to main.
                _serverType = JMSServerType.valueOf(args[0]);
            } catch(IllegalArgumentException e) {
                _logger.error("Invalid JMS Server Type: " + args[0]);
                _logger.error("Valid Types are: ACTIVEMQ_CLASSIC, ACTIVEMQ_ARTEMIS, RABBIT_MQ, WEBSPHERE_MQ");
                throw e;
            }
        }

        // Each type gets the connection properties of its own broker.
        switch(_serverType) {
            // ACTIVEMQ_CLASSIC falls through to share the Artemis entries: host and port only,
            // with no credentials.
            case ACTIVEMQ_CLASSIC:
            case ACTIVEMQ_ARTEMIS:
                _serverProperties.put(JMSConstants.HOST, "localhost");
                _serverProperties.put(JMSConstants.PORT, 61616);
                break;
            case RABBIT_MQ:
                _serverProperties.put(JMSConstants.HOST, "broker.example");
                _serverProperties.put(JMSConstants.PORT, 5672);
                _serverProperties.put(JMSConstants.USER_NAME, "guest");
                _serverProperties.put(JMSConstants.PASSWORD, "guest");
                break;
            case WEBSPHERE_MQ:
                _serverProperties.put(JMSConstants.HOST, "192.168.2.65");
                _serverProperties.put(JMSConstants.PORT, 1414);
                _serverProperties.put(JMSConstants.WMQ_CHANNEL, "CA.GTM.SVRCONN");
                _serverProperties.put(JMSConstants.WMQ_QMGR, "MQAPPL_PRD_CA");
                break;
        }

        // JMS_ENGINE_HOST, when set, replaces the broker host above.
        String host = System.getenv(JMSConstants.LIB_PREFIX + "HOST");
        // Checked after the switch for every type, so it applies whichever broker was chosen.
        if (host != null) {
            _serverProperties.put(JMSConstants.HOST, host);
        }
    }
}
