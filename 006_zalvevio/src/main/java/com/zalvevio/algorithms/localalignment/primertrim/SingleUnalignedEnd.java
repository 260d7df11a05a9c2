/*
 * Finds the primer-trim feature at one unaligned end of a read with a single child alignment. It
 * takes the stretch between the outer separator and the match boundary on the chosen end. It then
 * picks the first TRIMMED_REGION feature that overlaps this stretch and has exactly one PrimerId
 * value. The feature stays null when none qualifies.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

import java.util.Iterator;

final class SingleUnalignedEnd {


    private Feature feature;

    public SingleUnalignedEnd(SequenceEnd end, CompoundLocalAlignment cla,
            BasicSequence sequence) {
        // Separators 0 and 1 bound the only child, so the interval logic below holds only for one
        // child.
        if (cla.getChildLocalAlignmentCount() != 1) {
            throw new UnsupportedOperationException("Only simple reads are supported");
        }
        Interval i;
        // The 5' stretch runs from the first separator to the match start. The 3' stretch runs
        // from the match end to the second separator.
        if (end == SequenceEnd.FIVE_PRIME) {
            i = Interval.createSimple(
                    cla.getChildLocalAlignmentSeparator(0), cla.getMatchStartPosition());
        } else {
            i = Interval.createSimple(
                    cla.getMatchEndPosition(), cla.getChildLocalAlignmentSeparator(1));
        }
        Region r = new Region(i);
        Iterator<Feature> featureIterator =
                sequence.getFeatureIterator(FeatureTypes.TRIMMED_REGION);
        while (featureIterator.hasNext()) {
            Feature current = featureIterator.next();
            // Features with no PrimerId or with several PrimerId values are skipped; only features
            // with exactly one value count.
            if (current.getRegion().isIntersecting(r) && current.getAnnotation("PrimerId").length == 1) {
                feature = current;
                break;
            }
        }
    }

    /**
     * Returns null when the constructor found no qualifying feature.
     */
    Feature getFeature() {
        return feature;
    }


}
