/*
 * Shows the selection of the indexer's sequence as a feature in alignment coordinates. getFeatures
 * clips the selection to the sequence span the indexer covers and converts it to alignment
 * coordinates. It wraps any part past the alignment length back to the start. If the result meets
 * the visible range, one selection-colored feature is returned; otherwise the list is empty.
 */
package com.zalvevio.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.AbstractFeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

public final class SequenceClusterSelectionFeatureProvider
extends AbstractFeatureInfoProvider {
    private final BasicIndexer indexer;

    public SequenceClusterSelectionFeatureProvider(BasicIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double maxErrorInSamePixel) {
        ArrayList<FeatureInfo> result = new ArrayList<FeatureInfo>();
        Region selection = this.indexer.getSequence().getSelection().getRegion();
        // These are the sequence positions matching alignment position 0 and the indexer length.
        // The selection is clipped to this span, and if the intersection is null no feature is
        // returned.
        int seqLowerBound = RegionTools.convertFromAlignmentCoordinates(0, this.indexer);
        int seqUpperBound = RegionTools.convertFromAlignmentCoordinates(this.indexer.getLength(), this.indexer);
        Region seqRegion = selection == null ? null : selection.getIntersection(seqLowerBound, seqUpperBound);
        if (seqRegion != null) {
            Region alignRegion;
            int seqStartPos = seqRegion.getFirstPos().getMin();
            int seqEndPos = seqRegion.getLastPos().getMax();
            if (seqStartPos == seqEndPos) {
                int alignStartPos = RegionTools.convertLastPosition(seqStartPos, this.indexer);
                int alignEndPos = RegionTools.convertFirstPosition(seqEndPos, this.indexer);
                // When the converted ends come out reversed, the region collapses to a single
                // point. That point is the end position when the selection starts at the lower
                // bound, and the start position otherwise. Example: ends 12 and 11, away from the
                // lower bound, give 12..12.
                if (alignStartPos <= alignEndPos) {
                    alignRegion = new Region(alignStartPos, alignEndPos);
                } else if (seqLowerBound == seqStartPos) {
                    alignRegion = new Region(alignEndPos, alignEndPos);
                } else {
                    alignRegion = new Region(alignStartPos, alignStartPos);
                }
            } else {
                alignRegion = RegionTools.convertToAlignmentCoordinates(seqRegion, this.indexer);
            }
            int length = this.indexer.getLength();
            // A part past length is folded back. The head is clipped to 0..length, the remainder
            // is shifted by minus length and clipped, and the two are united; with no head, the
            // tail alone is used.
            if (length < alignRegion.getLastPos().getMax()) {
                Region head = alignRegion.getIntersection(0, length);
                Region tail = alignRegion.getShifted(- length).getIntersection(0, length);
                alignRegion = head == null ? tail : head.getUnion(tail);
            }
            if (alignRegion.isIntersecting(startPosition, endPosition)) {
                result.add(new FeatureInfo(null, alignRegion, SelectionTools.SELECTION_COLOR, 0));
            }
        }
        return result;
    }
}
