package com.talnorio.api.resources.interfaces;

/**
 * Fetches a message list filtered by time window, topic and sort fields, paged with offset then
 * limit.
 */
public interface IMessageService {
    IMessageList getMessages(long since, long until, String topic, String sortScore, String sortReason, int offset, int limit);
}
