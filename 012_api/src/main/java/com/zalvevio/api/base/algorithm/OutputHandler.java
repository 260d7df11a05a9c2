/*
 * Receives finished output objects from an algorithm, plus status and message text tagged with the
 * producing Algo. Every postOutputObjects overload ends up in the three-argument OutputPostingInfo
 * form. A single object is wrapped in a singleton list, a missing posting info becomes
 * OutputPostingInfo.NULL_INSTANCE, and an OutputInfo is wrapped in a new OutputPostingInfo with
 * the default callback and flags.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

public interface OutputHandler {

  public void postOutputObjects(List<? extends ClcObject> outputObjects, Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException;

  public default void postOutputObjects(List<? extends ClcObject> outputObjects, Algo producer) throws AlgoException, InterruptedException {
    postOutputObjects(outputObjects, producer, OutputPostingInfo.NULL_INSTANCE);
  }

  public default void postOutputObjects(ClcObject outputObject, Algo producer) throws AlgoException, InterruptedException {
    postOutputObjects(Collections.singletonList(outputObject), producer);
  }

  /**
   * Works the same as OutputPostingInfo.fromOutputInfo: only the OutputInfo is set, and the
   * callback and flags keep their defaults.
   */
  public default void postOutputObjects(List<? extends ClcObject> outputObjects, Algo producer, OutputInfo outputInfo) throws AlgoException, InterruptedException {
    OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin()
            .outputInfo(outputInfo)
            .finish();

    postOutputObjects(outputObjects, producer, outputPostingInfo);
  }

  public default void postOutputObjects(ClcObject outputObject, Algo producer, OutputInfo outputInfo) throws AlgoException, InterruptedException {
    OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin()
            .outputInfo(outputInfo)
            .finish();

    postOutputObjects(Collections.singletonList(outputObject), producer, outputPostingInfo);
  }

  public void postStatus(String status, Algo producer);

  public void postMessage(String message, Algo producer);

}
