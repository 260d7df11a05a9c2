/*
 * Turns each parsed SFF read into a BasicSequence through the factory, reporting progress as reads
 * are consumed.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.io.InputStream;

/**
 * Sequence iterator for SFF files (454).
 */
public class SFFSequenceIterator extends SFFAbstractSequenceIterator implements SequenceStreamIterator<BasicSequence> {


    /** Linker sequences */
    public static final String DEFAULT_LINKER = "GTTGGAACCGAAAGGGTTTGAATTCAAACCCTTTCGGTTCCAAC";
    public static final String DEFAULT_PRIMER = "CTGAGCGGGCTGGCAAGGC";

    public static final int MINIMUM_SEQ_LENGTH = 15;    

    
    public SFFSequenceIterator(final InputStream stream) {
        super(stream);
    }

    public SFFSequenceIterator(final NGSSequenceFactory factory, final InputStream stream) {
        super(factory, stream);
    }    
    
    public BasicSequence next() {
        // Progress is updated once per 1024 reads (at 0, 1024, 2048, ...) as reads done over total
        // reads.
        if ((number_of_reads_done & 0x3FF) == 0) {
            setProgress(number_of_reads_done / (double)number_of_reads);
        }
        
        // Parsing comes before the counter increment, so a parse failure leaves the read counted
        // as not done.
        readReadHeader();
        ++number_of_reads_done;
        return factory.create454Sequence(readName, readBases, readQualityScores, clipLeft, clipRight);
    }
}
