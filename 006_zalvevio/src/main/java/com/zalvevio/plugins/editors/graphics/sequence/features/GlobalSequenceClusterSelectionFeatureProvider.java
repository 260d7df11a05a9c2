/*
 * Shows the selection of the cluster's active sequence as a feature in alignment coordinates.
 * getFeatures maps the sequence selection through a single indexer built from the multi-indexer
 * and the sequence's locator. It folds any part lying past the alignment length back to the start.
 * If the result meets the visible range, one selection-colored feature is returned; with no active
 * sequence, no selection or no overlap the list is empty.
 */
package com.zalvevio.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.AbstractFeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GlobalSequenceClusterSelectionFeatureProvider extends AbstractFeatureInfoProvider {

    private final SequenceCluster cluster;
    private final MultiIndexer multiIndexer;

    public GlobalSequenceClusterSelectionFeatureProvider(SequenceCluster cluster, MultiIndexer multiIndexer) {
        this.cluster = cluster;
        this.multiIndexer = multiIndexer;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double scale) {
        Sequence s = cluster.getActiveSequence();
        if(s == null)
            return Collections.emptyList();
        List<FeatureInfo> result = new ArrayList<>();
        // Maps positions of this one sequence into the coordinates of the multi-indexer.
        SingleIndexer indexer = new DefaultSingleIndexer(multiIndexer, multiIndexer.getSequenceLocator(s));
        Region seqRegion = s.getSelection().getRegion();
        if (seqRegion != null) {
            Region alignRegion;
            int seqStartPos = seqRegion.getFirstPos().getMin();
            int seqEndPos = seqRegion.getLastPos().getMax();
            // A single-position selection converts its two ends separately, the start with
            // convertLastPosition and the end with convertFirstPosition. The two results can come
            // out reversed, so they are put in order before the region is built.
            if (seqStartPos == seqEndPos) {
                int alignStartPos = RegionTools.convertLastPosition(seqStartPos, indexer);
                int alignEndPos = RegionTools.convertFirstPosition(seqEndPos, indexer);
                if (alignStartPos <= alignEndPos) {
                    alignRegion = new Region(alignStartPos, alignEndPos);
                } else {
                    alignRegion = new Region(alignEndPos, alignStartPos);
                }
            } else {
                alignRegion = RegionTools.convertToAlignmentCoordinates(seqRegion, indexer);
            }
            int length = multiIndexer.getLength();
            // Any part at or beyond length is wrapped. The head is what lies inside 0..length, and
            // the tail is the rest shifted back by length and clipped. Example: with length 100,
            // region 90..110 gives head 90..100 and tail 0..10, which are united. With no head,
            // the tail alone is used.
            if(length < alignRegion.getLastPos().getMax()) {
                Region head = alignRegion.getIntersection(0, length);
                Region tail = alignRegion.getShifted(-length).getIntersection(0, length);
                alignRegion = head == null ? tail : head.getUnion(tail);
            }
            if (alignRegion.isIntersecting(startPosition, endPosition)) {
                result.add(new FeatureInfo(null, alignRegion, SelectionTools.SELECTION_COLOR, 0));
            }
        }
        return result;
    }
}
