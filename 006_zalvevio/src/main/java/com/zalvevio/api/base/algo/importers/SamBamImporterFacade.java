/*
 * Declares one operation that reads a given file into a list of nucleotide sequence lists, taking
 * header-only and preserve-original flags and an activity, and possibly failing with interruption
 * or a parse error.
 */
package com.zalvevio.api.base.algo.importers;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.io.File;
import java.text.ParseException;
import java.util.List;

public interface SamBamImporterFacade {

    List<? extends NucleotideSequenceList> importSamBamAsSequenceList(
        File input, boolean headerOnly, boolean preserveOriginal,
        Activity activity)
        throws InterruptedException, ParseException;
}
