/*
 * Exposes the SAM/BAM import through the SamBamImporterFacade API by passing every argument
 * unchanged to SamBamImporter's static method; its result, and any InterruptedException or
 * ParseException, go straight back to the caller.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algo.importers.SamBamImporterFacade;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.io.File;
import java.text.ParseException;
import java.util.List;

/**
 * Implementation of the API interface, calling the implementation in this plugin.
 */
public class SamBamImporterFacadeImpl implements SamBamImporterFacade {

    @Override
    public List<? extends NucleotideSequenceList> importSamBamAsSequenceList(final File f, boolean discardQualScores, boolean discardReadNames, Activity progressMeasurer) throws InterruptedException, ParseException {
        return SamBamImporter.importSamBamAsSequenceList(f, discardQualScores, discardReadNames, progressMeasurer);
    }
}
