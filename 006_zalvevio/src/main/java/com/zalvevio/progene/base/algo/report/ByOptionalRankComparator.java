/*
 * Sorts elements by an optional integer rank that subclasses supply, placing every ranked element
 * before every unranked one.
 */
package com.zalvevio.progene.base.algo.report;

import java.util.Comparator;

public abstract class ByOptionalRankComparator<T> implements Comparator<T> {

  protected abstract Integer getRank(T element);

  @Override
  public int compare(T o1, T o2) {
    final Integer oldRank1 = getRank(o1);
    final Integer oldRank2 = getRank(o2);
    if (null == oldRank1 && null == oldRank2) {
      return 0;
    } else if (null != oldRank1 && null != oldRank2) {
      return oldRank1.compareTo(oldRank2);
    } else if (null != oldRank1) {
      return -1;
    } else {
      return 1;
    }
  }

}
