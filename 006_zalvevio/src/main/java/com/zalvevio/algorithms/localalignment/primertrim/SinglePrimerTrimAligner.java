/*
 * Trims single, unspliced reads at the primers they match, as the single-read
 * AbstractPrimerTrimAligner. In the locate pass, PrimerSearch lists candidate primer start
 * features at the read's cursor. Each candidate and its mate are turned into trim points, and the
 * first non-null result is kept in trimPoints. In the trim pass, that result becomes a
 * BasicLocalAlignmentTrimmer for child 0, stored with its PrimerId annotation. getRealignedSla
 * then feeds the stored trimmer to a Realigner. A null trimPoints means no primer matched, and
 * both later steps do nothing.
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

class SinglePrimerTrimAligner extends AbstractPrimerTrimAligner {

    /**
     * Holds the locate-pass result for the current read and is read in the trim pass. It is null
     * when no primer matched.
     */
    private TrimPointsWithPrimer trimPoints;
    /**
     * One slot is enough because checkIndex rejects any child index other than 0.
     */
    private final BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos =
            new BasicLocalAlignmentTrimmerWithAnnotations[1];

    SinglePrimerTrimAligner(FeatureTracklet primerTracklet,
            ReportHandler reportHandler,
            FeatureFactory featureFactory,
            boolean onlyKeepPrimedReads, PrimerSearch primerSearch) {
        super(primerTracklet, reportHandler, featureFactory, onlyKeepPrimedReads, primerSearch);

    }

    @Override
    protected ScatteredLocalAlignment getRealignedSla() {
        // With no trim points there is nothing to realign, so no realigned alignment is produced.
        if (doNotRealign())
            return null;
        Realigner realigner = new Realigner(
                getScatteredLocalAlignment(),
                trimInfos,
                getFeatureFactory());
        return realigner.getScatteredLocalAlignment();
    }

    private boolean doNotRealign() {
        return trimPoints == null;
    }

    @Override
    protected void trimAlignmentInner(LocalAlignmentInfo info) {
        if (doNotRealign()) return;
        int childIndex = info.getChildIndex();
        LocalCursor localCursor = info.getLocalCursor();
        BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(
                localCursor, trimPoints.getTrimPoints(),
                getScatteredLocalAlignment().getChildLocalAlignment(childIndex));
        // The trimmer is tagged with the matched primer's PrimerId, so the realigned read records
        // which primer was cut away.
        trimInfos[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer,
                trimPoints.getAnnotations());
    }

    @Override
    protected void locatePrimersInner(final LocalAlignmentInfo info) {
        checkIndex(info);
        LocalCursor cursor = info.getLocalCursor();
        List<Feature> potentialPrimerStartFeatures =
                primerSearch.getPrimerStartFeatures(cursor);
        // Candidates for which trimPointsForPrimerHits returns null are dropped, so the list holds
        // only primers that give usable trim points.
        List<TrimPointsWithPrimer> firstTrimPoints =
                IterableTools
                .getMappedAndNullFilteredList(potentialPrimerStartFeatures, new Mapper<Feature, TrimPointsWithPrimer>() {
            @Override
            public TrimPointsWithPrimer getMappingOf(Feature source) {
                Feature mate = primerSearch.getMate(source);
                return trimPointsForPrimerHits(info, source, mate);
            }
        });
        // trimPoints is cleared explicitly so a previous read's result cannot carry over into this
        // read's trim pass.
        if (firstTrimPoints.isEmpty()) {
            misprimed(info);
            trimPoints = null;
        } else
            trimPoints = firstTrimPoints.get(0);
    }


    /**
     * Spliced reads have more than one child alignment, and those are refused with an exception.
     */
    private void checkIndex(LocalAlignmentInfo info) {
        int childIndex = info.getChildIndex();
        if (childIndex != 0) {
            throw new UnsupportedOperationException("Spliced matches not supported");
        }
    }

    @Override
    protected void logMissed(String text) {
        reportHandler.logSingleMissed(text);
    }
}
