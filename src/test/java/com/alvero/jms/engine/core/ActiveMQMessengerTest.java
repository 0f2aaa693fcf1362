/*
 * Runs the library's jobs end to end through the shared JMSMessenger singleton against an
 * embedded, in-memory ActiveMQ broker on a free loopback port. The broker starts once, and the
 * messenger is initialized for ACTIVEMQ_CLASSIC with that port. The helpers read and
 * sendAndReadText are static so that the tests of other servers reuse them. The close test is
 * ordered last because it closes the singleton. The reconnect test replaces the broker with a new
 * one on the same port, which later tests then use.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The library's jobs through JMSMessenger against an embedded ActiveMQ broker on a loopback port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveMQMessengerTest {
    /**
     * Replaced when the reconnect test restarts the broker, so later tests and stopBroker act on
     * the new instance.
     */
    private static BrokerService _broker;
    /**
     * The port the system chose for the first broker; kept so that a restarted broker listens
     * where the messenger already points.
     */
    private static int _port;
    private static final JMSMessenger _messenger = JMSMessenger.getInstance();

    @BeforeAll
    static void startBrokerAndMessenger() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen one is then read back from the
        // connector.
        _broker = startBroker(0);
        _port = _broker.getTransportConnectors().get(0).getConnectUri().getPort();
        _messenger.initialize(JMSServerType.ACTIVEMQ_CLASSIC, Map.of(JMSConstants.HOST, "127.0.0.1", JMSConstants.PORT, _port), false);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        _broker.stop();
    }

    static BrokerService startBroker(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + port);
        broker.start();
        // Blocks until the broker has started, so no test connects before the connector listens.
        broker.waitUntilStarted();
        return broker;
    }

    /**
     * Reads the queue with JMSMessenger.readMessages until count messages arrive or 20 seconds
     * pass, then clears the running flag.
     */
    static List<Message> read(String queue, int count) throws InterruptedException {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        AtomicBoolean running = new AtomicBoolean(true);
        // The reader is handed the AtomicBoolean itself: clearing it below stops the reader, and
        // the close test shows the library can clear it too.
        JMSMessenger.getInstance().readMessages(queue, received::add, () -> running, () -> { });
        List<Message> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Polling in half-second steps lets the loop notice the deadline even when nothing
        // arrives. Fewer than count messages may come back, and callers assert the size.
        while (messages.size() < count && System.currentTimeMillis() < end) {
            Message message = received.poll(500, TimeUnit.MILLISECONDS);
            if (message != null) {
                messages.add(message);
            }
        }
        running.set(false);
        return messages;
    }

    /**
     * Sends a text message with a property to the queue and reads it back with readMessages.
     */
    static void sendAndReadText(String queue) throws Exception {
        // The trailing 3 is the attempt count, as the unreachable-broker test shows by counting
        // three attempts. The returned ID must equal the JMSMessageID the reader sees.
        String id = JMSMessenger.getInstance().sendMessage(queue, false, "Hello World", Map.of("MessageID", "12345"), 3);

        List<Message> messages = read(queue, 1);
        assertEquals(1, messages.size());
        TextMessage message = (TextMessage) messages.get(0);
        assertEquals(id, message.getJMSMessageID());
        assertEquals("Hello World", message.getText());
        assertEquals("12345", message.getStringProperty("MessageID"));
    }

    @Test
    void sendsATextMessageThatTheReaderReceives() throws Exception {
        sendAndReadText("JOBS.TEXT");
    }

    @Test
    void splitsALargePayloadIntoAGroupAndSendsASmallOneAlone() throws Exception {
        // 2500 bytes sent in chunks of 1000 give chunks of 1000, 1000 and 500, hence three message
        // IDs. Filling with i cast to byte makes any misplaced chunk show up when the parts are
        // joined.
        byte[] payload = new byte[2500];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        GroupMessageResult group = _messenger.sendGroupMessage("JOBS.GROUP", false, payload, Map.of("Kind", "big"), 3, 1000);
        // Two bytes go out as one message with no group ID, as the check on the fourth message
        // confirms.
        GroupMessageResult single = _messenger.sendGroupMessage("JOBS.GROUP", false, new byte[]{1, 2}, null, 3);
        assertTrue(group.isSuccess());
        assertEquals(3, group.getMessageIds().size());
        assertEquals(1, single.getMessageIds().size());

        // The test expects the three chunks first, with sequence numbers 1 to 3, and the single
        // message fourth.
        List<Message> messages = read("JOBS.GROUP", 4);
        assertEquals(4, messages.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            BytesMessage chunk = (BytesMessage) messages.get(i);
            assertEquals(group.getGroupId(), chunk.getStringProperty(JMSConstants.JMS_GROUP_ID));
            assertEquals(i + 1, chunk.getIntProperty(JMSConstants.JMS_GROUP_SEQ));
            byte[] bytes = new byte[(int) chunk.getBodyLength()];
            chunk.readBytes(bytes);
            joined.writeBytes(bytes);
        }
        assertArrayEquals(payload, joined.toByteArray());
        // The custom property is read from the first chunk, and the third chunk must be marked
        // with JMS_GROUP_LAST.
        assertEquals("big", messages.get(0).getStringProperty("Kind"));
        assertTrue(messages.get(2).getBooleanProperty(JMSConstants.JMS_GROUP_LAST));
        assertFalse(messages.get(3).propertyExists(JMSConstants.JMS_GROUP_ID));
        assertEquals(single.getMessageIds().get(0), messages.get(3).getJMSMessageID());
    }

    @Test
    void validatesADestinationAndSupportsGroups() throws Exception {
        assertTrue(_messenger.validateDestination("JOBS.TEXT", false));
        assertTrue(_messenger.isMessageGroupingSupported());
    }

    @Test
    void forwardsACopyOfAnotherMessage() throws Exception {
        ActiveMQTextMessage original = new ActiveMQTextMessage();
        original.setText("forwarded");
        original.setJMSMessageID("ID:original-1");
        original.setJMSCorrelationID("corr-1");
        original.setStringProperty("Origin", "elsewhere");

        // sendJmsMessage sends a copy under a new message ID, and the body, correlation ID and
        // properties must survive the copy.
        String id = _messenger.getMessageHub("JOBS.FORWARD", false, 3, true).sendJmsMessage(original);
        assertNotNull(id);
        assertNotEquals("ID:original-1", id);

        TextMessage message = (TextMessage) read("JOBS.FORWARD", 1).get(0);
        assertEquals(id, message.getJMSMessageID());
        assertEquals("forwarded", message.getText());
        assertEquals("corr-1", message.getJMSCorrelationID());
        assertEquals("elsewhere", message.getStringProperty("Origin"));
    }

    @Test
    void readerReconnectsAfterTheBrokerRestarts() throws Exception {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        AtomicBoolean running = new AtomicBoolean(true);
        _messenger.readMessages("JOBS.RECONNECT", received::add, () -> running, () -> { });
        _messenger.sendMessage("JOBS.RECONNECT", false, "before", null, 3);
        // Receiving the first message proves the reader is connected before the broker goes away.
        assertNotNull(received.poll(10, TimeUnit.SECONDS));

        _broker.stop();
        _broker.waitUntilStopped();
        // Restarting on the saved port brings the broker back at the address the pool and the
        // running reader already use.
        _broker = startBroker(_port);

        assertNotNull(_messenger.sendMessage("JOBS.RECONNECT", false, "after", null, 3));
        // The same reader, never restarted, must get the new message within 20 seconds, so it has
        // reconnected by itself.
        TextMessage message = (TextMessage) received.poll(20, TimeUnit.SECONDS);
        running.set(false);
        assertEquals("after", message.getText());
    }

    @Test
    void closingAHubClosesItsStoppedReader() throws Exception {
        // The broker-side queue object lets the test count consumers directly, without going
        // through the client.
        Destination queue = _broker.getDestination(new ActiveMQQueue("JOBS.HUB.CLOSE"));
        AtomicBoolean running = new AtomicBoolean(true);
        // The returned thread ends once the reader is connected.
        _messenger.readMessages("JOBS.HUB.CLOSE", message -> { }, () -> running, () -> { }).join();
        assertEquals(1, queue.getConsumers().size());
        running.set(false);
        // The pause gives the reader time to see the cleared flag. The consumer is still
        // registered until the hub is closed, as the count before and after shows.
        Thread.sleep(2000);

        _messenger.getMessageHub("JOBS.HUB.CLOSE", false, 3, false).close();
        // The client tells the broker of the closed consumer asynchronously.
        for (int i = 0; i < 50 && !queue.getConsumers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queue.getConsumers().size());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closeStopsThePoolAndItsReaders() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicBoolean running = new AtomicBoolean(true);
        _messenger.readMessages("JOBS.CLOSE", message -> { }, () -> running, stopped::countDown);
        // The pause lets the reader connect before the messenger is closed.
        Thread.sleep(1000);

        _messenger.close();
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        // The close clears the reader's flag itself and runs its stop callback.
        assertFalse(running.get());
        // After close, sendMessage returns null instead of throwing.
        assertNull(_messenger.sendMessage("JOBS.CLOSE", false, "late", null, 1));
    }
}
