/*
 * Trims read pairs whose alignment has at most two children, the first and second read. For the
 * first read, locatePrimers maps each candidate primer and its mate to trim points and keeps them.
 * For the second read it does the same and pairs candidates that share a primer id, keeping the
 * best-scoring pair. trimAlignment then builds each read's trimmer from that pair, and
 * getRealignedSla realigns only if a pair was found. The first read must be located before the
 * second, because the second reads the stored candidates.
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

class PairedPrimerTrimAligner extends AbstractPrimerTrimAligner {

    /**
     * Candidates for the first read, held until its mate is processed. Each first read overwrites
     * them, and cleanup does not clear them.
     */
    private List<TrimPointsWithPrimer> firstTrimPoints;
    /**
     * One slot per read, indexed by child index 0 or 1, reused across alignments and overwritten
     * by trimAlignmentInner.
     */
    private final BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos = new BasicLocalAlignmentTrimmerWithAnnotations[2];
    private TrimPointsPair bestTrim;
    /**
     * One mapper is reused, and getMapper rebinds its info on every call, so a mapper result must
     * be used before the next getMapper call.
     */
    private MapperImplementation mapper = new MapperImplementation();
    
    PairedPrimerTrimAligner(FeatureTracklet primerTracklet, ReportHandler reportHandler, FeatureFactory featureFactory, boolean onlyKeepPrimedReads, PrimerSearch primerSearch) {
        super(primerTracklet, reportHandler, featureFactory, onlyKeepPrimedReads, primerSearch);
    }

    @Override
    protected void cleanup(){
        super.cleanup();
        bestTrim = null;         
    }    

    @Override
    protected void locatePrimersInner(LocalAlignmentInfo info) {
        checkChildIndex(info);
        if (info.isFirstOfPair()) {
            locatePrimersFirstRead(info);
        } else {
            locatePrimersSecondRead(info);
        }
    }

    @Override
    protected ScatteredLocalAlignment getRealignedSla() {
        if (doNotRealign()){
            return null;
        } else {
            Realigner realigner = new Realigner(getScatteredLocalAlignment(), trimInfos, getFeatureFactory());
            return realigner.getScatteredLocalAlignment();          
        }
    }

    private boolean doNotRealign(){
        return (bestTrim == null);
    }

    private void checkChildIndex(LocalAlignmentInfo info){
        int childIndex = info.getChildIndex();
        // Only indices 0 and 1 are accepted; an alignment split into more children throws.
        if (childIndex < 0 || childIndex > 1) {
            throw new UnsupportedOperationException("Spliced matches not supported");
        }
    }
                           
    private void locatePrimersFirstRead(LocalAlignmentInfo info) {
        LocalCursor cursor = info.getLocalCursor();
        List<Feature> potentialPrimerStartFeatures = primerSearch.getPrimerStartFeatures(cursor);
        this.firstTrimPoints = IterableTools.getMappedAndNullFilteredList(potentialPrimerStartFeatures, getMapper(info));
    }

    private void locatePrimersSecondRead(LocalAlignmentInfo info) {
        LocalCursor cursor = info.getLocalCursor();
        List<Feature> potentialPrimerStartFeatures = primerSearch.getPrimerStartFeatures(cursor);
        List<TrimPointsWithPrimer> secondTrimPoints = IterableTools.getMappedAndNullFilteredList(potentialPrimerStartFeatures, getMapper(info));
                
        // When either read has no candidates, misprimed logs the pair and bestTrim stays null, so
        // nothing is realigned.
        if (firstTrimPoints.isEmpty() == false && secondTrimPoints.isEmpty() == false) {
            this.bestTrim = findBestCommon(firstTrimPoints, secondTrimPoints);
            if (bestTrim == null) {
                ScatteredLocalAlignment sla = getScatteredLocalAlignment();
                reportHandler.logPairMissed("Primer does not match in both ends of a pair ("+sla.getMainStartPosition()+", "+sla.getMainEndPosition()+")");
                return;
            }
        } else {
            misprimed(info);
            return;
        }
    }

    private Mapper<Feature, TrimPointsWithPrimer> getMapper(LocalAlignmentInfo info) {
        mapper.setInfo(info);
        return mapper;
    }
    
    private final class MapperImplementation implements Mapper<Feature, TrimPointsWithPrimer>  {

        private LocalAlignmentInfo info;
        
         void setInfo(LocalAlignmentInfo info) {
            this.info = info;
        }

        @Override
        public TrimPointsWithPrimer getMappingOf(Feature source) {
            Feature mate = primerSearch.getMate(source);
            return trimPointsForPrimerHits(info, source, mate);
        }
    }

    /**
     * Each first-read candidate is paired only with the first second-read candidate that has the
     * same primer id; the break skips later matches. Across these pairs, getBest keeps the earlier
     * one on a tie. The result is null if no ids match.
     */
    private TrimPointsPair findBestCommon(List<TrimPointsWithPrimer> firstTrimPoints, List<TrimPointsWithPrimer> secondTrimPoints) {
        TrimPointsPair bestPair = null;
        for (TrimPointsWithPrimer currentFirst : firstTrimPoints){
            for (TrimPointsWithPrimer currentSecond : secondTrimPoints){
                if (currentFirst.getPrimerId().equals(currentSecond.getPrimerId())){
                    TrimPointsPair currentPair = TrimPointsPair.of(currentFirst, currentSecond);
                    if (bestPair == null){
                        bestPair = currentPair;
                    } else {
                        bestPair = bestPair.getBest(currentPair);
                    }
                    break;
                }                
            }
        }
        return bestPair;
    }

    @Override
    protected void trimAlignmentInner(LocalAlignmentInfo info) {
        if (doNotRealign()){
            return;            
        }
        int childIndex = info.getChildIndex();
        LocalCursor localCursor = info.getLocalCursor();
        // Each read takes its own half of the chosen pair, so both reads are trimmed for the same
        // primer.
        TrimPointsWithPrimer trimPointsWithPrimer = info.isFirstOfPair() ? bestTrim.first() : bestTrim.second(); 
        BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(localCursor, trimPointsWithPrimer.getTrimPoints(), getScatteredLocalAlignment().getChildLocalAlignment(childIndex));
        trimInfos[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer, trimPointsWithPrimer.getAnnotations());
    }

    @Override
    protected void logMissed(String text) {
        reportHandler.logPairMissed(text);
    }

    private static final class TrimPointsPair {

        private final TrimPointsWithPrimer first;
        private final TrimPointsWithPrimer second;

        private TrimPointsPair(TrimPointsWithPrimer first, TrimPointsWithPrimer second) {
            Null.check(first, second);
            this.first = first;
            this.second = second;
        }

        /**
         * Total trimmed bases plus a balance term of at most 0.5. Trims of 10 and 20 score 30 +
         * 10/30 ≈ 30.33, while 15 and 15 score 30.5, so at equal totals the more even trim wins.
         */
        private double trimScore(TrimPoints trimPoints) {
            int fivePrimeTrim = trimPoints.getFivePrimeTrim();
            int threePrimeTrim = trimPoints.getThreePrimeTrim();
            return fivePrimeTrim + threePrimeTrim + (double) Math.min(fivePrimeTrim, threePrimeTrim) / (fivePrimeTrim + threePrimeTrim);
        }

        private double trimScore() {
            return trimScore(first.getTrimPoints()) + trimScore(second.getTrimPoints());
        }

        public TrimPointsPair getBest(TrimPointsPair other) {
            // The higher combined score wins, which prefers pairs with more bases trimmed; on a
            // tie this pair is kept.
            return (other.trimScore() <= trimScore()) ? this : other;
        }

        static TrimPointsPair of(TrimPointsWithPrimer first, TrimPointsWithPrimer second) {
            return new TrimPointsPair(first, second);
        }

        TrimPointsWithPrimer first() {
            return first;
        }

        TrimPointsWithPrimer second() {
            return second;
        }
    }
}
