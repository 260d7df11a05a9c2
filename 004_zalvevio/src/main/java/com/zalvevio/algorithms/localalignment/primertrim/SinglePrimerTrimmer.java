/*
 * Trims one primer from a scattered alignment that has a single child. handleAlignment picks the
 * first primer match overlapping that child, trimChild builds a trimmer from its trim points, and
 * realign combines it into a new alignment. With no match, the alignment is skipped and the primer
 * is cleared, so trimChild does nothing and realign returns null.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmer;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmerWithAnnotations;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realigner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

/**
 * Primer trimmer for scattered matches where only one primer is used
 */
class SinglePrimerTrimmer extends PrimerTrimmerBase {
    /**
     * Primer chosen for the current alignment; null means nothing is trimmed.
     */
    private PrimerTrimInfo primer;
    //The handler makes sure we only get the children for a ScatteredLocalAlignment one at a time, so it is safe for
    //the array size to be hard-coded to 1
    private final BasicLocalAlignmentTrimmerWithAnnotations[] trimmers =
      new BasicLocalAlignmentTrimmerWithAnnotations[1];

    SinglePrimerTrimmer(FeatureTracklet primerSequences, TrimContext trimContext,
      FeatureFactory featureFactory, boolean alwaysCreateTrimmer, PrimerIndex primerIndex) {
        super(primerSequences, trimContext, featureFactory, alwaysCreateTrimmer, primerIndex);
    }

    @Override protected ScatteredLocalAlignment realign() {
        if (isUnset()) {
            return null;
        }
        // Uses the trimmer that trimChild stored at index 0.
        return new Realigner(getAlignment(), trimmers, getChildInfos()).getScatteredLocalAlignment();
    }

    private boolean isUnset() {
        return primer == null;
    }

    @Override protected void trimChild(LocalAlignmentInfo info) {
        if (isUnset()) {
            return;
        }
        int childIndex = info.getChildIndex();
        LocalCursor localCursor = info.getLocalCursor();
        // Trim points come from the chosen primer, applied against the child's own local
        // alignment.
        BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(localCursor, primer.getTrimPoints(),
          getAlignment().getChildLocalAlignment(childIndex));
        // The primer's key values are paired with the trimmer that realign passes on.
        trimmers[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer, primer.getKeyValues());
    }

    @Override protected void handleAlignment(final LocalAlignmentInfo info) {
        checkChildIndex(info);
        LocalCursor localCursor = info.getLocalCursor();
        // The mapper returns null for features that yield no match, and those are dropped, so the
        // list may be empty.
        List<PrimerTrimInfo> primers =
          IterableTools.getMappedAndNullFilteredList(featureSource.featuresOverlapping(localCursor),
            new Mapper<Feature, PrimerTrimInfo>() {
                @Override public PrimerTrimInfo getMappingOf(Feature featureTracklet) {
                    Feature primerTrackletFeature = featureSource.primerFeatureFor(featureTracklet);
                    return toPrimerMatch(info, featureTracklet, primerTrackletFeature);
                }
            });
        if (primers.isEmpty()) {
            skipAlignment(info);
            // Clearing keeps a primer from an earlier alignment from being reused.
            primer = null;
            return;
        }
        // When several primers overlap, the first in list order is used, with no scoring.
        primer = primers.get(0);
    }

    private void checkChildIndex(LocalAlignmentInfo info) {
        int childIndex = info.getChildIndex();
        // Only index 0 is accepted; any other child index is treated as a spliced match.
        if (childIndex != 0) {
            throw new UnsupportedOperationException("Spliced matches not supported");
        }
    }

    @Override protected void log(String msg) {
        // Single-primer messages are logged at info level, while the pair trimmer logs them as
        // warnings.
        logger.info(msg);
    }

}
