/*
 * Keeps JMS messages only in a concurrent map keyed by JMS message ID, so nothing survives a
 * restart; storing an existing ID replaces its entry, and getStoredMessages returns a copied
 * snapshot.
 */
package com.alvero.jms.engine.impl.messagestore;

import com.alvero.jms.engine.models.IJMSMessageStore;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryStore implements IJMSMessageStore {
    private static final Logger _logger = LoggerFactory.getLogger(InMemoryStore.class);

    private final ConcurrentHashMap<String, Message> _cachedMessages = new ConcurrentHashMap<>();

    public InMemoryStore() {
    }

    /**
     * Not synchronized; thread safety rests on the ConcurrentHashMap. Only a JMSException from
     * reading the ID is logged before it is rethrown, while a null ID makes put throw
     * NullPointerException, which passes through unlogged.
     */
    @Override
    public void storeMessage(Message message) throws Exception{
        try {
            String messageId = message.getJMSMessageID();

            // 1. Store in memory cache
            _cachedMessages.put(messageId, message);
            _logger.debug("Stored message with ID: " + messageId);
        } catch (JMSException e) {
            _logger.error("Error storing message: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Removing an ID that isn't stored leaves the map unchanged.
     */
    @Override
    public void removeMessage(Message message) throws Exception{
        try {
            String messageId = message.getJMSMessageID();

            // 1. Remove from memory cache
            _cachedMessages.remove(messageId);
        } catch (JMSException e) {
            _logger.error("Error removing message: " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<Message> getStoredMessages()throws Exception {
        return new ArrayList<>(_cachedMessages.values());
    }
}
