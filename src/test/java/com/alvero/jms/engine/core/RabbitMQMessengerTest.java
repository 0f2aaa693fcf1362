/*
 * Runs the shared text send-and-read helper against a RabbitMQ server on localhost port 5672,
 * initializing the singleton once and closing it after all tests. It also checks that a large
 * payload still goes out as separate chunk messages, since this server reports no message
 * grouping.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The messenger against the RabbitMQ server that .ci/run starts on localhost:5672 (guest/guest).
 */
class RabbitMQMessengerTest {
    private static final JMSMessenger _messenger = JMSMessenger.getInstance();

    @BeforeAll
    static void initialize() throws Exception {
        _messenger.initialize(JMSServerType.RABBIT_MQ, Map.of(JMSConstants.HOST, "localhost", JMSConstants.PORT, 5672,
                JMSConstants.USER_NAME, "guest", JMSConstants.PASSWORD, "guest"), false);
    }

    @AfterAll
    static void close() throws Exception {
        _messenger.close();
    }

    @Test
    void sendsATextMessageThatTheReaderReceives() throws Exception {
        ActiveMQMessengerTest.sendAndReadText("JOBS.RABBIT.TEXT");
    }

    @Test
    void sendsTheChunksOfAGroupAsPlainMessages() throws Exception {
        assertFalse(_messenger.isMessageGroupingSupported());
        // 2500 zero bytes in chunks of 1000 give three messages of 1000, 1000 and 500 bytes.
        GroupMessageResult group = _messenger.sendGroupMessage("JOBS.RABBIT.GROUP", false, new byte[2500], null, 3, 1000);
        assertTrue(group.isSuccess());

        List<Message> messages = ActiveMQMessengerTest.read("JOBS.RABBIT.GROUP", 3);
        // The IDs in the result match the received messages in send order.
        assertEquals(group.getMessageIds(), List.of(messages.get(0).getJMSMessageID(),
                messages.get(1).getJMSMessageID(), messages.get(2).getJMSMessageID()));
        assertEquals(500, ((BytesMessage) messages.get(2)).getBodyLength());
        // The sequence property is still set, so the third chunk reads 3 even without group
        // support.
        assertEquals(3, messages.get(2).getIntProperty(JMSConstants.JMS_GROUP_SEQ));
    }
}
