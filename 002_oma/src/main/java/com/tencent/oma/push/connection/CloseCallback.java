/*
 * In PushJobsTest, a latch counts down through it when pulls keep failing.
 */
package com.tencent.oma.push.connection;

/**
 * Called when a channel has closed, so that NetworkManager can start it again.
 */
public interface CloseCallback {

    void onClose();
}
