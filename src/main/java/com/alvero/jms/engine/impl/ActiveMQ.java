package com.alvero.jms.engine.impl;

import com.alvero.jms.engine.core.JMSConstants;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import jakarta.jms.ConnectionFactory;

import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * ActiveMQ Classic and Artemis through the OpenWire client, which both brokers accept (port 61616
 * by default).
 */
public class ActiveMQ implements IJMSServer {

    @Override
    public String description() {
        return "ActiveMQ";
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        JMSFunctions.INSTANCE.requireSettings(properties, JMSConstants.HOST, JMSConstants.PORT);
    }

    @Override
    public ConnectionFactory getConnectionFactory(Map<String, Object> properties) {
        // For example, host "localhost" and port 61616 give "tcp://localhost:61616".
        return new ActiveMQConnectionFactory("tcp://" + properties.get(JMSConstants.HOST) + ":"
                + JMSFunctions.INSTANCE.getPort(properties));
    }

    @Override
    public boolean isMessageGroupingSupported() {
        // The broker keeps every message with the same JMSXGroupID on one consumer.
        return true;
    }
}
