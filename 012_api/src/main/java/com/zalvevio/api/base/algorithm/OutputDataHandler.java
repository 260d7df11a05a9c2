/*
 * Receives one posting round: startPosting, objects, endPosting; the batch default posts each
 * element singly and ignores the OutputInfo.
 */
package com.zalvevio.api.base.algorithm;

import java.util.Collection;

public interface OutputDataHandler<T> {

  public void startPosting();

  public void postOutputObject(T obj);

  public void endPosting();

  public default void postOutputObjects(Collection<? extends T> objects, OutputInfo info) {
    for (T obj : objects) {
      postOutputObject(obj);
    }
  }

}
