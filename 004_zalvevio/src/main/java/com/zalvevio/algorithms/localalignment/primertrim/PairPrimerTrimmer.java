/*
 * Trims primers from both ends of a read pair held in one scattered alignment. handleAlignment
 * receives each child: the first-of-pair end stores its overlapping primer matches, and the second
 * end pairs them with its own matches by primer id and keeps the best-scoring pair. trimChild then
 * builds a trimmer for each child from the left or right primer of that pair, and realign combines
 * the stored trimmers into a new alignment. When no pair was found, trimChild does nothing and
 * realign returns null. The first end must be handled before the second.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmer;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmerWithAnnotations;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realigner;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

/**
 * Trimmer for scattered alignments where potential primers match both sequence ends.  Complete pairs are only found if
 * sequence ends (decived by the 'isFirstOfPair' attribute) occur in the canonical order ('first' before 'second')
 */
class PairPrimerTrimmer extends PrimerTrimmerBase {
    //The handler makes sure we only get the children for a ScatteredLocalAlignment one at a time, so it is safe for
    //the array size to be hard-coded to 2
    private final BasicLocalAlignmentTrimmerWithAnnotations[] trimmers =
      new BasicLocalAlignmentTrimmerWithAnnotations[2];
    /**
     * Matches found on the first-of-pair end, read when the second end arrives.
     */
    private List<PrimerTrimInfo> primerMatches;
    /**
     * Chosen left/right primer pair for the current alignment; null means nothing is trimmed.
     * reset clears it.
     */
    private PrimerPairTrim pairPrimerTrim;
    /**
     * One mapper instance is reused for every lookup; mapperFor sets its alignment info before
     * each use.
     */
    private PairMatchMapper matchMapper = new PairMatchMapper();

    PairPrimerTrimmer(FeatureTracklet primerSequences, TrimContext trimContext,
      FeatureFactory featureFactory, boolean alwaysCreateTrimmer, PrimerIndex primerIndex) {
        super(primerSequences, trimContext, featureFactory, alwaysCreateTrimmer, primerIndex);
    }

    @Override protected void reset() {
        // Clearing the pair keeps a pair chosen for a previous alignment from being applied to the
        // next one.
        super.reset();
        pairPrimerTrim = null;
    }

    @Override protected void handleAlignment(LocalAlignmentInfo info) {
        // Only child indexes 0 and 1 are accepted; any other index throws.
        checkChildIndex(info);
        if (info.isFirstOfPair()) {
            collectFirstEnd(info);
        } else {
            collectSecondEnd(info);
        }
    }

    @Override protected ScatteredLocalAlignment realign() {
        if (isUnset()) {
            return null;
        }
        // Uses the per-child trimmers stored by trimChild.
        return new Realigner(getAlignment(), trimmers, getChildInfos()).getScatteredLocalAlignment();
    }

    /**
     * @return whether no valid primer pair has been identified
     */
    private boolean isUnset() {
        return pairPrimerTrim == null;
    }

    private void checkChildIndex(LocalAlignmentInfo info) {
        int childIndex = info.getChildIndex();
        // Indexes 0 and 1 are the two ends; a negative or higher index is reported as a spliced
        // match.
        if (childIndex < 0 || childIndex > 1) {
            throw new UnsupportedOperationException("Spliced matches not supported");
        }
    }

    private void collectFirstEnd(LocalAlignmentInfo info) {
        LocalCursor localCursor = info.getLocalCursor();
        // Features overlapping the cursor are mapped to primer matches; null mappings are dropped,
        // so the list may be empty.
        primerMatches = IterableTools.getMappedAndNullFilteredList(featureSource.featuresOverlapping(localCursor),
          mapperFor(info));
    }

    private void collectSecondEnd(LocalAlignmentInfo info) {
        LocalCursor localCursor = info.getLocalCursor();
        List<PrimerTrimInfo> secondMatches =
          IterableTools.getMappedAndNullFilteredList(featureSource.featuresOverlapping(localCursor), mapperFor(info));
        // If either end has no primer match, the alignment is skipped and the pair stays unset.
        if (primerMatches.isEmpty() || secondMatches.isEmpty()) {
            skipAlignment(info);
            return;
        }
        pairPrimerTrim = findPrimerPair(primerMatches, secondMatches);
        // Both ends had matches, but they share no primer id.
        if (pairPrimerTrim == null) {
            ScatteredLocalAlignment aln = getAlignment();
            logger.warn("Primer does not match in both ends of a pair (" + aln.getMainStartPosition() + ", " + aln.getMainEndPosition() + ")");
        }
    }

