package com.alvero.jms.engine.models;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of MessageHub.sendGroupMessage. The error is null only when every chunk was sent.
 */
public class GroupMessageResult {
    private final String _groupId;
    private final List<String> _messageIds;
    private final int _totalChunks;
    private final String _error;

    private GroupMessageResult(String groupId, List<String> messageIds, int totalChunks, String error) {
        _groupId = groupId;
        _messageIds = Collections.unmodifiableList(messageIds);
        _totalChunks = totalChunks;
        _error = error;
    }

    public static GroupMessageResult success(String groupId, List<String> messageIds) {
        return new GroupMessageResult(groupId, messageIds, messageIds.size(), null);
    }

    /**
     * Nothing was sent, so there are no message IDs, and the chunk count is 0 because it is not
     * known here.
     */
    public static GroupMessageResult failure(String groupId, String error) {
        return new GroupMessageResult(groupId, Collections.emptyList(), 0, error);
    }

    /**
     * messageIds lists the chunks already sent, out of totalChunks.
     */
    public static GroupMessageResult partialSuccess(String groupId, List<String> messageIds, int totalChunks, String error) {
        return new GroupMessageResult(groupId, messageIds, totalChunks, error);
    }

    public boolean isSuccess() {
        return _error == null;
    }

    public String getGroupId() {
        return _groupId;
    }

    public List<String> getMessageIds() {
        return _messageIds;
    }

    public int getTotalChunks() {
        return _totalChunks;
    }

    public String getError() {
        return _error;
    }
}
