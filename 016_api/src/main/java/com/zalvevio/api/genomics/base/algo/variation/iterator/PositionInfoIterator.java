/*
 * PositionInfo that can also be stepped with hasNext and handleNext, which feed a PositionHandler,
 * and that flags alignment starts and done points.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface PositionInfoIterator extends PositionInfo {

  boolean hasNext();

  boolean isBasicAlignmentStart();

  boolean isScatteredAlignmentStart();

  boolean isDone();

  int getNextPosition();

  int getNextSubPosition();

  void handleNext(PositionHandler handler);

  int getLastDonePosition();

}
