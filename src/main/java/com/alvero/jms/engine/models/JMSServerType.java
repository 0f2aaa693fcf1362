package com.alvero.jms.engine.models;

/**
 * The servers JMSMessenger can connect to. Both ActiveMQ types use the OpenWire client, which
 * Classic and Artemis brokers accept.
 */
public enum JMSServerType {
    ACTIVEMQ_CLASSIC,
    ACTIVEMQ_ARTEMIS,
    RABBIT_MQ,
    WEBSPHERE_MQ
}
