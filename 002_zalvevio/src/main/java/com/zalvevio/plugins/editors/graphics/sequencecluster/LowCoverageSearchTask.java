/*
 * Runs one low-coverage search step on the listener's single-thread executor. It asks
 * coverageSearcher for the next region below the threshold, starting at searchPosition. The
 * result, which is null when nothing is found, goes to SearchResultDelivery on the event dispatch
 * thread.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.concurrent.Callable;

final class LowCoverageSearchTask implements Callable<Void> {
    
    
    LowCoverageSearchTask(
        SequenceClusterCanvas.InconsistencySearchListener searchListener,
        int coverageThreshold,
        Target resultHandler) {
        this.searchListener = searchListener;
        this.lowCoverageThreshold = coverageThreshold;
        this.resultHandler = resultHandler;
    }


    @Override
    public Void call() throws Exception {
        Region region =
            searchListener.coverageSearcher.findNext(
                lowCoverageThreshold, searchListener.searchPosition);
        // The result handler changes selections and the editor, so delivery is handed to Edt
        // instead of running on the executor thread.
        Edt.execute( 
            new SearchResultDelivery(this, region)
        );

        return null;
    }    

    final SequenceClusterCanvas.InconsistencySearchListener searchListener;
    final int lowCoverageThreshold;
    final Target resultHandler;

}
