/*
 * A handle exposes one match list and opens update sessions on it. It can also sort the list's
 * matches with a given comparator, passing unmapped matches to a target, reporting through an
 * activity and allowing interruption.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Comparator;

public interface MatchListUpdateHandle {
    MatchList getMatchList();

    MatchListUpdateSession createUpdateSession();

    void sortMatchesAndInstallDerivatives(Comparator<? super ScatteredLocalAlignment> matchComparator,
                                          Target<ScatteredLocalAlignment> unmappedTarget, Activity activity) throws InterruptedException;
}
