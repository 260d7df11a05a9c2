package com.zalvevio.base.algo;

import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Receives the features of an annotation file, and tells the parser which chromosomes are known,
 * their lengths and whether they are circular.
 */
public interface CircularFeatureCallback {

    public void handleFeature(String chromosome, Feature feature) throws ChromosomeRangeViolationException;

    public void skippedLine(FormatReaderSkippedEntry entry);

    public boolean isKnownChromosome(String chromosome);

    /**
     * @return the symbols from start (inclusive) to end (exclusive), or null for an unknown chromosome
     */
    public byte[] getReferenceSymbols(String chromosome, int start, int end) throws ChromosomeRangeViolationException;

    /**
     * @return the length, or null for an unknown chromosome
     */
    public Integer getChromosomeLength(String chromosome);

    public boolean isCircular(String chromosome);
}
