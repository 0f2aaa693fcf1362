/*
 * Tests the WebSphere MQ path without a queue manager: the settings point at a freed loopback
 * port, so IBM's client fails to connect by itself. One test reads back the IBM factory that the
 * pool wraps to check that each setting was copied, and that a missing queue manager is refused.
 * Another counts send attempts and checks the client's error. A third drives validateDestination
 * with proxy connections that fail as IBM's do. Each test initializes the shared singleton again
 * with fresh settings.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.JMSServerType;

import com.ibm.mq.MQException;
import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import io.github.resilience4j.retry.event.RetryOnErrorEvent;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * No IBM MQ queue manager can be had here: the messenger is pointed at a loopback port where
 * nothing listens, and IBM's client must fail on its own.
 */
class WebsphereMQMessengerTest {
    private static final JMSMessenger _messenger = JMSMessenger.getInstance();

    /**
     * Returns a mutable map so tests can add or remove keys. The port comes from a socket that is
     * closed before the method returns.
     */
    private static Map<String, Object> settings() throws Exception {
        Map<String, Object> settings = new HashMap<>();
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.put(JMSConstants.PORT, socket.getLocalPort());
        }
        settings.put(JMSConstants.HOST, "localhost");
        settings.put(JMSConstants.WMQ_CHANNEL, "DEV.APP.SVRCONN");
        settings.put(JMSConstants.WMQ_QMGR, "QM1");
        return settings;
    }

    @AfterAll
    static void close() throws Exception {
        _messenger.close();
    }

    @Test
    void buildsTheFactoryFromTheSettings() throws Exception {
        Map<String, Object> settings = settings();
        settings.put(JMSConstants.WMQ_APP_NAME, "jms-engine");
        settings.put(JMSConstants.WMQ_CCDT, "file:///etc/mq/ccdt.json");
        settings.put(JMSConstants.USER_NAME, "app");
        settings.put(JMSConstants.PASSWORD, "secret");
        // The optional settings are given so the checks below cover the app name, the CCDT URL and
        // the credentials.
        _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings, false);

        // The pool returns the provider factory it wraps, which WebsphereMQ built.
        MQConnectionFactory factory = (MQConnectionFactory) _messenger.getConnectionPool().getConnectionFactory();
        assertEquals(WMQConstants.WMQ_CM_CLIENT, factory.getTransportType());
        assertEquals("localhost", factory.getHostName());
        // The port is stored boxed as an Integer, so it equals the boxed int the factory returns.
        assertEquals(settings.get(JMSConstants.PORT), factory.getPort());
        assertEquals("DEV.APP.SVRCONN", factory.getChannel());
        assertEquals("QM1", factory.getQueueManager());
        assertEquals("jms-engine", factory.getAppName());
        // java.net.URL prints a file URL that has an empty host with one slash after file:.
        assertEquals("file:/etc/mq/ccdt.json", factory.getCCDTURL().toString());
        assertEquals("app", factory.getStringProperty(WMQConstants.USERID));
        assertEquals("secret", factory.getStringProperty(WMQConstants.PASSWORD));

        settings.remove(JMSConstants.WMQ_QMGR);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings, false));
        // The message names the missing key and the server's description.
        assertEquals("wmq_qm is required for WebSphere MQ connection", refused.getMessage());
    }

    @Test
    void sendFailsWithIbmMqsConnectionErrorAfterTheConfiguredAttempts() throws Exception {
        _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings(), false);
        // The hub is made with 2 attempts, and the send below asks for 2 as well.
        MessageHub hub = _messenger.getMessageHub("JOBS.WMQ", false, 2, true);
        AtomicReference<RetryOnErrorEvent> failure = new AtomicReference<>();
        hub._retryRegistry.retry(hub._retryId).getEventPublisher().onError(failure::set);

        assertNull(_messenger.sendMessage("JOBS.WMQ", false, "Hello World", null, 2));
        // Both attempts fail, and the last throwable comes from IBM's client, with JMSWMQ0018 in
        // its message.
        assertEquals(2, failure.get().getNumberOfRetryAttempts());
        String error = failure.get().getLastThrowable().getMessage();
        assertTrue(error.contains("JMSWMQ0018"), error);
    }

    @Test
    void anUnknownQueueIsNotValidAndOtherFailuresAreThrown() throws Exception {
        _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings(), false);
        // Proxy connections stand in for real ones, so no network is used. Reason 2085 makes
        // validateDestination return false, while reason 2035 lets the JMSException through.
        assertFalse(_messenger.getImplementation().validateDestination(failingOpen(2085), "NOPE", false));
        assertThrows(JMSException.class, () -> _messenger.getImplementation().validateDestination(failingOpen(2035), "NOPE", false));
    }

    /**
     * A connection whose consumers fail as IBM's do when the queue cannot be opened: the reason
     * code is only in the linked MQException.
     */
    private static Connection failingOpen(int reason) {
        // createConsumer throws a JMSException whose linked MQException carries the reason given.
        // Any other Session method returns null.
        Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{Session.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("createConsumer")) {
                        JMSException e = new JMSException("JMSWMQ2008: Failed to open MQ queue 'NOPE'.");
                        e.setLinkedException(new MQException(2, reason, proxy));
                        throw e;
                    }
                    return null;
                });
        // Every Connection method returns the same failing session.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> session);
    }
}
