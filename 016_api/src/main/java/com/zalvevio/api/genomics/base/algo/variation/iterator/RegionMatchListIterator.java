/*
 * Match list iterator that is also notified at basic alignment start and end and at scattered
 * alignment start.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface RegionMatchListIterator extends MatchListIterator {

  void basicAlignmentStart(AlignmentInfo alignmentInfo, int readMap);

  void basicAlignmentEnd(AlignmentInfo alignmentInfo, int readMap);

  void scatteredAlignmentStart(AlignmentInfo alignmentInfo, int readMap);
}
