/*
 * Tests, without any broker, the helpers that work on single messages: removeHeaders,
 * InMemoryStore, FileMessageStore and JmsMessageContext. Messages are built directly as ActiveMQ
 * or IBM MQ client objects. The file store test opens several stores on one temporary folder to
 * stand for restarts. It checks that stored messages come back, that stray files are dropped, and
 * that bad IDs or unserializable messages are refused.
 */
package com.alvero.jms.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.core.JMSConstants;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.impl.messagestore.FileMessageStore;
import com.alvero.jms.engine.impl.messagestore.InMemoryStore;
import com.alvero.jms.engine.models.JmsMessageContext;

import com.ibm.msg.client.jakarta.jms.internal.JmsTextMessageImpl;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that work on messages without a broker: removeHeaders, the two stores and
 * JmsMessageContext.
 */
class MessagesTest {

    /**
     * The body is "body of " plus the ID, which the context test compares against getMessageBody.
     */
    private static ActiveMQTextMessage textMessage(String id) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setJMSMessageID(id);
        message.setText("body of " + id);
        return message;
    }

    @Test
    void removeHeadersKeepsOnlyTheOtherProperties() throws Exception {
        Message message = textMessage("ID:1");
        message.setStringProperty("Keep", "k");
        message.setStringProperty("Drop", "d");
        message.setIntProperty("DropToo", 2);

        // Both names go whatever their property type, string or int, and the property not named
        // must keep its value.
        JMSFunctions.INSTANCE.removeHeaders(message, List.of("Drop", "DropToo"));

        assertFalse(message.propertyExists("Drop") || message.propertyExists("DropToo"));
        assertEquals("k", message.getStringProperty("Keep"));
    }

    @Test
    void inMemoryStoreStoresListsAndRemoves() throws Exception {
        InMemoryStore store = new InMemoryStore();
        Message first = textMessage("ID:1");
        store.storeMessage(first);
        store.storeMessage(textMessage("ID:2"));
        assertEquals(2, store.getStoredMessages().size());

        // After the first message is removed, ID:2 is the only entry and sits at index 0.
        store.removeMessage(first);
        assertEquals("ID:2", store.getStoredMessages().get(0).getJMSMessageID());
        assertEquals(1, store.getStoredMessages().size());
    }

    @Test
    void fileStoreKeepsMessagesAcrossARestart(@TempDir Path folder) throws Exception {
        // A message of IBM MQ's own kind, which is Serializable and needs no queue manager.
        TextMessage message = new JmsTextMessageImpl(WMQConstants.JAKARTA_WMQ_PROVIDER, textMessage("ID:0"));
        message.setJMSMessageID("ID:414d5120514d3120202020202020202000000001");
        message.setText("kept");
        // A file that is not a message is written beside the stored one, and the restarted store
        // must skip it and delete it.
        new FileMessageStore(folder.toString()).storeMessage(message);
        Files.writeString(folder.resolve("not-a-message"), "junk");

        // A second store on the same folder has to load the message from disk, since it shares no
        // memory with the first.
        FileMessageStore restarted = new FileMessageStore(folder.toString());
        TextMessage reloaded = (TextMessage) restarted.getStoredMessages().get(0);
        assertEquals(message.getJMSMessageID(), reloaded.getJMSMessageID());
        assertEquals("kept", reloaded.getText());
        assertEquals(1, restarted.getStoredMessages().size());
        assertFalse(Files.exists(folder.resolve("not-a-message")));

        restarted.removeMessage(reloaded);
        // A third store over the folder finds nothing, so removeMessage deleted the file as well
        // as the entry in memory.
        assertTrue(new FileMessageStore(folder.toString()).getStoredMessages().isEmpty());
        // An ID that leads out of the folder, and a message that cannot be serialized, are refused.
        message.setJMSMessageID("../outside");
        // The stored IBM message is reused, so only its ID differs from the case that succeeded.
        assertThrows(Exception.class, () -> restarted.storeMessage(message));
        assertThrows(Exception.class, () -> restarted.storeMessage(textMessage("ID:3")));
    }

    @Test
    void contextReadsTheMessageFields() throws Exception {
        ActiveMQTextMessage message = textMessage("ID:7");
        message.setJMSCorrelationID("corr-7");
        message.setStringProperty(JMSConstants.JMS_GROUP_ID, "GROUP_7");
        message.setIntProperty(JMSConstants.RFH2_MQA_REPLAY_COUNT, 2);
        message.setStringProperty("MessageType", "Order");

        // The second constructor argument is null, and every field checked below is still read
        // from the message.
        JmsMessageContext context = new JmsMessageContext(message, null);

        assertEquals("ID:7", context.get_messageId());
        assertEquals("corr-7", context.get_correlationId());
        assertEquals("GROUP_7", context.get_groupId());
        assertEquals("Order", context.get_messageType());
        assertEquals("body of ID:7", context.getMessageBody());
        // The replay count property was set to 2 and this returns 3, so the count starts from that
        // property and adds one.
        assertEquals(3, context.incrementRetryCount());
    }
}
