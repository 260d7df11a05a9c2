/*
 * Shared base for unaligned-end finders. It keeps the main sequence as a circular byte iterator
 * plus the filtering and consensus parameters that subclasses read when they record unaligned read
 * ends. It also supplies the common match prefilter, the trim test and a unique-only coverage
 * background.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public abstract class AbstractUnalignedEndFinder extends AbstractSignatureFinder implements UnalignedEndFinder {
    protected final FrequencyDistribution unalignedSequenceLength;
    protected final BulkByteIterator main;
    protected final boolean includeBrokenPairs;
    private final int maxMismatch;

    protected final int extendWhenMismatch;
    protected final double minConsensusCoverage;
    protected final byte minQScore;


    public AbstractUnalignedEndFinder(int mainEnd, SymbolSource main, boolean  includeBrokenPairs, int maxMismatch, int extendWhenMismatch, double minConsensusCoverage, byte minQScore) {
        super(mainEnd);
        // The iterator spans the full sequence length; mismatch counting in preCheckMatchIsValid
        // reads the main residues through it.
        this.main = new CircularBulkByteIterator(main.getResidueIterator(), main.getLength());
        this.unalignedSequenceLength = new FrequencyDistribution();
        this.includeBrokenPairs = includeBrokenPairs;
        this.maxMismatch = maxMismatch;
        this.extendWhenMismatch = extendWhenMismatch;
        this.minConsensusCoverage = minConsensusCoverage;
        this.minQScore = minQScore;
    }

    /**
     * Returns true,  if this match is considered a candidate for any end finder
     * It must be a valid match and if includeBrokenPairs equals false and it is a
     * paired read we need to disregard it.
     */
    @Override
    public boolean preCheckMatchIsValid(ScatteredLocalAlignment match) {
        // A match passes only when it maps to one place, has at most maxMismatch mismatches
        // against main, and either broken pairs are included or it has no paired-end annotation;
        // with maxMismatch 2, a unique match with 3 mismatches is rejected.
        boolean correctReadType = includeBrokenPairs || !PairedEndInfoTools.hasPairedEndAnnotation(match);
        return match.getMultiMatchCount() == 1 && correctReadType && match.getAlignedMismatchCount(main)<=maxMismatch;
    }

    /**
     * Test if this match is trimmed
     */
    @Override
    public boolean isTrimmed(final ScatteredLocalAlignment match) {
        return TrimTools.isTrimmed(match.getBasicSequence());
    }

    /**
     * Unaligned-end finders are measured against coverage from uniquely mapped reads.
     */
    @Override
    public SignatureFinderSetImpl.CoverageBackground background() {
        return SignatureFinderSetImpl.CoverageBackground.UNIQUE_ONLY;
    }
}
