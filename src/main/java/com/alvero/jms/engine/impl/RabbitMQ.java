/*
 * Connects to RabbitMQ through the RabbitMQ JMS client. Settings are first checked for host, port,
 * user name and password, then copied onto a new RMQConnectionFactory built on each call. Message
 * groups are reported as unsupported, so group properties travel as plain data.
 */
package com.alvero.jms.engine.impl;

import com.alvero.jms.engine.core.JMSConstants;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import jakarta.jms.ConnectionFactory;

import java.util.Map;

import com.rabbitmq.jms.admin.RMQConnectionFactory;

/**
 * RabbitMQ through the RabbitMQ JMS client (AMQP 0-9-1, port 5672 by default).
 */
public class RabbitMQ implements IJMSServer {

    @Override
    public String description() {
        return "RabbitMQ";
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        JMSFunctions.INSTANCE.requireSettings(properties, JMSConstants.HOST, JMSConstants.PORT,
                JMSConstants.USER_NAME, JMSConstants.PASSWORD);
    }

    @Override
    public ConnectionFactory getConnectionFactory(Map<String, Object> properties) {
        // Each call builds a new factory, and every value comes from the settings map passed in.
        RMQConnectionFactory factory = new RMQConnectionFactory();
        // Relies on validateConnectionSettings having run: a missing host, user name or password
        // gives null here, and toString then throws NullPointerException.
        factory.setHost(properties.get(JMSConstants.HOST).toString());
        factory.setPort(JMSFunctions.INSTANCE.getPort(properties));
        factory.setUsername(properties.get(JMSConstants.USER_NAME).toString());
        factory.setPassword(properties.get(JMSConstants.PASSWORD).toString());
        return factory;
    }

    @Override
    public boolean isMessageGroupingSupported() {
        // RabbitMQ has no message groups: JMSXGroupID is carried as a plain property.
        return false;
    }
}
