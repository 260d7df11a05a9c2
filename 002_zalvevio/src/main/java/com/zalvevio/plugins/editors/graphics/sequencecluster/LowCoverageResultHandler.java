/*
 * Receives the region found by one low-coverage search step on the event dispatch thread and
 * updates the search state held by InconsistencySearchListener. A null region ends the search: a
 * status message is shown, and searchPosition becomes -2 so the next request starts from 0. A
 * found region is converted from alignment to main-sequence coordinates, selected on the main
 * sequence and centered through a SequenceCenterSelectionEvent. Its end is then stored in
 * lastRegionEnd. The done callback runs in both cases.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

final class LowCoverageResultHandler implements Target<Region> {

    LowCoverageResultHandler(
        final SequenceClusterCanvas.InconsistencySearchListener searchListener,
        final Runnable done,
        final int coverageThreshold ) {
        this.searchListener = searchListener;
        this.done = done;
        this.lowCoverageThreshold = coverageThreshold;
    }

    @Override
    public void put(Region conflict) {
        if (conflict == null) {
            searchListener.canvas.editor.setStatusInformation(
                this, "Found no low coverage, search again to start over");
            searchListener.canvas.refresh();
            searchListener.searchPosition = -2;
            searchListener.lastRegionEnd = -1;
            done.run();
        } else {
            // the same region end was found again: search again from that end
            int lastRegionEnd = conflict.getLastPos().getMax();
            // A region ending where the previous one ended starts another search from that end,
            // with lastRegionEnd reset to -1 before the new task is queued.
            if ( lastRegionEnd == searchListener.lastRegionEnd ) {
                searchListener.searchPosition = searchListener.lastRegionEnd;
                searchListener.lastRegionEnd = -1;
                searchListener.startLowCoverageSearch( lowCoverageThreshold, done );
            }
            conflict = RegionTools.convertFromAlignmentCoordinates(
                    conflict,
                    searchListener.canvas.indexer.getMainIndexer());
            searchListener.cluster.getMainSequence().getSelection().setRegion(conflict);
            searchListener.cluster.getMainSequence().fireEvent(
                    new SequenceCenterSelectionEvent(searchListener.cluster.getMainSequence()));
            searchListener.lastRegionEnd = lastRegionEnd;
            done.run();
        }
    }

    final SequenceClusterCanvas.InconsistencySearchListener searchListener;
    final Runnable done;
    final int lowCoverageThreshold;

}
