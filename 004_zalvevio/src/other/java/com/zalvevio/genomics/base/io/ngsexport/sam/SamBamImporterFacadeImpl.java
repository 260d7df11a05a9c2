/*
 * Exposes the SAM/BAM import through the SamBamImporterFacade interface by delegating straight to
 * SamBamImporter.importSamBam with the file, both flags and the activity unchanged, so its results
 * and exceptions are those of that method.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algo.importers.SamBamImporterFacade;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.File;
import java.text.ParseException;
import java.util.List;

@ClcObfuscationExclude
public class SamBamImporterFacadeImpl implements SamBamImporterFacade {
    @Override
    public List<SequenceList> importSamBamAsSequenceList(File paramFile, boolean paramBoolean1, boolean paramBoolean2, Activity paramActivity) throws InterruptedException, ParseException {
        return SamBamImporter.importSamBam(paramFile, paramBoolean1, paramBoolean2, paramActivity);
    }
}
