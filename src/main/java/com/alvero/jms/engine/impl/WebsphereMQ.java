package com.alvero.jms.engine.impl;

import com.alvero.jms.engine.core.JMSConstants;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.mq.jakarta.jms.MQDestination;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;

import java.net.URL;
import java.util.Map;

/**
 * IBM WebSphere MQ through IBM's client in client (TCP) mode: a queue manager reached over a
 * server-connection channel, port 1414 by default.
 */
public class WebsphereMQ implements IJMSServer {

    @Override
    public String description() {
        return "WebSphere MQ";
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        JMSFunctions.INSTANCE.requireSettings(properties, JMSConstants.HOST, JMSConstants.PORT,
                JMSConstants.WMQ_CHANNEL, JMSConstants.WMQ_QMGR);
    }

    @Override
    public ConnectionFactory getConnectionFactory(Map<String, Object> properties) throws Exception {
        MQConnectionFactory factory = new MQConnectionFactory();
        factory.setTransportType(WMQConstants.WMQ_CM_CLIENT);
        factory.setHostName(properties.get(JMSConstants.HOST).toString());
        factory.setPort(JMSFunctions.INSTANCE.getPort(properties));
        factory.setChannel(properties.get(JMSConstants.WMQ_CHANNEL).toString());
        factory.setQueueManager(properties.get(JMSConstants.WMQ_QMGR).toString());

        // The rest are optional, and set only when given.
        if (properties.get(JMSConstants.WMQ_APP_NAME) != null) {
            factory.setAppName(properties.get(JMSConstants.WMQ_APP_NAME).toString());
        }
        if (properties.get(JMSConstants.WMQ_CCDT) != null) {
            factory.setCCDTURL(new URL(properties.get(JMSConstants.WMQ_CCDT).toString()));
        }
        if (properties.get(JMSConstants.USER_NAME) != null) {
            // The pool calls createConnection() without credentials, so they go on the factory.
            factory.setBooleanProperty(WMQConstants.USER_AUTHENTICATION_MQCSP, true);
            factory.setStringProperty(WMQConstants.USERID, properties.get(JMSConstants.USER_NAME).toString());
            factory.setStringProperty(WMQConstants.PASSWORD, String.valueOf(properties.get(JMSConstants.PASSWORD)));
        }
        return factory;
    }

    @Override
    public boolean isMessageGroupingSupported() {
        // Queue managers keep JMSXGroupID and JMSXGroupSeq as the MQMD group ID and sequence.
        return true;
    }

    @Override
    public void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
        // Messages carry an RFH2 header, so JMS properties such as usr.mqaReplayCount reach the
        // reader.
        ((MQDestination) destination).setTargetClient(WMQConstants.WMQ_CLIENT_JMS_COMPLIANT);
    }
}
