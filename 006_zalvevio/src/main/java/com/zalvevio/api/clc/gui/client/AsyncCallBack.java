package com.zalvevio.api.clc.gui.client;

/**
 * Callback handed to ServerSwitcher.switchToServer; done() is meant to run only after a successful
 * switch.
 */
public interface AsyncCallBack {

    /**
     * Call back to run when switch completed successfully.
     */
    void done();
}
