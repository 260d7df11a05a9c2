/*
 * Produces one selection-colored feature for a row of an alignment when that row is selected.
 * getFeatures reads the alignment's selection region and keeps only the intervals whose strand the
 * display mode shows. It rebuilds a region from them and returns it as a one-element list if it
 * overlaps the visible range; otherwise the list is empty.
 */
package com.zalvevio.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.AbstractFeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public final class AlignmentSelectionFeatureProvider
extends AbstractFeatureInfoProvider {
    private final Alignment alignment;
    /**
     * Row index checked against the selection; the region is returned only when this row is
     * selected.
     */
    private final int sequenceNumber;

    public AlignmentSelectionFeatureProvider(Alignment alignment, int sequenceNumber) {
        this.alignment = alignment;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double maxErrorInSamePixel) {
        int endPos;
        ArrayList<FeatureInfo> result = new ArrayList<FeatureInfo>();
        AlignmentSelection selection = this.alignment.getSelection();
        Region region = selection.getRegion();
        if (region == null) {
            return result;
        }
        ArrayList<Interval> intervals = new ArrayList<Interval>();
        // Intervals on strands hidden by showMode are dropped, and if none remain the empty list
        // is returned before the row is checked.
        for (Interval interval : region) {
            if (!this.shouldShow(interval.getStrand(), showMode)) continue;
            intervals.add(interval);
        }
        if (intervals.size() == 0) {
            return result;
        }
        region = new Region(intervals);
        if (region == null || !selection.isSequenceSelected(this.sequenceNumber)) {
            return result;
        }
        int startPos = region.getFirstPos().getMin();
        // A single-position region uses inclusive bounds, so a zero-width selection at the edge of
        // the view still shows, while a wider region needs strict overlap. Example: with range
        // 50..80, region 50..50 is shown but 40..50 is not.
        if (startPos == (endPos = region.getLastPos().getMax())) {
            if (endPos >= startPosition && startPos <= endPosition) {
                result.add(new FeatureInfo(null, region, SelectionTools.SELECTION_COLOR, 0));
            }
        } else if (endPos > startPosition && startPos < endPosition) {
            result.add(new FeatureInfo(null, region, SelectionTools.SELECTION_COLOR, 0));
        }
        return result;
    }
}
