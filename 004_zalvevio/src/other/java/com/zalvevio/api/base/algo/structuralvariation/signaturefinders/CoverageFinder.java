/*
 * Counts, for each reference position, how many accepted reads cover it, and feeds each covered
 * position into the inherited frequency data through addData. addMatchInner first filters reads:
 * multi-matching ones when uniqueOnly is set, and ones without a paired-end annotation when
 * brokenpairOnly is set. It then turns each child alignment into an inclusive range of main
 * positions. The ranges go into one set, so overlapping children count a position only once per
 * read. minSize is passed to the superclass and also decides whether low and high coverage are
 * reported at all.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This calculate the coverage or unique coverage.
 * One entry in FrequencyDistribution means one base at one location.
 */
public final class CoverageFinder extends AbstractMergingSignatureFinder{
    final boolean uniqueOnly;//if match is multi match, reject
    /**
     * When set, a read without a paired-end annotation is rejected before any of its positions are
     * counted.
     */
    final boolean brokenpairOnly;
    /**
     * Zero turns off both coverage feature types below; the same value is also handed to the
     * superclass constructor.
     */
    final int minSize;

    /**
     * This finder does not support this; any call throws.
     */
    @Override
    public SignatureFinderSetImpl.CoverageBackground background() {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses a minSize of 0, so lowerThanExpected and higherThanExpected both return null.
     */
    public CoverageFinder(int averageCoverage, boolean uniqueOnly, boolean brokenpairOnly) {
        this(averageCoverage, uniqueOnly, brokenpairOnly, 0);
    }

    public CoverageFinder(int averageCoverage, boolean uniqueOnly, boolean brokenpairOnly, int minSize) {
        super(averageCoverage, minSize);
        this.uniqueOnly = uniqueOnly;
        this.brokenpairOnly = brokenpairOnly;
        this.minSize = minSize;
    }

    /**
     * Like higherThanExpected, a minSize of 0 gives no low-coverage feature type.
     */
    @Override
    public StructuralVariantFeatureTypes lowerThanExpected() {
        return minSize == 0 ? null : StructuralVariantFeatureTypes.LOW_COVERAGE;
    }

    @Override/* if min size is zero, nothing is reported */
    public StructuralVariantFeatureTypes higherThanExpected() {
        return minSize == 0 ? null : StructuralVariantFeatureTypes.HIGH_COVERAGE;
    }

    /**
     * Returns false without counting anything when a filter rejects the read; otherwise returns
     * true, even if no child yields a range.
     */
    @Override
    public boolean addMatchInner(ScatteredLocalAlignment sla) {
        if(uniqueOnly && sla.getMultiMatchCount()>1){
            return false;
        }
        if(brokenpairOnly && !PairedEndInfoTools.hasPairedEndAnnotation(sla)){
            return false;
        }
        // A set, so a position covered by two children of the same read gets one count, not two.
        Set<Integer> used =  new HashSet<>();
        if (sla instanceof SplicedLocalAlignment) {
            // For spliced reads without a mate, the boundaries between children are always widened
            // back. Only the outer start of the first child and the outer end of the last child
            // depend on the separator.
            if (sla instanceof SplicedLocalAlignment && !(sla instanceof PairedEndLocalAlignment)) {
                for(int i=0; i< sla.getChildLocalAlignmentCount();++i){
                    BasicLocalAlignment ch = sla.getChildLocalAlignment(i);
                    // Example: main 3..10 becomes 4..9 here. An inner child is widened back to
                    // 3..10. An outer end keeps its narrowed value when the match touches the
                    // separator, e.g. matchStart equal to gapStart leaves the start at 4.
                    int mainStart = ch.getMainStartPosition()  + 1;// From 3 -10 means for the user 4-10
                    int mainEnd = ch.getMainEndPosition() - 1;
                    int matchStart = ch.getMatchStartPosition();
                    int matchEnd = ch.getMatchEndPosition();
                    // only the outer ends of the read are checked for a gap
                    int gapStart = i==0 ? sla.getChildLocalAlignmentSeparator(i): -1;
                    int gapEnd = i==sla.getChildLocalAlignmentCount()-1 ? sla.getChildLocalAlignmentSeparator(i+1): -1;
                    if(i != 0 || matchStart - gapStart > 0){mainStart--;}
                    if(i != sla.getChildLocalAlignmentCount()-1 || gapEnd - matchEnd > 0){mainEnd++;}
                    // Skips a child whose narrowed range is empty, e.g. main 3..4 with both ends
                    // kept narrow gives 4..3.
                    if(mainStart<=mainEnd){
                        // IntStream.range excludes its upper bound, so mainEnd + 1 makes the range
                        // inclusive.
                        List<Integer> range = IntStream.range(mainStart, mainEnd + 1).boxed().collect(Collectors.toList());
                        used.addAll(range);
                    }
                }
            } else if (sla instanceof SplicedLocalAlignment && sla instanceof PairedEndLocalAlignment) {
                // Each mate is handled like its own spliced read. The start check applies to child
                // 0 and to the right mate's first child at getRightAlignmentIndex. The end check
                // applies to the child just before that index and to the last child.
                PairedEndSplicedLocalAlignment pele = (PairedEndSplicedLocalAlignment) sla;
                for(int i=0; i< pele.getChildLocalAlignmentCount();++i){
                    BasicLocalAlignment ch = sla.getChildLocalAlignment(i);
                    int mainStart = ch.getMainStartPosition()  + 1;// From 3 -10 means for the user 4-10
                    int mainEnd = ch.getMainEndPosition() - 1;
                    int matchStart = ch.getMatchStartPosition();
                    int matchEnd = ch.getMatchEndPosition();
                    //start
                    if(i == 0 || i == pele.getRightAlignmentIndex()) {
                        int gapStart = sla.getChildLocalAlignmentSeparator(i);
                        if(matchStart-gapStart>0){
                            mainStart--;
                        }
                    } else {
                        mainStart--;
                    }
                    //end
                    if(i == pele.getRightAlignmentIndex()-1 || i==pele.getChildLocalAlignmentCount()-1) {
                        int gapEnd = sla.getChildLocalAlignmentSeparator(i+1);
                        if(gapEnd-matchEnd>0){
                            mainEnd++;
                        }
                    } else {
                        mainEnd++;
                    }
                    if(mainStart<=mainEnd){
                        List<Integer> range = IntStream.range(mainStart, mainEnd + 1).boxed().collect(Collectors.toList());
                        used.addAll(range);
                    }
                }
            }
        } else {
            // Unspliced reads check the separator on both sides of every child, so any child can
            // lose an end position.
            for (int i = 0; i < sla.getChildLocalAlignmentCount(); ++i) {
                BasicLocalAlignment ch = sla.getChildLocalAlignment(i);
                int mainStart = ch.getMainStartPosition() + 1;// From 3 -10 means for the user 4-10
                int mainEnd = ch.getMainEndPosition() - 1;
                int matchStart = ch.getMatchStartPosition();
                int matchEnd = ch.getMatchEndPosition();
                // correct for errors and delins (delete/insert )
                int gapStart = sla.getChildLocalAlignmentSeparator(i);
                int gapEnd = sla.getChildLocalAlignmentSeparator(i + 1);
                if (matchStart - gapStart > 0) {
                    mainStart--;
                }
                if (gapEnd - matchEnd > 0) {
                    mainEnd++;
                }
                if(mainStart<=mainEnd) {
                    List<Integer> range = IntStream.range(mainStart, mainEnd + 1).boxed().collect(Collectors.toList());
                    used.addAll(range);
                }
            }
        }
        // Each distinct position adds one to the count at that position.
        for(Integer k: used){
            addData(k,1);
        }
        return true;
    }

}
