/*
 * Stateless helpers that wrap the JMS API for the rest of the engine, reached through the enum
 * value INSTANCE. They open non-transacted auto-acknowledge sessions; create destinations,
 * producers and consumers; probe whether a destination exists; check required settings; copy a
 * message into another session without chosen properties; and close resources. validateDestination
 * uses the session, destination and consumer helpers here and then closes what it opened in its
 * finally block. The session and connection close helpers drop errors silently, and the producer
 * and consumer helpers only log them, so a teardown sequence keeps going.
 */
package com.alvero.jms.engine.core;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageEOFException;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum JMSFunctions {
    /**
     * Enum singleton: every caller shares this one instance, which holds no per-call state.
     */
    INSTANCE;

    public static Logger _logger = LoggerFactory.getLogger(JMSFunctions.class.getName());

    public Session openSession(Connection connection) throws JMSException
    {
        // Fails fast with a clear message instead of a NullPointerException from createSession.
        if (connection == null) {
            throw new IllegalArgumentException("Connection is required");
        }
        // Not transacted and AUTO_ACKNOWLEDGE, so each received message counts as acknowledged
        // without any commit or acknowledge call.
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Returns false only when the exception text, or that of its linked exception, contains one of
     * the listed strings. Any other JMSException is rethrown. With noWait on a queue, a waiting
     * message may be received and auto-acknowledged, which removes it from the queue. The consumer
     * and session are always closed.
     */
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic, boolean noWait)
            throws JMSException {
        Session session = null;
        Destination destination = null;
        MessageConsumer consumer = null;

        try {
            session = openSession(connection);
            destination = createDestination(session, destinationName, isTopic);

            // Try to create a consumer - this will fail if the destination doesn't exist
            consumer = INSTANCE.createConsumer(session, destination);
            if (noWait) {
                // The received message, if any, is discarded here and never handed to the caller.
                consumer.receiveNoWait();
            }
            return true;
        } catch (JMSException e) {
            String errorMessage = e.getMessage();
            // IBM MQ names its reason code, such as 2085, only in the linked exception.
            if (e.getLinkedException() != null) {
                errorMessage += " " + e.getLinkedException().getMessage();
            }
            // Matching is by substring of the combined text: a message such as "Queue orders does
            // not exist" returns false, while an authorization failure whose text has none of
            // these phrases is rethrown.
            if (errorMessage.contains("does not exist") ||
                    errorMessage.contains("Cannot create consumer") ||
                    errorMessage.contains("not found") ||
                    errorMessage.contains("MQRC_UNKNOWN_OBJECT_NAME") ||
                    errorMessage.contains("2085")) {
                return false;
            }
            // Re-throw other exceptions
            throw e;
        } finally {
            // Runs after a return and after a rethrow alike; the consumer closes before its
            // session, and a consumer or session never created because an earlier step failed is
            // null and skipped.
            closeConsumer(consumer);
            closeSession(session);
        }
    }

    /**
     * Throws IllegalArgumentException with the first of the keys that has no value. JMSMessenger
     * turns that key into "<key> is required for <server> connection".
     */
    public void requireSettings(Map<String, Object> settings, String... keys) {
        for (String key : keys) {
            // A value counts as missing when absent, null, or when its text is empty or
            // whitespace, such as "  "; a non-text value such as 0 passes.
            Object value = settings.get(key);
            if (value == null || value.toString().isBlank()) {
                throw new IllegalArgumentException(key);
            }
        }
    }

    /**
     * The port may be given as a number or as text, such as 5672 or "5672".
     */
    public int getPort(Map<String, Object> settings) {
        // Throws NullPointerException when the key is absent and NumberFormatException for text
        // such as "abc" or "5672 " with a trailing space, since parseInt does not trim.
        return Integer.parseInt(settings.get(JMSConstants.PORT).toString());
    }

    public Destination createDestination(Session session, String destinationName, boolean isTopic) throws JMSException
    {
        // The name is passed through unchanged; no prefix or provider syntax is added here.
        if (isTopic)
            return session.createTopic(destinationName);
        else
            return session.createQueue(destinationName);
    }

    public MessageProducer createProducer(Session session, Destination destination) throws JMSException {
        return session.createProducer(destination);
    }

    public MessageConsumer createConsumer(Session session, Destination destination) throws JMSException
    {
        return session.createConsumer(destination);
    }

    /**
     * Drops the named properties by snapshotting every other property, clearing all of them, and
     * writing the snapshot back; clearProperties also makes a received message's properties
     * writable again, so the writes that follow do not fail as read-only.
     */
    public void removeHeaders(Message message, List<String> keyList) throws JMSException
    {
        // A null message or null key list leaves the message untouched.
        if (message == null || keyList == null) {
            return;
        }
        Enumeration<?> propertyNames = message.getPropertyNames();

        // Collect properties to keep
        Map<String, Object> properties = new HashMap<>();
        while (propertyNames.hasMoreElements()) {
            String name = (String) propertyNames.nextElement();
            if (keyList == null || !keyList.contains(name)) {
                properties.put(name, message.getObjectProperty(name));
            }
        }

        // Clear all properties
        message.clearProperties();

        // Re-add the properties we want to keep
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            message.setObjectProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Builds a new message of the same body type in targetSession, then copies the properties not
     * listed in removeProperties and only the correlation ID, type and reply-to headers; message
     * ID, priority, expiration and the other headers are not copied.
     */
    public Message cloneMessageToSession(Session targetSession, Message original, List<String> removeProperties) throws JMSException {
        Message cloned;

        // Create message based on type
        if (original instanceof TextMessage) {
            TextMessage text = (TextMessage) original;
            cloned = targetSession.createTextMessage(text.getText());
        } else if (original instanceof BytesMessage) {
            BytesMessage bytes = (BytesMessage) original;
            BytesMessage copy = targetSession.createBytesMessage();

            // Copy bytes without changing the original message
            bytes.reset();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // readBytes returns -1 once the body is used up; a 2500-byte body copies as chunks of
            // 1024, 1024 and 452 bytes.
            while ((bytesRead = bytes.readBytes(buffer)) != -1) {
                copy.writeBytes(buffer, 0, bytesRead);
            }
            cloned = copy;
        } else if (original instanceof ObjectMessage) {
            ObjectMessage obj = (ObjectMessage) original;
            // The payload is deserialized from the original and serialized again into the copy.
            cloned = targetSession.createObjectMessage(obj.getObject());
        } else if (original instanceof MapMessage) {
            MapMessage map = (MapMessage) original;
            MapMessage copy = targetSession.createMapMessage();
            // Each map entry keeps its own value type through getObject and setObject.
            for (Enumeration<?> e = map.getMapNames(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                copy.setObject(key, map.getObject(key));
            }
            cloned = copy;
        } else if (original instanceof StreamMessage) {
            StreamMessage stream = (StreamMessage) original;
            StreamMessage copy = targetSession.createStreamMessage();
            stream.reset();
            try {
                // A stream message gives no element count, so reading runs until readObject throws
                // MessageEOFException, which here marks the normal end of the body.
                while (true) {
                    copy.writeObject(stream.readObject());
                }
            } catch (MessageEOFException ignored) {
            }
            cloned = copy;
        } else {
            // Any other type, including a plain Message, becomes a message with no body.
            cloned = targetSession.createMessage();
        }

        // Copy properties
        Enumeration<?> propertyNames = original.getPropertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = (String) propertyNames.nextElement();
            // A null removeProperties copies every property.
            if (removeProperties == null || !removeProperties.contains(name)) {
                cloned.setObjectProperty(name, original.getObjectProperty(name));
            }
        }

        // Copy headers
        cloned.setJMSCorrelationID(original.getJMSCorrelationID());
        cloned.setJMSType(original.getJMSType());
        cloned.setJMSReplyTo(original.getJMSReplyTo());

        return cloned;
    }

    /**
     * Close the JMS connection pool
     */
    public void closePool(JmsPoolConnectionFactory pooledConnectionFactory) {
        // Stops the pool, waits a fixed 5 seconds for connections to finish closing, then clears
        // it; an interrupted wait is logged and clearing still follows, and a null factory does
        // nothing.
        if (pooledConnectionFactory != null) {
            _logger.info("Closing JMS Connection Pool");
            pooledConnectionFactory.stop();
            _logger.info("Waiting for JMS Connections to close");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                _logger.error("Error waiting for JMS Connections to close {}", e.getMessage(), e);
            }

            pooledConnectionFactory.clear();
            _logger.info("JMS Connection Pool Closed");
        }
    }

    /**
     * Close JMS Session and Connection
     */
    public void close(Session session, Connection connection) {
        // The session closes before the connection that owns it.
        closeSession(session);
        closeConnection(connection);
    }

    public void closeSession(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                // stop halts delivery before close; any exception from either call is discarded.
                connection.stop();
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void closeProducer(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (Exception e) {
                // Failures are logged, not thrown, so a caller's cleanup carries on past a bad
                // producer.
                _logger.error("Error waiting for JMS Producer to close {}", e.getMessage(), e);
            }
        }
    }

    public void closeConsumer(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (Exception e) {
                _logger.error("Error waiting for JMS Consumer to close {}", e.getMessage(), e);
            }
        }
    }
}
