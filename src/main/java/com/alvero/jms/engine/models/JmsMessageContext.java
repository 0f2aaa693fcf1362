/*
 * Wraps a received JMS message with its CompletableFuture and its arrival time. At construction it
 * copies the ID, correlation ID, group ID, replay count, MessageType property and String body into
 * fields. The getters then return those copies, and only get_message hands back the message
 * itself.
 */
package com.alvero.jms.engine.models;

import com.alvero.jms.engine.core.JMSConstants;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.concurrent.CompletableFuture;

public class JmsMessageContext {
    private Message _message;
    private CompletableFuture<Object> _future;
    private Long _receivedTimestamp;
    private String _messageId;
    private String _correlationId;
    private String _groupId;
    private String _messageType;
    private String messageBody;
    private int _retryCount = 0;

    public JmsMessageContext(Message message, CompletableFuture<Object> future) {
        this._message = message;
        this._future = future;
        this._receivedTimestamp = System.currentTimeMillis();

        _messageId = "[ID Not Available]";

        parse();
    }

    /**
     * The steps run in order, and a JMSException silently skips the rest, leaving later fields
     * null and the retry count at 0. _messageId is always set because getSafeMessageId catches its
     * own error. The body is read last, so when getBody throws MessageFormatException for a body
     * that can't be read as a String, such as a BytesMessage, every header field is still kept.
     */
    private void parse() {
        try {
            _messageId = getSafeMessageId(_message);

            _correlationId = _message.getJMSCorrelationID();
            if (_message.propertyExists(JMSConstants.JMS_GROUP_ID)) {
                _groupId = _message.getStringProperty(JMSConstants.JMS_GROUP_ID);
            }

            if (_message.propertyExists(JMSConstants.RFH2_MQA_REPLAY_COUNT)) {
                _retryCount = _message.getIntProperty(JMSConstants.RFH2_MQA_REPLAY_COUNT);
            }

            _messageType = _message.getStringProperty("MessageType");
            messageBody = _message.getBody(String.class);

        } catch (JMSException ignored) {
        }
    }

    /**
     * Pre-increment returns the new value, so a replay count of 2 read during parsing gives 3.
     */
    public int incrementRetryCount() {
        return ++_retryCount;
    }

    /**
     * Milliseconds since construction: built at 1000 and called at 1500, it gives 500.
     */
    public long getAgeMillis() {
        return System.currentTimeMillis() - _receivedTimestamp;
    }

    public static String getSafeMessageId(Message message) {
        try {
            return message.getJMSMessageID();
        } catch (JMSException e) {
            return "[ID Not Available]";
        }
    }

    public boolean isReadyForProcessing() {
        return true;
    }

    public Message get_message() {
        return _message;
    }

    public CompletableFuture<Object> get_future() {
        return _future;
    }

    public Long get_receivedTimestamp() {
        return _receivedTimestamp;
    }

    public String get_messageId() {
        return _messageId;
    }

    public String get_correlationId() {
        return _correlationId;
    }

    public String get_groupId() {
        return _groupId;
    }

    public String get_messageType() {
        return _messageType;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public int get_retryCount() {
        return _retryCount;
    }
}
