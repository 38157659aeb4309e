/*
 * A two-call contract: startService begins a channel's work and stopService ends it.
 */
package com.tencent.oma.push.connection;

/**
 * A channel that brings push messages: the socket or the HTTP pull.
 */
public interface NetworkService {

    void startService();

    void stopService();
}
