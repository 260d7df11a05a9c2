/*
 * Adapts an OutputHandler to the MessageHandler interface by forwarding message and status text
 * together with the Algo fixed at construction.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.util.MessageHandler;

public class OutputHandlerAsMessageHandler implements MessageHandler {

  private final OutputHandler handler;
  private final Algo algo;

  public OutputHandlerAsMessageHandler(OutputHandler handler, Algo algo) {
    this.handler = handler;
    this.algo = algo;
  }

  @Override
  public void postMessage(String message) {
    handler.postMessage(message, algo);
  }

  @Override
  public void postStatus(String status) {
    handler.postStatus(status, algo);
  }

}
