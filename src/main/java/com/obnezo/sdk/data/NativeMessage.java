/*
 * Holds one message as a plain record: its body, creation time, an integer thread id, an address,
 * and the sentByMe and synced flags. The constructor's ts argument becomes createdOn, and nothing
 * here checks or changes the values after construction.
 */
package com.obnezo.sdk.data;

public class NativeMessage {

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String body;
    public long createdOn;
    public int threadId;
    public String address;
    public boolean sentByMe;
    public boolean synced;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public NativeMessage(String body, long ts, int threadId, String address, boolean sentByMe, boolean synced) {
        this.body = body;
        this.createdOn = ts;
        this.threadId = threadId;
        this.address = address;
        this.sentByMe = sentByMe;
        this.synced = synced;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "NativeMessage[body=" + body + ", createdon=" + createdOn + ", threadid=" + threadId + ", address=" + address + ", sent_by_me=" + sentByMe + ", synced=" + synced + "]";
    }

}
