package com.alvero.jms.engine.models;

import com.alvero.jms.engine.core.JMSFunctions;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Map;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * What JMSMessenger and MessageHub need from one kind of server. The settings map is the one
 * given to JMSMessenger.initialize.
 */
public interface IJMSServer {

    /**
     * Names the server in messages, such as "host is required for ActiveMQ connection".
     */
    String description();

    /**
     * Throws IllegalArgumentException whose message is the key of the first missing setting.
     */
    void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException;

    /**
     * The provider's own factory, which the pool wraps.
     */
    ConnectionFactory getConnectionFactory(Map<String, Object> properties) throws Exception;

    /**
     * Called after the pool defaults are set, so a value set here overrides them. The defaults suit
     * most servers.
     */
    default void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties) {
    }

    boolean isMessageGroupingSupported();

    /**
     * Without noWait, which would receive and so remove a waiting message.
     */
    default boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException {
        return JMSFunctions.INSTANCE.validateDestination(connection, destinationName, isTopic, false);
    }

    /**
     * Called once for each destination a hub resolves. Most servers need no settings on it.
     */
    default void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
    }

    /**
     * Sets the provider's own properties on a message before it is sent. groupId is null for a
     * message outside a group. JMSXGroupID and JMSXGroupSeq, set by MessageHub, are all that most
     * servers read for a group.
     */
    default void setMessageProperties(Message message, String groupId) throws JMSException {
    }
}
