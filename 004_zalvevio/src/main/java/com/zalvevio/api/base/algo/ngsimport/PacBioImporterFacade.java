/*
 * Declares reading one FASTA-style sequence from a look-ahead line reader, optionally with quality
 * values, into a BasicSequence built through the given builder.
 */
package com.zalvevio.api.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.LookAheadLineReader;

import java.io.IOException;
import java.text.ParseException;

public interface PacBioImporterFacade {

    /**
     * Failures surface as IOException or ParseException; implementations come from
     * PacBioImporterFacadeFactory.
     */
    BasicSequence getSingleFastaSequence(LookAheadLineReader is, boolean importQuality, SingleLong position, SequenceBuilder builder)
            throws IOException , ParseException;

}
