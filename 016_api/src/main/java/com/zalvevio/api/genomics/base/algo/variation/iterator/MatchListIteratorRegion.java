/*
 * A start and end position, plus a flag saying whether the last insert is skipped.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface MatchListIteratorRegion {

  int getStart();

  int getEnd();

  boolean skipLastInsert();
}
