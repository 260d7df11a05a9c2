/*
 * Lets a track-producing algorithm be handled as an Algo and supply a HistoryEntry for a given
 * input ClcObject.
 */
package com.zalvevio.api.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public interface TrackCreatorAlgo {

  Algo asAlgo();

  HistoryEntry getHistoryEntry(ClcObject input);

}
