/*
 * Shows the selection of the indexer's own sequence as a single selection-coloured feature in
 * alignment coordinates. It first clips the selection to the sequence range covered by alignment
 * positions 0 to getLength(). It then maps the selection, wraps any part past the alignment length
 * back to the start, and returns it only when it meets [start, end).
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

public final class IndexerSelectionFeatureSource
    extends AbstractFeatureProvider
{

    private final BasicIndexer indexer;

    public IndexerSelectionFeatureSource(BasicIndexer indexer)
    {
        this.indexer = indexer;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode mode, int start, int end, double trans)
    {
        List<FeatureInfo> features = new ArrayList<FeatureInfo>();
        Sequence seq = indexer.getSequence();
        Region selection = seq.getSelection().getRegion();

        // alignStart and alignEnd are alignment 0 and the alignment length converted back to the
        // sequence, so they are sequence coordinates used to clip the selection.
        int alignStart = RegionTools.convertFromAlignmentCoordinates(
                0, indexer),
                alignEnd =
                        RegionTools.convertFromAlignmentCoordinates(
                                indexer.getLength(), indexer);
        if (selection != null)
            {
                // getIntersection yields null when the selection lies wholly outside this range,
                // and the next check relies on that.
                selection = selection.getIntersection(alignStart, alignEnd);
            }
        if (selection != null)
            {

                // Map to alignment coordinates
                int firstSeqPos = selection.getFirstPos().getMin(), lastSeqPos = selection.getLastPos().getMax();
                // A zero-width selection converted end by end can come out reversed. It is then
                // collapsed to a single point: lastAlignPos when the selection sits at alignStart,
                // otherwise firstAlignPos.
                if (firstSeqPos == lastSeqPos)
                    {
                        int firstAlignPos = RegionTools.convertLastPosition(firstSeqPos, indexer),
                                lastAlignPos = RegionTools.convertFirstPosition(lastSeqPos, indexer);
                        selection =
                            (firstAlignPos <= lastAlignPos)
                            ? new Region(firstAlignPos, lastAlignPos)
                            : (alignStart == firstSeqPos)
                            ? new Region(lastAlignPos, lastAlignPos)
                            : new Region(firstAlignPos, firstAlignPos);
                    }
                else
                    selection = RegionTools.convertToAlignmentCoordinates(selection, indexer);

                // Wrap the part beyond the alignment length around to its start
                int alignEnd2 = indexer.getLength();
                // alignEnd2 is the alignment length. Any part beyond it is shifted back by that
                // length and joined with the part inside; for example, length 100 and a selection
                // reaching 104 gives its piece up to 100 plus 0..4.
                if (alignEnd2 < selection.getLastPos().getMax())
                    {
                        Region leftPart = selection.getIntersection(0, alignEnd2),
                                rightPart = selection.getShifted(-alignEnd2).
                                            getIntersection(0, alignEnd2);
                        selection =
                            (leftPart ==
                             null) ? rightPart : leftPart.getUnion(rightPart);
                    }
                if (selection.isIntersecting(start, end))
                    features.add(new FeatureInfo(null, selection,
                                                 SelectionTools.SELECTION_COLOR, 0));
            }
        return features;
    }

}
