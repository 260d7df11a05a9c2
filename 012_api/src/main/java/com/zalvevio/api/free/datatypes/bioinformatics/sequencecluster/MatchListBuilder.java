/*
 * Receives matches through the inherited MatchConsumer methods, then yields a MatchList from one
 * of four finish methods; each takes an Activity and can end with InterruptedException.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;

/** Interface for builder objects that incrementally builds a match list.
  */
public interface MatchListBuilder extends MatchConsumer {
    public MatchList finish(Activity activity) throws InterruptedException;
    /**
     * Same as finish(Activity), but also takes a Target typed to ScatteredLocalAlignment.
     */
    public MatchList finish(Target<ScatteredLocalAlignment> visitor, Activity activity) throws InterruptedException;
    public MatchList finishUnsorted(Activity activity) throws InterruptedException;
	public MatchList finishUnsortedWithoutGlobalAlignment(Activity activity) throws InterruptedException;
}
