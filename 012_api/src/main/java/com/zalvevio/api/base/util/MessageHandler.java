package com.zalvevio.api.base.util;

/**
 * A MessageHandler can handle messages and status updates
 */
public interface MessageHandler {
    void postMessage(String message);
    void postStatus(String status);
}
