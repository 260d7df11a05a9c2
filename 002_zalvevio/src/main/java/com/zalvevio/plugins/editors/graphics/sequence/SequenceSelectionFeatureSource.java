package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A feature provider that returns the current selection of a sequence as
 * a range feature.
 */
public final class SequenceSelectionFeatureSource extends AbstractFeatureProvider {

    /** The sequence whose selection is shown by this provider. */
    private final Sequence sequence;

    /**
     * Constructs a new instance of {@link SequenceSelectionFeatureSource} for the
     * specified sequence.
     */
    public SequenceSelectionFeatureSource(Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public List<FeatureInfo> getFeatures(FeatureShowModelIF model, FeatureStrandMode mode, int start, int end, double trans) {
        List<FeatureInfo> features = new ArrayList<FeatureInfo>();
        Region sel = sequence.getSelection().getRegion();
        if (sel == null)
            return features;

        // Only intervals on strands accepted by mode are kept; if none remain, nothing is shown.
        // All kept intervals form one feature.
        List<Interval> filtered = new ArrayList<Interval>();
        Iterator<Interval> intItr = sel.getIntervalIterator();
        while (intItr.hasNext()) {
            Interval next = intItr.next();
            if (strandMatches(next.getStrand(), mode))
                filtered.add(next);
        }
        if (filtered.size() == 0)
            return features;
        sel = new Region(filtered);

        // Singleton selections are also shown when touching the view limits
        int firstIntWidth = sel.getFirstPos().getMin(), lastIntWidth = sel.getLastPos().getMax();
        // Despite their names, these are the first and last positions. A zero-width selection
        // counts when start <= pos <= end; others need a true overlap. Example: view 10..20 shows
        // a point at 20 but not 20..25.
        if (firstIntWidth == lastIntWidth && lastIntWidth >= start && firstIntWidth <= end)
            features.add(new FeatureInfo(null, sel, SelectionTools.SELECTION_COLOR, 0));
        else if (lastIntWidth > start && firstIntWidth < end)
            features.add(new FeatureInfo(null, sel, SelectionTools.SELECTION_COLOR, 0));

        return features;
    }

}
