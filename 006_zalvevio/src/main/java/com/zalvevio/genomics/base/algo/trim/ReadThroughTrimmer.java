package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * The read-through trimmer -- works on read pairs to calculate the overlap between the reads
 *
 */
public interface ReadThroughTrimmer {
  void calculateOverlap(BasicSequence first, BasicSequence second);

  DoubleInt getFirstReadRegion();

  DoubleInt getSecondReadRegion();

  /**
   * Narrows di in place to the first read region. For example, region 5..40 turns 2..50 into
   * 5..40.
   */
  default void limitToFirstReadRegion(DoubleInt di) {
    DoubleInt first = getFirstReadRegion();
    if (di.n1 < first.n1) {
      di.n1 = first.n1;
    }
    if (di.n2 > first.n2) {
      di.n2 = first.n2;
    }
  }

  /**
   * Same clamping, against the second read region.
   */
  default void limitToSecondReadRegion(DoubleInt di) {
    DoubleInt second = getSecondReadRegion();
    if (di.n1 < second.n1) {
      di.n1 = second.n1;
    }
    if (di.n2 > second.n2) {
      di.n2 = second.n2;
    }
  }

  /**
   * @return true if the reads have read-through.
   */
  boolean hasReadThrough();

}
