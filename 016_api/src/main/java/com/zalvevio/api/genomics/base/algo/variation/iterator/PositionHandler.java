/*
 * Callbacks for an initial range, length and symbol, for match and delete events at a
 * sub-position, and for a finished position.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface PositionHandler {

  void init(int start, int end, int length, byte symbol);

  void handleMatch(PositionInfo info, int subPosition);

  void handleDelete(PositionInfo info, int subPosition);

  void done(int position);

}
