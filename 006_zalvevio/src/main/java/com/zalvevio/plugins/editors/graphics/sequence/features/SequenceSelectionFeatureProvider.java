/*
 * Shows the selection of one sequence as a selection-colored feature. getFeatures takes the
 * selection region and keeps only the intervals on strands the display mode shows. It rebuilds a
 * region from them and, if that region meets the visible range, returns it as the single entry of
 * the list. No selection, no kept interval or no overlap gives an empty list.
 */
package com.zalvevio.plugins.editors.graphics.sequence.features;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.AbstractFeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SequenceSelectionFeatureProvider
extends AbstractFeatureInfoProvider {
    private final Sequence sequence;

    public SequenceSelectionFeatureProvider(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode showMode, int startPosition, int endPosition, double maxErrorInSamePixel) {
        int endPos;
        ArrayList<FeatureInfo> result = new ArrayList<FeatureInfo>();
        Region region = this.sequence.getSelection().getRegion();
        if (region == null) {
            return result;
        }
        ArrayList<Interval> intervals = new ArrayList<Interval>();
        // Each interval is tested on its own strand, so a mixed-strand selection may keep only
        // some of its intervals.
        Iterator<Interval> intervalIterator = region.getIntervalIterator();
        while (intervalIterator.hasNext()) {
            Interval interval = intervalIterator.next();
            if (!this.shouldShow(interval.getStrand(), showMode)) continue;
            intervals.add(interval);
        }
        if (intervals.size() == 0) {
            return result;
        }
        region = new Region(intervals);
        int startPos = region.getFirstPos().getMin();
        // A single-position region uses inclusive bounds and a wider region uses strict ones.
        // Example: with range 100..200, 200..200 and 180..200 are shown, but 200..230 is not,
        // because its start must be below 200.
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
