package com.zalvevio.api.clc.gui.client;

import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;

/**
 * Implementations are published through ServerSwitchRegistry, which holds at most one at a time,
 * so callers must handle the empty Optional when none is registered.
 */
public interface ServerSwitcher {

    /**
     * Indicates that user want to switch server, and dataset passed in the clcUrl should be opened.
     *
     * @param clcUrl ClcServerObjectUrl
     * @param done runs when done
     */
    void switchToServer(ClcServerObjectUrl clcUrl, AsyncCallBack done);

    /**
     * Check if the client was launched by ClcServerURL.
     *
     * @return true if client was opened by a Server dataset URL
     */
    boolean isLaunchedByClcServerURL();

    /**
     * Set this true every time client is opened by CLC ServerURL.
     *
     * @param launchedByClcServerURL whether the client was opened by a Server dataset URL
     */
    void setLaunchedByClcServerURL(boolean launchedByClcServerURL);
}