    private Mapper<Feature, PrimerTrimInfo> mapperFor(LocalAlignmentInfo info) {
        // Rebinds the shared mapper to this alignment, so the returned mapper is only valid until
        // the next call.
        matchMapper.setInfo(info);
        return matchMapper;
    }

    /**
     * Selects the best pair of primer matches to use for trimming&tagging
     * @return a pair of primers (or null, if no valid pair could be found)
     */
    private PrimerPairTrim findPrimerPair(List<PrimerTrimInfo> potentialLeft,
      List<PrimerTrimInfo> potentialRight) {
        PrimerPairTrim best = null;
        // For each left match, only the first right match with the same primer id is scored,
        // because the break skips later rights. Example: lefts A1, B1 and rights B2, A2 give the
        // candidates (A1,A2) and then (B1,B2).
        for (PrimerTrimInfo l : potentialLeft) {
            for (PrimerTrimInfo r : potentialRight) {
                if (l.getPrimerId().equals(r.getPrimerId())) {
                    PrimerPairTrim candidate = PrimerPairTrim.of(l, r);
                    if (best == null) {
                        best = candidate;
                        break;
                    }
                    // Ties keep the earlier candidate, since better returns this when the scores
                    // are equal.
                    best = best.better(candidate);
                    break;
                }
            }
        }
        return best;
    }

    @Override protected void trimChild(LocalAlignmentInfo info) {
        if (isUnset()) {
            return;
        }
        int childIndex = info.getChildIndex();
        LocalCursor localCursor = info.getLocalCursor();
        // The first-of-pair end gets the left primer's trim points and the other end gets the
        // right primer's.
        PrimerTrimInfo primerTrim = info.isFirstOfPair() ? pairPrimerTrim.getLeftPrimer()
          : pairPrimerTrim.getRightPrimer();
        BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(localCursor, primerTrim.getTrimPoints(),
          getAlignment().getChildLocalAlignment(childIndex));
        // Stored by child index for realign, paired with the primer's key values.
        trimmers[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer, primerTrim.getKeyValues());
    }

    @Override protected void log(String msg) {
        // Pair trimming logs messages as warnings, while the single-primer trimmer logs them at
        // info level.
        logger.warn(msg);
    }

    private final class PairMatchMapper implements Mapper<Feature, PrimerTrimInfo> {
        private LocalAlignmentInfo info;

        void setInfo(LocalAlignmentInfo info) {
            this.info = info;
        }

        /**
         * Looks up the primer feature behind the matched tracklet feature and converts both, with
         * the current info, into a match. A null result is dropped by the calling list builder.
         */
        @Override public PrimerTrimInfo getMappingOf(Feature featureTracklet) {
            Feature primerTrackletFeature = featureSource.primerFeatureFor(featureTracklet);
            return toPrimerMatch(info, featureTracklet, primerTrackletFeature);
        }
    }

    /**
     * A left and a right primer match that share a primer id, with a score used to choose among
     * candidate pairs.
     */
    private static final class PrimerPairTrim {
        private final PrimerTrimInfo leftPrimer;
        private final PrimerTrimInfo rightPrimer;

        private PrimerPairTrim(PrimerTrimInfo left, PrimerTrimInfo right) {
            // Both matches are required.
            Null.check(left, right);
            this.leftPrimer = left;
            this.rightPrimer = right;
        }

        private double trimScore(TrimPoints q) {
            int l = q.getFivePrimeTrim(), r = q.getThreePrimeTrim();
            // The score is the total trimmed length plus a balance term of at most 0.5. Example:
            // 5' trim 3 and 3' trim 5 give 8 + 3/8 = 8.375, while 4 and 4 give 8.5, so at equal
            // length the balanced trim wins.
            return l + r + (double) Math.min(l, r) / (l + r);
        }

        private double totalScore() {
            // Sums the scores of both ends' trim points.
            return trimScore(leftPrimer.getTrimPoints()) + trimScore(rightPrimer.getTrimPoints());
        }

        public PrimerPairTrim better(PrimerPairTrim that) {
            // Returns the candidate with the strictly higher total; an equal total keeps this.
            return that.totalScore() <= this.totalScore() ? this : that;
        }

        static PrimerPairTrim of(PrimerTrimInfo left, PrimerTrimInfo right) {
            return new PrimerPairTrim(left, right);
        }

        PrimerTrimInfo getLeftPrimer() {
            return leftPrimer;
        }

        PrimerTrimInfo getRightPrimer() {
            return rightPrimer;
        }
    }

}
