/*
 * Collects annotation matches into a buffered list and numbers each one in arrival order. Call
 * finish after the last addMatch to flush the buffer and get the list, and cleanup to empty it.
 */
package com.zalvevio.api.genomics.base.io.rnaseq.smallrna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

public class SmallRnaAnnotationConsumer implements Cleanupable
{
  private final IoList<SmallRnaMatch> list;
  private final IoListBuffer<SmallRnaMatch> buffer;
  /**
   * Running count stored as each match's index, so MATCH_INDEX_COMPARATOR restores add order.
   */
  private int index;

  public SmallRnaAnnotationConsumer()
  {
    list = new DefaultIoList<>();
    buffer = new IoListBuffer<>(list);
    index = 0;
  }

  public void addMatch(String featureId,
                       SmallRnaMatchScorer.Score score,
                       CasBuilder.MatchInfo matchInfo,
                       int mismatches)
  {
    buffer.add(new SmallRnaMatch(featureId, score, mismatches, matchInfo, index++));
  }

  public IoList<SmallRnaMatch> finish()
  {
    buffer.flush();
    return list;
  }

  @Override
  public void cleanup()
  {
    list.clear();
  }
}
