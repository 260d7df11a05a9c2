/*
 * A match consumer manager whose proxies accept mutable matches, plus a call to release held
 * memory.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;

public interface ComposableMatchConsumerManager extends MatchConsumerManager
{
  @Override
  ComposableMatchConsumer getMatchConsumerProxy(int id);

  void releaseMemory();
}
