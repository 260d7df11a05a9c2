/*
 * Adapts an OutputHandler to MessageCallback: each posted message is forwarded to the handler
 * together with the Algo given at construction as its owner.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;

public class OutputHandlerAsMessageCallback implements MessageCallback {

    private final Algo owner;
    private final OutputHandler outputHandler;

    public OutputHandlerAsMessageCallback(Algo owner, OutputHandler outputHandler) {
        this.owner = owner;
        this.outputHandler = outputHandler;
    }

    @Override
    public void postMessage(String message) {
        outputHandler.postMessage(message, owner);
    }
}
