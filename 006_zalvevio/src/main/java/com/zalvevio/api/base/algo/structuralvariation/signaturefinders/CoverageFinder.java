/*
 * Counts, for each position of the main sequence, how many accepted reads cover it, and reports
 * runs of low and high coverage through the merging scan. Each read is first turned into a set of
 * covered positions, so a position hit by several child alignments of one read counts once. Reads
 * can be limited to unique matches, to reads carrying paired-end annotation, or both. Three read
 * shapes are handled: unspliced, spliced single, and spliced paired-end. They differ only in which
 * child boundaries are always kept.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;

import org.eclipse.collections.api.iterator.MutableIntIterator;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.list.primitive.IntInterval;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

/**
 * Class which hold all methods for finding signatures based on the coverage
 *
 */
public final class CoverageFinder extends AbstractMergingSignatureFinder {
    final boolean uniqueOnly;
    final boolean brokenpairOnly;
    /**
     * Also passed on as the minimum run length; 0 turns both feature types off, so
     * findAbberantRegions returns without scanning.
     */
    final int minSize;

    public CoverageFinder(int mainEnd, boolean uniqueOnly, boolean brokenpairOnly) {
        this(mainEnd, uniqueOnly, brokenpairOnly, 0);
    }

    public CoverageFinder(int mainEnd, boolean uniqueOnly, boolean brokenpairOnly, final int minSize) {

        super(mainEnd, minSize);
        this.uniqueOnly = uniqueOnly;
        this.brokenpairOnly = brokenpairOnly;
        this.minSize = minSize;
    }

    @Override
    public StructuralVariantFeatureTypes lowerThanExpected() {
        return (minSize==0) ? null : StructuralVariantFeatureTypes.LOW_COVERAGE;
    }

    @Override
    public StructuralVariantFeatureTypes higherThanExpected() {
        return (minSize==0) ? null : StructuralVariantFeatureTypes.HIGH_COVERAGE;
    }

    @Override
    public boolean addMatchInner(ScatteredLocalAlignment match) {
        // Rejected reads still raise count in addMatch but not countUsed.
        if (uniqueOnly && match.getMultiMatchCount()>1) {
            return false;
        }

        if (brokenpairOnly && !PairedEndInfoTools.hasPairedEndAnnotation(match)) {
            return false;
        }

        // A set, so overlapping child alignments add at most 1 per position for this read.
        MutableIntSet readCoverage = new IntHashSet();
        if (!(match instanceof  SplicedLocalAlignment)) {
            for (int i = 0; i < match.getChildLocalAlignmentCount(); i++) {
                BasicLocalAlignment child = match.getChildLocalAlignment(i);
                // Each child's main range is shrunk by one at both ends (from and to are inclusive
                // for IntInterval). An end is restored only when the read has bases between the
                // child's match boundary and the separator on that side; for example, main 100 to
                // 110 with no such bases gives 101 to 109.
                int from = child.getMainStartPosition() + 1;
                int to = child.getMainEndPosition() -1;
                if ((child.getMatchStartPosition() - match.getChildLocalAlignmentSeparator(i)) > 0 ) {
                    from--;
                }
                if ((match.getChildLocalAlignmentSeparator(i + 1) - child.getMatchEndPosition()) > 0) {
                    to++;
                }
                // Shrinking can leave nothing, for example a child spanning one position; such
                // empty intervals are skipped.
                if (from <= to) {
                    readCoverage.addAll(IntInterval.fromTo(from, to));
                }
            }
        }
        else if (match instanceof SplicedLocalAlignment && !(match instanceof PairedEndLocalAlignment)) {
            for (int i = 0; i < match.getChildLocalAlignmentCount(); i++) {
                BasicLocalAlignment child = match.getChildLocalAlignment(i);
                int from = child.getMainStartPosition()+1;
                int to = child.getMainEndPosition()-1;
                // For spliced reads, every inner boundary keeps its end; only the start of the
                // first child and the end of the last child depend on the separator test.
                if ((i!= 0 || child.getMatchStartPosition()- match.getChildLocalAlignmentSeparator(i)>0) ) {
                    from--;
                }
                if ((i != match.getChildLocalAlignmentCount() - 1 || match.getChildLocalAlignmentSeparator(i + 1) - child.getMatchEndPosition() > 0)) {
                    to++;
                }
                if (from <= to) {
                    readCoverage.addAll(IntInterval.fromTo(from, to));
                }
            }
        }
        else if (match instanceof SplicedLocalAlignment && match instanceof PairedEndLocalAlignment) {
            // getRightAlignmentIndex is treated as the first child of the second mate, so each
            // mate's first start and last end are the tested outer ends.
            PairedEndSplicedLocalAlignment pela = (PairedEndSplicedLocalAlignment) match;

            for (int i = 0; i < pela.getChildLocalAlignmentCount(); i++) {
                BasicLocalAlignment child = match.getChildLocalAlignment(i);
                int from = child.getMainStartPosition()+1;
                int to = child.getMainEndPosition()-1;
                // For example, with four children and right index 2, children 0 and 2 have their
                // start tested, and children 1 and 3 their end.
                if ((i != 0 && i!=pela.getRightAlignmentIndex()) || child.getMatchStartPosition()- match.getChildLocalAlignmentSeparator(i)>0 )  {
                    from--;
                }
                if ((i!=pela.getRightAlignmentIndex()-1 && i != pela.getChildLocalAlignmentCount() - 1) || match.getChildLocalAlignmentSeparator(i + 1) - child.getMatchEndPosition() > 0) {
                    to++;
                }
                if (from <= to) {
                    readCoverage.addAll(IntInterval.fromTo(from, to));
                }
            }
        }

        // Each covered position gets 1; positions outside 0 to mainEnd-1 are dropped by addData.
        final MutableIntIterator it = readCoverage.intIterator();
        while (it.hasNext()) {
            addData(it.next(), 1);
        }
        // Every read that passes both filters counts as used.
        return true;
    }

    /**
     * Coverage finders supply their own background and have none of their own to report.
     */
    @Override
    public SignatureFinderSetImpl.CoverageBackground background() {
        throw new UnsupportedOperationException();
    }
}
