/*
 * Implements the PacBio importer facade by passing the line reader, the discard-name flag, the
 * byte counter and the sequence builder unchanged to PacBioImportAlgo's static single-FASTA
 * reader.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbio;

import com.zalvevio.api.base.algo.ngsimport.PacBioImporterFacade;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.LookAheadLineReader;

import java.io.IOException;
import java.text.ParseException;

/**
 * The default implementation of PacBioImporterFacade
 */
public class PacBioImporterFacadeImpl implements PacBioImporterFacade {
    /**
     * {@inheritDoc}
     */
    @Override
    public BasicSequence getSingleFastaSequence(LookAheadLineReader reader, boolean discardName, SingleLong bytesRead, SequenceBuilder builder) throws IOException, ParseException {
        // Any IOException or ParseException from the helper propagates unchanged to the caller.
        return PacBioImportAlgo.getSingleFastaSequence(reader,discardName,bytesRead,builder);
    }
}
