/*
 * Lets a manager hand out a ClusterBuildStrategy as the generic match consumer, because the
 * default proxy method forwards nativeMax to getMatchConsumer.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;

public interface LazyMatchConsumerManager extends MatchConsumerManager {

  ClusterBuildStrategy getMatchConsumer(int nativeMax);

  @Override
  public default MatchConsumer getMatchConsumerProxy(int nativeMax)
  {
    return getMatchConsumer(nativeMax);
  }

}
