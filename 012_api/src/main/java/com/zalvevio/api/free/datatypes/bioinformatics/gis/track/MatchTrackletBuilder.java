package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;

/**
 * Collects matches through MatchConsumer, then finish turns them into one tracklet. The builder is
 * single-use after finish.
 */
public interface MatchTrackletBuilder extends MatchConsumer {

  /** Finish this builder and return a tracklet.
   * Must not be followed by calls to {@link #accept(ScatteredLocalAlignment)} (such calls will fail).
   *
   * @param referenceSequence reference sequence that the reads in the tracklet are mapped against
   * @param activity an activity
   * @return the matchtracklet
   * @throws InterruptedException if {@code activity} is cancelled
   */
  MatchTracklet finish(SymbolSource referenceSequence, Activity activity) throws InterruptedException;
  
  /** Finish this builder and return a tracklet.
   * Must not be followed by calls to {@link #accept(ScatteredLocalAlignment)} (such calls will fail)
   *
   * @param referenceSequence reference sequence that the reads in the tracklet are mapped against
   * @return the matchtracklet
   */
  default MatchTracklet finish(SymbolSource referenceSequence) {
    try {
      // NullActivity gives no progress reporting and no way for the caller to cancel.
      return finish(referenceSequence, NullActivity.INSTANCE);
    }
    catch (InterruptedException cannotHappen) {
      // An InterruptedException is not expected here. If one does occur, it surfaces as an
      // unchecked IllegalStateException.
      throw new IllegalStateException();
    }
  }

}
