/*
 * Contract shared by the file and in-memory stores: save a message, drop it, and list what is
 * currently kept.
 */
package com.alvero.jms.engine.models;

import jakarta.jms.Message;

import java.util.List;

public interface IJMSMessageStore {

    void storeMessage(Message message) throws Exception;
    void removeMessage(Message message) throws Exception;
    List<Message> getStoredMessages()throws Exception;
}
