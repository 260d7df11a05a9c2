/*
 * Turns the selection of the cluster's active sequence into a single selection-coloured feature in
 * alignment coordinates. The selection is mapped through a single-sequence indexer, wrapped when
 * it runs past the alignment length, and returned only if it meets [start, end). No active
 * sequence or no selection gives an empty list.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClusterSelectionFeatureSource extends AbstractFeatureProvider
{

    /**
     * The active sequence is read from the cluster on every call, so the feature follows whichever
     * sequence is active at that time.
     */
    private final SequenceCluster cluster;
    private final MultiIndexer indexer;

    public ClusterSelectionFeatureSource(SequenceCluster cluster, MultiIndexer indexer)
    {
        this.cluster = cluster;
        this.indexer = indexer;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode mode, int start, int end, double trans)
    {
        Sequence seq = cluster.getActiveSequence();
        if (seq == null)
            return Collections.emptyList();
        List<FeatureInfo> features = new ArrayList<FeatureInfo>();
        // Obtain alignment region
        DefaultSingleIndexer singleIndexer = new DefaultSingleIndexer(indexer,
                indexer.getSequenceLocator(seq));
        Region selection = seq.getSelection().getRegion();
        if (selection != null)
            {
                // Map to alignment coordinates
                int firstSeqPos = selection.getFirstPos().getMin(), lastSeqPos = selection.getLastPos().getMax();
                // A selection whose first and last positions coincide is converted end by end, the
                // first with convertLastPosition and the last with convertFirstPosition. The two
                // results can come out reversed, so they are ordered before the Region is built.
                if (firstSeqPos == lastSeqPos)
                    {
                        int firstAlignPos = RegionTools.convertLastPosition(firstSeqPos, singleIndexer),
                                lastAlignPos = RegionTools.convertFirstPosition(lastSeqPos, singleIndexer);
                        selection =
                            (firstAlignPos <= lastAlignPos)
                            ? new Region(firstAlignPos, lastAlignPos)
                            : new Region(lastAlignPos, firstAlignPos);
                    }
                else
                    selection = RegionTools.convertToAlignmentCoordinates(selection, singleIndexer);

                // Wrap the part beyond the alignment length around to its start
                int alignEnd = indexer.getLength();
                // Example: with alignment length 100 and a selection ending at 105, leftPart is
                // its piece within 0..100 and rightPart is the piece beyond, shifted down by 100
                // into 0..5; the two are joined. getIntersection gives null when nothing lies
                // inside, which is handled for leftPart.
                if (alignEnd < selection.getLastPos().getMax())
                    {
                        Region leftPart = selection.getIntersection(0, alignEnd),
                                rightPart = selection.getShifted(-alignEnd).
                                            getIntersection(0, alignEnd);
                        selection =
                            (leftPart ==
                             null) ? rightPart : leftPart.getUnion(rightPart);
                    }
                // Only the test uses the window; the region that is added is not clipped to
                // start..end.
                if (selection.isIntersecting(start, end))
                    features.add(new FeatureInfo(null, selection,
                                                 SelectionTools.SELECTION_COLOR, 0));
            }
        return features;
    }

}
