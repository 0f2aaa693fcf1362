/*
 * String keys and names shared across the engine: keys of the connection settings map such as the
 * port, the words JMSMessenger joins into hub cache keys, the JMSX message grouping property
 * names, and WebSphere MQ setting keys.
 */
package com.alvero.jms.engine.core;

public class JMSConstants {
    public final static String USER_NAME = "user";
    public final static String PASSWORD = "password";
    public final static String HOST = "host";
    public final static String PORT = "port";
    public final static String ADD_OPTS = "additional_options";
    public final static String CONNECTION_URI = "connection_uri";
    public final static String LIB_PREFIX = "JMS_ENGINE_";
    /**
     * JMSMessenger joins these as role_kind:destination, so a producer on queue orders is cached
     * under producer_queue:orders.
     */
    public final static String HUB_CONSUMER = "consumer";
    public final static String HUB_PRODUCER = "producer";
    public final static String HUB_TOPIC = "topic";
    public final static String HUB_QUEUE = "queue";
    public final static String JMS_GROUP_ID = "JMSXGroupID";
    public final static String JMS_GROUP_SEQ = "JMSXGroupSeq";
    public final static String JMS_GROUP_TOTAL = "JMSXGroupTotal";
    public final static String JMS_GROUP_FIRST = "JMSXFirstInGroup";
    public final static String JMS_GROUP_LAST = "JMSXLastInGroup";

    // Websphere MQ
    public final static String WMQ_PREFIX = "wmq_";
    public final static String WMQ_QMGR = "wmq_qm";
    public final static String WMQ_CHANNEL = "wmq_channel";
    public final static String WMQ_APP_NAME = "wmq_appName";
    public final static String WMQ_CCDT = "wmq_ccdt";
    public final static String RFH2_MQA_REPLAY_COUNT = "usr.mqaReplayCount";
}
