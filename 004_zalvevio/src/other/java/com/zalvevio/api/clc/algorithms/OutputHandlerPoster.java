/*
 * Adapts an OutputHandler to the AlgoMessenger interface. Each status, message and object post is
 * forwarded to the handler along with the Algo fixed at construction, so callers never have to
 * pass that Algo themselves.
 */
package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public final class OutputHandlerPoster implements AlgoMessenger {
  private final OutputHandler outputHandler;
  private final Algo algo;

  public OutputHandlerPoster(Algo algo, OutputHandler outputHandler) {
    this.algo = algo;
    this.outputHandler = outputHandler;
  }

  @Override
  public void postStatus(String status) {
    outputHandler.postStatus(status, algo);
  }

  @Override
  public void postMessage(String message) {
    outputHandler.postMessage(message, algo);
  }

  /**
   * Exceptions from the handler, such as AlgoException and InterruptedException, reach the caller
   * unchanged.
   */
  @Override
  public void postObjects(List<? extends ClcObject> outputObjects, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
    outputHandler.postOutputObjects(outputObjects, algo, outputPostingInfo);
  }
}
